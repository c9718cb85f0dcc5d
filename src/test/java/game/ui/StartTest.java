/*
 * Covers the first scenes using one MIDlet start for the whole class. The sound prompt's no answer
 * mutes the music and passes through the logo to the menu, and its yes answer holds the logo until
 * the jingle stops. A touch on the logo's corner skips to the menu. Each test re-enters scene 6 or
 * 0 with switchScene after the @Before step. That step releases the music player and sets the
 * volume to 5, so earlier tests leave no sound state behind.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1 and 2: the sound prompt, then the logo leading to the main menu. */
public class StartTest {
    static GameCanvas canvas;

    @BeforeClass
    public static void start() {
        canvas = Midlet.start();
    }

    @Before
    public void musicOff() {
        MusicPlayer.getInstance().release();
        MusicPlayer.getInstance().volume = 5;
    }

    @Test
    public void soundPromptNoMutesAndLogoLeadsToWaitingMenu() {
        // The scene captured at start must be the sound prompt; the test then switches to a prompt
        // again to answer it.
        assertTrue(Midlet.firstScene instanceof SettingsScreen);
        canvas.switchScene((byte) 6);
        GameScreen prompt = canvas.currentScene;
        Midlet.press(GameConstants.KEY_SOFT_RIGHT);
        // No sets the volume from 5 to 0 and leaves nothing playing.
        assertEquals(0, MusicPlayer.getInstance().volume);
        assertFalse(MusicPlayer.getInstance().playing);
        GameScreen logo = canvas.currentScene;
        assertTrue(logo instanceof LogoScreen);
        Midlet.waitForWaitingMenu();
        // Both the prompt and the logo were freed, so they are built anew.
        assertNotSame(prompt, canvas.sceneManager.getScene((byte) 6));
        assertNotSame(logo, canvas.sceneManager.getScene((byte) 0));
        Midlet.waitFor(new Midlet.Condition() {
            public boolean holds() {
                Midlet.press(GameConstants.KEY_0);
                return ((MenuScreen) canvas.currentScene).interactive;
            }
        });
    }

    @Test
    public void soundPromptYesWaitsForTheJingleToEnd() {
        canvas.switchScene((byte) 6);
        // A touch at (30, 300) counts as yes: music starts and the logo follows.
        canvas.currentScene.handlePointer(30, 300);
        assertTrue(MusicPlayer.getInstance().playing);
        GameScreen logo = canvas.currentScene;
        assertTrue(logo instanceof LogoScreen);
        // Three seconds on, the logo still shows while the jingle plays.
        Midlet.pause(3000);
        assertSame(logo, canvas.currentScene);
        // The end of the track stands for itself: its player goes back to PREFETCHED.
        MusicPlayer.getInstance().stop();
        Midlet.waitForWaitingMenu();
    }

    @Test
    public void touchOnTheLogoCornerSkipsToTheMenu() {
        canvas.switchScene((byte) 0);
        // A touch at (30, 300) leaves the logo up, while one at (200, 300) skips straight to the
        // menu.
        canvas.pointerPressed(30, 300);
        assertTrue(canvas.currentScene instanceof LogoScreen);
        canvas.pointerPressed(200, 300);
        assertTrue(canvas.currentScene instanceof MenuScreen);
    }
}
