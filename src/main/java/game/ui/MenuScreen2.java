/*
 * Runs the harvest play screen: it forwards updates, keys and painting to a lazily created
 * GameBoard, with a dialog overlay and three sub-screens layered over it. While the dialog shows,
 * it takes every update, key and paint. Otherwise the active flag and phase choose between the
 * pause menu (0), the task text (1) and a return-to-main-menu confirmation (2), each drawn over
 * the board. Mode and the static level pick the task text, which stays cached in taskText until it
 * is reset or the task screen closes. The static saveData and loadData keep progress fields from
 * GameConstants in the first record of one RecordStore.
 */
package game.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * 收割关卡界面
 */
public class MenuScreen2 extends GameScreen {

    /**
     * Modes select how buildTaskText picks its text; setMode stores the value and does not rebuild
     * the text.
     */
    public static final byte MODE_LEVEL = 0;
    public static final byte MODE_COUNT = 1;

    public static final byte MODE_RANKING = 2;
    /**
     * Static, so every instance shares one level, read through the static getLevel; setLevel
     * truncates the value to a byte.
     */
    private static byte level = 1;
    private GameBoard board;
    private DialogScreen overlay;
    /**
     * Cached task text; null means buildTaskText must build it again.
     */
    private String taskText;

    private byte mode;
    /**
     * Which sub-screen shows while active is true: 0 menu, 1 task text, 2 confirmation.
     */
    private byte phase;
    /**
     * 是否显示子界面（游戏菜单、任务说明或确认弹框）
     */
    public boolean active;

    public static final String RECORD_NAME = "MCYFK";

    /**
     * Shared by saveData, loadData and closeStore; it holds a store only while one is open and is
     * set to null after closing.
     */
    private static RecordStore store;

    public MenuScreen2(GameCanvas canvas) {
        super(canvas);
        setMode(MODE_LEVEL);
        setLevel(1);
    }

    public DialogScreen getOverlay() {
        if (overlay == null) overlay = new DialogScreen(this);
        return overlay;
    }

    public GameBoard getBoard() {
        if (board == null) board = new GameBoard(this);
        return board;
    }

    public void setMode(byte newMode) { mode = newMode; }
    public byte getMode() { return mode; }
    public void setLevel(int value) { level = (byte) value; }
    public static byte getLevel() { return level; }

    public void resetText() {
        // 重置任务描述文字
        taskText = null;
        // Rebuilds at once so the text matches the current mode and level.
        buildTaskText();
    }

    private String buildTaskText() {
        if (taskText == null) {
            // Examples: in MODE_LEVEL at level 2 the text is harvestTasks[1]. In MODE_COUNT at
            // level 3 it is harvestTasks[11] followed by 15 + 5 * 3 = 30 and 个. In MODE_RANKING at
            // level 2 it is harvestTasks[13]. Any other mode leaves the text null.
            switch (mode) {
                case MODE_LEVEL:
                    taskText = GameTexts.harvestTasks[getLevel() - 1];
                    break;
                case MODE_COUNT:
                    taskText = GameTexts.harvestTasks[11] + (15 + 5 * getLevel()) + "个";
                    break;
                case MODE_RANKING:
                    taskText = GameTexts.harvestTasks[11 + getLevel()];
                    break;
                default:break;
            }
        }
        return taskText;
    }

    public void update() {
        // While the dialog shows, the board is not updated, so play pauses.
        if (getOverlay().showNpc) {
            // 对话进行中，推进对话文本
            getOverlay().advanceText();
            return;
        }
        // 更新游戏面板
        getBoard().update(this);
    }

    /**
     * Keys are handled in a fixed order: the dialog, then an open sub-screen, then the left soft
     * key to open the menu, then the board. If the menu cannot open, the left soft
     * key still reaches the board.
     */
    public void handleKey(int keyCode) {
        if (getOverlay().showNpc) {
            // 将按键转发到对话层
            getOverlay().handleKey(keyCode);
            return;
        }
        if (active) {
            // 子界面的按键事件
            handlePhaseKey(keyCode);
            return;
        }
        // 左软键：打开游戏菜单
        if (keyCode == GameConstants.KEY_SOFT_LEFT) {
            if (tryOpenMenu()) return;
        }
        // 转发到游戏面板
        getBoard().onKey(this, keyCode);
    }

