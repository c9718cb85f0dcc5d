/*
 * Tests the ranking mode, mode 2. First, choosing it with an empty player name shows a name form
 * over the paused canvas. That form turns down an empty name, keeps the name on back, and stores
 * and saves a given name. Then a round that overflows writes the biggest tally and its kind to the
 * ranking and saves the next stage. The helpers find the shown form and read the canvas's private
 * hint text by reflection.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Jobs 14 and 12: the player's name form, then a ranking round written to the ranking. */
public class RankingTest {

    /**
     * Returns only once the mode screen is current again, so the form's commands act with the
     * stage start already finished behind them.
     */
    static NameInputForm shownForm() {
        Midlet.waitFor(new Midlet.Condition() {
            public boolean holds() {
                // The canvas pauses as the form hides it.
                return Display.getDisplay(MainMidlet.getInstance()).getCurrent() instanceof NameInputForm
                        && Midlet.canvas.paused;
            }
        });
        // The stage start shows the form, then switches to the mode screen.
        Midlet.waitForScene(ModeScreen.class);
        return (NameInputForm) Display.getDisplay(MainMidlet.getInstance()).getCurrent();
    }

    /**
     * hintText is private to GameCanvas, so setAccessible is needed before get, and a missing
     * field throws and fails the test.
     */
    static Object hint(GameCanvas canvas) throws Exception {
        Field field = GameCanvas.class.getDeclaredField("hintText");
        field.setAccessible(true);
        return field.get(canvas);
    }

    @Test
    public void rankingModeAsksANameAndRefusesAnEmptyOne() throws Exception {
        Midlet.newGame();
        GameCanvas canvas = Midlet.canvas;
        // Two unlocked modes let two down presses reach mode 2, and the empty name makes the form
        // appear.
        GameConstants.unlockedModes = 2;
        GameConstants.playerName = "";
        Midlet.press(GameConstants.KEY_DOWN, GameConstants.KEY_DOWN, GameConstants.KEY_SELECT);
        NameInputForm form = shownForm();
        form.commandAction(form.okCommand, form);
        assertEquals("名字不能为空", hint(canvas));
        // After the refusal the canvas becomes current again; it must be unpaused and the name
        // still empty.
        Midlet.waitFor(new Midlet.Condition() {
            public boolean holds() {
                return Display.getDisplay(MainMidlet.getInstance()).getCurrent() == Midlet.canvas;
            }
        });
        assertFalse(canvas.paused);
        assertEquals("", GameConstants.playerName);

        Midlet.press(GameConstants.KEY_DOWN, GameConstants.KEY_DOWN, GameConstants.KEY_SELECT);
        form = shownForm();
        // Back closes the form without touching the stored name.
        form.commandAction(form.backCommand, form);
        assertEquals("", GameConstants.playerName);

        Midlet.press(GameConstants.KEY_DOWN, GameConstants.KEY_DOWN, GameConstants.KEY_SELECT);
        form = shownForm();
        form.nameField.setString("阿明");
        form.commandAction(form.okCommand, form);
        assertEquals("阿明", GameConstants.playerName);
        assertTrue(canvas.currentScene instanceof ModeScreen);
        GameConstants.playerName = "";
        // Clearing the name and reloading the saved record shows that OK both stored and saved it.
        MenuScreen2.loadData(true);
        assertEquals("阿明", GameConstants.playerName);
    }

    @Test
    public void rankingRoundEndsAtOverflowAndRecordsTheBestTally() {
        Midlet.newGame();
        final GameCanvas canvas = Midlet.canvas;
        GameConstants.unlockedModes = 2;
        GameConstants.playerName = "阿明";
        final MenuScreen2 farm = Midlet.startMode(2);
        assertEquals(2, farm.getMode());
        Midlet.finishDialog(farm);
        final GameBoard board = farm.getBoard();
        // Level 1 of the ranking mode plays kinds 1 to 4.
        board.getScores()[3] = 120;
        // Of the two tallies set, kind 3's 120 is the larger, so the ranking entry checked below
        // is 120 for kind 3, not 101 for kind 4.
        board.getScores()[4] = 101;
        // Eleven alternating crops in column 3 are there to overflow the board, which ends a
        // ranking round.
        Midlet.column(board, 3, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1);
        Midlet.press(GameConstants.KEY_SELECT);
        // Twenty seconds rather than ten, since overflow is only checked when a periodic row
        // arrives.
        Midlet.waitFor(new Midlet.Condition() {
            public boolean holds() {
                return !board.canInteract() && board.winSprite != null
                        && board.winSprite.getFrameIndex() == board.winSprite.getFrameCount() - 1;
            }
        }, 20000);
        ScoreScreen ranking = canvas.getRankingScene();
        assertEquals(1, ranking.count);
        assertEquals("阿明", ranking.names[0]);
        assertEquals(120, ranking.scores[0]);
        assertEquals(3, ranking.kinds[0]);

        // Two selects pass the end panels and return to the mode screen; the farm was freed, so
        // getFarmScene no longer returns it.
        Midlet.press(GameConstants.KEY_SELECT, GameConstants.KEY_SELECT);
        assertTrue(canvas.currentScene instanceof ModeScreen);
        assertNotSame(farm, canvas.getFarmScene());
        // Resetting the stage and reloading shows that stage 2 was saved.
        GameConstants.currentStage = 1;
        MenuScreen2.loadData(true);
        assertEquals(2, GameConstants.currentStage);
        // The ranking mode's second stage has no greeting: its board starts with the task.
        MenuScreen2 next = Midlet.startMode(2);
        assertEquals(2, MenuScreen2.getLevel());
        // No dialog is open, so the farm is active with the task showing at once.
        assertFalse(next.getOverlay().showNpc);
        assertTrue(next.active);
    }
}
