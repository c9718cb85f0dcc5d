/*
 * Lets the player pick one of three modes, with rows locked until GameConstants.unlockedModes
 * allows them. The cursor is MenuScreen.selectedItem, which MenuScreen zeroes after each confirm,
 * so this screen opens on row 0. Confirming passes the row to the farm scene through setMode, then
 * switches to SCREEN_RESULT and gives SCREEN_CONFIRM to sceneManager.navigate. update only cycles
 * frameIndex to sway the cursor. Images come partly from lazy fields here and partly from the
 * shared ImageCache.
 */
package game.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class ModeScreen extends GameScreen {
    private Image modeImage;
    private Image cursorImage;
    private byte frameIndex;
    
    public ModeScreen(GameCanvas gc) {
        super(gc);
    }
    
    private Image getModeImage() {
        if (modeImage == null) {
            try {
                modeImage = Image.createImage("/mode.png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return modeImage;
    }
    
    private Image getSelectorImage() {
        return ImageCache.getInstance().getImage(ImageCache.BZ);
    }
    
    public Image getRightIcon() {
        return ImageCache.getInstance().getImage(ImageCache.STAIR_UP);
    }
    
    private Image getCursorImage() {
        if (cursorImage == null) {
            try {
                cursorImage = Image.createImage("/pc.png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cursorImage;
    }
    
    public void update() {
        // Counts 0, 1, 2, 3 and back to 0, adding 0 to 3 pixels to the cursor x.
        frameIndex++;
        if (frameIndex > 3) {
            frameIndex = 0;
        }
    }
    
    public void handleKey(int keyCode) {
        switch (keyCode) {
            case GameConstants.KEY_SOFT_RIGHT:
                gameCanvas.switchScene(GameConstants.SCREEN_SETTINGS);
                break;
            case GameConstants.KEY_DOWN:
                MenuScreen.selectedItem++;
                // Clamps to unlockedModes. With 0 unlocked only row 0 can be chosen, and with 2
                // unlocked rows 0..2.
                MenuScreen.selectedItem = MenuScreen.selectedItem >= GameConstants.unlockedModes ? GameConstants.unlockedModes : MenuScreen.selectedItem;
                break;
            case GameConstants.KEY_UP:
                MenuScreen.selectedItem--;
                // Up stops at row 0 instead of wrapping as the main menu does.
                MenuScreen.selectedItem = MenuScreen.selectedItem < 0 ? 0 : MenuScreen.selectedItem;
                break;
            case GameConstants.KEY_SOFT_LEFT:
            case GameConstants.KEY_SELECT:
            case GameConstants.KEY_5:
                // The row is stored in the farm scene before leaving, because selectedItem is
                // shared and MenuScreen resets it.
                gameCanvas.getFarmScene().setMode(MenuScreen.selectedItem);
                gameCanvas.switchScene(GameConstants.SCREEN_RESULT);
                gameCanvas.sceneManager.navigate(GameConstants.SCREEN_CONFIRM);
                break;
        }
    }
    
    public void onKeyReleased(int keyCode) {
    }
    
    protected void handlePointer(int x, final int y) {
        // The bottom-left touch area confirms exactly as the select keys do, and the bottom-right
        // area goes to settings as the right soft key does.
        if(x>0&&x<60&&y<320&&y>290){
            gameCanvas.getFarmScene().setMode(MenuScreen.selectedItem);
            gameCanvas.switchScene(GameConstants.SCREEN_RESULT);
            gameCanvas.sceneManager.navigate(GameConstants.SCREEN_CONFIRM);
        }else if(x>170&&x<240&&y<320&&y>290){
            gameCanvas.switchScene(GameConstants.SCREEN_SETTINGS);
        }
    }
    
    protected void pointerReleased(int x, final int y) {
    }
    
    public void paint(final Graphics graphics) {
        graphics.drawImage(gameCanvas.getMainScene().getBlackImage(0),0,0,0);
        // The selector image is drawn right-anchored at x 120, with a mirrored copy left-anchored
        // there, making a frame symmetric about the centre.
        graphics.drawImage(getSelectorImage(),120,106,Graphics.TOP|Graphics.RIGHT);
        graphics.drawRegion(getSelectorImage(), 0, 0, getSelectorImage().getWidth(),  getSelectorImage().getHeight(), Sprite.TRANS_MIRROR , 120,  106 ,  Graphics.TOP |  Graphics.LEFT); 
        
        // Stair-up icons sit on the frame's top edge, 11 pixels in from each outer side; a
        // selector 100 pixels wide puts them at x 31 and 209.
        graphics.drawImage(getRightIcon(),120-getSelectorImage().getWidth()+11,106,Graphics.BOTTOM|Graphics.RIGHT);
        graphics.drawRegion(getRightIcon(), 0, 0, getRightIcon().getWidth(),  getRightIcon().getHeight(), Sprite.TRANS_MIRROR , 120+getSelectorImage().getWidth()-11 ,  106 ,  Graphics.BOTTOM |  Graphics.LEFT); 
        
        // Stair-down icons hang below the frame, 15 pixels in from each side.
        graphics.drawImage(ImageCache.getInstance().getImage(ImageCache.STAIR_DOWN),120+getSelectorImage().getWidth()-15,106+getSelectorImage().getHeight(),Graphics.TOP|Graphics.LEFT);
        graphics.drawRegion(ImageCache.getInstance().getImage(ImageCache.STAIR_DOWN), 0, 0, ImageCache.getInstance().getImage(ImageCache.STAIR_DOWN).getWidth(),  ImageCache.getInstance().getImage(ImageCache.STAIR_DOWN).getHeight(), Sprite.TRANS_MIRROR , 120-getSelectorImage().getWidth()+15 ,  106+getSelectorImage().getHeight() ,  Graphics.TOP |  Graphics.RIGHT); 
        
        // The mode image holds 5 equal strips. (240 - width) >> 1 centres it, for example width
        // 200 gives x 20. Row 1 uses strip 1 once unlockedModes >= 1, else strip 2. Row 2 uses
        // strip 3 once unlockedModes >= 2, else strip 4.
        gameCanvas.drawClippedImage(GameConstants.SCREEN_WIDTH-getModeImage().getWidth()>>1,121, getModeImage().getWidth(), getModeImage().getHeight()/5, 0, 0, getModeImage(), graphics);
        gameCanvas.drawClippedImage(GameConstants.SCREEN_WIDTH-getModeImage().getWidth()>>1,156, getModeImage().getWidth(), getModeImage().getHeight()/5, 0, (GameConstants.unlockedModes<1?2:1)*getModeImage().getHeight()/5, getModeImage(), graphics);
        gameCanvas.drawClippedImage(GameConstants.SCREEN_WIDTH-getModeImage().getWidth()>>1,191, getModeImage().getWidth(), getModeImage().getHeight()/5, 0, (GameConstants.unlockedModes<2?4:3)*getModeImage().getHeight()/5, getModeImage(), graphics);
        drawCursor(graphics);       
        graphics.drawImage(ImageCache.getInstance().getImage(ImageCache.OK),4,GameConstants.SCREEN_HEIGHT-4,Graphics.BOTTOM|Graphics.LEFT);
        graphics.drawImage(ImageCache.getInstance().getImage(ImageCache.BACK),GameConstants.SCREEN_WIDTH-4,GameConstants.SCREEN_HEIGHT-4,Graphics.BOTTOM|Graphics.RIGHT);
    }
    
    private void drawCursor(final Graphics graphics) {
        // Rows are 35 pixels apart from y 120, giving 120, 155 and 190, one pixel above the strips
        // drawn at 121, 156 and 191.
        graphics.drawImage(getCursorImage(),40+frameIndex,120+MenuScreen.selectedItem*35,0);
    }
    
    /**
     * Frees the cached images used by this screen. Lazy getters reload the local
     * images on the next paint.
     */
    public void release() {
        modeImage = null;
        cursorImage = null;
        ImageCache.getInstance().releaseImage(ImageCache.BZ);
        ImageCache.getInstance().releaseImage(ImageCache.STAIR_UP);
        ImageCache.getInstance().releaseImage(ImageCache.STAIR_DOWN);
        // Asks for a collection right after the references are dropped; the VM may defer it.
        System.gc();
    }
}
