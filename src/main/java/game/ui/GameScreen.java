package game.ui;

import javax.microedition.lcdui.Graphics;

/**
 * A scene of the canvas: the canvas ticks the current one, paints it and hands it keys and
 * touches. SceneManager builds each scene once by id and frees it through release.
 */
public abstract class GameScreen {
    public final GameCanvas canvas;
    protected final GameCanvas gameCanvas;
    /**
     * The scene that was current when this one was entered, which is where a back key returns.
     */
    public GameScreen caller;

    public GameScreen(GameCanvas canvas) {
        this.canvas = canvas;
        this.gameCanvas = canvas;
    }

    /**
     * Makes this the canvas's current scene.
     */
    public void enter() {
        caller = canvas.currentScene;
        canvas.currentScene = this;
    }

    public void update() {
    }

    public abstract void paint(Graphics graphics);

    public void handleKey(int keyCode) {
    }

    protected void handlePointer(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }

    /**
     * Frees what the scene loaded; SceneManager then drops it, so the next use builds it anew.
     */
    public void release() {
    }
}
