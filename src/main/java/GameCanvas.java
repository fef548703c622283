/*
 * Draws every screen of a sliding-block puzzle game on one MIDP Canvas, and turns key presses and
 * the start command into the game's key codes for a GameEngine held in the game field. paint()
 * chooses what to draw from game.started, game.menuActive and game.screenState: the splash and
 * load bar, the title animation, the story screen, play, the level-load bar, the game-over layers,
 * help and level select. The loaders (loadGraphics, then loadLevel and loadGameOverGraphics, which
 * reuse its images) build LayerLists of MapSprites and force a repaint between steps so progress
 * bars advance. The update methods advance small per-tick state machines for the title, the level
 * exit and the game-over screen. Pending flags limit what each paint redraws, and showNotify sets
 * them again when the canvas is shown.
 */
import app.layers.LayerList;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements CommandListener{

    /**
     * Both commands have the same blank label, type and priority, so only object identity tells
     * them apart; commandAction acts on startCommand alone.
     */
    public Command startCommand, backCommand;
    /**
     * Fixed at 128 rather than read from getWidth()/getHeight(); centerGrid and every full-screen
     * fill and clip use these values.
     */
    public int width = 128, height = 128;
    /**
     * Assigned from outside this class; paint() treats null as "engine not yet created" and draws
     * only the splash.
     */
    public GameEngine game;
    private Gridlock midlet;
    /**
     * spriteGroup holds the current level's sprites (loadLevel), titleGroup holds the title
     * animation (loadGraphics, released by unloadTitleGraphics), and menuGroup holds the game-over
     * layers (loadGameOverGraphics).
     */
    public LayerList spriteGroup, titleGroup, menuGroup;
    /**
     * sprites[j] belongs to board shape j, so drawGame, drawCursor and drawPieceArrows read
     * sprites[game.board.activeIndex].moving to learn whether the active piece is still animating.
     */
    public MapSprite sprites[], chocSprite, titleOSprite, titleBlocSprite, freddieSprite, freddieSprite2, allMadeItSprite, exitSprite;
    public TextPager textBox;
    
    /**
     * backgroundImage holds background rows 16 pixels tall; loadLevel copies one row of it into
     * stripBuffer.
     */
    private Image  spareImages[] = new Image[2], backgroundImage, allMadeItImage;
    public byte[] buffer;
    /**
     * Loaded from arrow0 to arrow7; drawHelp and drawLevelSelect use indexes 0 and 1 as the up and
     * down scroll markers. helpImages is handed to the RichTextPager together with helpIconIds.
     */
    public Image arrowImages[] = new Image[8], helpImages[] = new Image[8];
    /**
     * stripBuffer is a mutable 128x16 image holding one row of background; drawGame stamps it once
     * per board row.
     */
    public Image sceneImage, stripBuffer, splashImage0, splashImage1;
    public Graphics stripGraphics;
    /**
     * Set to 1 by every keyPressed and commandAction call; nothing in this class clears it.
     */
    public int inputPending = 0;
    /**
     * Holds the translated key: 1, 2, 8, 5 and 6 for the mapped direction and centre keys, 1111
     * and 9999 for star and hash, and otherwise the raw key code.
     */
    public int lastKey;
    /**
     * Counts ticks spent in introState 13; at 15 the menu is turned on.
     */
    private int waitFrames = 0;
    /**
     * Sum of addLoadProgress calls. It is used both as the bar width in pixels and as the percent
     * text on screen 0, so the seven steps of 10 in loadGraphics give a 70-pixel bar labelled 70%.
     */
    private int loadPercent = 0;
    /**
     * loadedCount is the number of sprites loadLevel has created so far. The level bar width is
     * barBase + 30 + 50*loadedCount/levelShapeCount; with barBase 0, 10 shapes and 4 loaded that
     * is 30 + 20 = 50 pixels.
     */
    public int loadedCount = 0, barBase;
    /**
     * volatile so that the busy loop in waitForPaint sees the write made by paint() on the display
     * thread.
     */
    public volatile boolean paintDone;
    /**
     * titleDrawPending lets the main menu draw once per request, redrawPending forces drawGame to
     * redraw when nothing moves, and textBoxPending makes the message box paint once.
     */
    public boolean textBoxPending, titleDrawPending = true, idleFlag = false, redrawPending;
    /**
     * Screen position of board cell (0,0), set by centerGrid; an 8x8 grid on the 128x128 screen
     * gives 0 for both.
     */
    public int offsetX, offsetY;
    public int titleBaseY, titleX, titleYOffset;
    /**
     * introState, exitState/exitTimer and menuState/menuTimer are the step and tick counters of
     * the title, level-exit and game-over sequences; spriteOffset is scratch for drawPieceArrows.
     */
    public int introState, exitState, exitTimer, menuState, menuTimer, extraOffset, spriteOffset;
    /**
     * scrollY shifts menuGroup on screen 7; drawLevelSelect shows selectedLevel, and its loop from
     * levelFirst always runs exactly once.
     */
    public int scrollY, levelFirst, levelLast, selectedLevel;
    public Font boldFont, plainFont;
    public BitmapFont bitmapFont;
    
    public RichTextPager helpMenu;
    /**
     * Only null-checked here: while it is null, drawGame does not copy pendingSelection into the
     * active shape's selected flag.
     */
    public int mapData[][][];
    
    /**
     * One id per help image; the array is passed with helpImages to RichTextPager.
     */
    public int helpIconIds[]=    {  66,  46,  30,  31,  32,  37,  16,  15};
    
    public short frameRects[][] = {
    {  0,   0,  8,  8},//0
    {  0,   0,  8,  32},//1
    {  8,   0,  24, 16},//2
    {  32,  0,  24, 16},//3
    {  96,  16,  24, 16},//4
    {  80,   0,  16, 16},//5
    {  16,  56,  16, 24},//6
    {  24,  16,  16, 24},//7
    {  40,  16,  16, 24},//8
    {  56,  16,  16, 24},//9
    {  72,  16,  16, 24},//10
    {  0,   40,  24, 16},//11
    {  24,  40,  24, 16},//12
    {  48,  40,  24, 16},//13
    {  72,  40,  24, 16},//14
    {  96,  32,  24, 24},//15   
    {  0,   56,  16, 24},//16   
    {  16,  56,  16, 24},//17   
    {  32,  56,  16, 24},//18   
    {  48,  56,  24, 16},//19   
    {  48,  72,  32, 8},//20   
    {  80,  56,  16, 24},//21   
    {  96,  56,  24, 24},//22   
    {   0,  80,  16, 24},//23   
    {  16,  80,  24, 16},//24   
    {  40,  80,  24, 16},//25   
    {  64,  80,  16, 24},//26   
    {  80,  80,  24, 24},//27
    { 56, 0, 8, 8}, //28
    { 64, 0, 16, 16}, //29
    { 96, 0, 16, 16}, //30
    { 8, 16, 16, 16}, //31
    { 104, 80, 16, 16}, //32
    { 0, 104, 24, 24}, //33
    { 24, 104, 24, 24} //34
  };  
   
    //Display menu
    public String menuItems[], mainMenuItems[] = {StringTable.strings[0],
    StringTable.strings[1],
    StringTable.strings[38],
    StringTable.strings[2],
    StringTable.strings[3]};   
    /**
     * statusMenuItems and pauseMenuItems extend the main list with strings[4] and strings[5];
     * selectMenu picks one of them. Any entry equal to strings[38] gets soundLabel() appended when
     * drawn.
     */
    public String statusMenuItems[] = {StringTable.strings[0],
    StringTable.strings[4],
    StringTable.strings[1],
    StringTable.strings[38],
    StringTable.strings[2],
    StringTable.strings[3]};   
    public String pauseMenuItems[] = {StringTable.strings[0],
    StringTable.strings[5],
    StringTable.strings[4],
    StringTable.strings[1],
    StringTable.strings[38],
    StringTable.strings[2],
    StringTable.strings[3]};   
    /**
     * Listed by paint() while game.started is false, under the title strings[11].
     */
    public String errorMenuItems[] = {StringTable.strings[6],
    StringTable.strings[7],
    StringTable.strings[8],
    StringTable.strings[9],
    StringTable.strings[10]};   
    /**
     * Set to "L" in the constructor; most resource paths are built from it, but the tile images in
     * loadGraphics use "/L/" directly.
     */
    public String langDir;
    public int slots[] = new int[4];
    /**
     * exitIndex is set by loadLevel to the index of the exit piece in sprites.
     */
    public int selection = 0, exitIndex;
    public String message = "";
    /**
     * Filled by loadGraphics and shared by reference with the MapSprites built from them;
     * exitFrames is allocated with 6 slots, and loadGraphics fills the first 2.
     */
    private Image spinFrames[] = new Image[9], freddieFrames[] = new Image[2], exitFrames[] = new Image[6], cakeFrames[]= new Image[2], keyFrames[]= new Image[2];
    public boolean gameDrawPending;

    // Blocks until paint() has run once
    public void  waitForPaint()
    {
        // paint() sets paintDone as its last step. It is cleared first and a paint is requested
        // after that, so the loop below waits for a paint that starts after this call; a paint
        // that finished earlier cannot release it, and none is left to come.
        paintDone = false;
        repaint();
        serviceRepaints();

        // serviceRepaints returns only after pending paints have been delivered, so the loop
        // usually finds paintDone already set on its first check.
        while (!paintDone) {
            ;
        }
    }

    public GameCanvas(Gridlock tmidlet) {
        super();
        midlet = tmidlet;
        // Both commands have a blank label; the start command stands in for the '*' key in
        // commandAction.
        this.startCommand = new Command(" ", Command.SCREEN, 1);
        this.backCommand = new Command(" ", Command.SCREEN, 1);                
        addCommand(startCommand);
        addCommand(backCommand);        
        setCommandListener(this);
    boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        langDir="L";
        // With the 128x128 size this makes offsetX and offsetY 0.
        centerGrid(8, 8);
        bitmapFont = new BitmapFont("/"+langDir+"/Morpheme_8x8_black.font");

        // A missing splash image leaves its field null and the exception is dropped; drawSplash
        // checks each image for null.
        try{
            splashImage0 = Image.createImage("/"+langDir+"/splash0.png");
            splashImage1 = Image.createImage("/"+langDir+"/splash1.png");        
        }catch(Exception e){}
    }

    /**
     * The start command is replayed as key 1111, the same code '*' gives in keyPressed, and
     * handled at once through game.handleInput. lastKey is then reset to 0 so the same key is not
     * handled a second time; keyPressed, by contrast, only records the key.
     */
    public void commandAction(Command c, Displayable s) {        
        if (c == startCommand) {
            lastKey = 1111;
            inputPending = 1;
            game.handleInput();
            lastKey = 0;                        
        } 
    }
    /**
     * Releases are ignored; the game reacts to presses only.
     */
    public void keyReleased(int keyCode){}
    // Maps device keys and keypad digits to the game's key codes
    public void keyPressed(int keyCode) {       
        // Keypad digits arrive as their character codes (Canvas.KEY_NUM4 is 52). For example,
        // pressing 4 gives lastKey 2, and unmatched codes are kept unchanged.
        lastKey = keyCode;
        switch (keyCode){
            case -1:
            case 50:
            {
                lastKey = 1;
                break;
            }
            case -3:
            case 52:
            {
                lastKey = 2;
                break;
            }                
            case -5:
            case 53:
            {
                lastKey = 8;
                break;
            }                
            case -4:
            case 54:
            {
                lastKey = 5;
                break;
            }                                 
            case 42:
            {
                lastKey = 1111;
                break;
            }  
            case 35:
            {
                lastKey = 9999;
                break;
            }  
            case -2:
            case 56:
            {
                lastKey = 6;
                break;
            }
        // 7 and 9 are listed to keep their own codes, which they would also do by falling through.
        case 55: { lastKey = 55; break; }
        case 57:
          { lastKey = 57; break; }
        
        }
        inputPending = 1;
        
    
    }
    /**
     * The menu items are centred about x = offsetX + 64 and spaced 14 pixels apart. Item i's band
     * starts at offsetY + 5 + 14*(i+1) + 1, so item 0's 13-pixel bar starts at offsetY + 20 with
     * its text at offsetY + 21. The selected item is drawn in light text on a black bar.
     */
    private void drawMainMenu(Graphics g) {
        
        // The list is chosen again on each draw so it follows the current screenState and saved
        // progress.
        selectMenu();        
        g.setClip(0,0,width,height);
        g.setColor(0x4282C9);
        g.fillRoundRect(0, offsetY, 128, 120, 12, 12);
        g.setColor(0x4CAAF4);        
        g.fillRoundRect(1, offsetY+1, 126, 118, 12, 12);
        g.setColor(0xF0F8FF);
        g.fillRoundRect(5, offsetY+5, 118, 109, 12, 12);
        g.setColor(0x4CAAF4);
        // Rule under the title row.
        g.drawLine(5, (offsetY+5)+12, (offsetX+128)-6, (offsetY+5)+12);
        
        g.setColor(0x0);
        g.setFont(boldFont);                
        g.drawString(StringTable.strings[12], offsetX+(64-boldFont.stringWidth(StringTable.strings[12])/2), (offsetY+5)+1, Graphics.TOP|Graphics.LEFT);
        g.setFont(plainFont);
        for (int i = 0; i < menuItems.length; i++) {
            String currentItem = menuItems[i];
            if (currentItem.equals(StringTable.strings[38])) {
                currentItem = currentItem + soundLabel();                
            }
            if (game.menuIndex == i) {
                g.setColor(0x0);
                g.fillRect(5, ((offsetY+5) + 14 * (i + 1))+1, 118, 13);                
                g.setColor(0xF0F8FF);
                g.drawString(currentItem, offsetX+(64-plainFont.stringWidth(currentItem)/2), ((offsetY+5) + 14 * (i + 1)) + 2, Graphics.TOP|Graphics.LEFT);
            } else {
                g.setColor(0x0);
                g.drawString(currentItem, offsetX+(64-plainFont.stringWidth(currentItem)/2), ((offsetY+5) + 14 * (i + 1)) + 2, Graphics.TOP|Graphics.LEFT);
            }
        }
    }
    /**
     * For each shape, each grid cell holds a code: 1 to 4 mark where the up, down, left and right
     * arrows go. An arrow is drawn only if the shape can move that way. Cell (x,y) of a shape at
     * board offset (ox,oy) maps to screen x (ox+x)*16 + offsetX; with ox 3, x 1 and offsetX 0 that
     * is 64, and drawArrow then draws at 68.
     */
    private void drawPieceArrows(Graphics g) {
        for(int j=0;j<game.board.levelShapeCount;j++){            
        Cell temp = game.board.findShape(j);

        int tempPiece = temp.shapeIndex;
        int pieceWidth = game.board.getShapeWidth(tempPiece);
        int pieceHeight = game.board.getShapeHeight(tempPiece);
        // The arrow image is chosen as direction (0 up, 1 down, 2 left, 3 right) plus this offset.
        // The offset is 0 for a highlighted piece, 4 for one that is not highlighted but
        // reachable, and 8 for one that is neither, which has no arrow images and draws none.
        spriteOffset = 0;
        if(!temp.selectable)
        {
            spriteOffset+=4;
            if(!temp.movable) spriteOffset+=4;
        }        
        // Arrows are skipped while the shape's sprite is moving, so they do not show at its old
        // cells during the slide.
        if(!sprites[j].moving && spriteOffset < arrowImages.length){
        for (int y = 0; y < pieceHeight; y++) {
            for (int x = 0; x < pieceWidth; x++) {
                if(temp.grid[x][y]==1){                                        
                    if(temp.canMoveUp){
                        drawArrow(g, (temp.offsetX+x)*16 + offsetX, (temp.offsetY+y)*16 + offsetY+1, 0+spriteOffset);
                    }
                }
                if(temp.grid[x][y]==2){                    
                    if(temp.canMoveDown){
                        drawArrow(g, (temp.offsetX+x)*16 + offsetX, (temp.offsetY+y)*16 + offsetY+1, 1+spriteOffset);
                    }
                }

                if(temp.grid[x][y]==3){                    
                    if(temp.canMoveLeft){
                        drawArrow(g, (temp.offsetX+x)*16 + offsetX, (temp.offsetY+y)*16 + offsetY+1, 2+spriteOffset);
                    }
                }
                if(temp.grid[x][y]==4){                    
                    if(temp.canMoveRight){
                        drawArrow(g, (temp.offsetX+x)*16 + offsetX, (temp.offsetY+y)*16 + offsetY+1, 3+spriteOffset);
                    }
                }
            }
        }  
        }
        }      
    }
    /**
     * Draws the 8x8 arrow image centred in the 16-pixel cell whose top-left is (x,y). The clip is
     * left at that 8x8 box when the method returns.
     */
    public void drawArrow(Graphics g, int x, int y, int arrow)
    {        
            g.setClip(x+4,y+4, 8,8);
            g.drawImage(arrowImages[arrow], x+4, y+4, Graphics.TOP|Graphics.LEFT);
    }
    /**
     * The board is redrawn only while the active sprite moves or when redrawPending asks for it,
     * so idle frames leave the screen as it is.
     */
    private void drawGame(Graphics g) {    
    if(!game.board.loaded) return;
        if(sprites[game.board.activeIndex].moving||redrawPending)
        {          
            
            // The same background strip is drawn at x 0 once for each board row, covering rows 0
            // to levelHeight-1 before the sprites.
            for(int j=0;j<game.board.levelHeight;j++)
            {
                g.drawImage(stripBuffer, 0, 16*j, Graphics.TOP|Graphics.LEFT);
            }
            
            if(mapData!=null)
            {
                       // The selected flag is synced from GameEngine.pendingSelection before the sprites are
                       // drawn, so the active piece draws in its current state.
                       if(GameEngine.pendingSelection){game.board.findShape(game.board.activeIndex).selected=true;}
                       else game.board.findShape(game.board.activeIndex).selected=false;
                
            }
            
            // Sprites are painted at the grid offset; the cursor and arrows are drawn after them
            // so they sit on top.
            spriteGroup.paint(g, offsetX, offsetY);
            
            drawCursor(g);
            drawPieceArrows(g);            
            // Cleared so later frames redraw only while something moves.
            redrawPending=false;
        }
    }
    
    /**
     * The 17x17 rectangle starts one pixel up and left of the 16-pixel cell, so it frames the
     * cell. It is red while no selection is pending and purple while GameEngine.pendingSelection
     * is set.
     */
    public void drawCursor(Graphics g)
    {
        
        if(!sprites[game.board.activeIndex].moving)
        {
            // The cursor is drawn only when the active piece is Freddie.
            if(game.board.activeIndex==game.board.freddieIndex)
            {
                Cell temp = game.board.findShape(game.board.activeIndex);
                if(!GameEngine.pendingSelection)
                {
                    g.setColor(0xcc0000);
                    g.drawRect((temp.offsetX*16)+offsetX-1, (temp.offsetY*16)+offsetY-1, 17, 17);
                }else{
                    g.setColor(0xcc33ff);
                    g.drawRect((temp.offsetX*16)+offsetX-1, (temp.offsetY*16)+offsetY-1, 17, 17);
                }
            }
        }
               
    
    }
    /**
     * Fills a frame with a 3-pixel border, then lets helpMenu lay out its text and icons inside.
     */
    private void drawHelp(Graphics g) {        
        
        g.setClip(0,0,width,height);        
        g.setColor(0x4282C9);
        g.fillRect(0, 0,width,height);
        g.setColor(0xF0F8FF);
        g.fillRect(3, 3,width-6,height-6);                

        int currentItem = game.subState;
        
        helpMenu.paint(g);

        // Arrows show whether there is more text above or below
        if ((helpMenu.getNavFlags() & 1) > 0) {
            drawArrow(g, 113, 3, 0);
        }
        if ((helpMenu.getNavFlags() & 2) > 0) {
            drawArrow(g, 113, 110, 1);            
        }

    }
    /**
     * The bar is drawn only once loadLevel has created its first sprite, using the same width
     * formula as the screen-2 bar.
     */
    private void drawLoadBar(Graphics g) {
        if (loadedCount > 0) {
            g.setColor(0xF0F8FF);            
            g.drawRect(8, 140, 103, 10);
            g.fillRect(10, 142, barBase+30+((50 * loadedCount)/game.board.levelShapeCount), 7);
        }
    }
    /**
     * The single level label is built from string 19 with the arguments "c" and selectedLevel,
     * inside a black box 6 pixels wider than its text and centred on the screen. For a 40-pixel
     * label the box is 46 wide at x = (128-46)/2 = 41, with the text at x 44.
     */
    private void drawLevelSelect(Graphics g) {   
        g.setFont(plainFont);
        g.setClip(0,0,width,height);
        g.setColor(0x4282C9);
        g.fillRoundRect(offsetX, offsetY, 128, 120, 12, 12);
        g.setColor(0x4CAAF4);        
        g.fillRoundRect(offsetX+1, offsetY+1, 126, 118, 12, 12);
        g.setColor(0xF0F8FF);
        g.fillRoundRect(offsetX+5, offsetY+5, 118, 110, 12, 12);
        g.setColor(0x0);                
        g.drawString(StringTable.strings[18], 10,10, Graphics.TOP|Graphics.LEFT);
        int startX = 0;
        int startY = 0;
        //  Draw level numbers
            for(int j=levelFirst;j<levelFirst+1;j++)
            {                
                int boxWidth = 6+plainFont.stringWidth(StringTable.lookupWithArgs(19, new String[]{"c",""+selectedLevel}));                
                g.setColor(0x0);
                g.fillRect((width-boxWidth)/2, ((startY+20)+12*(j-levelFirst+1)), boxWidth, 12);                
                g.setColor(0xF0F8FF);
                g.drawString(StringTable.lookupWithArgs(19, new String[]{"c",""+selectedLevel}), ((width-boxWidth)/2)+3, ((startY+20)+12*(j-levelFirst+1))+1, Graphics.TOP|Graphics.LEFT);
                
                }
        
        // The up arrow shows above level 1. The down arrow shows while selectedLevel is below
        // game.savedLevel.
        if(selectedLevel>1)drawArrow(g, 108, 4, 0);
        if(selectedLevel<game.savedLevel)drawArrow(g, 108, 100, 1);  
        g.setColor(0x4282C9);
        g.setColor(0x0);

    }
    /**
     * Resets the clip to the full screen, because earlier drawing (drawArrow, for instance) may
     * have left it narrowed.
     */
    private void fillScreen(Graphics g, int color)
    {        
        g.setColor(color);
        g.setClip(0,0,width,height);
        g.fillRect(0,0,width,height);
  
    }
    private void drawSplash(Graphics g) {
        g.setColor(0x003366);        
        g.fillRect(0,0,width,height);
        // The title animation drops the splash images while screenState is still 0, so a paint
        // in between finds them null.
        if (splashImage0 != null) g.drawImage(splashImage0, 2, 26, Graphics.TOP|Graphics.LEFT);
        if (splashImage1 != null) g.drawImage(splashImage1, 6, 80, Graphics.TOP|Graphics.LEFT);
    }
    /**
     * Unless the error screen returns first, this runs the screen drawing below and then sets
     * paintDone. Several branches draw nothing while game.menuActive is set, so once the menu has
     * been drawn it stays on screen until titleDrawPending asks for a redraw.
     */
    public void paint(Graphics g) {
        if (game != null) {
            // An engine that has not started shows the error screen and returns at once.
            if(!game.started)
            {

                g.setColor(0x0);
                g.fillRect(0,0,width,height);
                g.setColor(0x4282C9);
                g.fillRoundRect(offsetX, offsetY, 128, 110, 12, 12);
                g.setColor(0x4CAAF4);        
                g.fillRoundRect(offsetX+1, offsetY+1, 126, 108, 12, 12);
                g.setColor(0xF0F8FF);
                g.fillRoundRect(offsetX+5, offsetY+5, 92, 100, 12, 12);
                g.setColor(0x4CAAF4);
                g.drawLine(offsetX, (offsetY+5)+12, (offsetX+128)-2, (offsetY+5)+12);
                g.setColor(0x0);
                g.setFont(boldFont);                
                // The title is centred using the width of "-Error" rather than the width of the
                // drawn string.
                g.drawString(StringTable.strings[11], offsetX+(64-boldFont.stringWidth("-Error")/2), (offsetY+5)+1, Graphics.TOP|Graphics.LEFT);
                g.setFont(plainFont);
                for(int j=0;j<errorMenuItems.length;j++)
                        {        
                        g.drawString(errorMenuItems[j], offsetX+(64-plainFont.stringWidth(errorMenuItems[j])/2), (offsetY+10)+(15*(j+1)), Graphics.TOP|Graphics.LEFT);
                        }
                return;
            }
            
            // The menu is drawn once per titleDrawPending request; later paints fall through to
            // the screenState branches.
            if (game.menuActive ==true && titleDrawPending ==true) {
                drawMainMenu(g);
                titleDrawPending = false;               
            } else {
                // Screen 0: splash with a load bar as wide as loadPercent and the percentage
                // written over it.
                if (game.screenState == 0) {
                    drawSplash(g);
                    g.setColor(0xF0F8FF);
                    g.drawRect(8,60,103,15);
                    g.fillRect(10,62, loadPercent, 12);
                    g.setColor(0x4CAAF4);
                    g.drawString(""+loadPercent+"%", 51, 62, Graphics.TOP|Graphics.LEFT);
                } else if (game.screenState == 1) {
                    if (game.menuActive) {
                    } else {
                        g.setColor(0x4CAAF4);
                        g.fillRect(0, 0, width, height);
                        titleGroup.paint(g, 0, 0);
                    }
                } else if (game.screenState == 2) {
                        g.setColor(0x0);
                        g.setClip(0,0,width, height);
                        g.fillRect(0,0,width,height);
                        g.drawImage(sceneImage, 45, 89, Graphics.TOP|Graphics.LEFT);
                        g.setColor(0xF0F8FF);
                        g.setFont(plainFont);                                                
                        g.drawString(StringTable.strings[13], 8, 7, Graphics.TOP|Graphics.LEFT);
                        g.drawString(StringTable.strings[14], 8, 20, Graphics.TOP|Graphics.LEFT);
                        g.drawString(StringTable.strings[15], 8, 34, Graphics.TOP|Graphics.LEFT);
                        g.drawString(StringTable.strings[16], 8, 46, Graphics.TOP|Graphics.LEFT);
                        g.drawString(StringTable.strings[17], 8, 59, Graphics.TOP|Graphics.LEFT);
                        g.setColor(0xF0F8FF);
                        g.drawRect(10,75,103,10);
                        if (loadedCount > 0) {
                            g.fillRect(12,77, barBase+30+((50 * loadedCount)/game.board.levelShapeCount),7);
                        }
                } else if (game.screenState == 5) {
                } else if (game.screenState == 6) {
                    if(!game.menuActive)
                    {
                        fillScreen(g, 0xF0F8FF);
                        menuGroup.paint(g, 0, 0);
                    }
                } else if (game.screenState == 7) {
                    if(!game.menuActive)
                    {
                        menuGroup.paint(g, 0, 0+scrollY);
                    }
                } else if (game.screenState == 10) {
                   drawLevelSelect(g);
                } else if(game.screenState == 9) {                    
                    if(!game.menuActive)
                    {
                        drawHelp(g);
                    }                    
                } else if (game.screenState == 3) {
                    if(!game.menuActive)
                    {
                        if(game.messageShown)
                        {
                        if(sprites[game.board.activeIndex].moving||gameDrawPending)
                        {
                            drawGame(g);
                            gameDrawPending = false;
                        }
                        }
                        else
                        {
                            drawGame(g);
                            gameDrawPending = false;
                        }                        
                        if(game.messageShown)
                        {
                            if(!sprites[game.board.activeIndex].moving&&textBoxPending)
                            {
                                
                                textBox.paint(g);
                                textBoxPending = false;                                
                            }
                        }
                    }
                } else if (game.screenState == 4) {
                    if(!game.menuActive)
                    {
                        drawLoadBar(g);
                    }
                }
            }

        }
        else
        {
            drawSplash(g);
        }
        // Releases waitForPaint.
        paintDone = true;
    }

    /**
     * Builds the game-over layers from images that loadGraphics loads (allMadeItImage, exitFrames,
     * freddieFrames), so it has to run after it. Layers are added in the order picture, exit,
     * Freddie. An exception is printed and dropped, leaving menuGroup with whatever was added
     * before it.
     */
    public void loadGameOverGraphics() {
        System.out.println("Load game over graphics");
        try {
            menuGroup = new LayerList();
            allMadeItSprite = new MapSprite(allMadeItImage, 1, 12, 5);
            allMadeItSprite.setPosition(2, 0);
            allMadeItSprite.setVisible(false);
            menuGroup.addLayer(allMadeItSprite);
            exitSprite = new MapSprite(exitFrames, 2, 10, 1);
            exitSprite.setHighlighted(true);
            exitSprite.setPosition(56,110);
            exitSprite.setFrameRange(0, 1);
            exitSprite.setVisible(true);
            menuGroup.addLayer(exitSprite);
            freddieSprite2 = new MapSprite(freddieFrames, 2, 12, 8);
            freddieSprite2.setHighlighted(true);
            freddieSprite2.setFrameRange(0, 1);            
            freddieSprite2.setPosition(46,95);
            freddieSprite2.setVisible(false);
            menuGroup.addLayer(freddieSprite2);
            System.out.println("end of loadgameovergraphics");
        
        } catch (Exception e) {
            System.out.println("LGOG "+e);
        }
    }

    /**
     * Drops the title sprites and group so their images can be reclaimed, after first forcing one
     * last paint.
     */
    public void unloadTitleGraphics() {
        if (titleGroup == null) return;
        repaint();
        serviceRepaints();
        for (int i = 0; i < titleGroup.getLayerCount(); i++) {
            titleGroup.removeLayerAt(i);
        }
        chocSprite = null;
        titleOSprite = null;
        titleBlocSprite = null;
        titleGroup = null;
        System.out.println("end of unloadTitleGraphics");
    }

    public void addLoadProgress(int b)
    {
        loadPercent += b;
    }
    
    /**
     * Loads the game's images in seven steps. Each step adds 10 to loadPercent and then repaints
     * and waits, so the screen-0 bar advances while loading. Any exception ends loading at that
     * point; it is printed and dropped, leaving the images after it null.
     */
    public void loadGraphics() {
        titleGroup = new LayerList();
        try {
            // Sixteen tile images kept in a static array of MapSprite.
            MapSprite.tileImages = new Image[16];

            for(int j=0;j<16;j++)
                MapSprite.tileImages[j] = Image.createImage("/L/"+j+".png");

            backgroundImage = Image.createImage("/"+langDir+"/backgrounds"+langDir+".png");

            buffer = new byte[0x100];

            // Mutable image so that loadLevel can draw into it through stripGraphics.
            stripBuffer = Image.createImage(128, 16);
            stripGraphics = stripBuffer.getGraphics();

            addLoadProgress( 10 );

            repaint();
            serviceRepaints();
            Image chocTemp = Image.createImage("/"+langDir+"/titlechoc.png");
            chocSprite = new MapSprite(chocTemp, 1, 12, 5);
            titleX = 0;
            titleYOffset = 0;
            // The title pieces start off screen (chocolate at the right edge, the O and bloc below
            // the bottom, Freddie to the left) and updateTitleAnimation moves them in.
            chocSprite.setPosition(width, titleYOffset + 15);
            chocSprite.setVisible(false);
            titleGroup.addLayer(chocSprite);

            Image titleOImage = Image.createImage("/"+langDir+"/titleo.png");
            titleOSprite = new MapSprite(titleOImage, 1, 12, 5);
            titleOSprite.setPosition(34, height + chocTemp.getHeight());
            titleOSprite.setVisible(false);
            titleGroup.addLayer(titleOSprite);

            addLoadProgress( 10 );

            repaint();
            serviceRepaints();
            Image titleBlocTemp = Image.createImage("/"+langDir+"/titlebloc.png");
            titleBlocSprite = new MapSprite(titleBlocTemp, 1, 12, 5);
            titleBlocSprite.setPosition(34, height + chocTemp.getHeight());
            titleBlocSprite.setVisible(false);
            titleGroup.addLayer(titleBlocSprite);


            for (int i = 0; i < 9; i++) {
                spinFrames[i] = Image.createImage("/"+langDir+"/freddie" + i + ".png");
            }
            freddieSprite = new MapSprite(spinFrames, 9, 10, 6);
            freddieSprite.setFrameRange(0, 0);
            freddieSprite.setPosition(0 - chocTemp.getWidth() - 16, (titleBaseY + chocTemp.getHeight()) - 16);
            freddieSprite.setVisible(false);
            titleGroup.addLayer(freddieSprite);


            addLoadProgress( 10 );

            repaint();
            serviceRepaints();
            for (int i = 0; i < 2; i++) {
                freddieFrames[i] = Image.createImage("/"+langDir+"/freddie" + i + ".png");
            }

            allMadeItImage = Image.createImage("/"+langDir+"/allmadeit.png");
            for (int i = 0; i < 2; i++) {
                exitFrames[i] = Image.createImage("/"+langDir+"/exit" + i + ".png");
            }
            addLoadProgress( 10 );

            repaint();
            serviceRepaints();
            for (int i = 0; i < 2; i++) {
                cakeFrames[i] = Image.createImage("/"+langDir+"/cake" + i + ".png");
            }
            for (int i = 0; i < 2; i++) {
                keyFrames[i] = Image.createImage("/"+langDir+"/key" + i + ".png");
            }

            addLoadProgress( 10 );

            repaint();
            serviceRepaints();
            for (int i = 0; i < 8; i++) {
                arrowImages[i] = Image.createImage("/"+langDir+"/arrow" + i + ".png");
            }

            addLoadProgress( 10 );

            repaint();
            serviceRepaints();
            
            sceneImage = Image.createImage("/"+langDir+"/scene1.png");

            for (int i = 0; i < 8; i++) {
                helpImages[i] = Image.createImage("/"+langDir+"/help" + i + ".png");
            }
         // Text area at (5,3), sized width-10 by height-6, which is 118x122 on the 128x128 screen.
         helpMenu = new RichTextPager(helpImages, loadHelpText(), helpIconIds,
                    5,3,width-10,height-6,bitmapFont);
            
            textBox = new TextPager( plainFont, 16);
            
            addLoadProgress( 10 );

            repaint();
            serviceRepaints();
        } catch (Exception e) {
            System.out.println("LOG "+e);
        }

    }

    /**
     * Both pending flags are set so the first play paint draws the whole board.
     */
    public void loadLevel(Cell levelCells[], int stage, int levelWidth, int levelHeight) {
        gameDrawPending = redrawPending = true;        
        MapSprite.counter = 0;
        try {
            loadedCount=0;
            spriteGroup = new LayerList();                                    
            // The stage picks one of the six background rows, (stage % 6). For example, stage 8
            // gives row 2, so the image is drawn at y = -32 in the 16-pixel strip.
            int backgroundRow=stage%6;

        // Eight 16-pixel columns fill the 128-pixel strip; the negative y selects the background
        // row.
        for (int x = 0; x < 8; x++) {            
            stripGraphics.drawImage(backgroundImage, 16*x, 0*16-(backgroundRow*16), Graphics.TOP|Graphics.LEFT);            
        }
        
            // The array is sized from game.board.levelShapeCount, and the loop uses the same count.
            sprites = new MapSprite[game.board.levelShapeCount];            
                 
            for (int j = 0; j < game.board.levelShapeCount; j++) {
                Cell temp1 = levelCells[j];
                int tempPiece = temp1.shapeIndex;
                int type = temp1.type;

                // Freddie reuses the title's freddieSprite, so loadGraphics must have run first;
                // it sits one pixel higher than the other pieces.
                if (type==Cell.TYPE_FREDDIE) {                                        
                    sprites[j] = freddieSprite;                         
                    sprites[j].setPosition(temp1.offsetX * 16, (temp1.offsetY * 16)-1);
                    sprites[j].setFrameRange(0, 0);
                    sprites[j].setVisible(true);
                } else if(type==Cell.TYPE_EXIT)
                {
                    sprites[j] = new MapSprite(exitFrames, 2, 10, 1);
                    sprites[j].setFrameRange(0, 0);
                    sprites[j].setPosition(temp1.offsetX * 16, temp1.offsetY * 16);
                    exitIndex=j;                    
                    sprites[j].setVisible(true);

                } else if(type==Cell.TYPE_BLOCK)
                {
                        // Blocks take their shape and size from game.board.findShape(j), while the
                        // position comes from levelCells[j].
                        Cell temp2 = game.board.findShape(j);
                        int tempPiece2 = temp2.shapeIndex;
                        int pieceWidth = game.board.getShapeWidth(tempPiece2);
                        int pieceHeight = game.board.getShapeHeight(tempPiece2);
                        sprites[j] = new MapSprite(null, 1, 10, 2, j , temp2,pieceWidth,pieceHeight);
                        sprites[j].setFrame(0);               

                        sprites[j].setVisible(true);
                        sprites[j].setPosition(temp1.offsetX * 16, temp1.offsetY * 16);
                }
                else if(type==Cell.TYPE_KEY)
                {
                    sprites[j] = new MapSprite(keyFrames, 2, 10, 3);
                    sprites[j].setFrame(0);

                    sprites[j].setVisible(true);
                    sprites[j].setPosition(temp1.offsetX * 16, temp1.offsetY * 16);
                } else if(type==Cell.TYPE_CAKE)
                {
                    sprites[j] = new MapSprite(cakeFrames, 2, 10, 6);
                    sprites[j].setFrame(0);

                    sprites[j].setVisible(true);
                    sprites[j].setPosition(temp1.offsetX * 16, temp1.offsetY * 16);
                }
                spriteGroup.addLayer(sprites[j]);
                spriteGroup.setAllVisible(true);
                loadedCount++;                 
                // A repaint after each sprite lets the load bar grow one piece at a time.
                repaint();
                serviceRepaints();
            }
            // Resets the game-over counters that updateGameOver uses.
            menuState = 0;
            menuTimer = 0;

        } catch (Exception e) {
            System.out.println("LLG "+e);
        }
    }

    /**
     * Centres a grid of 16-pixel cells; 6 columns give offsetX = (128 - 96)/2 = 16.
     */
    public void centerGrid(int cellX, int cellY)
    {
        offsetX = (width-(16 * cellX))/2;
        offsetY = (height-(16 * cellY))/2;
    }

    /**
     * Called once per tick. Each step waits for freddieSprite to stop before starting the next
     * move, so the sprite's motion sets the pace, and the 40 ms sleep only applies while the menu
     * is off.
     */
    public void updateTitleAnimation() {
        try {
            
            if (!game.menuActive) {
                Thread.sleep(40);
            }            
        }            
            catch (Exception e) { }               
            
            // While screenState is 0, this branch runs on every tick and sets introState 1; the
            // introState steps below take over only once screenState changes.
            if (game.screenState == 0) {                
                if (!freddieSprite.moving) {
                    splashImage0 = null;
                    splashImage1 = null;
                    System.gc();
                    game.playSound(0);

                    chocSprite.setVisible(true);
                    chocSprite.moveTo(titleX + 10, titleYOffset + 6);
                    freddieSprite.setVisible(true);
                    freddieSprite.moveTo(titleX + 10 + 98, titleYOffset + 27);
                    freddieSprite.setFrameRange(6,6);
                }
                introState = 1;

            } else if (introState == 1) {
                if (!freddieSprite.moving) {                    
                    freddieSprite.setFrameRange(2, 2);
                    introState = 2;
                }
            } else if (introState == 2) {
                if (!freddieSprite.moving) {
                    
                    freddieSprite.setFrameRange(2, 2);                                        
                    freddieSprite.moveTo(width + 5, titleYOffset + 27);
                    introState = 3;
                }
            } else if (introState == 3) {
                if (!freddieSprite.moving) {
                    titleOSprite.setPosition(titleX + 54, height);
                    freddieSprite.setPosition(titleX + 57, height + 24);

                    freddieSprite.setFrameRange(4, 4);
                    introState = 4;
                }
            } else if (introState == 4) {
                if (!freddieSprite.moving) {

                    titleOSprite.setVisible(true);
                    titleOSprite.moveTo(titleX + 54, titleYOffset + 52);
                    freddieSprite.moveTo(titleX + 57, titleYOffset + 52 + 24);
                    introState = 5;
                }
            } else if (introState == 5) {
                if (!freddieSprite.moving) {
                    
                    freddieSprite.setFrameRange(3,3);
                    introState = 6;
                }
            } else if (introState == 6) {
                if (!freddieSprite.moving) {
                    freddieSprite.setFrameRange(2,3);
                    freddieSprite.moveTo(width, titleYOffset + 58 + 26);
                    introState = 7;
                }
            } else if (introState == 6) {
                if (!freddieSprite.moving) {
                    freddieSprite.setFrameRange(2,2);
                    freddieSprite.moveTo(width, titleYOffset + 58 + 26);
                    introState = 7;
                }
            } else if (introState == 7) {
                if (!freddieSprite.moving) {
                    titleBlocSprite.setVisible(true);
                    titleBlocSprite.setPosition(width, titleYOffset + 82);
                    freddieSprite.setFrameRange(6,6);
                    freddieSprite.setPosition(width + 98, titleYOffset + 109);
                    introState = 8;
                }
            } else if (introState == 8) {
                if (!freddieSprite.moving) {
                    titleBlocSprite.moveTo(titleX + 12, titleYOffset + 82);
                    freddieSprite.moveTo(titleX + 12 + 98, titleYOffset + 100);
                    introState = 9;
                }
            } else if (introState == 9) {
                if (!freddieSprite.moving) {                    
                    freddieSprite.setFrameRange(3,3);
                    freddieSprite.moveTo(titleX + 56, titleYOffset + 130);
                    // Goes from 9 straight to 12.
                    introState = 12;
                }
            } else if (introState == 12) {
                if (!freddieSprite.moving) {
                    
                    freddieSprite.setFrameRange(1,1);
                    introState = 13;
                }            
            } else if (introState == 13) {
                // After 15 ticks (at least 600 ms of sleeps) the menu is switched on and
                // introState 14 ends the sequence, because no branch handles 14.
                waitFrames++;
                if (waitFrames >= 15) {
                    waitFrames = 0;
                    if(!game.menuActive)
                    {
                       game.menuActive=true;
                    }
                    introState = 14;
                }
            
            }
        }    
    /**
     * One exit step per call, with a repaint each time. Tracing it: call 1 plays the sound and
     * moves to state 1, call 2 moves to 3, and call 3 saves if needed, loads the next level and
     * moves to 11 with exitTimer at 1. The timer then counts 2 to 44 over 43 more calls, after
     * which screenState becomes 5.
     */
    public void updateLevelExit() {
        exitTimer++;
        repaint();
        serviceRepaints();

        if (exitState == 0) {
            loadedCount=0;
            if (exitTimer == 1) {
                game.playSound(0);
                exitState = 1;
                exitTimer = 0;
            }
        } else if (exitState == 1) {

            if (exitTimer == 1) {
                exitState = 3;
                exitTimer = 0;
            }
        } else if (exitState == 3) {
            // The game is saved only when progress has passed savedProgress.
            if(game.board.progress>game.board.savedProgress) midlet.saveGame();
            // Loads the level numbered by the board's current progress.
            game.board.loadLevel(game.board.progress);
            exitState = 11;
        } else if (exitState == 11) {
            if (exitTimer == 44) {
                game.screenState = 5;
                exitState = 0;
                exitTimer = 0;
                repaint();
                serviceRepaints();            
            }
        }
        
}

    /**
     * Five ticks after menuState 0 the three game-over sprites are made visible, then state 10
     * waits three ticks and returns to 0. The cycle keeps repeating and never hides the sprites.
     */
    public void updateGameOver() {
                    
            menuTimer++;
            if (menuState == 0) {
                if (menuTimer == 5) {                                

                    allMadeItSprite.setVisible(true);
                    exitSprite.setVisible(true);
                    freddieSprite2.setVisible(true);
                    menuState = 10;
                    menuTimer = 0;
                }
            } else if (menuState == 10) {
                if (menuTimer == 3) {
                    menuState = 0;
                    menuTimer = 0;
                }
            }            
    }
    public void drawTextBox(String text)
    {
        Cell temp = game.board.findShape(game.board.freddieIndex);
        int startX = temp.offsetX;
        int startY = temp.offsetY;
        
        int newX = 0,newY = 0,newWidth = 112,newHeight = 48;
        
        // With offsetX 0 the 112-pixel box has 8 pixels free on each side of the 128-pixel screen.
        newX = offsetX+8;
        // The box goes below the middle when Freddie is in the upper half, and at the top
        // otherwise. This keeps the piece uncovered. With levelHeight 8, rows 0 to 4 give y = 68,
        // and the 48-pixel box then ends at 116.
        if(startY<=game.board.levelHeight/2)
        {
            newY=16*4+4;
        }
        else
        {
            newY=4;        
        }
        textBox.setText(text, newX, newY, newWidth, newHeight);
    }
    public int selectMenu() {
        // Play (screenState 3) shows the pause menu. The status menu is used once savedProgress is
        // above 0, and the main menu otherwise. The return value is the last valid menu index.
        if (game.screenState == 3) {
            menuItems = pauseMenuItems;
        } else if (game.board.savedProgress > 0) {
            menuItems = statusMenuItems;
        } else {
            menuItems = mainMenuItems;
        }
        return menuItems.length - 1;
    }

    /**
     * Joins the lines of HELP.dat with no separator between them; any exception while opening or
     * reading gives an empty string.
     */
    public String loadHelpText()
    {
        String returnArray = new String();
        try {
        String sourceStrings[] = new TextReader(getClass().getResourceAsStream("/"+langDir+"/HELP.dat")).readTextLineArray();
             for (int i = 0; i < sourceStrings.length; i++) {
                  returnArray=returnArray+sourceStrings[i];
             }
        }
        catch(Exception ex)
        {
            
        }
        
        return returnArray;
    }   
    /**
     * The label is appended to the menu entry strings[38]: strings[40] while sound is on,
     * strings[39] while it is off.
     */
    public String soundLabel() {
        if (game.soundEnabled ==true) {
            return StringTable.strings[40];
        } else {
            return StringTable.strings[39];
        }
    }   

    public void hideNotify() {        
    }
    /**
     * When the canvas is shown again, the pending flags are set so the next paint redraws the
     * current screen in full, and on the play screen the message box too.
     */
    public void showNotify() {        
        if (game.menuActive) {
            titleDrawPending = true;
        } else {
            if (game.screenState == 3) {
                if(!game.messageShown){
                    redrawPending = true;
                } else if (game.messageShown) {
                    redrawPending = true;
                    textBoxPending = true;
                }
            } else if (game.screenState == 9) {
             game.menuActive=true;
             titleDrawPending = true;
            }

        }
    }   

}
