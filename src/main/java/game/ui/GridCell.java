/*
 * Represents one cell of a play grid by its piece type and its column and row, and plays that
 * type's animation once. Animation sprites live in a static cache that all cells share, with one
 * slot per type at index type minus one. getSprite loads a slot on first use, and releaseSprite or
 * releaseAllSprites frees it. Each cell keeps its own frame index, frame delay and last tick time.
 * update steps the frame by wall-clock time until the last frame, then marks the cell finished,
 * after which paint no longer draws it.
 */
package game.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GridCell {

    public static final byte MAX_TYPE = 20;
    public static final byte PUMPKIN = 1;  //南瓜
    public static final byte TOMATO = 2;  //番茄
    public static final byte GREEN_PEPPER = 3;  //青椒
    public static final byte GRAPE = 4;   //葡萄
    public static final byte APPLE = 5;  //苹果
    public static final byte LEMON = 6;  //柠檬
    public static final byte STRAWBERRY = 7;  //草莓
    public static final byte WATERMELON = 8;  //西瓜
    public static final byte STONE = 9;
    public static final byte CRACKED_STONE = 10;
    public static final byte HORIZONTAL_BOMB = 19;
    public static final byte VERTICAL_BOMB = 20;
    public static final byte STAR = 29;
    /**
     * Type t lives at index t - 1, so this many slots cover types 1 to 21.
     */
    private static final byte SPRITE_COUNT = 21; //sprite cache size
    private static AnimationSprite[] spriteCache = new AnimationSprite[SPRITE_COUNT];
    
    /**
     * Indexed directly by the type constants 1 to 8.
     */
    public static String FRUIT_NAMES[] = {"", "南瓜", "番茄", "青椒", "葡萄", "苹果", "柠檬", "草莓", "西瓜"};
    public byte type;
    private byte completedCount;
    private byte column;
    private byte row;
    public byte frameIndex;
    public boolean finished;
    long lastTickMillis;
    private short delayMillis;

    public GridCell(byte type) {
        this.type = type;
        this.completedCount = 0;
    }

    public GridCell(GameBoard gameBoard, byte type, byte column, byte row) {
        this.type = type;
        this.completedCount = 0;
        this.setColumn(column);
        this.setRow(row);
    }

    public void update() {
        if (!this.finished) {
            this.advance();
        }
    }

    public void paint(Graphics graphics) {
        if (this.getSprite() != null && !this.finished) {
            // The cached sprite is shared by every cell of this type, so each cell sets its own
            // frame just before drawing.
            this.getSprite().setFrame(this.frameIndex);
            // Cells are 24 px apart from an origin of (27, 18), so column 2, row 3 draws at (75,
            // 90).
            this.getSprite().paint(graphics, 27 + this.column * 24, 18 + this.row * 24);
        }
    }

    public void advance() {
        if (this.getSprite() != null) {
            long now = System.currentTimeMillis();
            // Zero means not started. The first call only records the time and takes frame 0's
            // delay, so frame 0 is held like the others.
            if (this.lastTickMillis == 0L) {
                this.lastTickMillis = now;
                this.setFrame(0);
            }
            // A frame changes only once more than delayMillis has passed since the last change;
            // with a delay of 0, any elapsed millisecond is enough.
            if (now - this.lastTickMillis > this.delayMillis) {
                // Running past the last frame ends the animation instead of wrapping, and
                // frameIndex stays on that last frame.
                if (this.frameIndex >= this.getSprite().getFrameCount() - 1) {
                    this.completedCount++;
                    this.finished = true;
                } else {
                    this.setFrame((byte) (this.frameIndex + 1));
                }
                this.lastTickMillis = now;
            }
        }
    }

    public void setFrame(int f) {
        this.frameIndex = (byte) f;
        // advance calls this as frames change, and the delay stored here is what advance compares
        // elapsed time against.
        if (this.getSprite().hasFrameDelays()) {
            this.delayMillis = (short) this.getSprite().getFrameDelay(this.frameIndex);
        } else {
            this.delayMillis = 0;
        }
    }

    public static Image getSpriteImage(byte type) {
        return ImageCache.getInstance().getVegetable(type);
    }

   
    public static Image getFruitImage(byte type) {
        return ImageCache.getInstance().getVegetableExtra(type);
    }

    public AnimationSprite getSprite() {
        if (this.type == 0) {
            System.out.println("type为0 -- 列：　　　" + this.column + "，　　　行：　　　　" + this.row);
        }
        // The first cell of a type to be drawn or advanced creates the shared sprite for that
        // type.
        if (spriteCache[this.type - 1] == null) {
            this.loadSprite(this.type);
        }
        if (spriteCache[this.type - 1] == null) {
            return this.getSprite();
        }
        return spriteCache[this.type - 1];
    }

    private void loadSprite(byte typeIndex) {
        // The sprite data and its image share a base name, so type 3 loads /animation/ani3.sprite
        // and /animation/ani3.png.
        spriteCache[typeIndex - 1] = new AnimationSprite("/animation/ani" + typeIndex + ".sprite", "/animation/ani" + typeIndex + ".png");
        spriteCache[typeIndex - 1].visible = true;
    }

    public static void releaseSprite(byte typeIndex) {
        // Emptying the slot makes the next getSprite for this type load it again.
        if (spriteCache[typeIndex - 1] != null) {
            spriteCache[typeIndex - 1].release();
            spriteCache[typeIndex - 1] = null;
        }
    }

    public byte getCompletedCount() {
        return this.completedCount;
    }

    public void setCompletedCount(byte b) {
        this.completedCount = b;
    }

    public byte getColumn() {
        return this.column;
    }

    public void setColumn(byte b) {
        this.column = b;
    }

    public byte getRow() {
        return this.row;
    }

    public void setRow(byte b) {
        this.row = b;
    }

    public static void releaseAllSprites() {
        for (byte i = 0; i < SPRITE_COUNT; i++) {
            if (spriteCache[i] != null) {
                spriteCache[i].release();
                spriteCache[i] = null;
            }
        }
    }
}