    /**
     * 尝试打开游戏菜单
     */
    public boolean tryOpenMenu() {
        // Returns false while a sub-screen is already open or the board reports it cannot take
        // input, which lets handleKey pass the key on to the board.
        if (active || !getBoard().canInteract()) return false;
        phase = 0;
        // selectedItem is a static field of MenuScreen shared with this menu, so the first item is
        // selected each time the menu opens.
        MenuScreen.selectedItem = 0;
        active = true;
        return true;
    }

    public void showTask() {
        // Opens the task sub-screen directly, with its text rebuilt for the current mode and
        // level.
        resetText();
        active = true;
        phase = 1;
    }

    public void onKeyReleased(int keyCode) {}

    private void handlePhaseKey(int keyCode) {
        switch (phase) {
            case 0: // 游戏菜单
                switch (keyCode) {
                    case GameConstants.KEY_SOFT_LEFT: case GameConstants.KEY_SELECT: // 确认菜单项
                        switch (MenuScreen.selectedItem) {
                            case 0: // 返回
                                active = false;
                                ImageCache.getInstance().releaseImage(ImageCache.MOON);
                                break;
                            case 1: // 查看任务
                                phase = 1;
                                break;
                            case 2:
                                canvas.switchScene((byte) 7);
                                break;
                            case 3:
                                canvas.switchScene((byte) 4);
                                break;
                            case 4: // 返回主菜单，显示弹框
                                phase = 2;
                                break;
                            default: break;
                        }
                        break;
                    case GameConstants.KEY_DOWN: case GameConstants.KEY_8:
                        // Increment first, then clamp, keeps the selection between items 0 and 4;
                        // pressing down on item 4 stays on 4.
                        MenuScreen.selectedItem = (byte) (++MenuScreen.selectedItem > 4 ? 4 : MenuScreen.selectedItem);
                        break;
                    case GameConstants.KEY_UP: case GameConstants.KEY_2:
                        MenuScreen.selectedItem = (byte) (--MenuScreen.selectedItem < 0 ? 0 : MenuScreen.selectedItem);
                        break;
                    case GameConstants.KEY_SOFT_RIGHT: // 取消／返回
                        // Closing the menu frees the menu bar image; the cache reloads it the next
                        // time the menu is drawn.
                        active = false;
                        ImageCache.getInstance().releaseImage(ImageCache.MOON);
                        break;
                }
                break;
            case 1: // 任务说明
                switch (keyCode) {
                    case GameConstants.KEY_SOFT_LEFT: case GameConstants.KEY_SELECT: // 关闭任务说明
                        // Clearing the text makes the next showing rebuild it.
                        taskText = null;
                        active = false;
                        ImageCache.getInstance().releaseImage(ImageCache.BZ);
                        break;
                }
                break;
            case 2: // 弹框
                switch (keyCode) {
                    case GameConstants.KEY_SOFT_LEFT: case GameConstants.KEY_SELECT: // 确认
                        // Leaving for the main menu marks the main scene interactive, switches to
                        // scene 3, then has the scene manager navigate to 8.
                        canvas.getMainScene().interactive = true;
                        canvas.switchScene((byte) 3);
                        canvas.sceneManager.navigate((byte) 8);
                        break;
                    case GameConstants.KEY_SOFT_RIGHT:
                        // 否 goes back to the menu list instead of closing the sub-screen.
                        phase = 0;
                        break;
                }
                break;
        }
    }

    private void paintPhase(Graphics graphics) {
        switch (phase) {
            case 0:
                // 绘游戏菜单列表
                paintMenuList(graphics);
                break;
            case 1: // 显示任务描述
                paintTask(graphics);
                break;
            case 2: // 弹框
                paintConfirm(graphics);
                break;
        }
    }

