/*
 * Keeps a ranking of at most five entries, each a name, a tally and a kind, ordered from the
 * highest tally down, and paints it as rows. The constructor loads the list through refresh;
 * recordScore inserts into the in-memory arrays and then rewrites the whole list as record 1 of
 * the store. The right soft key or a touch on the bottom-right label switches to scene 3.
 * SceneManager builds this class for both ids 2 and 5, as separate instances over the same store.
 */
package game.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The ranking: the best tallies of one kind with the names that made them, best first, kept in a
 * record store of their own.
 */
public class ScoreScreen extends GameScreen {
    public static final String RECORD_NAME = "MCYFKRANK";
    private static final byte MAX_ENTRIES = 5;
    String[] names = new String[MAX_ENTRIES];
    int[] scores = new int[MAX_ENTRIES];
    byte[] kinds = new byte[MAX_ENTRIES];
    byte count;

    public ScoreScreen(GameCanvas canvas) {
        super(canvas);
        refresh();
    }

    /**
     * Reloads the entries from the record store. The record layout is: byte count, then for each
     * entry UTF name, int score, byte kind.
     */
    public void refresh() {
        // Cleared first, so an empty store or a failed open leaves an empty list rather than stale
        // entries.
        count = 0;
        try {
            RecordStore store = RecordStore.openRecordStore(RECORD_NAME, true);
            // Only record 1 is read; recordScore creates it on the first save.
            if (store.getNumRecords() > 0) {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                count = dis.readByte();
                for (int i = 0; i < count; i++) {
                    names[i] = dis.readUTF();
                    scores[i] = dis.readInt();
                    kinds[i] = dis.readByte();
                }
                dis.close();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("RMS异常    -    refresh()");
            e.printStackTrace();
        }
    }

    /**
     * Inserts the entry in score order and saves the best MAX_ENTRIES; a score below all of a
     * full list is dropped.
     */
    public void recordScore(String name, int score, byte kind) {
        // A list with room grows by one and the search starts at the new last slot. A full list
        // starts at MAX_ENTRIES, one past the end. Example: with tallies 300, 150 and 120, a new
        // 200 gives index 3 and count 4; 120 and 150 move down, and 200 lands at index 1.
        int index = count < MAX_ENTRIES ? count++ : MAX_ENTRIES;
        // Only strictly lower scores move down, so a new score equal to an old one goes after it.
        for (; index > 0 && scores[index - 1] < score; index--) {
            // Slot MAX_ENTRIES does not exist, so on a full list the last entry falls off instead
            // of moving.
            if (index < MAX_ENTRIES) {
                names[index] = names[index - 1];
                scores[index] = scores[index - 1];
                kinds[index] = kinds[index - 1];
            }
        }
        // Reached only when the list was full and the score beat none of it, such as 99 against a
        // lowest score of 120; nothing is saved.
        if (index == MAX_ENTRIES) {
            return;
        }
        names[index] = name;
        scores[index] = score;
        kinds[index] = kind;
        try {
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bas);
            dos.writeByte(count);
            for (int i = 0; i < count; i++) {
                dos.writeUTF(names[i]);
                dos.writeInt(scores[i]);
                dos.writeByte(kinds[i]);
            }
            dos.close();
            byte[] data = bas.toByteArray();
            RecordStore store = RecordStore.openRecordStore(RECORD_NAME, true);
            // Record 1 is overwritten once it exists, so the store keeps a single record.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("RMS异常    -    recordScore()");
            e.printStackTrace();
        }
    }

    public void handleKey(int keyCode) {
        if (keyCode == GameConstants.KEY_SOFT_RIGHT) {
            canvas.switchScene((byte) 3);
        }
    }

    protected void handlePointer(int x, int y) {
        // Touch area around the label that paint places at the bottom-right corner.
        if (x > 170 && x < 240 && y < 320 && y > 290) {
            canvas.switchScene((byte) 3);
        }
    }

    public void paint(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        for (int i = 0; i < count; i++) {
            int y = 60 + i * (GameConstants.FONT_HEIGHT + 8);
            graphics.drawString(names[i], 30, y, Graphics.TOP | Graphics.LEFT);
            // The stored kind indexes FRUIT_NAMES directly.
            graphics.drawString(GridCell.FRUIT_NAMES[kinds[i]], 120, y, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(String.valueOf(scores[i]), 210, y, Graphics.TOP | Graphics.RIGHT);
        }
        graphics.drawString("返回", 236, 316, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
