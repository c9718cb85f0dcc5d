package game.ui;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
    private static MainMidlet instance;
    public GameCanvas gameCanvas;
    private NameInputForm nameForm;
    private Display display;
    
    /**
     * Stores the static instance before building the canvas, so getInstance() already works for
     * anything the canvas constructor calls. The canvas is shown here, which is why startApp does
     * nothing.
     */
    public MainMidlet() {
        instance = this;
        display = Display.getDisplay(this);
        
        // 初始化主画布
        gameCanvas = new GameCanvas();
        
        // 显示主画布
        showCanvas();
    }
    
    /**
     * Only when a name form is open: clear it, drop it and unpause the canvas before showing it.
     */
    public void showCanvas() {
        if (nameForm != null) {
            nameForm.clearFields();
            nameForm = null;
            // 清除暂停状态
            gameCanvas.paused = false;
        }
        display.setCurrent(gameCanvas);
    }
    
    /**
     * Progress is reset before the scene switch, so the confirm scene starts at stage 1 with zero
     * score and no unlocked modes.
     */
    public void startNewGame() {
        GameConstants.unlockedModes = 0;
        GameConstants.currentStage = 1;
        GameConstants.score = 0;       
        getInstance().gameCanvas.switchScene(GameConstants.SCREEN_CONFIRM);
        getInstance().showCanvas();
    }
    
    /**
     * Shows the name form in place of the canvas; its commands bring the canvas back.
     */
    public void showNameForm() {
        display.setCurrent(getNameForm());
    }

    private NameInputForm getNameForm() {
        if (nameForm == null) {
            nameForm = new NameInputForm();
        }
        return nameForm;
    }
    
    public static MainMidlet getInstance() {
        return instance;
    }
    
    /**
     * getInstance() returns null after this.
     */
    public static void quitGame() {
        instance.notifyDestroyed();
        instance.destroyApp(true);
        instance = null;
    }
    
    protected void pauseApp() {
        gameCanvas.hideNotify();
    }
    
    protected void startApp() {
        // Empty - canvas is shown in constructor
    }
    
    protected void destroyApp(final boolean unconditional) {
    }
}
