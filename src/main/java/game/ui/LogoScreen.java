/*
 * Plays a timed logo intro: update advances a step counter and a tick counter each frame, and
 * paint uses the current step to pick which logo images to draw and where. Images are loaded
 * lazily by index into an array of nine. The intro first shows three images and lowers them, then
 * spins three reels by cycling images 6 to 8 on tick. It then stops the centre, left and right
 * reels in turn, and each one settles upward. Once step passes 60 it moves on through the scene
 * manager and canvas, and a tap in the lower-right corner jumps to scene 3 early.
 */
package game.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LogoScreen extends GameScreen {
    private Image[] logoImages;
    /**
     * Counts updates since the start; paint maps ranges of it to phases of the animation.
     */
    private int step = 0;
    /**
     * Drives the reel cycle, and only counts once step has reached 8.
     */
    private byte tick = 0;

    public LogoScreen(GameCanvas canvas) {
        super(canvas);
        this.step = 0;
    }
    
    private Image loadLogo(int index) {
        // The array holds Logo_0 to Logo_8 at indices 0 to 8.
        if (this.logoImages == null) {
            this.logoImages = new Image[9];
        }
        if (this.logoImages[index] == null) {
            // A failed load leaves the slot null, so this call returns null and the next call
            // tries again.
            try {
                this.logoImages[index] = Image.createImage("/logo/Logo_" + index + ".png");
            } catch (Exception ex) {
                System.out.println("logo加载图片出错：   " + index);
                ex.printStackTrace();
            }
        }
        return this.logoImages[index];
    }

    public void update() {
        // Step reaches 8 after 8 updates and holds there while tick counts up. Once tick passes
        // 18, which takes 19 updates, step moves to 9, and from then on both counters climb
        // together on each update.
        if (this.step == 8) {
            this.tick++;
            if (this.tick > 18) {
                this.step++;
            }
        } else {
            this.step++;
            if (this.step > 8) {
                this.tick++;
            }
        }
        // Past step 60 the intro is over. If music is playing, the switch waits until
        // getPlayerState reports 300, checking again on each update; with no music playing, it
        // switches at once.
        if (this.step > 60) {
            if (MusicPlayer.getInstance().playing) {
                if (MusicPlayer.getInstance().getPlayerState() == 300) {
                    // This runs the same scene sequence as the no-music branch, but first releases
                    // the music player and calls play(0, -1).
                    MusicPlayer.getInstance().release();
                    MusicPlayer.getInstance().play(0, -1);
                    canvas.sceneManager.navigate((byte)6);
                    canvas.sceneManager.navigate((byte)0);
                    canvas.switchScene((byte)3);
                    canvas.getMainScene().interactive = false;
                }
            } else {
                canvas.sceneManager.navigate((byte)6);
                canvas.sceneManager.navigate((byte)0);
                canvas.switchScene((byte)3);
                canvas.getMainScene().interactive = false;
            }
        }
    }

    /**
     * Keys are ignored during the intro.
     */
    public void handleKey(int keyCode) {
    }

    public void keyReleased(int keyCode) {
    }

    public void paint(Graphics graphics) {
        // Anchor 0 draws top-left at the origin. Each image below is centred on its point.
        graphics.drawImage(ImageCache.getInstance().getImage(ImageCache.LOGO_BLACK), 0, 0, 0);
        // Logo_2 is drawn at every step; the branches below only fill the three reel positions at
        // x 67, 119 and 171.
        graphics.drawImage(this.loadLogo(2), 120, 155, Graphics.HCENTER | Graphics.VCENTER);
        if (this.step <= 3) {
            graphics.drawImage(this.loadLogo(3), 67, 155, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(this.loadLogo(4), 119, 155, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(this.loadLogo(5), 171, 155, Graphics.HCENTER | Graphics.VCENTER);
        } else if (this.step <= 7) {
            graphics.drawImage(this.loadLogo(3), 67, 170, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(this.loadLogo(4), 119, 170, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(this.loadLogo(5), 171, 170, Graphics.HCENTER | Graphics.VCENTER);
        } else if (this.step == 8) {
            drawLeftSlot(graphics);
            drawCenterSlot(graphics);
            drawRightSlot(graphics);
        } else if (this.step < 12) {
            drawLeftSlot(graphics);
            drawRightSlot(graphics);
            graphics.drawImage(this.loadLogo(3), 119, 170, Graphics.HCENTER | Graphics.VCENTER);
        } else if (this.step < 15) {
            drawLeftSlot(graphics);
            drawRightSlot(graphics);
            graphics.drawImage(this.loadLogo(3), 119, 165, Graphics.HCENTER | Graphics.VCENTER);
        } else if (this.step < 18) {
            drawLeftSlot(graphics);
            drawRightSlot(graphics);
            graphics.drawImage(this.loadLogo(3), 119, 160, Graphics.HCENTER | Graphics.VCENTER);
        } else if (this.step < 21) {
            drawRightSlot(graphics);
            graphics.drawImage(this.loadLogo(3), 119, 155, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(this.loadLogo(1), 67, 170, Graphics.HCENTER | Graphics.VCENTER);
        } else if (this.step < 24) {
            drawRightSlot(graphics);
            graphics.drawImage(this.loadLogo(3), 119, 155, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(this.loadLogo(1), 67, 165, Graphics.HCENTER | Graphics.VCENTER);
        } else if (this.step < 27) {
            drawRightSlot(graphics);
            graphics.drawImage(this.loadLogo(3), 119, 155, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(this.loadLogo(1), 67, 160, Graphics.HCENTER | Graphics.VCENTER);
        } else if (this.step < 30) {
            drawRightSlot(graphics);
            graphics.drawImage(this.loadLogo(3), 119, 155, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(this.loadLogo(1), 67, 155, Graphics.HCENTER | Graphics.VCENTER);
        } else if (this.step < 33) {
            graphics.drawImage(this.loadLogo(0), 171, 170, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(this.loadLogo(3), 119, 155, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(this.loadLogo(1), 67, 155, Graphics.HCENTER | Graphics.VCENTER);
        } else if (this.step < 36) {
            graphics.drawImage(this.loadLogo(0), 171, 165, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(this.loadLogo(3), 119, 155, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(this.loadLogo(1), 67, 155, Graphics.HCENTER | Graphics.VCENTER);
        } else if (this.step < 39) {
            graphics.drawImage(this.loadLogo(0), 171, 160, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(this.loadLogo(3), 119, 155, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(this.loadLogo(1), 67, 155, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            graphics.drawImage(this.loadLogo(0), 171, 155, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(this.loadLogo(3), 119, 155, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawImage(this.loadLogo(1), 67, 155, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private void drawLeftSlot(Graphics graphics) {
        // Each reel cycles Logo_6 to Logo_8 with tick, offset so the three reels show different
        // images at once; at tick 4, tick % 3 is 1, so left, centre and right show 8, 7 and 6.
        switch(this.tick % 3) {
            case 0:
                graphics.drawImage(this.loadLogo(7), 67, 155, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 1:
                graphics.drawImage(this.loadLogo(8), 67, 155, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 2:
                graphics.drawImage(this.loadLogo(6), 67, 155, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private void drawCenterSlot(Graphics graphics) {
        switch(this.tick % 3) {
            case 0:
                graphics.drawImage(this.loadLogo(6), 119, 155, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 1:
                graphics.drawImage(this.loadLogo(7), 119, 155, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 2:
                graphics.drawImage(this.loadLogo(8), 119, 155, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private void drawRightSlot(Graphics graphics) {
        switch(this.tick % 3) {
            case 0:
                graphics.drawImage(this.loadLogo(8), 171, 155, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 1:
                graphics.drawImage(this.loadLogo(6), 171, 155, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 2:
                graphics.drawImage(this.loadLogo(7), 171, 155, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    protected void handlePointer(int x, int y) {
        // The bounds are exclusive. Only the lower-right area, x 171 to 239 and y 291 to 319, does
        // anything, jumping straight to scene 3; every other tap is ignored.
        if (x > 0 && x < 60 && y < 320 && y > 290) {
            return;
        } else if (x > 170 && x < 240 && y < 320 && y > 290) {
            canvas.switchScene((byte)3);
        } else {
            return;
        }
    }

    protected void pointerReleased(int x, int y) {
    }

    public void release() {
        // Dropping the references lets the images be collected, and loadLogo would load them again
        // if paint ran later.
        for (int i = 0; i < this.logoImages.length; i++) {
            if (this.logoImages[i] != null) {
                this.logoImages[i] = null;
            }
        }
        // Also releases the background drawn from ImageCache.LOGO_BLACK.
        ImageCache.getInstance().releaseImage(ImageCache.LOGO_BLACK);
    }
}