    private void paintConfirm(Graphics graphics) {
        ImageCache imageCache = ImageCache.getInstance();
        // This half ends at x = 100 and the mirrored copy below starts there, so together they
        // form one frame centred on x = 100.
        graphics.drawImage(imageCache.getImage(ImageCache.BZ), 100, 80, Graphics.TOP | Graphics.RIGHT);
        graphics.drawRegion(imageCache.getImage(ImageCache.BZ), 0, 0,
                imageCache.getImage(ImageCache.BZ).getWidth(),
                imageCache.getImage(ImageCache.BZ).getHeight(),
                Sprite.TRANS_MIRROR, 100, 80, Graphics.TOP | Graphics.LEFT);
        // 确定信息
        canvas.drawOutlinedText(graphics, GameConstants.SMALL_FONT,
                "是否返回主菜单", 100, 110, 0xFFFFFF, 0xFF0000, Graphics.TOP | Graphics.HCENTER);
        // 是／否
        graphics.setColor(2812);
        graphics.drawString("是", 50, 200, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("否", 150, 200, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public void paintFrame(Graphics graphics) {
        ImageCache imageCache = ImageCache.getInstance();
        graphics.drawImage(imageCache.getImage(ImageCache.BZ), 100, 80, Graphics.TOP | Graphics.RIGHT);
        graphics.drawRegion(imageCache.getImage(ImageCache.BZ), 0, 0,
                imageCache.getImage(ImageCache.BZ).getWidth(),
                imageCache.getImage(ImageCache.BZ).getHeight(),
                Sprite.TRANS_MIRROR, 100, 80, Graphics.TOP | Graphics.LEFT);
    }

    public void paintTask(Graphics graphics) {
        // 背景描述框
        paintFrame(graphics);

        // 题目描述
        canvas.drawOutlinedText(graphics, GameConstants.SMALL_FONT,
                "任务说明", 100, 83, 0xFFFFFF, 0xFF0000, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(2812);
        int s = 30, e = 102;
        // Characters per row in a 200-wide area less a 30-pixel margin on each side; with a
        // character width of 14 this gives 140 / 14 = 10.
        byte count = (byte) ((200 - s * 2) / GameConstants.CJK_CHAR_WIDTH);
        // Wraps character by character: character bz goes to column bz % count and row bz / count,
        // so with count 10 the character at bz 12 sits in column 2 of the second row.
        for (int bz = 0; bz < buildTaskText().length(); bz++) {
            graphics.drawChar(buildTaskText().charAt(bz),
                    s + (bz % count) * GameConstants.CJK_CHAR_WIDTH,
                    e + (bz / count) * GameConstants.FONT_HEIGHT, 0);
        }
        graphics.drawImage(getBoard().getOkImage(), 40, 224, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * 绘游戏菜单列表
     */
    private void paintMenuList(Graphics g) {
        ImageCache imageCache = ImageCache.getInstance();
        g.setClip(0, 0, 240, 320);
        // Rows are drawn bottom-up. Index 0 draws the last label at the bottom, with its bar
        // ending at y = 330. Each further row rises by the bar height minus 4, so the bars overlap
        // by 4 pixels and the first label ends up on top.
        for (byte index = 0; index < GameConstants.MENU_LABELS.length; index++) {
            // A row is selected when its label index, length - 1 - index, equals selectedItem; the
            // selected label is drawn red and 10 pixels further right.
            if (MenuScreen.selectedItem == GameConstants.MENU_LABELS.length - 1 - index) {
                // 绘条／选中
                g.setColor(0xFF0000);
                g.drawImage(imageCache.getImage(ImageCache.MOON), -20,
                        330 - index * (imageCache.getImage(ImageCache.MOON).getHeight() - 4),
                        Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(GameConstants.MENU_LABELS[GameConstants.MENU_LABELS.length - 1 - index],
                        56,
                        294 - index * (imageCache.getImage(ImageCache.MOON).getHeight() - 4),
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                // 绘条／未选中
                g.setColor(0);
                g.drawImage(imageCache.getImage(ImageCache.MOON), -20,
                        330 - index * (imageCache.getImage(ImageCache.MOON).getHeight() - 4),
                        Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(GameConstants.MENU_LABELS[GameConstants.MENU_LABELS.length - 1 - index],
                        46,
                        294 - index * (imageCache.getImage(ImageCache.MOON).getHeight() - 4),
                        Graphics.TOP | Graphics.HCENTER);
            }
        }

    }

    public void paint(Graphics graphics) {
        // 如果对话正在显示则绘对话
        if (getOverlay().showNpc) {
            // The dialog replaces the whole frame. Otherwise the board is painted first and any
            // open sub-screen after it, on top.
            getOverlay().paint(graphics);
            return;
        }
        // 绘根界面
        getBoard().paint(this, graphics);
        // 绘子界面
        if (active) paintPhase(graphics);
    }


    protected void handlePointer(int x, int y) {
        // 左下角：左软键
        if (x < 60 && y > 270) {
            // Taps go through handleKey, so they keep the same order as keys: dialog, then
            // sub-screen, then menu or board.
            handleKey(GameConstants.KEY_SOFT_LEFT);
            // 右下角：右软键
        } else if (x > 170 && x < 240 && y < 320 && y > 290) {
            handleKey(GameConstants.KEY_SOFT_RIGHT);
        }
    }

    protected void onPointerDragged(int x, int y) {

    }

    /**
     * The board is created again on the next getBoard call.
     */
    public void releaseBoard() {
        if (board != null) {
            // The board releases its own resources before the reference is dropped.
            board.release();
            board = null;
        }
    }

    public void release() {
        // Both the overlay and the board are recreated lazily, so the screen can still be used
        // after release.
        if (overlay != null) {
            overlay.release();
            overlay = null;
        }
        releaseBoard();
    }

    /**
     * The record layout is: byte unlocked modes, byte stage, int score, byte ranking kind, UTF
     * player name. loadData reads the fields in this same order, so the two must change together.
     */
    public static void saveData() {
        // 定义二进制字节输出流
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        // 定义数据输出流
        DataOutputStream dos = new DataOutputStream(bas);
        try {
            // 已解锁模式：
            dos.writeByte(GameConstants.unlockedModes);
            // 正在进行第几关
            dos.writeByte(GameConstants.currentStage);
            // 当前分数：
            dos.writeInt(GameConstants.score);
            dos.writeByte(GameConstants.rankingKind);
            // 玩家姓名
            dos.writeUTF(GameConstants.playerName);
            // Closing a ByteArrayOutputStream has no effect, so toByteArray below still returns
            // every byte written.
            bas.close();
            dos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 获取二进制流数据
        byte[] data = bas.toByteArray();

        // Passing true to openRecordStore creates the store if it does not exist yet.
        try {
            // 打开记录存储
            store = RecordStore.openRecordStore(RECORD_NAME, true);
            // 已有记录则覆盖第一条
            if (store.getNumRecords() > 0) {
                // The store keeps a single save: the first record is overwritten rather than a new
                // one appended.
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
            store = null;
        } catch (Exception e) {
            System.out.println("RMS异常   ------   saveData(byte[] data)");
            e.printStackTrace();
            // On failure the store is closed, and the caller is not told that the save did not
            // happen.
            closeStore();
        }
    }

    /**
     * 读取数据
     *
     * @param bool 是否读数据
     * @return 是否存在存档
     */
    public static boolean loadData(boolean bool) {
        // This returns whether a saved record exists and could be read. With bool false the record
        // is only counted and no fields are read.
        boolean bol = false;
        try {
            // 打开记录存储
            store = RecordStore.openRecordStore(RECORD_NAME, true);
            // A store created empty on first run has no records, so with no save this returns
            // false.
            if (store.getNumRecords() > 0) {
                bol = true;
                if (bool) {
                    // Reads record 1, the one saveData writes, in the same field order. If a read
                    // fails midway, the fields already assigned keep their new values and false is
                    // returned.
                    byte[] data = store.getRecord(1);
                    // 定义二进制字节输入流
                    ByteArrayInputStream bas = new ByteArrayInputStream(data);
                    // 定义数据输入流
                    DataInputStream dis = new DataInputStream(bas);
                    // 已解锁模式
                    GameConstants.unlockedModes = dis.readByte();
                    // 正在进行第几关
                    GameConstants.currentStage = dis.readByte();
                    // 当前分数
                    GameConstants.score = dis.readInt();
                    GameConstants.rankingKind = dis.readByte();
                    // 玩家姓名
                    GameConstants.playerName = dis.readUTF();
                    dis.close();
                    bas.close();
                }
            }
            store.closeRecordStore();
            store = null;
        } catch (Exception e) {
            System.out.println("RMS异常    -    readData(byte index)");
            e.printStackTrace();
            closeStore();
            bol = false;
        }
        return bol;
    }

    /**
     * Closes the shared store if one is still open after an error, ignores any error from closing,
     * and always clears the reference.
     */
    private static void closeStore() {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        store = null;
    }

}
