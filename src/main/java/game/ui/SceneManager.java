package game.ui;

/**
 * Builds each scene once by id and keeps it until navigate frees it.
 */
public class SceneManager {
    private GameCanvas canvas;
    private GameScreen[] scenes = new GameScreen[12];

    public SceneManager(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public GameScreen getScene(byte id) {
        if (scenes[id] == null) {
            scenes[id] = createScene(id);
        }
        return scenes[id];
    }

    private GameScreen createScene(byte id) {
        switch (id) {
            case 0:
                return new LogoScreen(canvas);
            case 1:
                return new MoreScreen(canvas);
            case 2:
            case 5:
                return new ScoreScreen(canvas);
            case 3:
                return new MenuScreen(canvas);
            case 4:
                return new HelpScreen(canvas);
            case 6:
                return new SettingsScreen(canvas);
            case 7:
                return new MainMenuScreen(canvas);
            case 8:
                return new MenuScreen2(canvas);
            case 9:
                return new QuitScreen(canvas);
            case 10:
                return new StageStartScreen(canvas);
            default:
                return new ModeScreen(canvas);
        }
    }

    /**
     * Frees the scene with this id: its release hook runs and the next getScene builds it anew.
     */
    public void navigate(byte id) {
        if (scenes[id] != null) {
            scenes[id].release();
            scenes[id] = null;
        }
    }
}
