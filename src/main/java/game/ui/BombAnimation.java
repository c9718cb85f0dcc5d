/*
 * Animates one bomb on the 7-column board. The shared bomb sprite first plays its drop frames.
 * Then, by direction, either two cars drive out left and right, or a charge travels along the
 * bomb's own column, clearing stacked cells as it passes. advance runs once per tick and edits the
 * board directly: it zeroes cells, reports them through addCombo, lowers the column height and
 * calls updateBoardFull. draw only paints the current state.
 */
package game.ui;

import javax.microedition.lcdui.Graphics;

public class BombAnimation {

    public static final byte MODE_HORIZONTAL = 0;
    public static final byte MODE_VERTICAL = 1;

    /**
     * Both sprites are shared by every bomb. getBombSprite rewrites action on each call, so it
     * must be fetched right before each draw; each bomb keeps its own drop frame in frame.
     */
    private static AnimationSprite[] spriteCache = new AnimationSprite[2];

    private GameBoard grid;
    /**
     * Counts ticks since the drop animation ended; one tick is one pixel of travel, so 24 ticks
     * cross one cell.
     */
    public short elapsed;
    public byte column;
    public byte row;
    public byte direction;
    /**
     * True until the bomb sprite reaches its last frame; while true, advance only steps frames and
     * never touches the board.
     */
    private boolean animating;
    private byte frame;

    /**
     * A new bomb starts in the drop phase with elapsed at zero and frame at its default of 0.
     */
    public BombAnimation(GameBoard grid, byte column, byte row, byte direction) {
        this.grid = grid;
        this.direction = direction;
        this.column = column;
        this.row = row;
        elapsed = 0;
        animating = true;
    }


    /**
     * Loads each sprite only if its slot is empty, so repeated calls do nothing; the getters also
     * load lazily.
     */
    public static void loadSprites() {
        if (spriteCache[0] == null) {
            spriteCache[0] = new AnimationSprite("/animation/bomb.sprite", "/animation/bomb.png");
        }
        if (spriteCache[1] == null) {
            spriteCache[1] = new AnimationSprite("/animation/bombCarH.sprite", "/animation/bombCarH.png");
        }
    }


    /**
     * Nulls each slot after releasing it, so a later getter call reloads from the resources
     * instead of using a released sprite.
     */
    public static void releaseSprites() {
        for (int i = 0; i < spriteCache.length; i++) {
            if (spriteCache[i] != null) {
                spriteCache[i].release();
                spriteCache[i] = null;
            }
        }
    }

    /**
     * Returns true once the bomb has finished and can be dropped; it returns false during the drop
     * and while travel continues.
     */
    public boolean advance() {
        // The sprite is shared, so this bomb's own frame is loaded, stepped and read back into
        // frame.
        getBombSprite().setFrame(frame);
        getBombSprite().nextFrame();
        frame = (byte) getBombSprite().getFrameIndex();

        if (animating) {
            if (getBombSprite().getFrameIndex() == getBombSprite().getFrameCount() - 1) {
                animating = false;
                // A vertical bomb takes its column's current height as its row, so the sweep
                // starts from the top of the stack.
                row = (direction == MODE_VERTICAL) ? grid.getColumnHeights()[column] : row;
            }
            return false;
        }

        elapsed = (short) (elapsed + 1);

        if (direction == MODE_HORIZONTAL) {
            // 两辆炸弹车向左右驶出，清空经过的列中从该行起的所有格子
            byte leftCol = (byte) ((column * 24 - elapsed + 12) / 24);
            byte rightCol = (byte) ((column * 24 + elapsed + 12) / 24);

            if ((leftCol >= 0 || rightCol < 7) &&
                (leftCol >= 0 && grid.getColumnHeights()[leftCol] > row)) {
                // Every cell from row up to the column height is saved for addCombo and zeroed,
                // then the height is cut back to row.
                byte count = (byte) (grid.getColumnHeights()[leftCol] - row);
                byte[] indices = new byte[count];
                for (int i = 0; i < indices.length; i++) {
                    indices[i] = grid.getGrid()[leftCol][row + i];
                    grid.getGrid()[leftCol][row + i] = 0;
                }
                grid.addCombo(leftCol, row, indices);
                grid.getColumnHeights()[leftCol] = row;
                grid.updateBoardFull();
            }

            if (rightCol < 7 && grid.getColumnHeights()[rightCol] > row) {
                byte count = (byte) (grid.getColumnHeights()[rightCol] - row);
                byte[] indices = new byte[count];
                for (int i = 0; i < indices.length; i++) {
                    indices[i] = grid.getGrid()[rightCol][row + i];
                    grid.getGrid()[rightCol][row + i] = 0;
                }
                grid.addCombo(rightCol, row, indices);
                grid.getColumnHeights()[rightCol] = row;
                grid.updateBoardFull();
            }

            getCarSprite().nextFrame();
            // For column 3 the limit is (max(3,4)+1)*24 = 120, so the bomb finishes at elapsed
            // 121, once both cars have passed the outermost column.
            return elapsed > (Math.max(column, 7 - column) + 1) * 24;
        }

        // 纵向：炸弹沿本列向下推进，清空到达行以上的格子
        byte triggerRow = (byte) ((row * 24 - elapsed + 12) / 24);
        if (triggerRow >= 0 && grid.getColumnHeights()[column] > triggerRow) {
            byte count = (byte) (grid.getColumnHeights()[column] - triggerRow);
            byte[] indices = new byte[count];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = grid.getGrid()[column][triggerRow + i];
                grid.getGrid()[column][triggerRow + i] = 0;
            }
            grid.addCombo(column, triggerRow, indices);
            grid.getColumnHeights()[column] = triggerRow;
            grid.updateBoardFull();
        }

