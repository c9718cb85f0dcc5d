/*
 * Drives the game: the constructor builds a 240×320 off-screen buffer, a Random and the
 * SceneManager, switches to scene 6, then starts a thread that runs run. Each pass updates the
 * current scene, counts down the hint timer, pads to 40 ms, and repaints synchronously. When
 * stopped is set, run ends and calls MainMidlet.quitGame. Key presses pass through the pause check
 * before reaching the scene, pointer events reach the scene even while paused, and hideNotify is
 * what sets paused.
 */
package game.ui;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏画布 - 游戏核心控制类
 * 继承 Canvas，管理游戏主循环和场景切换
 * 
 * 【职责】
 * - 游戏主循环（run方法）
 * - 双缓冲渲染（offscreenImage）
 * - 场景管理（通过SceneManager）
 * - 输入事件分发（keyPressed、pointerPressed等）
 * - 暂停机制（paused标志）
 * - 提供工具方法：randomInt、drawOutlinedText、fillAlphaRect、drawClippedImage
 * 
 * 【游戏循环】
 * 1. while（!stopped）循环
 * 2. 调用currentScene.update()更新当前场景
 * 3. 每帧不足40毫秒时补足等待
 * 4. repaint()、serviceRepaints() 绘制到屏幕
 * 
 * 【关键常数】
 * - LOGICAL_WIDTH/HEIGHT：240×320逻辑分辨率
 * - CELL_SIZE：24像素格子大小
 * - MARGIN_X=15、MARGIN_Y=6：左/上边距
 * 
 * 【注意】
 * - 所有渲染先画到离屏image，然后blit到屏幕（双缓冲）
 * - 暂停时显示"按中键继续"文案
 */
public class GameCanvas extends Canvas implements Runnable {

    // ---- 画布尺寸常量 ----
    public static final int LOGICAL_WIDTH = 240;
    public static final int LOGICAL_HEIGHT = 320;
    public static final int CELL_SIZE = 24;
    public static final int MARGIN_X = 15;
    public static final int MARGIN_Y = 6;

    // ---- 双缓冲 ----
    private Image offscreenImage;
    private Graphics offscreenGraphics;

    // ---- 核心引用 ----
    public SceneManager sceneManager;
    public Random random;
    public GameScreen currentScene;

    // ---- 运行控制 ----
    private boolean stopped;
    public boolean paused;

    /**
     * The thread starts last, so the buffer and first scene already exist when run begins.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        stopped = false;
        initOffscreen();

        Thread thread = new Thread(this);
        thread.start();
    }


    /**
     * Returns at once if already paused, so the menu and music calls happen once per pause. The
     * farm scene opens its menu if the current scene is a MenuScreen2.
     */
    public void hideNotify() {
        if (paused) return;
        if (currentScene instanceof MenuScreen2) {
            getFarmScene().tryOpenMenu();
        }
        if (MusicPlayer.getInstance().playing) {
            MusicPlayer.getInstance().stop();
        }
        paused = true;
    }

    private void initOffscreen() {
        offscreenImage = Image.createImage(LOGICAL_WIDTH, LOGICAL_HEIGHT);
        offscreenGraphics = offscreenImage.getGraphics();
        offscreenGraphics.setFont(GameConstants.SMALL_FONT);
        random = new Random();
        sceneManager = new SceneManager(this);
        switchScene((byte) 6);
    }


    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    /**
     * The hint shows for 20 updates, at least 800 ms at the 40 ms minimum frame time.
     */
    public void showHint(String msg) {
        hintText = msg;
        hintTimer = 20;
    }

    private String hintText;
    private byte hintTimer;

    /**
     * lastTime and frameCount are unused.
     */
    public void run() {
        long lastTime = 0;
        int frameCount = 0;

        while (!stopped) {
            long frameStart = System.currentTimeMillis();

            if (currentScene != null) {
                currentScene.update();
                if (hintTimer > 0) {
                    hintTimer--;
                }
            }

            // Only update time is measured before the sleep, so each loop takes at least 40 ms
            // plus the repaint time.
            int frameTime = (int) (System.currentTimeMillis() - frameStart);
            if (frameTime < 40) {
                sleepMillis(40 - frameTime);
            }

            repaint();
            // serviceRepaints blocks until paint finishes, so update and paint never overlap on
            // the off-screen buffer.
            serviceRepaints();
        }

        MainMidlet.quitGame();
    }

