/*
 * Drives the canvas from the main menu through the Midlet helpers, by pressing keys, touching
 * points and opening menu items. It checks which scene becomes current, the progress globals after
 * new game and continue, and the ranking's order and trimming. It also checks the volume and music
 * state and help scrolling. Scene identity is checked with assertSame or assertNotSame where a
 * scene must be reused or rebuilt.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Jobs 3, 4, 5, 13, 16 and 17: the main menu and the screens it opens and returns from. */
public class MenuTest {
    GameCanvas canvas;

    @Before
    public void menu() {
        // Every test starts on the menu, with canvas kept for direct touches and scene checks.
        Midlet.toMenu();
        canvas = Midlet.canvas;
    }

    @Test
    public void menuKeysWrapAndOpenEveryItem() {
        // Up from the first item wraps to the last item, 7; down from the last wraps back to 1.
        Midlet.press(GameConstants.KEY_UP);
        assertEquals(7, MenuScreen.selectedItem);
        Midlet.press(GameConstants.KEY_DOWN, 56);
        assertEquals(1, MenuScreen.selectedItem);
        // Indexed by item number, with slot 0 unused; items 5 and 6 both open a ScoreScreen.
        Class[] opens = {null, MoreScreen.class, MenuScreen.class, HelpScreen.class,
            MainMenuScreen.class, ScoreScreen.class, ScoreScreen.class, QuitScreen.class};
        Midlet.newGame();
        for (int item = 1; item < opens.length; item++) {
            if (item != 2) { // continue, with no saved game, stays on the menu
                Midlet.toMenu();
                Midlet.openMenuItem(item);
                Midlet.waitForScene(opens[item]);
            }
        }
        // Items 5 and 6 open two distinct ScoreScreen instances, and only item 6's is the ranking
        // scene.
        Midlet.toMenu();
        Midlet.openMenuItem(5);
        GameScreen ranking5 = canvas.currentScene;
        Midlet.toMenu();
        Midlet.openMenuItem(6);
        assertSame(canvas.getRankingScene(), canvas.currentScene);
        assertNotSame(ranking5, canvas.currentScene);
    }

    @Test
    public void menuTouchOpensItemsInItsOwnOrder() {
        Midlet.press(GameConstants.KEY_DOWN, GameConstants.KEY_DOWN);
        // Touches pick items by position, whatever is selected: after two downs, the left point
        // still opens help.
        canvas.pointerPressed(30, 300);
        assertTrue(canvas.currentScene instanceof HelpScreen);
        Midlet.toMenu();
        // The right point opens the volume screen, and the middle one leaves a MenuScreen current.
        canvas.pointerPressed(200, 300);
        assertTrue(canvas.currentScene instanceof MainMenuScreen);
        Midlet.toMenu();
        canvas.pointerPressed(120, 300);
        assertTrue(canvas.currentScene instanceof MenuScreen);
    }

    @Test
    public void newGameResetsTheProgress() {
        // Values that differ from the defaults, so the reset to 0, 1 and 0 shows.
        GameConstants.unlockedModes = 2;
        GameConstants.currentStage = 5;
        GameConstants.score = 300;
        Midlet.newGame();
        assertTrue(canvas.currentScene instanceof ModeScreen);
        assertEquals(0, GameConstants.unlockedModes);
        assertEquals(1, GameConstants.currentStage);
        assertEquals(0, GameConstants.score);
    }

    @Test
    public void continueLoadsTheSavedProgressOnlyWhenThereIsOne() {
        // With no saved game yet, continue stays on the menu.
        Midlet.openMenuItem(2);
        assertTrue(canvas.currentScene instanceof MenuScreen);
        GameConstants.unlockedModes = 2;
        GameConstants.currentStage = 5;
        GameConstants.score = 300;
        GameConstants.playerName = "阿明";
        MenuScreen2.saveData();
        // The globals are wiped after saving, so the values checked below can only come from the
        // save.
        GameConstants.unlockedModes = 0;
        GameConstants.currentStage = 1;
        GameConstants.score = 0;
        GameConstants.playerName = "";
        Midlet.openMenuItem(2);
        assertTrue(canvas.currentScene instanceof ModeScreen);
        assertEquals(2, GameConstants.unlockedModes);
        assertEquals(5, GameConstants.currentStage);
        assertEquals(300, GameConstants.score);
        assertEquals("阿明", GameConstants.playerName);
    }

