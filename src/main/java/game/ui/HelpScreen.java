/*
 * Shows a scrolling page of help text on the game's controls and rules, drawn white on black, with
 * 返回 in the bottom-right corner. getLines builds the text array on first use and release drops it.
 * scroll is the index of the first row shown, so paint draws rows scroll through scroll +
 * visibleLines - 1. The right soft key, or a tap on 返回, switches to a scene that depends on the
 * type of caller.
 */
package game.ui;

import javax.microedition.lcdui.Graphics;

/**
 * 帮助介绍界面（可上下滚动观看）
 */
public class HelpScreen extends GameScreen {
    private String[] lines;
    private byte scroll = 0;
    /**
     * Rows that fit between the top margin and the bottom bar; with a font height of 16 this is
     * (320 - 16 - 8 - 40) / 16 = 16.
     */
    private byte visibleLines = (byte) ((320 - GameConstants.FONT_HEIGHT - 8 - 40) / GameConstants.FONT_HEIGHT);

    public HelpScreen(GameCanvas canvas) { super(canvas); }

    private String[] getLines() {
        if (lines == null) {
            lines = new String[] {
                "", "操作", "方向键上／２键：", "向上推动果蔬", "方向键下／８键：", "向下吸收果蔬", "方向键左／４键：" ,"向左移动收割机", "方向键右／６键：", "向右移动收割机", "左软键:", "确定或调出菜单", "中心键:确定", "右软键：", "返回或取消", "",
                "游戏玩法：", "按下吸取蔬菜或水", "果，然后移动到合", "适的位置，发送出", "去，当遇到4个相同", "并且相互接触的方", "格时，就会消除。（", "暗色蔬果为腐烂的", "蔬果虽然可以一起", "收获，但却会造成", "一定的损失，要注", "意啊！）消除的方", "格会记录数量，当达", "到任务要求的数量时", "，则完成任务，过关", "并且记录相应的分数", "。当游戏过程中，如", "果最下方的方格接", "触到游戏区域底部", "时，则任务失败。", "",
                "游戏中特殊元素：", "横向收割机：", "使用横向收割机的方", "格，目标所在的一行", "往下全部收割。", "", "纵向收割机:", "使用纵向收割机的方", "格，目标所在的一列", "全部收割。", "专向收割机。使用专", "项收割机的方格，方", "格随即停顿在某一个", "蔬菜的图案，将这种", "蔬菜或水果全部收割。", "石头:", "石头不能收割，也不", "能被移动。只有周围", "相邻的蔬菜或水果被", "收割，才能影响到石", "头，石头被影响一次", "破裂，第二次则消除。", ""
            };
        }
        return lines;
    }

    public void update() {}
    public void onKeyReleased(int key) {}

    public void handleKey(int keyCode) {
        switch (keyCode) {
            case GameConstants.KEY_DOWN: case GameConstants.KEY_8:
                // The clamp keeps scroll at most length - visibleLines, so paint never reads past
                // the array; for example, with 60 lines and 16 visible the last stop is 44.
                scroll = (byte) (++scroll > getLines().length - visibleLines ? getLines().length - visibleLines : scroll);
                break;
            case GameConstants.KEY_UP: case GameConstants.KEY_2:
                scroll = (byte) (--scroll < 0 ? 0 : scroll);
                break;
            case GameConstants.KEY_SOFT_RIGHT:
                // 右软键：回到打开帮助的界面
                if (caller instanceof MenuScreen) {
                    // Scene 3 when opened from MenuScreen and scene 8 from MenuScreen2; any other
                    // caller leaves the screen open.
                    canvas.switchScene((byte) 3);
                } else if (caller instanceof MenuScreen2) {
                    canvas.switchScene((byte) 8);
                }
                break;
        }
    }

    public void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        for (int i = 0; i < visibleLines; i++) {
            graphics.drawString(getLines()[i + scroll], 20, 20 + i * GameConstants.FONT_HEIGHT, 0);
        }
        graphics.drawString("返回", 236, 316, Graphics.BOTTOM | Graphics.RIGHT);
        // The arrows appear only while more text lies above or below the visible rows.
        if (scroll > 0) graphics.drawString("↑", 110, 295, Graphics.TOP | Graphics.RIGHT);
        if (scroll < getLines().length - visibleLines) graphics.drawString("↓", 130, 295, Graphics.TOP | Graphics.LEFT);
    }

    protected void handlePointer(int x, int y) {
        if (x <= 0 || x >= 60 || y >= 320 || y <= 290) {
            // Only a tap inside the bottom-right box where 返回 is drawn does anything.
            if (x > 170 && x < 240 && y < 320 && y > 290) {
                if (caller instanceof MenuScreen) {
                    canvas.switchScene((byte) 3);
                } else if (caller instanceof MenuScreen2) {
                    canvas.switchScene((byte) 8);
                }
            }
        }
    }

    protected void onPointerDragged(int x, int y) {}

    public void release() { lines = null; }
}
