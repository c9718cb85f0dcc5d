/*
 * Runs the title menu: a slide-in animation, then an eight-item list driven by keys or by touching
 * the two bottom corners. update steps phase through three motion phases that move the top image
 * through animOffset, then loops phase to animate the pointer or blink a prompt. paint and
 * handleKey ignore the list until phase passes 2. selectedItem is static and shared with
 * ModeScreen, which reuses it as its cursor, so it is zeroed on reset and after every confirm.
 * Images and the intro sprite load lazily, and release drops them so the getters reload them
 * later.
 */
package game.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class MenuScreen extends GameScreen {
    public static byte selectedItem;
    private AnimationSprite introSprite;
    private Image[] blackImages;
    private Image[] menuImages;
    private Image[] pointImages;
    /**
     * Vertical offset of the top image, from -110 up to 0. Because paint draws at animOffset-10,
     * the image's top edge starts at y -120.
     */
    private byte animOffset;
    private byte phase;
    /**
     * When false, a prompt replaces the list, and the first key press only sets it back to true;
     * reset always sets it true.
     */
    public boolean interactive;
    
    public MenuScreen(GameCanvas gc) {
        super(gc);
        reset();
    }
    
    public void reset() {
        interactive = true;
        phase = 0;
        animOffset = -110;
        selectedItem = 0;
    }
    
    private Image[] getBlackImageArray() {
        if (blackImages == null) {
            blackImages = new Image[3];
        }
        return blackImages;
    }
    
    public Image getBlackImage(final int index) {
        if (getBlackImageArray()[index] == null) {
            try {
                // A failed load is only printed and leaves the slot null, so the next call tries
                // again; the other lazy getters here work the same way.
                getBlackImageArray()[index] = Image.createImage("/menuBlack"+index+".png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return getBlackImageArray()[index];
    }
    
    private Image[] getMenuImageArray() {
        if (menuImages == null) {
            menuImages = new Image[3];
        }
        return menuImages;
    }
    
    private Image getMenuImage(final int index) {
        if (getMenuImageArray()[index] == null) {
            try {
                getMenuImageArray()[index] = Image.createImage("/menu"+index+".png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return getMenuImageArray()[index];
    }
    
    private Image[] getPointImageArray() {
        if (pointImages == null) {
            pointImages = new Image[2];
        }
        return pointImages;
    }
    
    public Image getPointImage(final int index) {
        if (getPointImageArray()[index] == null) {
            try {
                getPointImageArray()[index] = Image.createImage("/point"+index+".png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return getPointImageArray()[index];
    }

    private AnimationSprite getIntroSprite() {
        if (introSprite == null) {
            introSprite = new AnimationSprite("/animation/intro.sprite","/animation/intro.png");
            introSprite.setLoop(true);
        }
        return introSprite;
    }
    
    public void update() {
        switch (phase) {
            case 0:
                // Slides down 14 per tick: from -110 it passes -96, -82 and so on to 2 after eight
                // ticks, which is clamped to 0 to start the upward bounce.
                animOffset+=14;
                if (animOffset > 0) {
                    phase = 1;
                    animOffset = 0;
                }
                break;
                
            case 1:
// 第二阶段：向上移动
                animOffset -= 20;
                // Two ticks take 0 to -40. Phase 2 then adds 10 per tick and reaches 0 after four
                // ticks.
                if (animOffset <= -40) {
                    phase = 2;
                }
                break;
                
            case 2:
                animOffset+=10;
                if (animOffset >= 0) {
                    phase = 3;
                    animOffset = 0;
                }
                break;
                
            default:
// 阶段3及以后：循环动画帧
                ++phase;
                if (!interactive) {
                    if (phase > 18) {
                        phase = 3;
                    }
                    break;
                }
                if (phase > 6) {
                    phase = 3;
                    break;
                }
                break;
        }
    }
    
    public void handleKey(final int keyCode) {
        // Keys are ignored during the three intro phases. In prompt mode any key is used up just
        // to switch to the list.
        if (phase > 2) {
            if (!interactive) {
                interactive = true;
                phase = 3;
                return;
            }
            switch (keyCode) {
                case GameConstants.KEY_DOWN:
                case GameConstants.KEY_8:
// '8' key or down
                    selectedItem++;
                    // The eight items wrap at both ends: down from 7 gives 0, and up from 0 gives
                    // 7.
                    selectedItem = (byte) (selectedItem > 7 ? 0 : selectedItem);
                    break;
                    
                case GameConstants.KEY_UP:
                case GameConstants.KEY_2:
// '2' key or up
                    selectedItem--;
                    selectedItem = (byte) (selectedItem < 0 ? 7 : selectedItem);
                    break;
                    
                case GameConstants.KEY_SOFT_LEFT:
                case GameConstants.KEY_SELECT:
                case GameConstants.KEY_5:
// '5' key (confirm)
                    switch (selectedItem) {
                        case 7:
                            gameCanvas.switchScene(GameConstants.SCREEN_PAUSE);
                            break;
                            
                        case 5:
                            gameCanvas.switchScene(GameConstants.SCREEN_RANKING);
                            break;
                            
                        case 4:
                            gameCanvas.switchScene(GameConstants.SCREEN_MODE);
                            break;
                            
                        case 3:
                            gameCanvas.switchScene(GameConstants.SCREEN_HELP);
                            break;
                            
                        case 2:
                            // Switches only when loadData reports success; otherwise the menu
                            // stays, and the selection is still reset below.
                            if (MenuScreen2.loadData(true)) {
                                gameCanvas.switchScene(GameConstants.SCREEN_CONFIRM);
                            }
                            break;
                            
                        case 1:
                            gameCanvas.switchScene(GameConstants.SCREEN_GAME);
                            break;
                            
                        case 0:
                            MainMidlet.getInstance().startNewGame();
                            break;
                            
                        case 6:
                            // After the switch, the scene registered under SCREEN_MORE is cast to
                            // ScoreScreen and refreshed.
                            gameCanvas.switchScene(GameConstants.SCREEN_MORE);
                            ((ScoreScreen) gameCanvas.sceneManager.getScene(GameConstants.SCREEN_MORE)).refresh();
                            break;
                    }
                    
                    // Reset after every confirm, even when no switch happened, so a following
                    // ModeScreen opens on row 0.
                    selectedItem = 0;
                    break;
            }
        }
    }
    
    public void onKeyReleased(final int keyCode) {
    }
    
    protected void handlePointer(int x, final int y) {
        // The bottom-left corner (x 1 to 59, y 291 to 319) confirms selectedItem through its own
        // item-to-scene table, and the bottom-right corner (x 171 to 239) opens the mode scene.
        // Neither checks phase.
        if(x>0&&x<60&&y<320&&y>290){
            switch (selectedItem) {
                case 7:
                    gameCanvas.switchScene(GameConstants.SCREEN_PAUSE);
                    break;
                    
                case 5:
                    gameCanvas.switchScene(GameConstants.SCREEN_GAME);
                    break;
                    
                case 4:
                    gameCanvas.switchScene(GameConstants.SCREEN_RANKING);
                    break;
                    
                case 3:
                    gameCanvas.switchScene(GameConstants.SCREEN_MODE);
                    break;
                    
                case 2:
                    gameCanvas.switchScene(GameConstants.SCREEN_HELP);
                    break;
                    
                case 1:
                    if (MenuScreen2.loadData(true)) {
                        gameCanvas.switchScene(GameConstants.SCREEN_CONFIRM);
                    }
                    break;
                    
                case 0:
                    MainMidlet.getInstance().startNewGame();
                    break;
                    
                case 6:
                    gameCanvas.switchScene(GameConstants.SCREEN_MORE);
                    ((ScoreScreen) gameCanvas.sceneManager.getScene(GameConstants.SCREEN_MORE)).refresh();
                    break;
            }
            selectedItem = 0;
        }else if(x>170&&x<240&&y<320&&y>290){
            gameCanvas.switchScene(GameConstants.SCREEN_MODE);
        }
    }
    
    protected void pointerReleased(int x, final int y) {
    }
    
    public void paint(final Graphics graphics) {
        graphics.drawImage(getBlackImage(0),0,0,0);
        if(phase>2){
            if(interactive){
                // Two copies of menu image 0 sit 40 pixels apart, one right-anchored at x 100 and
                // one left-anchored at x 140, symmetric about the centre x 120.
                graphics.drawImage(getMenuImage(0),100,80,Graphics.TOP|Graphics.RIGHT);
                graphics.drawImage(getMenuImage(0),140,80,Graphics.TOP|Graphics.LEFT);
                graphics.drawImage(getMenuImage(1),120,190,Graphics.TOP|Graphics.HCENTER);
                // Pointer frame (phase-3)>>1 is drawn below the list, and a 180-degree mirrored
                // copy is drawn above it, so both change frame every two ticks.
                graphics.drawImage(getPointImage(phase-3>>1), 120, 230,  Graphics.TOP | Graphics.HCENTER);
				graphics.drawRegion(getPointImage(phase-3>>1), 0, 0, getPointImage(phase-3>>1).getWidth(),  getPointImage(phase-3>>1).getHeight(), Sprite.TRANS_MIRROR_ROT180 , 120,  172 ,  Graphics.TOP | Graphics.HCENTER); 
				// The sixth argument steps by 27 per item, so item 3 passes 81 and selects that
				// band of menu image 2 for the highlighted label.
				gameCanvas.drawClippedImage(71,194,98,27,0,selectedItem*27,getMenuImage(2), graphics);
            }else{
                // In prompt mode, phases 3 to 9 show the text and 10 to 18 hide it, a blink of 7
                // ticks on and 9 off.
                if(phase<10){
                	gameCanvas.drawOutlinedText(graphics, GameConstants.SMALL_FONT, "按任意键继续",
                            GameConstants.SCREEN_WIDTH >> 1, GameConstants.SCREEN_HEIGHT-70,
                            0xFFFFFF, 0, Graphics.TOP | Graphics.HCENTER);
                }
            }
            
        }
        // Drawn after the list so it stays on top while it moves with animOffset.
        graphics.drawImage(getBlackImage(1),120,animOffset-10,Graphics.TOP|Graphics.HCENTER);
        graphics.drawImage(getBlackImage(2), 240, 0 , Graphics.TOP | Graphics.RIGHT);
		// A mirrored copy of the right-edge image goes at the left edge, without its top 10 rows.
		graphics.drawRegion(getBlackImage(2), 0, 10, getBlackImage(2).getWidth(),  getBlackImage(2).getHeight()-10, Sprite.TRANS_MIRROR , 0,  0 ,  0); 
        if(getIntroSprite()!=null){
           
        }
    }
    
    public void release() {
        // The sprite and all three image arrays are dropped, so the next paint reloads them
        // through the lazy getters.
        if(introSprite!=null){
            introSprite.release();
        introSprite = null;
        }
        gameCanvas.clearArray(blackImages);
        gameCanvas.clearArray(menuImages);
        gameCanvas.clearArray(pointImages);
        blackImages = null;
        menuImages = null;
        pointImages = null;
    }
}
