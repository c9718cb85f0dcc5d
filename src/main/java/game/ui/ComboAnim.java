package game.ui;

import javax.microedition.lcdui.Graphics;

/**
 * The cells a harvester car sweeps out of a column, from row down: they slide down off the board,
 * and once they are gone GameBoard credits them.
 */
public class ComboAnim {
    private static final int DURATION = 400;
    private GameBoard grid;
    private byte col;
    private byte row;
    public byte[] cells;
    private long startMillis;

    public ComboAnim(GameBoard grid, byte col, byte row, byte[] cells) {
        this.grid = grid;
        this.col = col;
        this.row = row;
        this.cells = cells;
        this.startMillis = System.currentTimeMillis();
    }

    public boolean isFinished() {
        return System.currentTimeMillis() - startMillis >= DURATION;
    }

    public void paint(Graphics g) {
        // Over the duration the cells travel the board's height (11 rows), so all have left it.
        int drop = (int) (System.currentTimeMillis() - startMillis) * GameCanvas.CELL_SIZE * 11 / DURATION;
        g.setClip(GameCanvas.MARGIN_X, GameCanvas.MARGIN_Y, GameCanvas.CELL_SIZE * 7, GameCanvas.CELL_SIZE * 11);
        for (int i = 0; i < cells.length; i++) {
            // A star shows the first active colour; an emptied cell shows nothing.
            byte kind = cells[i] == GridCell.STAR ? grid.getColorBase() : cells[i];
            if (kind > 0) {
                g.drawImage(GridCell.getSpriteImage(kind), GameCanvas.MARGIN_X + col * GameCanvas.CELL_SIZE,
                        GameCanvas.MARGIN_Y + (row + i) * GameCanvas.CELL_SIZE + drop, 0);
            }
        }
        g.setClip(0, 0, GameCanvas.LOGICAL_WIDTH, GameCanvas.LOGICAL_HEIGHT);
    }
}
