/*
 * Volume screen. It draws a panel built from mirrored and rotated copies of a few images around
 * the centre point (120, 160), with a cursor whose x follows MusicPlayer's shared volume. Left and
 * right keys step that volume between 0 and 10. Above 0 they start looping music if nothing is
 * playing, and at 0 they free the player. The soft-right key, or a tap on the bottom-right image,
 * returns to scene 3 or 8 depending on the caller's type, then navigates to 7.
 */
package game.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class MainMenuScreen extends GameScreen {
	private Image optionBlackImage;
	private Image ttImage;
	private Image cursorImage;
	private Image soundImage;
	private Image loudImage;
	private Image quietImage;

    public MainMenuScreen(GameCanvas canvas) {
        super(canvas);
        this.loadImages();
    }

    /**
     * An exception stops at the failing image, leaving it and every image after it null.
     */
    private void loadImages() {
        try {
            this.optionBlackImage = Image.createImage("/optionblack.png");
            this.ttImage = Image.createImage("/tt.png");
            this.cursorImage = Image.createImage("/pc.png");
            this.soundImage = Image.createImage("/sound.png");
            this.loudImage = Image.createImage("/da.png");
            this.quietImage = Image.createImage("/xiao.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Also frees the two shared ImageCache entries that paint fetches, so the cache does not keep
     * them once this screen is released.
     */
    private void releaseImages() {
        this.optionBlackImage = null;
        this.ttImage = null;
        this.cursorImage = null;
        this.soundImage = null;
        this.loudImage = null;
        this.quietImage = null;
        ImageCache.getInstance().releaseImage(ImageCache.UI_BLACK);
        ImageCache.getInstance().releaseImage(ImageCache.BACK);
    }

    public void update() {
    }

    public void handleKey(int keyCode) {
        if (keyCode == GameConstants.KEY_LEFT || keyCode == GameConstants.KEY_RIGHT) {
            switch(keyCode) {
                case GameConstants.KEY_RIGHT:
                    // Increments the shared volume first and then clamps it, so 10 goes to 11 and
                    // back to 10. The range stays 0 to 10, which MusicPlayer scales by 10 to a
                    // VolumeControl level of 0 to 100.
                    MusicPlayer.getInstance().volume = ++MusicPlayer.getInstance().volume > 10 ? 10 : MusicPlayer.getInstance().volume;
                    break;
                case GameConstants.KEY_LEFT:
                    MusicPlayer.getInstance().volume = --MusicPlayer.getInstance().volume < 0 ? 0 : MusicPlayer.getInstance().volume;
            }

            // Any level above 0 starts music when no player is running: the title track if the
            // caller is a MenuScreen, the game track otherwise, with loop count -1, which MMAPI
            // treats as endless. applyVolume then sets the new level on the current player.
            if (MusicPlayer.getInstance().volume > 0) {
            	  if ( !MusicPlayer.getInstance().playing)
            	  {
                	try {
                        if (this.caller instanceof MenuScreen) {
                            MusicPlayer.getInstance().createPlayer(MusicPlayer.MUSIC_TITLE, -1).start();
                        } else {
                            MusicPlayer.getInstance().createPlayer(MusicPlayer.MUSIC_GAME, -1).start();
                        }
                        MusicPlayer.getInstance().playing = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            	  }
                MusicPlayer.getInstance().applyVolume();
            }

            // At 0 the player is freed rather than muted. release also clears playing, so the next
            // step above 0 starts the track afresh.
            if (MusicPlayer.getInstance().volume == 0) {
                MusicPlayer.getInstance().release();
            }
        }

        // Soft right leaves the screen. The scene depends on whether the caller is a MenuScreen or
        // a MenuScreen2, and navigate(7) follows in either case, even when neither type matches.
        switch(keyCode) {
            case GameConstants.KEY_SOFT_RIGHT:
                if (MusicPlayer.getInstance().volume == 0) {
                    MusicPlayer.getInstance().release();
                }

                if (this.caller instanceof MenuScreen) {
                    this.canvas.switchScene((byte)3);
                } else if (this.caller instanceof MenuScreen2) {
                    this.canvas.switchScene((byte)8);
                }

                this.canvas.sceneManager.navigate((byte)7);
            default:
        }
    }

    public void onKeyReleased(int keyCode) {
    }

    /**
     * Four copies of optionBlackImage share the corner (120, 160): plain above-left, flipped
     * vertically below-left, turned 180° below-right and mirrored above-right, forming one
     * symmetric panel. The two ttImage halves meet at the centre and overlap by 4 pixels.
     */
    public void paint(Graphics g) {
        g.drawImage(ImageCache.getInstance().getImage(ImageCache.UI_BLACK), 0, 0, 0);
        g.drawImage(this.optionBlackImage, 120, 160, Graphics.BOTTOM | Graphics.RIGHT);
        g.drawRegion(this.optionBlackImage, 0, 0, this.optionBlackImage.getWidth(), this.optionBlackImage.getHeight(), Sprite.TRANS_MIRROR_ROT180, 120, 160, Graphics.TOP | Graphics.RIGHT);
        g.drawRegion(this.optionBlackImage, 0, 0, this.optionBlackImage.getWidth(), this.optionBlackImage.getHeight(), Sprite.TRANS_ROT180, 120, 160, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(this.optionBlackImage, 0, 0, this.optionBlackImage.getWidth(), this.optionBlackImage.getHeight(), Sprite.TRANS_MIRROR, 120, 160, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(this.ttImage, 120, 160, Graphics.BOTTOM | Graphics.RIGHT);
        g.drawRegion(this.ttImage, 0, 0, this.ttImage.getWidth(), this.ttImage.getHeight(), Sprite.TRANS_MIRROR, 116, 160, Graphics.BOTTOM | Graphics.LEFT);
        // The cursor's right edge moves 12 pixels per volume step, from x 69 at 0 to x 189 at 10,
        // between the images centred at x 60 and x 180.
        g.drawImage(this.cursorImage, 69 + MusicPlayer.getInstance().volume * 12, 154, Graphics.BOTTOM | Graphics.RIGHT);
        g.drawImage(this.soundImage, 120, 80, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(this.loudImage, 180, 180, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(this.quietImage, 60, 180, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(ImageCache.getInstance().getImage(ImageCache.BACK), 236, 316, Graphics.BOTTOM | Graphics.RIGHT);
    }

    protected void handlePointer(int x, int y) {
    	  // The bottom-left zone does nothing. The bottom-right zone (x 171–239, y 291–319), where
    	  // the BACK image is drawn, acts like the exit key.
    	  if( x > 0 && x < 60 && y < 320 && y > 290 ){
    	  }
    	  else
    	  {
    		  if (x > 170 && x < 240 && y < 320 && y > 290 )
    		  {
    		        if (MusicPlayer.getInstance().volume == 0) {
    		              MusicPlayer.getInstance().release();
    		          }

    		          if (this.caller instanceof MenuScreen) {
    		              this.canvas.switchScene((byte)3);
    		          } else if (this.caller instanceof MenuScreen2) {
    		              this.canvas.switchScene((byte)8);
    		          }

    		          this.canvas.sceneManager.navigate((byte)7);
    		    }

    	      }
    }

    protected void pointerReleased(int x, int y) {
    }

    /**
     * Drops this screen's images and the shared cache entries; the music player is left as it is.
     */
    public void release() {
        this.releaseImages();
    }
}
