package game.ui;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 19: more games from the main menu: R goes back, L asks for the address and ends. */
public class MoreTest {

    @Test
    public void moreGamesGoesBackOrOpensTheAddressAndEnds() {
        Midlet.toMenu();
        GameCanvas canvas = Midlet.canvas;
        Midlet.openMenuItem(1);
        assertTrue(canvas.currentScene instanceof MoreScreen);
        Midlet.press(GameConstants.KEY_SOFT_RIGHT);
        assertTrue(canvas.currentScene instanceof MenuScreen);
        Midlet.openMenuItem(1);
        Midlet.press(GameConstants.KEY_SOFT_LEFT);
        Midlet.waitFor(new Midlet.Condition() {
            public boolean holds() {
                return MainMidlet.getInstance() == null;
            }
        });
    }
}
