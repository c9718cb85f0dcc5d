/*
 * Shows three labels over a black screen and a logo, then goes to scene 0 either way. The
 * soft-left key, or a tap in the bottom-left corner, sets playing to true. The soft-right key, or
 * a tap in the bottom-right corner, sets the volume to 0. Both paths free the logo image before
 * switching.
 */
package game.ui;

import javax.microedition.lcdui.Graphics;

public class SettingsScreen extends GameScreen {
	private String[] optionLabels = {"\u662f\u5426\u5f00\u542f\u97f3\u4e50",
			"\u662f",
			"\u5426"};
	/**
	 * Starts at 41, already past the 40 that update counts up to and that gates keys and labels,
	 * so both are live from the first frame.
	 */
	private int introTicks = 41;
    public SettingsScreen(GameCanvas canvas) {
        super(canvas);
    }

    public void release() {
        ImageCache.getInstance().releaseImage(ImageCache.LOGO_3);
    }

    public void update() {
        if (this.introTicks < 40) {
            ++this.introTicks;
        }

    }

    public void handleKey(int keyCode) {
        if (this.introTicks >= 40) {
            switch(keyCode) {
                case GameConstants.KEY_SOFT_RIGHT:
                    MusicPlayer.getInstance().volume = 0;
                    this.release();
                    this.canvas.switchScene((byte)0);
                    break;
                case GameConstants.KEY_SOFT_LEFT:
                    MusicPlayer.getInstance().playing = true;
                    this.release();
                    this.canvas.switchScene((byte)0);
            }
        }

    }

    public void onKeyReleased(int keyCode) {
    }

    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        this.canvas.drawClippedImage(16, 70, 207, 60, 0, 54, this.canvas.getMainScene().getBlackImage(1), g);
        g.drawImage(ImageCache.getInstance().getImage(ImageCache.LOGO_3), 96, 165, Graphics.TOP | Graphics.LEFT);
        if (this.introTicks >= 40) {
            g.setColor(0xFFFFFF);
            // Label 0 is centred above; labels 1 and 2 sit in the corners that match the soft-left
            // and soft-right actions in handleKey.
            g.drawString(this.optionLabels[0], 120, 260, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawString(this.optionLabels[1], 4, 316, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(this.optionLabels[2], 236, 316, Graphics.BOTTOM | Graphics.RIGHT);
        }

    }

    protected void handlePointer(int x, int y) {
        // The outer test is the negation of the bottom-left zone (x 1 to 59, y 291 to 319), and
        // taps in that zone act like soft left. Outside it, only the bottom-right zone (x 171 to
        // 239) acts, like soft right.
        if( x <= 0 || x >= 60 || y >= 320 || y <= 290 )
        {
        	if(x > 170 && x < 240 && y < 320 && y > 290 )
		{
        		MusicPlayer.getInstance().volume = 0;
        		this.release();
        		this.canvas.switchScene((byte)0);
		}
        }
        else
        {
        	MusicPlayer.getInstance().playing = true;
        	this.release();
        	this.canvas.switchScene((byte)0);
        }

    }

    protected void pointerReleased(int x, int y) {
    }
}
