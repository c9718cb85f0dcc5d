/*
 * Holds shared constants and mutable game progress for the UI package as static fields. Screens
 * compare the key codes they receive against the key constants, and they pass the scene IDs to
 * switchScene and navigate. The font metrics are measured once from the device font when the class
 * loads. The game-progress fields are not final: startNewGame resets unlockedModes, currentStage
 * and score, and ModeScreen reads unlockedModes to limit and draw its choices.
 */
package game.ui;

import javax.microedition.lcdui.Font;

public class GameConstants {
    // Screen dimensions
    public static final int SCREEN_WIDTH = 240;
    public static final int SCREEN_HEIGHT = 320;
    
    // Joystick/D-pad keys
    public static final byte KEY_UP = -1;
    public static final byte KEY_DOWN = -2;
    public static final byte KEY_LEFT = -3;
    public static final byte KEY_RIGHT = -4;
    public static final byte KEY_SELECT = -5;
    public static final byte KEY_SOFT_LEFT = -6;
    public static final byte KEY_SOFT_RIGHT = -7;
    
    // Number keys
    public static final byte KEY_0 = 48;  // '0'
    public static final byte KEY_1 = 49;  // '1'
    public static final byte KEY_2 = 50;  // '2'
    public static final byte KEY_3 = 51;  // '3'
    public static final byte KEY_4 = 52;  // '4'
    public static final byte KEY_5 = 53;  // '5'
    public static final byte KEY_6 = 54;  // '6'
    public static final byte KEY_7 = 55;  // '7'
    public static final byte KEY_8 = 56;  // '8'
    public static final byte KEY_9 = 57;  // '9'
    public static final byte KEY_STAR = 42;  // '*'
    public static final byte KEY_HASH = 35;  // '#'
    
    // Special symbol keys
    public static final byte KEY_LPAREN = 40;  // '('
    
// Font
    public static final Font SMALL_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Pixel width of one CJK glyph in SMALL_FONT, read from the device at class load. It is
     * narrowed to a byte, so it matches the real width only while that width stays below 128.
     */
    public static final byte CJK_CHAR_WIDTH = (byte)SMALL_FONT.charWidth('我');
    public static final byte FONT_HEIGHT = (byte)SMALL_FONT.getHeight();
    
    // Game states
    public static final byte STATE_INTRO = 0;
    public static final byte STATE_MENU = 1;
    public static final byte STATE_PLAY = 2;
    public static final byte STATE_OVER = 3;
    
    // Digit characters
    public static final String DIGITS = "0123456789";
    
    // Menu labels
    public static final String[] MENU_LABELS = {
        "返回游戏", "任务说明", "游戏设置", "游戏帮助", "回主菜单"
    };
    
    // Game constants
    public static final byte MAX_ROWS = 15;
    
    // Screen types
    public static final byte SCREEN_MAIN = 0;
    /**
     * Scene IDs that MenuScreen, ModeScreen, MoreScreen and QuitScreen hand to
     * GameCanvas.switchScene and sceneManager.navigate to choose their next screen.
     */
    public static final byte SCREEN_GAME = 1;
    public static final byte SCREEN_MORE = 2;
    public static final byte SCREEN_SETTINGS = 3;
    public static final byte SCREEN_HELP = 4;
    public static final byte SCREEN_RANKING = 5;
    public static final byte SCREEN_TASK = 6;
    public static final byte SCREEN_MODE = 7;
    public static final byte SCREEN_SELECT = 8;
    public static final byte SCREEN_PAUSE = 9;
    public static final byte SCREEN_RESULT = 10;
    public static final byte SCREEN_CONFIRM = 11;
    
    // UI dimensions
    public static final byte ITEM_HEIGHT = 10;
    public static final byte ROW_SPACING = 7;
    public static final byte ITEM_COUNT = 11;
    public static final byte ICON_SIZE = 4;
    public static final byte ICON_SPACING = 4;
    
    // Game progress
    public static byte unlockedModes = 0;
    public static byte currentStage = 1;
    public static byte rankingKind = -1;
    public static int score = 0;
    public static String playerName = "";
}
