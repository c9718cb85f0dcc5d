/*
 * Loads game images from the JAR on first request and keeps them in fixed slot arrays until a
 * release call clears them. One shared instance holds four arrays: general images indexed by the
 * tag constants, vegetables and extra vegetables by a 1-based id, and lights by a 0-based index.
 * Each getter checks its slot, loads the image when the slot is null and returns the slot. A
 * failed load therefore returns null and is tried again on the next call. Clearing a slot only
 * drops the reference, and the next get reloads the file.
 */
package game.ui;

import javax.microedition.lcdui.Image;

/**
 * 图片缓存器
 *
 */
public class ImageCache {
    private static ImageCache instance = new ImageCache();
    //游戏存有的图片数量
    private static final byte MAX_SLOTS = 20;

    //图片标签
    public static final byte LOGO_BLACK = 0; //logo黑
    public static final byte FRAME = 1; //框
    public static final byte NAME = 2; //名字
    public static final byte LEVEL = 3; //关卡
    public static final byte UI_BLACK = 4;
    public static final byte NUM = 5; //数字
    public static final byte POINT = 7; // 小点
    public static final byte EFFECT = 8; //特效
    public static final byte OK = 9;    //按钮
    public static final byte BACK = 10;  //按钮
    public static final byte MOON = 11;   // 菜单选项框
    public static final byte STAIR_DOWN = 12; //阶梯向下
    public static final byte STAIR_UP = 13; // 阶梯向上
    public static final byte BZ = 14; // 弹框
    public static final byte COUNT = 15; //计数
    public static final byte LOGO_3 = 0x10; // Logo
    public static final byte COMBO = 0x11; //连击

    /**
     * Indexed directly by the tag constants, which must stay below MAX_SLOTS.
     */
    private Image[] images = new Image[MAX_SLOTS];
    /**
     * Slot id - 1 holds /Vegetable/<id>.png, so ids run from 1 to 20.
     */
    private Image[] vegetables = new Image[MAX_SLOTS];
    /**
     * Slot id - 1 holds /Vegetable/<id + 20>.png, so ids 1 to 8 map to files 21 to 28.
     */
    private Image[] vegetablesExtra = new Image[8];
    /**
     * Slot n holds /light<n>.png, for n from 0 to 5.
     */
    private Image[] lights = new Image[6];

    private ImageCache() {}

    public static ImageCache getInstance() { return instance; }

    /**
     * Tags with no case leave the slot null. Any exception, such as a missing resource, is printed
     * and swallowed, so the caller gets null.
     */
    private void loadImage(byte index) {
        try {
            switch (index) {
                case LOGO_BLACK:
                    images[index] = Image.createImage("/logo/GBlack.png");
                    break;
                case FRAME:
                    images[index] = Image.createImage("/frameN.png");
                    break;
                case NAME:
                    images[index] = Image.createImage("/name.png");
                    break;
                case LEVEL:
                    images[index] = Image.createImage("/level.png");
                    break;
                case UI_BLACK:
                    images[index] = Image.createImage("/uiblack.png");
                    break;
                case NUM:
                    images[index] = Image.createImage("/num.png");
                    break;
                case POINT:
                    images[index] = Image.createImage("/point.png");
                    break;
                case EFFECT:
                    images[index] = Image.createImage("/effect.png");
                    break;
                case OK:
                    images[index] = Image.createImage("/ok.png");
                    break;
                case BACK:
                    images[index] = Image.createImage("/back.png");
                    break;
                case MOON:
                    images[index] = Image.createImage("/moon.png");
                    break;
                case STAIR_DOWN:
                    images[index] = Image.createImage("/stdown.png");
                    break;
                case STAIR_UP:
                    images[index] = Image.createImage("/stup.png");
                    break;
                case BZ:
                    images[index] = Image.createImage("/bz.png");
                    break;
                case COUNT:
                    images[index] = Image.createImage("/jishu.png");
                    break;
                case LOGO_3:
                    images[index] = Image.createImage("/logo/Logo_3.png");
                    break;
                case COMBO:
                    images[index] = Image.createImage("/lj.png");
                    break;
                default:break;
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Loads at most once while the slot stays filled; releaseImage or clearImages force a reload
     * on the next call.
     */
    public Image getImage(byte index) {
        if (images[index] == null) loadImage(index);
        return images[index];
    }

    /**
     * Frees one image between screens, as MenuScreen2 does for MOON and BZ when a sub-screen
     * closes.
     */
    public void releaseImage(byte index) { images[index] = null; }

    public void clearImages() { for (byte i = 0; i < MAX_SLOTS; i++) images[i] = null; }

    public Image getVegetable(int id) {
        if (vegetables[id - 1] == null) loadVegetable(id);
        return vegetables[id - 1];
    }

    private void loadVegetable(int id) {
        try { vegetables[id - 1] = Image.createImage("/Vegetable/" + id + ".png"); }
        catch (Exception e) { e.printStackTrace(); }
    }

    public void clearVegetables() { for (byte i = 0; i < MAX_SLOTS; i++) vegetables[i] = null; }

    public Image getVegetableExtra(byte id) {
        if (vegetablesExtra[id - 1] == null) loadVegetableExtra(id);
        return vegetablesExtra[id - 1];
    }

    private void loadVegetableExtra(int id) {
        // For example, id 3 loads /Vegetable/23.png into slot 2.
        try { vegetablesExtra[id - 1] = Image.createImage("/Vegetable/" + (id + 20) + ".png"); }
        catch (Exception e) { e.printStackTrace(); }
    }

    public void clearVegetableExtras() { for (byte i = 0; i < 8; i++) vegetablesExtra[i] = null; }

    public Image getLight(byte index) {
        if (lights[index] == null) {
            try { lights[index] = Image.createImage("/light" + index + ".png"); }
            catch (Exception e) { e.printStackTrace(); }
        }
        return lights[index];
    }

    public void clearLights() { for (byte i = 0; i < 6; i++) lights[i] = null; }
}
