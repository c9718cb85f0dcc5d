/*
 * Asks whether to leave, drawing two quit images over the shared black logo background. Each
 * choice switches scene and then passes SCREEN_PAUSE to sceneManager.navigate. The right soft key
 * and the bottom-right touch go to SCREEN_GAME; the left soft key and the bottom-left touch go to
 * SCREEN_SETTINGS. Quit images load lazily by index, and a failed load leaves the slot null to be
 * retried on the next paint.
 */
package game.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Exit screen. Background comes from ImageCache.LOGO_BLACK, which release frees.
 */
public class QuitScreen extends GameScreen {
    public Image[] quitImages;
    
    public QuitScreen(GameCanvas gc) {
        super(gc);
    }
    
    private Image[] getQuitImageArray() {
        if (quitImages == null) {
            quitImages = new Image[2];
        }
        return quitImages;
    }
    
    private Image getQuitImage(final int index) {
        if (getQuitImageArray()[index] == null) {
            try {
                getQuitImageArray()[index] = Image.createImage("/logo/Quit_"+index+".png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return getQuitImageArray()[index];
    }
    
   public void update(){}
   
    public void handleKey(int keyCode) {
        switch (keyCode){
            case GameConstants.KEY_SOFT_RIGHT:
                gameCanvas.switchScene(GameConstants.SCREEN_GAME);
                gameCanvas.sceneManager.navigate(GameConstants.SCREEN_PAUSE);
                break;
            case GameConstants.KEY_SOFT_LEFT:
                gameCanvas.switchScene(GameConstants.SCREEN_SETTINGS);
                gameCanvas.sceneManager.navigate(GameConstants.SCREEN_PAUSE);
                break;
        }
    }
    
    public void onKeyReleased(final int keyCode) {
    }
    
    public void paint(final Graphics graphics) {
        graphics.drawImage(ImageCache.getInstance().getImage(ImageCache.LOGO_BLACK),0,0,0);
        graphics.drawImage(getQuitImage(0),120,106,Graphics.TOP|Graphics.HCENTER);
        graphics.drawImage(getQuitImage(1),0,GameConstants.SCREEN_HEIGHT,Graphics.BOTTOM|Graphics.LEFT);
    }
    
    protected void handlePointer(int x, final int y) {
        if(x>0&&x<60&&y<320&&y>290){
            gameCanvas.switchScene(GameConstants.SCREEN_SETTINGS);
            gameCanvas.sceneManager.navigate(GameConstants.SCREEN_PAUSE);
        }else if(x>170&&x<240&&y<320&&y>290){
            gameCanvas.switchScene(GameConstants.SCREEN_GAME);
            gameCanvas.sceneManager.navigate(GameConstants.SCREEN_PAUSE);
        }
    }
    
    protected void pointerReleased(int x, final int y) {
    }
    
    
    /**
     * Each slot is cleared before the array is dropped. getQuitImageArray builds a fresh empty
     * array when it is next needed, so the screen can be shown again after release.
     */
    public void release() {
        ImageCache.getInstance().releaseImage(ImageCache.LOGO_BLACK);
        if(quitImages!=null){
            for (int i = 0; i < quitImages.length; i++) {
                quitImages[i] = null;
            }
        quitImages = null;
        }
    }
}
