package game.ui;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An animation cut from one PNG sheet of equal cells, numbered left to right, then top to bottom.
 * The frame-data file is text. Its first line holds the cell width and height and the point inside
 * a cell that paint places at the given position. Each further line is one action: pairs of a cell
 * number and the frame's delay in milliseconds (all 0 when the frames have no delays).
 */
public class AnimationSprite {
    public byte action;
    public boolean visible = true;
    private Image sheet;
    private int[] header;
    private int[][] actions;
    private byte frameIndex;
    private boolean loop;

    public AnimationSprite(String dataPath, String imagePath) {
        try {
            sheet = Image.createImage(imagePath);
            InputStream in = getClass().getResourceAsStream(dataPath);
            StringBuffer text = new StringBuffer();
            for (int c = in.read(); c != -1; c = in.read()) {
                text.append((char) c);
            }
            in.close();
            String data = text.toString();
            Vector lines = new Vector();
            int start = 0;
            for (int i = 0; i <= data.length(); i++) {
                if (i == data.length() || data.charAt(i) == '\n') {
                    int[] numbers = parseNumbers(data.substring(start, i));
                    if (numbers.length > 0) {
                        lines.addElement(numbers);
                    }
                    start = i + 1;
                }
            }
            header = (int[]) lines.elementAt(0);
            actions = new int[lines.size() - 1][];
            for (int i = 0; i < actions.length; i++) {
                actions[i] = (int[]) lines.elementAt(i + 1);
            }
        } catch (Exception e) {
            System.out.println("sprite: " + dataPath);
            e.printStackTrace();
        }
    }

    private static int[] parseNumbers(String line) {
        Vector numbers = new Vector();
        int value = -1;
        for (int i = 0; i <= line.length(); i++) {
            char c = i < line.length() ? line.charAt(i) : ' ';
            if (c >= '0' && c <= '9') {
                value = (value < 0 ? 0 : value * 10) + (c - '0');
            } else if (value >= 0) {
                numbers.addElement(new Integer(value));
                value = -1;
            }
        }
        int[] result = new int[numbers.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) numbers.elementAt(i)).intValue();
        }
        return result;
    }

    /**
     * Starts the action from its first frame.
     */
    public void setAction(byte action) {
        this.action = action;
        this.frameIndex = 0;
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public int getFrameCount() {
        return actions[action].length / 2;
    }

    public void setFrame(int frame) {
        frameIndex = (byte) frame;
    }

    /**
     * Steps one frame; on the last frame it goes back to the first when looping, else it stays.
     */
    public void nextFrame() {
        if (frameIndex < getFrameCount() - 1) {
            frameIndex++;
        } else if (loop) {
            frameIndex = 0;
        }
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public boolean hasFrameDelays() {
        for (int i = 1; i < actions[action].length; i += 2) {
            if (actions[action][i] > 0) {
                return true;
            }
        }
        return false;
    }

    public int getFrameDelay(int frame) {
        return actions[action][frame * 2 + 1];
    }

    public void paint(Graphics g, int x, int y) {
        if (!visible) {
            return;
        }
        int cell = actions[action][frameIndex * 2];
        int columns = sheet.getWidth() / header[0];
        g.drawRegion(sheet, cell % columns * header[0], cell / columns * header[1], header[0], header[1],
                Sprite.TRANS_NONE, x - header[2], y - header[3], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Drops the sheet; its owner then drops the sprite and builds a new one when needed.
     */
    public void release() {
        sheet = null;
    }
}