    protected void paint(Graphics g) {
        if (currentScene == null) return;

        // While not paused the frame is built off screen and copied in one drawImage; while paused
        // the scene is not painted at all.
        if (!paused) {
            offscreenGraphics.setColor(0);
            offscreenGraphics.fillRect(0, 0, LOGICAL_WIDTH, LOGICAL_HEIGHT);
            currentScene.paint(offscreenGraphics);
            drawHint(offscreenGraphics);
            g.drawImage(offscreenImage, 0, 0, 0);
        } else {
            // 暂停时显示提示文字
            g.setColor(0);
            g.fillRect(0, 0, LOGICAL_WIDTH, LOGICAL_HEIGHT);
            g.setColor(0xFFFFFF);
            // The text sits just above the screen's vertical centre.
            g.drawString("按中键继续", LOGICAL_WIDTH / 2, LOGICAL_HEIGHT / 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private void drawHint(Graphics g) {
        if (hintTimer <= 0) return;

        int fontW = GameConstants.CJK_CHAR_WIDTH;
        int hintLen = hintText.length() * fontW;
        // The box is centred with 8 px of padding on each side; for text 120 px wide, x =
        // (240-120)/2 - 8 = 52 and w = 240 - 104 = 136.
        int x = ((LOGICAL_WIDTH - hintLen) >> 1) - 8;
        int y = 106;
        int w = LOGICAL_WIDTH - (x << 1);
        int h = 22 + GameConstants.FONT_HEIGHT;

        g.setColor(0x5D6161);
        g.fillRect(x, y, w, h);
        g.setColor(0);
        // The outer outline sits one pixel outside the fill, and the inner one is inset by 4 px.
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
        g.drawRect(x + 4, y + 4, w - 8, h - 8);
        g.setColor(0xFFFFFF);
        // The text sits 12 px below the box's top edge.
        g.drawString(hintText, LOGICAL_WIDTH / 2, y + 12, Graphics.TOP | Graphics.HCENTER);
    }

    /** 处理暂停状态的按键，返回true表示已处理 */
    private boolean handlePauseKey(int keyCode) {
        // Either key both resumes the music and unpauses, and the key is consumed.
        if (paused && (keyCode == GameConstants.KEY_SELECT || keyCode == GameConstants.KEY_5)) {
            if (MusicPlayer.getInstance().playing) {
                MusicPlayer.getInstance().resume();
            }
            paused = false;
            return true;
        }
        return false;
    }

    protected void keyPressed(int keyCode) {
        if (currentScene == null) return;
        if (handlePauseKey(keyCode)) return;
        // While paused, keys other than the two resume keys are dropped and never reach the scene.
        if (!paused) {
            currentScene.handleKey(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
    }

    protected void pointerPressed(int x, int y) {
        if (currentScene != null) {
            currentScene.handlePointer(x, y);
        }
    }

    protected void pointerReleased(int x, int y) {
        if (currentScene != null) {
            currentScene.pointerReleased(x, y);
        }
    }

    public void switchScene(byte sceneId) {
        // Resets the menu cursor on every switch. The music only changes if it is already playing:
        // scene 0 plays track 10, scene 8 the game music, and every other scene the title music.
        MenuScreen.selectedItem = 0;
        GameScreen scene = sceneManager.getScene(sceneId);
        scene.enter();

        if (!MusicPlayer.getInstance().playing) return;
        if (sceneId == 0) {
            MusicPlayer.getInstance().play(10, 1);
        } else if (sceneId == 8) {
            MusicPlayer.getInstance().play(MusicPlayer.MUSIC_GAME, -1);
        } else {
            MusicPlayer.getInstance().play(MusicPlayer.MUSIC_TITLE, -1);
        }
    }

    public MenuScreen2 getFarmScene() {
        return (MenuScreen2) sceneManager.getScene((byte) 8);
    }

    public MenuScreen getMainScene() {
        return (MenuScreen) sceneManager.getScene((byte) 3);
    }

    public ScoreScreen getRankingScene() {
        return (ScoreScreen) sceneManager.getScene((byte) 2);
    }


    public void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearArray(Object[] array) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                array[i] = null;
            }
        }
    }

    /**
     * The clip is the destination rectangle and the image is shifted by the source offset; with
     * srcX 30, the image is drawn at x-30 so its column 30 lands at x. The clip is then reset to
     * the full logical screen.
     */
    public void drawClippedImage(int x, int y, int width, int height, int srcX, int srcY, Image image, Graphics g) {
        if (image != null) {
            g.setClip(x, y, width, height);
            g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, LOGICAL_WIDTH, LOGICAL_HEIGHT);
        }
    }

    /**
     * Draws the text in outlineColor at all eight one-pixel offsets, then in color on top; the
     * font and colour stay set on g afterwards.
     */
    public void drawOutlinedText(Graphics g, Font font, String text, int x, int y, int color, int outlineColor, int anchor) {
        g.setFont(font);
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public void drawNumber(Graphics g, Image digitsImage, int number, int x, int y) {
        String text = String.valueOf(number);
        int length = text.length();
        // The image must be a strip of ten equal glyphs in the order 0 to 9; for 305 with 10-px
        // glyphs, it copies srcX 30, 0 and 50 to x, x+10 and x+20.
        int digitWidth = digitsImage.getWidth() / 10;
        int digitHeight = digitsImage.getHeight();
        String digits = "0123456789";

        for (int i = 0; i < length; i++) {
            int srcX = digits.indexOf(text.charAt(i)) * digitWidth;
            drawClippedImage(x + i * digitWidth, y,
                digitWidth, digitHeight, srcX, 0, digitsImage, g);
        }
    }

    public void fillAlphaRect(Graphics g, int x, int y, int width, int height, int color, int alpha) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // The alpha is shifted into the top byte, so color must carry no alpha bits of its
            // own.
            pixels[i] = alpha << 24 | color;
        }
        // A scanlength of 0 makes every row read the same first width values, which still gives a
        // uniform rectangle because every pixel is equal.
        g.drawRGB(pixels, 0, 0, x, y, width, height, true);
    }

    public int randomInt(int min, int max) {
        // The result lies in min to max-1, so max must exceed min; for min 2 and max 5 it gives 2,
        // 3 or 4.
        return Math.abs(random.nextInt()) % (max - min) + min;
    }
}
