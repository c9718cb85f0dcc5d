/*
 * Runs a two-step NPC dialog over the game board. open picks a line of text from a table indexed
 * by the game's mode, the current level and a dialog type from 0 to 3, and sets looping actions on
 * two lazily created NPC sprites. The text appears one character per advanceText call inside a box
 * whose frame is one image drawn twice, the second copy mirrored, and the frame's character grid
 * splits the text into pages. Select or soft-left presses in handleKey first complete the current
 * page, then turn to the next, and once the whole line is shown they swap in an interjection line
 * (phase 1) at a second box position. The next press, or a missing table entry at either step,
 * calls finishDialog, which starts play, moves to the next level and saves progress, or switches
 * scene, depending on the type. pageStart, revealedCount and phase are shared by these steps, and
 * open and handleKey reset them.
 */
package game.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DialogScreen {
	public static final byte MODE_TEXT = 0;
	public static final byte MODE_NPC = 1;
	public static final byte ALIGN_LEFT = 0;
	public static final byte ALIGN_RIGHT = 1;
	public static final byte ALIGN_CENTER = 2;
	public static final byte ALIGN_TOP = 3;
	public static final byte STYLE_PLAIN = 0;
	public static final byte STYLE_BOLD = 1;
	public static final byte STYLE_ITALIC = 2;
	public static final byte STYLE_LARGE = 3;
	public static final byte LINE_LIMIT = 10;
	/**
	 * Source of the current mode and of the board, canvas and task screen that finishDialog
	 * drives; the level itself is read through the static MenuScreen2.getLevel.
	 */
	public MenuScreen2 game;
	private AnimationSprite npc1Sprite;
	private AnimationSprite npc0Sprite;
	public Image interiorImage;
	/**
	 * Left half of the box frame; paintText draws it and a mirrored copy beside it. It is loaded
	 * lazily and dropped by release, after which the next paint reloads it.
	 */
	public Image frameImage;
	/**
	 * Line being revealed. loadLine and showInterjection replace it, and a lookup that finds no
	 * entry leaves the previous value in place.
	 */
	public String text;
	/**
	 * Full box width (twice the frame image's width) and height. Both are fixed in the constructor
	 * and kept through release.
	 */
	private short frameWidth;
	private short frameHeight;
	/**
	 * Index in text of the first character on the page now shown.
	 */
	private short pageStart;
	/**
	 * Count of revealed characters from the start of text, not from pageStart; paintText draws
	 * indexes pageStart to revealedCount - 1.
	 */
	private short revealedCount;
	/**
	 * Character grid of the box; charsPerLine * linesPerPage is the page size that caps revealing.
	 */
	private byte charsPerLine;
	private byte linesPerPage;
	/**
	 * 0 while the main line shows, 1 during the interjection. It moves the box (see getBoxX and
	 * getBoxY) and decides what a press on fully shown text does.
	 */
	private byte phase;
	/**
	 * Action last handed to a sprite by startNpc1Action or startNpc0Action.
	 */
	private byte npcAction;
	/**
	 * Selects, in the order 0 to 3, the greeting, praise, encourage or scold selectors, and the
	 * branch finishDialog takes.
	 */
	private byte dialogType;
	/**
	 * Set by open and cleared by the type 0 finish; within this class only open reads it.
	 */
	public boolean showNpc;
    /**
     * Loads the frame image at once so that the box size and its character grid can be fixed here.
     */
    public DialogScreen(MenuScreen2 game) {
        this.game = game;
        this.phase = 0;
        this.frameWidth = (short)(this.getFrameImage().getWidth() << 1);
        this.frameHeight = (short)this.getFrameImage().getHeight();
        // The 20 subtracted is the 10-pixel inset paintText uses on each side. For example, a
        // 100-pixel-wide image gives frameWidth 200, and with a 12-pixel character width (200 -
        // 20) / 12 = 15 characters per line.
        this.charsPerLine = (byte)((this.frameWidth - 20) / GameConstants.CJK_CHAR_WIDTH);
        this.linesPerPage = (byte)((this.frameHeight - 20) / GameConstants.FONT_HEIGHT);
    }

    /**
     * Loads the frame on first use and caches it. On an exception it prints the trace and returns
     * null, and the next call tries the load again.
     */
    private Image getFrameImage() {
        if (this.frameImage == null) {
            try {
                this.frameImage = Image.createImage("/dialogFrame.png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this.frameImage;
    }

    private Image getInteriorImage() {
        if (this.interiorImage == null) {
            try {
                this.interiorImage = Image.createImage("/shinei.png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this.interiorImage;
    }

    /**
     * Builds the sprite from its .sprite data and sheet on first use, set to loop. release clears
     * the field, so the next call builds a new sprite. getNpc0Sprite follows the same pattern for
     * the other NPC.
     */
    private AnimationSprite getNpc1Sprite() {
        if (this.npc1Sprite == null) {
            this.npc1Sprite = new AnimationSprite("/animation/npc1.sprite", "/animation/npc1.png");
            this.npc1Sprite.setLoop(true);
        }
        return this.npc1Sprite;
    }

    private AnimationSprite getNpc0Sprite() {
        if (this.npc0Sprite == null) {
            this.npc0Sprite = new AnimationSprite("/animation/npc0.sprite", "/animation/npc0.png");
            this.npc0Sprite.setLoop(true);
        }
        return this.npc0Sprite;
    }

    /**
     * Starts a dialog of the given type from the first character. open((byte)0, false) runs the
     * type 0 finish at once, and finishDialog relies on this for types 1 and 2.
     */
    public void open(byte dialogType, boolean showNpc) {
        this.showNpc = showNpc;
        this.pageStart = 0;
        this.revealedCount = 0;
        this.dialogType = dialogType;
        // With no NPC wanted, no line is loaded and the finish for the given type runs
        // immediately.
        if (!this.showNpc) {
            this.finishDialog();
        } else {
            // loadLine returns true when this mode and level have no line. In that case
            // the dialog closes at once instead of animating.
            if (this.loadLine()) {
                this.finishDialog();
            } else {
                // Both calls write npcAction, so the field ends up holding npc0's action.
                // startNpc0Action also resets phase to 0.
                this.startNpc1Action();
                this.startNpc0Action();
                // Restarts both animations from their first frame, so every dialog begins the same
                // way.
                this.getNpc1Sprite().setFrame(0);
                this.getNpc0Sprite().setFrame(0);
            }
        }
    }

    /**
     * Reveals one more character per call. It stops at the end of text and at the page end,
     * pageStart + charsPerLine * linesPerPage; with a 15 × 4 grid and pageStart 0 it halts at 60
     * until handleKey turns the page. Does nothing while text is null.
     */
    public void advanceText() {
        if (this.text != null && this.revealedCount < this.text.length() && this.revealedCount < this.pageStart + this.charsPerLine * this.linesPerPage) {
            ++this.revealedCount;
        }
    }

    /**
     * The main line's box corner is (21, 90) and the interjection box sits at (120, 130); getBoxY
     * gives the matching y.
     */
    private short getBoxX() {
        return (short)(this.phase == 0 ? 21 : 120);
    }

    private short getBoxY() {
        return (short)(this.phase == 0 ? 90 : 130);
    }

    /**
     * Row of GameTexts.greetingLines for the current mode and level, or -1 for none. In mode 0,
     * levels 12 to 17 give level - 2 (10 to 15), 18 and 19 give 15, 20 gives 16, and any other
     * level gives level - 1. So level 11 and level 12 both give row 10, and level 0 gives -1.
     * Modes 1 and 2 have a line only at level 1 (rows 10 and 11); every other mode gives -1.
     */
    private byte greetingIndex() {
        byte result = -1;
        switch(this.game.getMode()) {
            case 0:
                switch(MenuScreen2.getLevel()) {
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        result = (byte)(MenuScreen2.getLevel() - 2);
                        break;
                    case 18:
                    case 19:
                        result = 15;
                        break;
                    case 20:
                        result = 16;
                        break;
                    default:
                        result = (byte)(MenuScreen2.getLevel() - 1);
                }
                break;
            case 1:
                switch(MenuScreen2.getLevel()) {
                    case 1:
                        result = 10;
                    default:
                        break;
                }
                break;
            case 2:
                switch(MenuScreen2.getLevel()) {
                    case 1:
                        result = 11;
                }
        }

        return result;
    }

    /**
     * Row of GameTexts.praiseLines; only mode 0 has entries. Levels 13 to 20 use the listed rows,
     * several of them shared (14 and 15 give 3; 17 to 19 give 7). Any other level gives level - 1,
     * for example level 5 gives row 4.
     */
    private byte praiseIndex() {
        byte result = -1;
        switch(this.game.getMode()) {
            case 0:
                switch(MenuScreen2.getLevel()) {
                    case 13:
                        result = 8;
                        break;
                    case 14:
                    case 15:
                        result = 3;
                        break;
                    case 16:
                        result = 9;
                        break;
                    case 17:
                    case 18:
                    case 19:
                        result = 7;
                        break;
                    case 20:
                        result = 10;
                        break;
                    default:
                        result = (byte)(MenuScreen2.getLevel() - 1);
                }
            default:
                break;
        }
        return result;
    }

    /**
     * Row of GameTexts.encourageLines, defined only for mode 0 levels 1 to 11 (1–2 give 0, 3–4
     * give 1, up to 10–11 giving 6). At level 12 and above it gives -1, so an encourage dialog
     * there skips its line and open calls finishDialog at once.
     */
    private byte encourageIndex() {
        byte result = -1;
        switch(this.game.getMode()) {
            case 0:
                switch(MenuScreen2.getLevel()) {
                    case 1:
                    case 2:
                        result = 0;
                        break;
                    case 3:
                    case 4:
                        result = 1;
                        break;
                    case 5:
                        result = 2;
                        break;
                    case 6:
                    case 7:
                        result = 3;
                        break;
                    case 8:
                        result = 4;
                        break;
                    case 9:
                        result = 5;
                        break;
                    case 10:
                    case 11:
                        result = 6;
                }
            default:
                break;
        }
        return result;
    }

    /**
     * Row of GameTexts.scoldLines. Mode 0 covers levels 1 to 11 with rows 0 to 3, and mode 1
     * covers levels 1 to 11 and 15 to 20 with rows 4 to 11. Mode 1 levels 12 to 14, and every
     * other mode, give -1.
     */
    private byte scoldIndex() {
        byte result = -1;
        switch(this.game.getMode()) {
            case 0:
                switch(MenuScreen2.getLevel()) {
                    case 1:
                    case 2:
                    case 3:
                        result = 0;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        result = 1;
                        break;
                    case 9:
                        result = 2;
                        break;
                    case 10:
                    case 11:
                        result = 3;
                }
                break;
            case 1:
                switch(MenuScreen2.getLevel()) {
                    case 1:
                    case 2:
                    case 3:
                        result = 4;
                        break;
                    case 4:
                    case 5:
                    case 6:
                        result = 5;
                        break;
                    case 7:
                    case 8:
                        result = 6;
                        break;
                    case 9:
                    case 10:
                        result = 7;
                        break;
                    case 11:
                        result = 8;
                        break;
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                        result = 9;
                        break;
                    case 19:
                        result = 10;
                        break;
                    case 20:
                        result = 11;
                }
        }
        return result;
    }

    /**
     * Row of GameTexts.interjections shown after a greeting line. Only mode 0 levels 1 to 20 have
     * one, so in other modes showInterjection ends the dialog instead of entering phase 1.
     */
    private byte greetingInterjectionIndex() {
        byte result = -1;
        switch(this.game.getMode()) {
            case 0:
                switch(MenuScreen2.getLevel()) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        result = 0;
                        break;
                    case 5:
                        result = 1;
                        break;
                    case 6:
                    case 9:
                    case 15:
                        result = 2;
                        break;
                    case 7:
                    case 8:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 17:
                    case 18:
                    case 19:
                        result = 3;
                        break;
                    case 10:
                    case 16:
                        result = 4;
                        break;
                    case 20:
                        result = 5;
                }
            default:
                break;
        }
        return result;
    }

    /**
     * Interjection row after a praise line, for mode 0 levels 1 to 20 only. Rows repeat across
     * levels; for example, levels 10 to 12 and 17 to 19 share row 8.
     */
    private byte praiseInterjectionIndex() {
        byte result = -1;
        switch(this.game.getMode()) {
            case 0:
                switch(MenuScreen2.getLevel()) {
                    case 1:
                    case 2:
                    case 3:
                        result = 0;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        result = 1;
                        break;
                    case 10:
                    case 11:
                    case 12:
                    case 17:
                    case 18:
                    case 19:
                        result = 8;
                        break;
                    case 13:
                    case 16:
                        result = 4;
                        break;
                    case 14:
                    case 15:
                        result = 6;
                        break;
                    case 20:
                        result = 5;
                }
            default:
                break;
        }
        return result;
    }

    /**
     * Interjection row after an encourage line. Only mode 0 levels 1 to 11 ever reach it: above 11
     * encourageIndex has no line, so open finishes before any key press.
     */
    private byte encourageInterjectionIndex() {
        byte result = -1;
        switch(this.game.getMode()) {
            case 0:
                switch(MenuScreen2.getLevel()) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        result = 0;
                        break;
                    case 9:
                        result = 7;
                        break;
                    case 10:
                    case 11:
                    case 12:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                        result = 3;
                        break;
                    case 13:
                    case 14:
                    case 15:
                        result = 2;
                }
            default:
                break;
        }
        return result;
    }

    /**
     * Interjection row after a scold line. Mode 0 uses row 0 for levels 1 to 8 and row 7 from 9 to
     * 20, and mode 1 splits between rows 7 and 3. Other modes give -1.
     */
    private byte scoldInterjectionIndex() {
        byte result = -1;
        switch(this.game.getMode()) {
            case 0:
                switch(MenuScreen2.getLevel()) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        result = 0;
                        break;
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                        result = 7;
                }
                break;
            case 1:
                switch(MenuScreen2.getLevel()) {
                    case 1:
                    case 2:
                    case 3:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        result = 7;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                        result = 3;
                }
        }
        return result;
    }

    /**
     * Animation action for npc0 during a greeting. In mode 0, levels 1 to 4 and 16 get 3 and level
     * 6 gets 2; everything else gets 0. The action selectors never return -1, and every value they
     * give is 0 to 3.
     */
    private byte greetingNpc0Action() {
        byte result = 0;
        switch(this.game.getMode()) {
            case 0:
                switch(MenuScreen2.getLevel()) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 16:
                        result = 3;
                        break;
                    case 6:
                        result = 2;
                        break;
                    default:
                        result = 0;
                }
                break;
            case 1:
                switch(MenuScreen2.getLevel()) {
                    case 1:
                        result = 0;
                    default:
                        break;
                }
            default:
                break;
        }
        return result;
    }

    /**
     * Mode 0 levels 6 to 9 get action 3, and levels 10 to 13 and 17 to 20 get 1. Other levels and
     * other modes get 0.
     */
    private byte praiseNpc0Action() {
        byte result = 0;
        switch(this.game.getMode()) {
            case 0:
                switch(MenuScreen2.getLevel()) {
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        result = 3;
                        break;
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                        result = 1;
                        break;
                    default:
                        result = 0;
                }
            default:
                break;
        }
        return result;
    }

    /**
     * Mode 0 levels 1 to 5 get 3, levels 6 to 8 get 1, and levels 9 and 13 to 15 get 2. Everything
     * else gets 0.
     */
    private byte encourageNpc0Action() {
        byte result = 0;
        switch(this.game.getMode()) {
            case 0:
                switch(MenuScreen2.getLevel()) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        result = 3;
                        break;
                    case 6:
                    case 7:
                    case 8:
                        result = 1;
                        break;
                    case 9:
                    case 13:
                    case 14:
                    case 15:
                        result = 2;
                        break;
                    default:
                        result = 0;
                }
            default:
                break;
        }
        return result;
    }

    /**
     * The one npc0 selector with a non-zero fallback. Mode 0 levels 1 to 9 get 2, and mode 1 gives
     * 3 for levels 4 to 6, 1 for levels 9 to 14 and 2 for any other level. Other modes get 0.
     */
    private byte scoldNpc0Action() {
        byte result = 0;
        switch(this.game.getMode()) {
            case 0:
                switch(MenuScreen2.getLevel()) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        result = 2;
                        break;
                    default:
                        result = 0;
                }
                break;
            case 1:
                switch(MenuScreen2.getLevel()) {
                    case 4:
                    case 5:
                    case 6:
                        result = 3;
                        break;
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        result = 1;
                        break;
                    default:
                        result = 2;
                }
            default:
                break;
        }
        return result;
    }

    /**
     * This selector and the next two give npc1's actions for dialog types 0 to 2. Type 3 always
     * uses scoldNpc1Action.
     */
    private byte greetingNpc1Action() {
        // Mode 0 level 5 gets 2 and levels 16 and 20 get 3; everything else, in every mode, gets
        // 0.
        byte result = 0;
        switch(this.game.getMode()) {
            case 0:
                switch(MenuScreen2.getLevel()) {
                    case 5:
                        result = 2;
                        break;
                    case 16:
                    case 20:
                        result = 3;
                        break;
                    default:
                        result = 0;
                }
            default:
                break;
        }
        return result;
    }

    /**
     * Mode 0 levels 1 to 5 and 16 get 3, and levels 10 to 12 and 17 to 19 get 1. Other cases get
     * 0.
     */
    private byte praiseNpc1Action() {
        byte result = 0;
        switch(this.game.getMode()) {
            case 0:
                switch(MenuScreen2.getLevel()) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 16:
                        result = 3;
                        break;
                    case 10:
                    case 11:
                    case 12:
                    case 17:
                    case 18:
                    case 19:
                        result = 1;
                        break;
                    default:
                        result = 0;
                }
            default:
                break;
        }
        return result;
    }

    /**
     * The fallback here is 1: mode 0 levels other than 1 to 5 and 16 get action 1. Those levels,
     * and every other mode, get 0.
     */
    private byte encourageNpc1Action() {
        byte result = 0;
        switch(this.game.getMode()) {
            case 0:
                switch(MenuScreen2.getLevel()) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 16:
                        result = 0;
                        break;
                    default:
                        result = 1;
                }
            default:
                break;
        }
        return result;
    }

    private byte scoldNpc1Action() {
        return 1;
    }

    /**
     * Fills text from the table that dialogType selects and returns true when nothing was found. A
     * -1 index leaves text as it was, and a dialogType outside 0 to 3 also returns true.
     */
    private boolean loadLine() {
        byte index = -1;
        switch(this.dialogType) {
            case 0:
                index = this.greetingIndex();
                if (index != -1) {
                    this.text = GameTexts.greetingLines[index]; 
                }
                break;
            case 1:
                index = this.praiseIndex();
                if( index != -1 )
                {
                	this.text = GameTexts.praiseLines[ index ];
                }
                break;
            case 2:
                index = this.encourageIndex();
                if( index != -1 )
                {
                	this.text = GameTexts.encourageLines[ index ];
                }
                break;
            case 3:
                index = this.scoldIndex();
                if( index != -1 )
                {
                	this.text = GameTexts.scoldLines[ index ];
                }
        }

        return index == -1;
    }

    /**
     * Second step of a dialog: either ends it or moves to phase 1 with new text, which also moves
     * the box. The caller must reset pageStart and revealedCount first, as handleKey does, so the
     * new text reveals from its first character.
     */
    private void showInterjection() {
        byte index = -1;
        switch(this.dialogType) {
            case 0:
                index = this.greetingInterjectionIndex();
                break;
            case 1:
                index = this.praiseInterjectionIndex();
                break;
            case 2:
                index = this.encourageInterjectionIndex();
                break;
            case 3:
                index = this.scoldInterjectionIndex();
        }

        if (index == -1) {
            this.finishDialog();
        } else {
            this.phase = 1;
            this.text = GameTexts.interjections[index];
        }

    }

    /**
     * Picks npc0's action for the current type, applies it and keeps it looping.
     */
    private void startNpc0Action() {
        this.phase = 0;
        switch(this.dialogType) {
            case 0:
                this.npcAction = this.greetingNpc0Action();
                break;
            case 1:
                this.npcAction = this.praiseNpc0Action();
                break;
            case 2:
                this.npcAction = this.encourageNpc0Action();
                break;
            case 3:
                this.npcAction = this.scoldNpc0Action();
        }

        this.getNpc0Sprite().setAction(this.npcAction);
        this.getNpc0Sprite().setLoop(true);
    }

    /**
     * Same as startNpc0Action for npc1, except that phase is not touched.
     */
    private void startNpc1Action() {
        switch(this.dialogType) {
            case 0:
                this.npcAction = greetingNpc1Action();
                break;
            case 1:
                this.npcAction = praiseNpc1Action();
                break;
            case 2:
                this.npcAction = encourageNpc1Action();
                break;
            case 3:
                this.npcAction = scoldNpc1Action();
        }

        this.getNpc1Sprite().setAction(this.npcAction);
        this.getNpc1Sprite().setLoop(true);
    }

    /**
     * The confirm key (soft left or select) drives the whole dialog; other keys are ignored.
     * Example with 70 characters and 60 per page: a press at 20 jumps to 60, a press at 60 sets
     * pageStart to 60, advanceText runs on to 70, and the next press goes to the interjection.
     */
    public void handleKey(int keyCode) {
        switch(keyCode) {
            case GameConstants.KEY_SOFT_LEFT:
            case GameConstants.KEY_SELECT:
                // Checked first, so a line that ends exactly on a page boundary goes on to the
                // next step instead of to an empty page.
                if (revealedCount == text.length()) {
                    if (phase == 0) {
                        pageStart = 0;
                        revealedCount = 0;
                        showInterjection();
                    } else if (phase == 1) {
                        finishDialog();
                    }
                    return;
                }
                // revealedCount never exceeds limit, since advanceText and the jump below both cap
                // it there; the two branches cover every remaining case.
                int limit = pageStart + charsPerLine * linesPerPage;
                if (revealedCount < limit) {
                    // min keeps the jump inside the text on the last, shorter page.
                    revealedCount = (short) Math.min(limit, text.length());
                } else if (revealedCount == limit) {
                    // Starts a new, empty page at the current position; advanceText then fills it.
                    pageStart = revealedCount;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ends the dialog by type. Type 0 starts the board, shows the task and frees this screen's
     * sprites and images. Types 1 and 2 advance the level, and type 3 switches to scene 10. Any
     * other type does nothing.
     */
    public void finishDialog() {
        switch(this.dialogType) {
            case 0:
                this.showNpc = false;
                this.game.getBoard().startGame();
                this.game.showTask();
                this.release();
                break;
            case 1:
            case 2:
                // Past level 11 the level wraps to 1 and the scene switches. Progress is saved
                // only when the mode equals GameConstants.unlockedModes; that value then rises by
                // one and the stage resets to 1.
                this.game.setLevel(MenuScreen2.getLevel() + 1);
                if (MenuScreen2.getLevel() > 11) {
                    this.game.setLevel(1);
                    this.game.canvas.switchScene((byte)11);
                    if (this.game.getMode() == GameConstants.unlockedModes) {
                        ++GameConstants.unlockedModes;
                        GameConstants.currentStage = 1;
                        MenuScreen2.saveData();
                    }
                    // Leaving here skips the type 0 reopen at the end of this case, so after the
                    // wrap this method does not start the board.
                    break;
                }

                // Records the furthest level reached, again only for the mode equal to
                // unlockedModes. A save happens only when that record rises.
                if (this.game.getMode() == GameConstants.unlockedModes && MenuScreen2.getLevel() > GameConstants.currentStage) {
                    GameConstants.currentStage = MenuScreen2.getLevel();
                    MenuScreen2.saveData();
                }

                // The nested open itself reaches finishDialog, which runs the type 0 cleanup.
                this.open((byte)0, false);
                break;
            case 3:
                // The scene switch is the only step here; nothing is reopened or released.
                this.game.canvas.switchScene((byte)10);
        }

    }

    /**
     * Sprites first, then the box, so the box covers the NPCs where they overlap.
     */
    public void paint(Graphics graphics) {
        this.paintSprites(graphics);
        this.paintText(graphics);
    }

    /**
     * Each call advances both animations by one frame after drawing them, so their speed follows
     * the paint rate. The getters rebuild the sprites if release has cleared them.
     */
    private void paintSprites(Graphics graphics) {
        this.getNpc0Sprite().paint(graphics, 42, 242);
        this.getNpc1Sprite().paint(graphics, 200, 290);
        this.getNpc0Sprite().nextFrame();
        this.getNpc1Sprite().nextFrame();
    }

    private void paintText(Graphics graphics) {
        // Anchor 0 is treated by MIDP as TOP | LEFT, so the box position is the frame's top-left
        // corner.
        graphics.drawImage(this.getFrameImage(), this.getBoxX(), this.getBoxY(), 0);
        // The right half is the same image mirrored and placed directly after the left half.
        graphics.drawRegion(this.getFrameImage(), 0, 0, this.frameWidth >> 1, this.frameHeight, Sprite.TRANS_MIRROR, this.getBoxX() + this.getFrameImage().getWidth(), this.getBoxY(), 0);
        graphics.setColor(2812);
        // Resets the clip to the full 240 × 320 area, so that any clip still set on the context
        // cannot cut off the text.
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(GameConstants.SMALL_FONT);
        // Draws only the current page. Visible character i goes to column i % charsPerLine and row
        // i / charsPerLine, 10 pixels in from the box corner; with 15 per line, i = 17 lands in
        // column 2 of row 1. Lines break by count alone, with no regard to words.
        for (int i = 0; i < this.revealedCount - this.pageStart; ++i) {
            graphics.drawChar(this.text.charAt(i + this.pageStart), this.getBoxX() + 10 + i % this.charsPerLine * GameConstants.CJK_CHAR_WIDTH, this.getBoxY() + 10 + i / this.charsPerLine * GameConstants.FONT_HEIGHT, 0);
        }
    }

    /**
     * Frees both sprites and drops the images so the lazy getters reload them on next use.
     * frameWidth, frameHeight and the character grid keep their constructor values.
     */
    public void release() {
        if (this.npc1Sprite != null) {
            this.npc1Sprite.release();
            this.npc1Sprite = null;
        }
        if (this.npc0Sprite != null) {
            this.npc0Sprite.release();
            this.npc0Sprite = null;
        }
        this.interiorImage = null;
        this.frameImage = null;
    }
}
