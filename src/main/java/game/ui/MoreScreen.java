/*
 * Shows a promotional screen with two images over the shared black logo background. The inherited
 * caller decides the exits. When the screen was opened from MenuScreen, the right soft key and the
 * bottom-right touch go to settings and a back image is drawn; otherwise they stop the canvas
 * through setStopped(true). The left soft key and the bottom-left touch open an external page
 * through platformRequest. The two promo images load in the constructor rather than lazily, while
 * the back image loads on first paint.
 */
package game.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MoreScreen extends GameScreen {
    private Image backImage;
    private Image moreImage0;
    private Image moreImage1;
    
    public MoreScreen(GameCanvas gc) {
        super(gc);
        loadImages();
    }
    
    public boolean isFromMenu() {
        return caller instanceof MenuScreen;
    }
    
    /**
     * A failed load is only printed, and if the first image throws, the second is not tried. Only
     * this method reloads the two images, so it must run again before painting after release.
     */
    public void loadImages() {
        try {
            moreImage0 = Image.createImage("/logo/more0.png");
            moreImage1 = Image.createImage("/logo/more1.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private Image getBackImage() {
        if (backImage == null) {
            try {
                backImage = Image.createImage("/logo/back.png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return backImage;
    }
    
    public void releaseImages() {
        moreImage0 = null;
        moreImage1 = null;
        backImage = null;
    }
    
   public void update(){}
   
    public void handleKey(int keyCode) {
        switch (keyCode) {
            case GameConstants.KEY_SOFT_RIGHT:
                if (isFromMenu()) {
                    gameCanvas.switchScene(GameConstants.SCREEN_SETTINGS);
                } else {
                    gameCanvas.setStopped(true);
                }
                break;
                
            case GameConstants.KEY_SOFT_LEFT:
                // A failed request is printed, and the canvas is stopped anyway.
                try {
                    MainMidlet.getInstance().platformRequest("http://games.example/more");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                gameCanvas.setStopped(true);
                break;
        }
    }
    
    public void onKeyReleased(final int keyCode) {
    }
    
    public void paint(final Graphics graphics) {
        graphics.drawImage(ImageCache.getInstance().getImage(ImageCache.LOGO_BLACK),0,0,0);
        graphics.drawImage(moreImage0,120,160,Graphics.BOTTOM|Graphics.HCENTER);
        graphics.drawImage(moreImage1,120,GameConstants.SCREEN_HEIGHT-2,Graphics.BOTTOM|Graphics.HCENTER);
        if (isFromMenu()) {
            graphics.drawImage(getBackImage(),GameConstants.SCREEN_WIDTH-13,GameConstants.SCREEN_HEIGHT-15,Graphics.BOTTOM|Graphics.RIGHT);
        }
    }
        
    protected void handlePointer(int x, final int y) {
        if(x>0&&x<60&&y<320&&y>290){
            // On touch, the canvas is stopped before the request, and only when the screen was not
            // opened from the menu.
            if (!isFromMenu()) {
                gameCanvas.setStopped(true);
            }
            try {
                MainMidlet.getInstance().platformRequest("http://games.example/more");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(x>170&&x<240&&y<320&&y>290){
            if (isFromMenu()) {
                gameCanvas.switchScene(GameConstants.SCREEN_SETTINGS);
            } else {
                gameCanvas.setStopped(true);
            }
        }
    }
    
    protected void pointerReleased(int x, final int y) {
    }
    
    public void release() {
        releaseImages();
    }
}