        // With row 5 the sweep ends when elapsed passes 126.
        return elapsed > row * 24 + 6;
    }

    /**
     * Sets action to direction on every call, so the animation played matches the bomb's mode; it
     * also forces the sprite visible.
     */
    public AnimationSprite getBombSprite() {
        if (spriteCache[0] == null) {
            spriteCache[0] = new AnimationSprite("/animation/bomb.sprite", "/animation/bomb.png");
        }
        spriteCache[0].action = direction;
        if (!spriteCache[0].visible) {
            spriteCache[0].visible = true;
        }
        return spriteCache[0];
    }

    public AnimationSprite getCarSprite() {
        if (spriteCache[1] == null) {
            spriteCache[1] = new AnimationSprite("/animation/bombCarH.sprite", "/animation/bombCarH.png");
        }
        if (!spriteCache[1].visible) {
            spriteCache[1].visible = true;
        }
        return spriteCache[1];
    }

    public void draw(Graphics g) {
        if (animating) {
            // Clipped to the 7-column by 11-row play area, so sprite pixels outside the board are
            // cut off.
            g.setClip(GameCanvas.MARGIN_X, 9, 24 * 7, GameCanvas.CELL_SIZE * 11);
            getBombSprite().setFrame(frame);
            getBombSprite().paint(g,
                GameCanvas.MARGIN_X + column * GameCanvas.CELL_SIZE + GameCanvas.CELL_SIZE / 2,
                GameCanvas.MARGIN_Y + row * GameCanvas.CELL_SIZE + GameCanvas.CELL_SIZE / 2);
            return;
        }

        if (direction == MODE_HORIZONTAL) {
            // Action 0 is painted moving left by elapsed pixels and action 1 moving right, giving
            // the two outgoing cars.
            getCarSprite().action = 0;
            g.setClip(GameCanvas.MARGIN_X, 9, 24 * 7, GameCanvas.CELL_SIZE * 11);
            getCarSprite().paint(g,
                GameCanvas.MARGIN_X + column * GameCanvas.CELL_SIZE + GameCanvas.CELL_SIZE / 2 - elapsed,
                GameCanvas.MARGIN_Y + row * GameCanvas.CELL_SIZE + GameCanvas.CELL_SIZE / 2);
            getCarSprite().action = 1;
            g.setClip(GameCanvas.MARGIN_X, 9, 24 * 7, GameCanvas.CELL_SIZE * 11);
            getCarSprite().paint(g,
                GameCanvas.MARGIN_X + column * GameCanvas.CELL_SIZE + GameCanvas.CELL_SIZE / 2 + elapsed,
                GameCanvas.MARGIN_Y + row * GameCanvas.CELL_SIZE + GameCanvas.CELL_SIZE / 2);
        } else {
            g.setClip(15, 10, 24 * 7, GameCanvas.CELL_SIZE * 11);
            // The vertical charge uses a sprite owned by the board and rises on screen by elapsed
            // pixels.
            grid.getVerticalBombSprite().paint(g,
                GameCanvas.MARGIN_X + column * GameCanvas.CELL_SIZE,
                GameCanvas.MARGIN_Y + row * GameCanvas.CELL_SIZE - elapsed);
        }
    }
}
