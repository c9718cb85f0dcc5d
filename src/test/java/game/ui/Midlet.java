package game.ui;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Runs the MIDlet in MicroEmulator's headless mode inside the test JVM (one per test class, as
 * surefire forks a JVM for each) and drives it as a player would.
 */
public class Midlet {
    static GameCanvas canvas;
    /** The scene the canvas showed first. */
    static GameScreen firstScene;

    static Image screen;
    static Display display;

    static synchronized GameCanvas start() {
        if (canvas == null) {

            Thread emulator = new Thread(new Runnable() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                            "--resizableDevice", "240", "320", "game.ui.MainMidlet"});
                }
            });
            emulator.setDaemon(true);
            emulator.start();
            waitFor(new Condition() {
                public boolean holds() {
                    // Once started, the MIDlet is the emulator's current one, whose resources any
                    // thread (this one too) loads.
                    return MainMidlet.getInstance() != null
                            && org.microemu.MIDletBridge.getCurrentMIDlet() == MainMidlet.getInstance();
                }
            });
            canvas = MainMidlet.getInstance().gameCanvas;
            display = Display.getDisplay(MainMidlet.getInstance());
            firstScene = canvas.currentScene;
        }
        return canvas;
    }

    interface Condition {
        boolean holds();
    }

    /** Waits up to ten seconds for the condition, failing the test after that. */
    static void waitFor(Condition condition) {
        waitFor(condition, 10000);
    }

    static void waitFor(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            pause(10);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the given class is the canvas's current scene and returns it. */
    static GameScreen waitForScene(final Class type) {
        waitFor(new Condition() {
            public boolean holds() {
                return type.isInstance(canvas.currentScene);
            }
        });
        return canvas.currentScene;
    }

    /** Waits for the main menu showing 按任意键继续, as the logo leaves it. */
    static void waitForWaitingMenu() {
        waitFor(new Condition() {
            public boolean holds() {
                return canvas.currentScene instanceof MenuScreen && !((MenuScreen) canvas.currentScene).interactive;
            }
        });
    }

    /** Leaves the sound prompt with 否 (music off), then waits for the main menu to take keys. */
    static MenuScreen toMenu() {
        start();
        if (canvas.currentScene instanceof SettingsScreen) {
            press(GameConstants.KEY_SOFT_RIGHT);
            waitForWaitingMenu();
        } else {
            canvas.switchScene((byte) 3);
        }
        final MenuScreen menu = (MenuScreen) waitForScene(MenuScreen.class);
        waitFor(new Condition() {
            public boolean holds() {
                // A key leaves the waiting state once the intro slide is over; '0' does nothing else.
                press(GameConstants.KEY_0);
                return menu.interactive;
            }
        });
        return menu;
    }

    /** Moves the main menu's cursor down to the item and opens it with the select key. */
    static void openMenuItem(int item) {
        for (int i = 0; i < item; i++) {
            press(GameConstants.KEY_DOWN);
        }
        press(GameConstants.KEY_SELECT);
    }

    /**
     * Opens new game. Its MIDlet.showCanvas sets the canvas current again, which MicroEmulator
     * answers with hideNotify, so the canvas pauses once; select resumes it, as a player would.
     */
    static ModeScreen newGame() {
        toMenu();
        openMenuItem(0);
        waitFor(new Condition() {
            public boolean holds() {
                return canvas.paused;
            }
        });
        press(GameConstants.KEY_SELECT);
        return (ModeScreen) canvas.currentScene;
    }

    /**
     * From the mode screen, chooses the mode with the keys and starts it; returns the farm once the
     * stage start has opened it.
     */
    static MenuScreen2 startMode(int mode) {
        for (int i = 0; i < mode; i++) {
            press(GameConstants.KEY_DOWN);
        }
        press(GameConstants.KEY_SELECT);
        return (MenuScreen2) waitForScene(MenuScreen2.class);
    }

    /** Presses select until the farm's dialog has closed. */
    static void finishDialog(MenuScreen2 farm) {
        for (int i = 0; i < 50 && farm.getOverlay().showNpc; i++) {
            press(GameConstants.KEY_SELECT);
        }
        if (farm.getOverlay().showNpc) {
            throw new AssertionError("the dialog does not close");
        }
    }

    /** Sets a column of the board, top row first; the last kind sits next to the harvester. */
    static void column(GameBoard board, int col, int... kinds) {
        for (int row = 0; row < kinds.length; row++) {
            board.getGrid()[col][row] = (byte) kinds[row];
        }
        board.getColumnHeights()[col] = (byte) kinds.length;
    }

    /**
     * Paints the scene into an image on the emulator's event thread, where the canvas paints too,
     * so the two never race over a scene's lazily loaded images. There the emulator only prints a
     * fault; here the fault fails the test.
     */
    static void paint(final GameScreen scene) {
        if (screen == null) {
            screen = Image.createImage(240, 320);
        }
        final Throwable[] fault = new Throwable[1];
        final boolean[] done = new boolean[1];
        display.callSerially(new Runnable() {
            public void run() {
                try {
                    scene.paint(screen.getGraphics());
                } catch (Throwable t) {
                    fault[0] = t;
                }
                synchronized (done) {
                    done[0] = true;
                }
            }
        });
        waitFor(new Condition() {
            public boolean holds() {
                synchronized (done) {
                    return done[0] || MainMidlet.getInstance() == null;
                }
            }
        });
        if (fault[0] != null) {
            throw new AssertionError(fault[0]);
        }
    }

    static void press(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            canvas.keyPressed(keys[i]);
            if (!canvas.paused) {
                paint(canvas.currentScene);
            }
        }
    }
}
