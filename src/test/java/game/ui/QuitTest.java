/*
 * Drives the main menu's quit item twice from an interactive menu: once backing out with the left
 * soft key, once going on with the right soft key through the more-games screen until the MIDlet
 * instance is gone.
 */
package game.ui;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 18: the quit screen goes back to the menu, or on through more games to the end. */
public class QuitTest {

    @Test
    public void quitGoesBackOrEndsThroughMoreGames() {
        Midlet.toMenu();
        GameCanvas canvas = Midlet.canvas;
        // Seven down presses then select open the quit item, as the next assertion checks.
        Midlet.openMenuItem(7);
        GameScreen quit = canvas.currentScene;
        assertTrue(quit instanceof QuitScreen);
        Midlet.press(GameConstants.KEY_SOFT_LEFT);
        assertTrue(canvas.currentScene instanceof MenuScreen);
        // Scene 9 from the manager is a different object now, so leaving the quit screen dropped
        // the instance just shown.
        assertNotSame(quit, canvas.sceneManager.getScene((byte) 9));

        Midlet.openMenuItem(7);
        Midlet.press(GameConstants.KEY_SOFT_RIGHT);
        assertTrue(canvas.currentScene instanceof MoreScreen);
        Midlet.press(GameConstants.KEY_SOFT_RIGHT);
        // Right soft on the more-games screen ends the MIDlet here, seen as getInstance returning
        // null within ten seconds.
        Midlet.waitFor(new Midlet.Condition() {
            public boolean holds() {
                return MainMidlet.getInstance() == null;
            }
        });
    }
}
