package game.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Scene 10: starts the farm in the mode chosen on the mode screen. Its work runs on the first tick
 * rather than in enter, so the farm's own switch chooses the music.
 */
public class StageStartScreen extends GameScreen {

    public StageStartScreen(GameCanvas canvas) {
        super(canvas);
    }

    public void update() {
        MenuScreen2 farm = canvas.getFarmScene();
        // A ranking round needs the player's name first; the name form returns to the mode screen.
        if (farm.getMode() == MenuScreen2.MODE_RANKING && GameConstants.playerName.length() == 0) {
            MainMidlet.getInstance().showNameForm();
            canvas.switchScene((byte) 11);
            return;
        }
        // The mode in progress resumes at the stage its saved progress reached.
        if (farm.getMode() == GameConstants.unlockedModes) {
            farm.setLevel(GameConstants.currentStage);
        }
        farm.getOverlay().open((byte) 0, true);
        canvas.switchScene((byte) 8);
    }

    public void paint(Graphics graphics) {
    }
}