    @Test
    public void rankingListsTheBestFirstFromItsRecordStore() {
        ScoreScreen scores = canvas.getRankingScene();
        // Recorded out of order; the ranking lists 300, 150 and then 120.
        scores.recordScore("甲", 120, (byte) 5);
        scores.recordScore("乙", 300, (byte) 6);
        scores.recordScore("丙", 150, (byte) 7);
        Midlet.openMenuItem(6);
        ScoreScreen ranking = (ScoreScreen) canvas.currentScene;
        assertEquals(3, ranking.count);
        assertEquals("乙", ranking.names[0]);
        assertEquals(150, ranking.scores[1]);
        assertEquals("甲", ranking.names[2]);
        assertEquals(5, ranking.kinds[2]);
        // Only the right soft key leaves the ranking.
        Midlet.press(GameConstants.KEY_SOFT_LEFT);
        assertSame(ranking, canvas.currentScene);
        Midlet.press(GameConstants.KEY_SOFT_RIGHT);
        assertTrue(canvas.currentScene instanceof MenuScreen);

        // Only the best five are kept: a lower sixth is dropped, a higher one pushes out the last.
        scores.recordScore("丁", 200, (byte) 5);
        scores.recordScore("戊", 100, (byte) 5);
        // With five entries (300, 200, 150, 120 and 100), a 99 beats none and is dropped; 400 goes
        // first and pushes out 100.
        scores.recordScore("低", 99, (byte) 5);
        scores.recordScore("高", 400, (byte) 8);
        // Reloaded from the store, so the checks see what was saved, not only the in-memory
        // arrays.
        scores.refresh();
        assertEquals(5, scores.count);
        assertEquals("高", scores.names[0]);
        assertEquals("丁", scores.names[2]);
        assertEquals(120, scores.scores[4]);
    }

    @Test
    public void volumeChangesStartAndStopTheMusicAndReturnToTheMenu() {
        Midlet.openMenuItem(4);
        MainMenuScreen volume = (MainMenuScreen) canvas.currentScene;
        MusicPlayer music = MusicPlayer.getInstance();
        // Starting from volume 0 with the music stopped, the first right press must both raise the
        // volume to 1 and start the music.
        music.volume = 0;
        music.playing = false;
        Midlet.press(GameConstants.KEY_RIGHT);
        assertEquals(1, music.volume);
        assertTrue(music.playing);
        // The second left press at volume 0 changes nothing.
        Midlet.press(GameConstants.KEY_LEFT, GameConstants.KEY_LEFT);
        assertEquals(0, music.volume);
        assertFalse(music.playing);
        // Twelve presses from 0 stop at 10.
        for (int i = 0; i < 12; i++) {
            Midlet.press(GameConstants.KEY_RIGHT);
        }
        assertEquals(10, music.volume);
        Midlet.press(GameConstants.KEY_SOFT_RIGHT);
        assertTrue(canvas.currentScene instanceof MenuScreen);
        // The volume screen was freed on the way out.
        assertNotSame(volume, canvas.sceneManager.getScene((byte) 7));
        // Released and set back to 0, so later tests start from volume 0 with the player released.
        music.release();
        music.volume = 0;
    }

    @Test
    public void helpScrollsWithinItsTextAndReturnsToTheMenu() {
        Midlet.openMenuItem(3);
        HelpScreen help = (HelpScreen) canvas.currentScene;
        // Up at the top and a hundred downs keep help current without failing.
        Midlet.press(GameConstants.KEY_UP);
        for (int i = 0; i < 100; i++) {
            Midlet.press(GameConstants.KEY_DOWN);
        }
        Midlet.press(GameConstants.KEY_SOFT_LEFT);
        assertSame(help, canvas.currentScene);
        canvas.pointerPressed(200, 300);
        assertTrue(canvas.currentScene instanceof MenuScreen);
    }
}
