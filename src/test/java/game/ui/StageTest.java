/*
 * Exercises play from the mode screen, freshly opened before each test. It covers mode choice
 * limited by unlocked modes, the level and greeting a stage starts with, dialog paging, grabbing
 * and dropping a run, winning, losing, the in-game menu and pausing on hide. Tests set
 * GameConstants fields and board arrays directly, then press keys through Midlet, which repaints
 * after each press while unpaused. Waits poll the board's state or sprites while the game advances
 * on its own.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Jobs 6 to 11, 15 and 20: the mode screen, the stage start, dialogs, play, win, loss and pause. */
public class StageTest {
    GameCanvas canvas;

    /**
     * newGame ends with select answering the canvas's one pause, so each test starts unpaused on
     * the mode screen.
     */
    @Before
    public void newGame() {
        Midlet.newGame();
        canvas = Midlet.canvas;
    }

    /** Waits for the board to end the stage, then for its win animation to reach the end. */
    void waitForWinAnimation(final GameBoard board) {
        Midlet.waitFor(new Midlet.Condition() {
            public boolean holds() {
                return !board.canInteract() && board.winSprite != null
                        && board.winSprite.getFrameIndex() == board.winSprite.getFrameCount() - 1;
            }
        });
    }

    /**
     * Reads the board's private state through GameBoardTest's reflection helper until it is
     * STATE_IDLE; a reflection failure is rethrown unchecked and fails the test.
     */
    static void waitForIdle(final GameBoard board) {
        Midlet.waitFor(new Midlet.Condition() {
            public boolean holds() {
                try {
                    return ((Byte) GameBoardTest.field(board, "state")).byteValue() == GameBoard.STATE_IDLE;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Test
    public void modeScreenOffersOnlyUnlockedModes() {
        // Before unlockedModes is raised, down leaves the cursor at 0; with 2 unlocked, three
        // downs stop at 2, and up moves back to 1.
        Midlet.press(GameConstants.KEY_DOWN);
        assertEquals(0, MenuScreen.selectedItem);
        GameConstants.unlockedModes = 2;
        Midlet.press(GameConstants.KEY_DOWN, GameConstants.KEY_DOWN, GameConstants.KEY_DOWN);
        assertEquals(2, MenuScreen.selectedItem);
        Midlet.press(GameConstants.KEY_UP);
        assertEquals(1, MenuScreen.selectedItem);
        GameScreen modes = canvas.currentScene;
        Midlet.press(GameConstants.KEY_SELECT);
        MenuScreen2 farm = (MenuScreen2) Midlet.waitForScene(MenuScreen2.class);
        // Selecting item 1 starts mode 1, so the cursor index becomes the farm's mode.
        assertEquals(1, farm.getMode());
        // The mode screen was freed on the way.
        assertNotSame(modes, canvas.sceneManager.getScene((byte) 11));
        // A second newGame reopens the mode screen, whose right soft key leads back to the main
        // menu.
        Midlet.newGame();
        Midlet.press(GameConstants.KEY_SOFT_RIGHT);
        assertTrue(canvas.currentScene instanceof MenuScreen);
    }

    @Test
    public void stageStartResumesTheModeInProgressWithTheGreeting() {
        // With currentStage 4 and mode 1 the one in progress, the stage start resumes at level 4.
        GameConstants.unlockedModes = 1;
        GameConstants.currentStage = 4;
        MenuScreen2 farm = Midlet.startMode(1);
        assertEquals(4, MenuScreen2.getLevel());
        // Mode 1 has a greeting only on level 1, so the board starts at once with the task.
        assertFalse(farm.getOverlay().showNpc);
        assertTrue(farm.active);

        // Mode 0 is below unlockedModes, so here it is replayed rather than resumed.
        Midlet.newGame();
        GameConstants.unlockedModes = 1;
        GameConstants.currentStage = 6;
        farm = Midlet.startMode(0);
        // A mode already finished is played again from the level the farm is at.
        assertEquals(4, MenuScreen2.getLevel());
        // The replay opens with the greeting dialog.
        assertTrue(farm.getOverlay().showNpc);
    }

    @Test
    public void dialogRevealsPagesThenTheInterjectionThenShowsTheTask() {
        final MenuScreen2 farm = Midlet.startMode(0);
        final DialogScreen dialog = farm.getOverlay();
        // The first page is the first greeting line.
        assertEquals(GameTexts.greetingLines[0], dialog.text);
        Midlet.press(GameConstants.KEY_SELECT); // shows the rest of the page (or all of it)
        // The test uses == on purpose: the loop stops once text is another string object, and
        // stops after twenty presses at most, so a stuck dialog fails the next assertion rather
        // than hanging.
        for (int i = 0; i < 20 && dialog.text == GameTexts.greetingLines[0]; i++) {
            Midlet.press(GameConstants.KEY_SOFT_LEFT);
        }
        assertEquals(GameTexts.interjections[0], dialog.text);
        assertTrue(dialog.showNpc);
        Midlet.finishDialog(farm);
        assertTrue(farm.active);
        // With the task showing, select closes it: the farm goes inactive and the board takes
        // keys.
        Midlet.press(GameConstants.KEY_SELECT);
        assertFalse(farm.active);
        assertTrue(farm.getBoard().canInteract());
    }

    @Test
    public void playGrabsARunAndDropsItIntoAGroupOfFourThatClears() {
        MenuScreen2 farm = Midlet.startMode(0);
        Midlet.finishDialog(farm);
        GameBoard board = farm.getBoard();
        // The task is showing, so the board stands still while it is set.
        Midlet.column(board, 0, 1, 2, 3, 4, 2, 2);
        Midlet.column(board, 1, 3, 4, 1, 2, 2);
        // Columns 2 to 5 are emptied, leaving crops only in columns 0, 1 and 6; column 6 ends in a
        // lone kind 3.
        for (int col = 2; col < 6; col++) {
            board.getColumnHeights()[col] = 0;
        }
        Midlet.column(board, 6, 3, 1, 3);
        // Select closes the task, and down grabs the run of two kind 2 from column 0, so its
        // height falls from 6 to 4.
        Midlet.press(GameConstants.KEY_SELECT, GameConstants.KEY_DOWN);
        assertEquals(4, board.getColumnHeights()[0]);
        waitForIdle(board); // the grabbed two travel down to the harvester
        // Right moves to column 1 and up drops the two crops onto its two kind 2. Those four
        // clear, so the height goes from 5, up 2, down 4, to 3.
        Midlet.press(GameConstants.KEY_RIGHT, GameConstants.KEY_UP);
        waitForIdle(board); // the drop lands, the group clears and its column closes up
        // The cleared group adds 40 to the score and 4 to kind 2's tally.
        assertEquals(40, GameConstants.score);
        assertEquals(4, board.getScores()[2]);
        assertEquals(3, board.getColumnHeights()[1]);
    }

    @Test
    public void winningShowsScoreAndPraiseThenStartsTheNextLevelAndSaves() {
        MenuScreen2 farm = Midlet.startMode(0);
        Midlet.finishDialog(farm);
        GameBoard board = farm.getBoard();
        // A tally of 20 for kind 1 is meant to meet level 1's task, so the stage ends as soon as
        // the select below starts play.
        board.getScores()[1] = 20;
        Midlet.press(GameConstants.KEY_SELECT);
        waitForWinAnimation(board);
        Midlet.press(GameConstants.KEY_SELECT); // the score panel
        assertFalse(farm.getOverlay().showNpc);
        Midlet.press(GameConstants.KEY_SELECT); // the farmer's praise
        assertEquals(GameTexts.praiseLines[0], farm.getOverlay().text);
        Midlet.finishDialog(farm);
        // After the praise the same farm starts level 2, active with its task showing.
        assertEquals(2, MenuScreen2.getLevel());
        assertTrue(farm.active);
        assertTrue(board.canInteract());
        // Resetting and reloading shows that level 2 was saved.
        GameConstants.currentStage = 1;
        MenuScreen2.loadData(true);
        assertEquals(2, GameConstants.currentStage);
    }

    @Test
    public void winningPastLevelElevenUnlocksTheNextMode() {
        // Mode 1 greets only on level 1, so at level 11 there is no dialog to finish before
        // setting the tallies.
        GameConstants.unlockedModes = 1;
        GameConstants.currentStage = 11;
        MenuScreen2 farm = Midlet.startMode(1);
        GameBoard board = farm.getBoard();
        for (int kind = 5; kind <= 8; kind++) {
            // Tallies of 70 in kinds 5 to 8 are the win set up for level 11.
            board.getScores()[kind] = 70;
        }
        Midlet.press(GameConstants.KEY_SELECT);
        waitForWinAnimation(board);
        // After this win, two selects lead to the mode screen instead of a next level.
        Midlet.press(GameConstants.KEY_SELECT, GameConstants.KEY_SELECT);
        assertTrue(canvas.currentScene instanceof ModeScreen);
        // Winning past level eleven unlocks mode 2 and resets the stage to 1.
        assertEquals(2, GameConstants.unlockedModes);
        assertEquals(1, GameConstants.currentStage);
        // Zeroing unlockedModes and reloading shows the unlock was saved.
        GameConstants.unlockedModes = 0;
        MenuScreen2.loadData(true);
        assertEquals(2, GameConstants.unlockedModes);
    }

    @Test
    public void losingScoldsThenRestartsTheLevel() {
        final MenuScreen2 farm = Midlet.startMode(0);
        Midlet.finishDialog(farm);
        final GameBoard board = farm.getBoard();
        // The same eleven-high alternating column as the ranking test overflows column 3.
        Midlet.column(board, 3, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1);
        Midlet.press(GameConstants.KEY_SELECT);
        // Overflow is checked with each periodic row, 300 ticks into the stage. The lose animation
        // ends by opening the scold dialog, then freeing its sprite.
        Midlet.waitFor(new Midlet.Condition() {
            public boolean holds() {
                return farm.getOverlay().showNpc && board.loseSprite == null;
            }
        }, 20000);
        assertEquals(GameTexts.scoldLines[0], farm.getOverlay().text);
        // The scold's end goes through the stage start, which opens the greeting again.
        Midlet.waitFor(new Midlet.Condition() {
            public boolean holds() {
                if (farm.getOverlay().text == GameTexts.greetingLines[0]) {
                    return true;
                }
                Midlet.press(GameConstants.KEY_SELECT);
                return false;
            }
        });
        Midlet.waitForScene(MenuScreen2.class); // the stage start opens the greeting, then switches
        assertSame(farm, canvas.currentScene);
        assertTrue(farm.getOverlay().showNpc);
        assertEquals(GameTexts.greetingLines[0], farm.getOverlay().text);
        assertEquals(1, MenuScreen2.getLevel());
        Midlet.finishDialog(farm);
        assertTrue(board.canInteract());
        // Column 3 is back to 3 high, so the restarted level no longer holds the overflowing
        // column.
        assertEquals(3, board.getColumnHeights()[3]);
    }

    @Test
    public void inGameMenuOpensTaskVolumeHelpAndReturnsToTheMainMenu() {
        MenuScreen2 farm = Midlet.startMode(0);
        Midlet.finishDialog(farm);
        // Select closes the task and the left soft key opens the in-game menu, which makes the
        // farm active again.
        Midlet.press(GameConstants.KEY_SELECT, GameConstants.KEY_SOFT_LEFT);
        assertTrue(farm.active);
        Midlet.press(GameConstants.KEY_SELECT); // 返回游戏
        assertFalse(farm.active);
        // The second item shows the task again; the next select closes it and the farm stays
        // inactive.
        Midlet.press(GameConstants.KEY_SOFT_LEFT, GameConstants.KEY_DOWN, GameConstants.KEY_SELECT); // 任务说明
        Midlet.press(GameConstants.KEY_SELECT);
        assertFalse(farm.active);
        // The third item opens the volume screen; its right soft key returns to the same farm with
        // the menu still active.
        Midlet.press(GameConstants.KEY_SOFT_LEFT, GameConstants.KEY_DOWN, GameConstants.KEY_DOWN, GameConstants.KEY_SELECT);
        assertTrue(canvas.currentScene instanceof MainMenuScreen);
        Midlet.press(GameConstants.KEY_SOFT_RIGHT);
        assertSame(farm, canvas.currentScene);
        assertTrue(farm.active);
        // Three downs then select open help; right soft returns to the same farm.
        for (int i = 0; i < 3; i++) {
            Midlet.press(GameConstants.KEY_DOWN);
        }
        Midlet.press(GameConstants.KEY_SELECT);
        assertTrue(canvas.currentScene instanceof HelpScreen);
        Midlet.press(GameConstants.KEY_SOFT_RIGHT);
        assertSame(farm, canvas.currentScene);
        // Six downs reach the item that asks about returning to the main menu.
        for (int i = 0; i < 6; i++) {
            Midlet.press(GameConstants.KEY_DOWN);
        }
        Midlet.press(GameConstants.KEY_SELECT, GameConstants.KEY_SOFT_RIGHT); // 是否返回主菜单: 否
        assertSame(farm, canvas.currentScene);
        Midlet.press(GameConstants.KEY_SELECT, GameConstants.KEY_SOFT_LEFT); // 是
        MenuScreen menu = (MenuScreen) canvas.currentScene;
        assertTrue(menu.interactive);
        // Returning frees the farm, so getFarmScene no longer returns this instance.
        assertNotSame(farm, canvas.getFarmScene());
    }

    @Test
    public void hidingTheCanvasPausesTheFarmIntoItsMenu() {
        MenuScreen2 farm = Midlet.startMode(0);
        Midlet.finishDialog(farm);
        Midlet.press(GameConstants.KEY_SELECT);
        // hideNotify is called directly, as the emulator does when another screen is shown. It
        // pauses the canvas and opens the farm's menu.
        canvas.hideNotify();
        assertTrue(canvas.paused);
        assertTrue(farm.active);
        // While paused, down does not move the cursor, and key 5 resumes the canvas.
        Midlet.press(GameConstants.KEY_DOWN);
        assertEquals(0, MenuScreen.selectedItem);
        Midlet.press(GameConstants.KEY_5);
        assertFalse(canvas.paused);
        assertTrue(farm.active);
    }
}
