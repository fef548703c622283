/*
 * Draws every screen of a tile-sliding puzzle game on a full-screen canvas, loads and frees the
 * images each phase needs, and turns key presses into a small set of action codes. The paint
 * method reads the shared GameLoop fields ready, paused and state to choose a screen, then draws
 * from sprites and images built earlier by loadTitle, loadLevel, loadExitScreen, loadScene or
 * loadInstruction. Three methods, advanceIntro, advanceEnding and advanceMenu, run tick-driven
 * animation sequences. Each is a step counter that waits on a tick count or a sprite coming to
 * rest before setting new frames and targets. Nothing is painted until gameState is assigned, and
 * the advance methods dereference it directly.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import app.layers.LayerList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends the Nokia FullCanvas, so the whole display, soft-key area included, is drawn here and
 * getWidth/getHeight give the full screen.
 */
public class GameScreen extends FullCanvas
{
	/**
	 * Read once in the constructor and used for all centring and full-screen fills.
	 */
	public int screenWidth, screenHeight;
	/**
	 * Set from outside the class and never assigned here. Its ready, paused, state, menuIndex and
	 * level fields decide what paint draws.
	 */
	public GameLoop gameState;
	/**
	 * Used here only to save progress from advanceEnding.
	 */
	private Gridlock gridlock;
	
	/* Graphics */
	public LayerList menuLayer, titleLayer, exitLayer; // sprite layers
	/**
	 * One sprite per level piece, in the same order as the pieces passed to loadLevel, so a piece
	 * index can be used directly to check whether its sprite is still moving.
	 */
	public MovingSprite[] tileSprites;
	/**
	 * Title and exit-sequence sprites. releaseTitle and loadInstruction drop them to free memory,
	 * so they are non-null only between the matching load and release calls.
	 */
	public MovingSprite titleSprite, titleOSprite, titleBlocSprite, startSprite, backgroundSprite, exitFreddieSprite, allMadeItSprite;
	public MovingSprite exitSprite;
	public TextPager textPanel;	
	/**
	 * arrowsImage is a vertical strip of 16x16 tiles, and drawCursorTile picks one tile by its
	 * row.
	 */
	public Image cursorUpImage, arrowsImage, cursorSolidImage, instructImage, sceneImage, tileStripImage;
	public Image cursorDottedUpImage, cursorDottedDownImage, cursorDottedLeftImage, cursorDottedRightImage;
	/**
	 * The sixteen edge tiles used to assemble block images. They are held only while loadLevel
	 * runs.
	 */
	public Image[] levelImages;
	/**
	 * A scratch drawing target, reused for each image loadLevel composes and cleared when it
	 * finishes.
	 */
	public Graphics tileGraphics;
	
	/* Controls */
	public int keyHeld = 0, lastKey;
	/**
	 * Gates playSound and picks the "is on"/"is off" suffix for the sound menu item.
	 */
	public boolean soundOn = true;
	/**
	 * Counts calls spent in intro step 13 before the menu opens.
	 */
	private int introTicks = 0;
	
	/* View */
	public int originX, originY, backgroundX, backgroundY, titleX, titleY, introStep, endStep, endTicks, menuStep, menuTicks, scrollTileRow, spriteOffset;
	/**
	 * levelFirst..levelLast is the inclusive range of level numbers listed in the Go to panel, and
	 * selectedLevel is the highlighted one.
	 */
	public int scrollOffset, blinkTicks, levelFirst, levelLast, selectedLevel;
	
	/* Menu Items */
	public Font titleFont, smallFont;
	/**
	 * Indexed [col][row][direction], with directions 0 to 3 being up, down, left and right as
	 * drawTileArrows reads them. A value above zero draws that dotted arrow on that cell. Paint
	 * skips all selection arrows while this is null.
	 */
	public int[][][] tileFlags;
	public short[][] frameRects = {{0, 0, 8, 8}, {0, 0, 8, 32}, {8, 0, 24, 16}, {32, 0, 24, 16}, {96, 16, 24, 16}, {80, 0, 16, 16}, {16, 56, 16, 24}, {24, 16, 16, 24}, {40, 16, 16, 24}, {56, 16, 16, 24}, {72, 16, 16, 24}, {0, 40, 24, 16}, {24, 40, 24, 16}, {48, 40, 24, 16}, {72, 40, 24, 16}, {96, 32, 24, 24}, {0, 56, 16, 24}, {16, 56, 16, 24}, {32, 56, 16, 24}, {48, 56, 24, 16}, {48, 72, 32, 8}, {80, 56, 16, 24}, {96, 56, 24, 24}, {0, 80, 16, 24}, {16, 80, 24, 16}, {40, 80, 24, 16}, {64, 80, 16, 24}, {80, 80, 24, 24}, {56, 0, 8, 8}, {64, 0, 16, 16}, {96, 0, 16, 16}, {8, 16, 16, 16}, {104, 80, 16, 16}, {0, 104, 24, 24}, {24, 104, 24, 24}};
	/**
	 * Paint reads entry 0 as the top-left of the Go to panel's text.
	 */
	public int[][] goToPosition = {{0, 0}, {28, 13}, {29, 35}, {20, 22}, {20, 22}, {18, 12}, {10, 14}, {8, 10}};
	/**
	 * buildMenu points menuItems at one of the three menu lists. "Sound " keeps its trailing space
	 * because paint matches that exact text to append the on/off status. errorLines is shown when
	 * the game state is not ready.
	 */
	public String[] menuItems, mainMenuItems = {"New Game", "Help", "Sound ", "Quit", "Back"}, continueMenuItems = {"New Game", "Select Level", "Help", "Sound ", "Quit", "Back"}, restartMenuItems = {"New Game", "Restart Level", "Select Level", "Help", "Sound ", "Quit", "Back"}, errorLines = {"Not enough application", "memory to save game", "progress. Remove ", "applications to enable", "save feature."};
		
	/**
	 * Folder prefix for resource paths. Several file names also end with it, e.g. "/" + "L" +
	 * "/start" + "L" + ".png" gives "/L/startL.png".
	 */
	public String assetDir;
		
	/**
	 * The steps run in a fixed order: screen size first, because centerView and loadTitle use it,
	 * then the asset folder before loadTitle builds paths, then the small font before the
	 * TextPager that uses it.
	 */
	public GameScreen(Gridlock gridlock)
	{
		SoundPlayer.loadMelodies();
		this.gridlock = gridlock;
		
		this.screenWidth = this.getWidth();
		this.screenHeight = this.getHeight();
		// Must be set before loadTitle builds its paths. centerView(8, 8) then centres a 128x128
		// board, e.g. a 128-pixel-wide screen gives originX (128 - 128) / 2 = 0.
		this.assetDir = "L";
		
		// Set the view position
		this.centerView(8, 8);
		
		this.loadTitle();
		
		this.titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		this.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		
		this.textPanel = new TextPager(this.smallFont, 16);
	}
	
	/* Controls */
	
	public void keyReleased(int keyCode)
	{
		// Clears keyHeld for any key, which lets paint show the selection arrows again.
		this.keyHeld = 0;
	}
	
	/**
	 * Replaces the raw key code with a reduced code. The negative device navigation codes and the
	 * keypad digits 2, 4, 5, 6 and 8 (character codes 50 to 56) become Canvas
	 * UP/LEFT/FIRE/RIGHT/DOWN, so pressing '4' (52) yields Canvas.LEFT. Codes -6, -7 and -8 become
	 * the markers 1111 and 9999, '7' and '9' keep their character codes, and any unlisted key
	 * leaves its raw code in lastKey.
	 */
	public void keyPressed(int keyCode)
	{
		this.lastKey = keyCode;
		
		switch(keyCode)
		{
			case -8: this.lastKey = 9999; break;
			case -7: this.lastKey = 9999; break;
			case -6: this.lastKey = 1111; break;
			case -5: this.lastKey = Canvas.FIRE; break;
			case -4: this.lastKey = Canvas.RIGHT; break;
			case -3: this.lastKey = Canvas.LEFT; break;
			case -2: this.lastKey = Canvas.DOWN; break;
			case -1: this.lastKey = Canvas.UP; break;
			case 32: this.lastKey = Canvas.FIRE; break;
			case 50: this.lastKey = Canvas.UP; break;
			case 52: this.lastKey = Canvas.LEFT; break;
			case 53: this.lastKey = Canvas.FIRE; break;
			case 54: this.lastKey = Canvas.RIGHT; break;
			case 55: this.lastKey = 55; break;
			case 56: this.lastKey = Canvas.DOWN; break;
			case 57: this.lastKey = 57; break;
		}
				
		// Set after mapping and cleared by keyReleased, so it stays 1 for as long as a key is
		// down.
		this.keyHeld = 1;
	}
	
	/* Painting */
	
	public void paint(Graphics graphics)	
	{
		// The checks run in order: a not-ready state shows the error panel even if paused, and a
		// paused state shows the menu whatever the current state number is.
		if(this.gameState != null)
		{
			if(!this.gameState.ready)
			{
				// Error message
				graphics.setColor(0);
				graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				graphics.setColor(0x4282c9);
				// Three nested rounded rectangles, each smaller than the last, make a 128x110
				// panel with a two-tone border.
				graphics.fillRoundRect(this.originX, this.originY, 128, 110, 12, 12);
				graphics.setColor(0x4caaf4);
				graphics.fillRoundRect(this.originX + 1, this.originY + 1, 126, 108, 12, 12);
				graphics.setColor(0xf0f8ff);
				graphics.fillRoundRect(this.originX + 5, this.originY + 5, 128 - 10, 110 - 10, 12, 12);
				graphics.setColor(0x4caaf4);
				// A divider 17 pixels below the panel top, under the title row.
				graphics.drawLine(this.originX, this.originY + 5 + 12, this.originX + 128 - 2, this.originY + 5 + 12);
				
				// Title
				graphics.setColor(0);
				graphics.setFont(this.titleFont);
				// originX + 64 is the panel's horizontal centre, so subtracting half the text
				// width centres the title.
				graphics.drawString("-Error-", this.originX + 64 - (this.titleFont.stringWidth("-Error") / 2), this.originY + 5 + 1, Graphics.TOP | Graphics.LEFT);	
				
				// Menu items
				graphics.setFont(this.smallFont);
				int i;
				// Lines are 15 pixels apart, starting 25 pixels below the panel top (10 + 15 * 1
				// for i = 0).
				for(i = 0; i < this.errorLines.length; i++)
					graphics.drawString(this.errorLines[i], this.originX + 64 - (this.smallFont.stringWidth(this.errorLines[i]) / 2), this.originY + 10 + ((14 + 1) * (i + 1)), Graphics.TOP | Graphics.LEFT);	
			}
			else if(this.gameState.paused)
			{
				// Pause menu
				this.buildMenu();
				
				// Menu area
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				// The buildMenu call above refreshes menuItems for the current state before any
				// item is drawn. Its returned last index is not used here.
				graphics.setColor(0x4282c9);
				graphics.fillRoundRect(this.originX, this.originY, 128, 120, 12, 12);
				graphics.setColor(0x4caaf4);
				graphics.fillRoundRect(this.originX + 1, this.originY + 1, 126, 118, 12, 12);
				graphics.setColor(0xf0f8ff);
				graphics.fillRoundRect(this.originX + 5, this.originY + 5, 128 - 10, 120 - 10, 12, 12);
				graphics.setColor(0x4caaf4);
				graphics.drawLine(this.originX, this.originY + 5 + 12, this.originX + 128 - 2, this.originY + 5 + 12);
				
				// Title
				graphics.setColor(0);
				graphics.setFont(this.titleFont);
				graphics.drawString("-Main Menu-", this.originX + 64 - (this.titleFont.stringWidth("-Main Menu-") / 2), this.originY + 5 + 1, Graphics.TOP | Graphics.LEFT);
				
				// Menu items 
				graphics.setFont(this.smallFont);
				int i;
				// Item i sits in a 14-pixel row at originY + 5 + 14 * (i + 1), so item 0 starts 19
				// pixels down. The seven-item restart menu ends at 103 + 14 = 117, inside the
				// 120-pixel panel.
				for(i = 0; i < this.menuItems.length; i++)
				{
					String label = this.menuItems[i];
					// Appends the status so the row reads "Sound is on" or "Sound is off".
					if(label.equals("Sound "))
						label = label + this.soundStatus();
					
					// The row chosen by the game state's menuIndex is drawn as light text on a
					// black bar, and the others as black text.
					if(this.gameState.menuIndex == i)
					{
						graphics.setColor(0x000000);
						graphics.fillRect(this.originX + 5, this.originY + 5 + (14 * (i + 1)), 118, 14);
						
						graphics.setColor(0xf0f8ff);
						graphics.drawString(label, this.originX + 64 - (this.smallFont.stringWidth(label) / 2), this.originY + 5 + (14 * (i + 1)) + 2, Graphics.TOP | Graphics.LEFT);
					}
					else
					{
						graphics.setColor(0);
						graphics.drawString(label, this.originX + 64 - (this.smallFont.stringWidth(label) / 2), this.originY + 5 + (14 * (i + 1)) + 2, Graphics.TOP | Graphics.LEFT);	
					}
				}
			}
			else if(this.gameState.state == 0)
			{
				// Title screen
				graphics.setColor(0xf0f8ff);
				graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				// Painted at 0,0 because loadTitle gives each title sprite absolute screen
				// coordinates.
				this.titleLayer.paint(graphics, 0, 0);
			}
			else if(this.gameState.state == 1)
			{
				// Title screen
				graphics.setColor(0x4caaf4);
				graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				this.titleLayer.paint(graphics, 0, 0);
			}
			else if(this.gameState.state == 2)
			{
				graphics.setColor(0);
				// Intro screen
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				// sceneImage comes from loadScene and is drawn at a fixed position under the story
				// text.
				graphics.drawImage(sceneImage, 45, 89, Graphics.LEFT | Graphics.TOP);
				
				graphics.setColor(0xf0f8ff);
				graphics.setFont(this.smallFont);
				
				graphics.drawString("Poor Freddie has gone ", 8, 7, Graphics.LEFT | Graphics.TOP);
				graphics.drawString("and fallen down a hole.", 8, 20, Graphics.LEFT | Graphics.TOP);
				graphics.drawString("Now he's trapped in a", 8, 34, Graphics.LEFT | Graphics.TOP);
				graphics.drawString("maze of blocks!", 8, 46, Graphics.LEFT | Graphics.TOP);
				graphics.drawString("He's Choc o blocked!", 8, 59, Graphics.LEFT | Graphics.TOP);
			}
			else if(this.gameState.state == 5)
			{
				// End screen 1							 		
		 		graphics.setColor(0xf0f8ff);
		 		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		 		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		 	}
			else if(this.gameState.state == 6)
			{
				// End screen 2							 		
		 		graphics.setColor(0xf0f8ff);
		 		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		 		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		 		// exitLayer is built by loadExitScreen and holds the exit and Freddie sprites used
		 		// by advanceMenu.
		 		this.exitLayer.paint(graphics, 0, 0);
		 	}
			else if(this.gameState.state == 7)
			{
				// End screen 3							 		
		 		graphics.setColor(0x4caaf4);
		 		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		 		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		 		// The whole layer shifts vertically by scrollOffset, which advanceMenu sets to -4,
		 		// then 2, then 0 for a shake.
		 		this.exitLayer.paint(graphics, 0, 0 + this.scrollOffset);
		 	}
			else if(this.gameState.state == 10)
			{
				graphics.setFont(this.smallFont);
				
				// --- Draw Menu area --- //
				
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				graphics.setColor(0x4282c9);
				graphics.fillRoundRect(this.originX, this.originY, 128, 120, 12, 12);
				graphics.setColor(0x4caaf4);
				graphics.fillRoundRect(this.originX + 1, this.originY + 1, 126, 118, 12, 12);
				graphics.setColor(0xf0f8ff);
				graphics.fillRoundRect(this.originX + 5, this.originY + 5, 128 - 10, 120 - 10, 12, 12);
				
				// --- Write Title --- //
				
				graphics.setColor(0x000000);
				// The heading sits 10 pixels right and 10 down from the panel origin in
				// goToPosition[0].
				graphics.drawString("Go to:", this.goToPosition[0][0] + 10, this.goToPosition[0][1] + 10, Graphics.LEFT | Graphics.TOP);
				
				// --- Write Items --- //
				
				int goToX = this.goToPosition[0][0];
				int goToY = this.goToPosition[0][1];
				int i;
				// Rows are 12 pixels apart and are counted from levelFirst, e.g. with levelFirst
				// 3, level 5 is drawn 20 + 12 * 3 = 56 pixels below goToY. The selected row gets a
				// 48x12 black bar starting 2 pixels above the text.
				for(i = this.levelFirst; i <= this.levelLast; i++)
				{
					if(i != this.selectedLevel)
						graphics.setColor(0x000000);
					else
					{
						graphics.setColor(0x000000);
						graphics.fillRect(goToX + 4 + 30, goToY + 20 - 2 + ((10 + 2) * (i - this.levelFirst + 1)), 32 + 16, 10 + 2);
						graphics.setColor(0xf0f8ff);
					}
					graphics.drawString("Level " + i, goToX + 10 + 30, goToY + 20 + ((10 + 2) * (i - this.levelFirst + 1)), Graphics.LEFT | Graphics.TOP);
					
					// --- Draw arrow cursors --- //
					
					if(this.selectedLevel > 1)
						this.drawCursorTile(graphics, 108, 4, 0);
					if(this.selectedLevel < this.gameState.levelCap)
						this.drawCursorTile(graphics, 108, 100, 1);
					
					// --- Reset colors --- //
									
					graphics.setColor(0x4282c9);
					graphics.setColor(0x000000);
				}
			}
			else if(this.gameState.state == 9)
			{
				// Instructions screen
				int page = this.gameState.counter;
				// instructImage is the page loaded by loadInstruction, drawn full screen with up
				// and down arrow tiles on the right edge.
				graphics.drawImage(instructImage, 0, 0, Graphics.LEFT | Graphics.TOP);
				
				// Draw arrow cursors
				this.drawCursorTile(graphics, 116, 3, 0);
				this.drawCursorTile(graphics, 116, 116, 1);
			}
			else if(this.gameState.state == 8)
			{
				// Message screen
				if(gameState.returnState != 1)
				{
					// When returnState is 1, nothing at all is drawn in this state.
					graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
					graphics.setColor(0x000000);
					graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				}
			}
			else if(this.gameState.state == 3)
			{
				// Playing level
				// Draw background
				int i;
				// The 16-pixel background strip is stamped once per board row, and the clip keeps
				// it within the board's height.
				graphics.setClip(0, 0, this.screenWidth, this.gameState.level.height * 16);
				for(i = 0; i < this.gameState.level.height; i++)
					graphics.drawImage(this.tileStripImage, 0, i * 16, Graphics.LEFT | Graphics.TOP);
				// The clip is widened 6 pixels around the board so piece sprites can show slightly
				// past its edge. The layer is painted at the board origin because its sprites are
				// placed in board pixels.
				graphics.setClip(this.originX - 6, this.originY - 6, (this.gameState.level.width * 16) + 12, (this.gameState.level.height * 16) + 12);
				
				this.menuLayer.paint(graphics, this.originX, this.originY);
				
				// A tighter clip, one pixel outside the board, for the arrow overlays that follow.
				graphics.setClip(this.originX - 1, this.originY - 1, (this.gameState.level.width * 16) + 2, (this.gameState.level.height * 16) + 2);
				
				// Draw arrows
				if(this.tileFlags != null)
				{
					// Selection arrows apply only to the selected piece. The getPieceRows result
					// bounds the column loop and getPieceCols bounds the row loop.
					Cell selected = this.gameState.level.findPieceById(this.gameState.level.selectedIndex);
					int pieceType = selected.shapeIndex;
					int sellw = this.gameState.level.getPieceRows(pieceType);
					int selh = this.gameState.level.getPieceCols(pieceType);
					// Arrows appear only while the selected sprite is at rest and no key is held.
					if(!this.tileSprites[this.gameState.level.selectedIndex].moving && this.keyHeld == 0)
					{
						if(!this.gameState.altMode)
						{
							// blinkTicks advances once per paint. On counts 1 to 16 nothing is
							// drawn, on 17 to 21 the arrows are drawn, and on 22 the count resets,
							// so the arrows show on 5 of every 22 paints.
							this.blinkTicks++;
							if(this.blinkTicks >= 22)
							{
								this.blinkTicks = 0;
							}
							else if(this.blinkTicks >= 17)
							{
								int j;
								// Ordinary pieces get per-cell dotted arrows from tileFlags, while
								// Freddie's piece gets a single cursor image on its top-left cell.
								if(this.gameState.level.selectedIndex != this.gameState.level.freddieIndex)
								{
									for(i = 0; i < selh; i++)
										for(j = 0; j < sellw; j++)
											this.drawTileArrows(graphics, this.originX + ((selected.offsetX + j) * 16), this.originY + ((selected.offsetY + i) * 16), i, j, 0);
								}
								else
									graphics.drawImage(this.cursorUpImage, (this.originX + (selected.offsetX * 16)), (this.originY + (selected.offsetY * 16)), Graphics.LEFT | Graphics.TOP);
							}
						}
						else
						{
							// In altMode the arrows are drawn on every paint without blinking, and
							// Freddie's cell uses the dotted arrows too.
							int j;
							if(this.gameState.level.selectedIndex != this.gameState.level.freddieIndex)
							{
								for(i = 0; i < selh; i++)
									for(j = 0; j < sellw; j++)
										this.drawTileArrows(graphics, this.originX + ((selected.offsetX + j) * 16), this.originY + ((selected.offsetY + i) * 16), i, j, 1);
							}
							else
								this.drawTileArrows(graphics, this.originX + (selected.offsetX * 16), this.originY + (selected.offsetY * 16), 0, 0, 0);		
						}
					}
				}
				// Every piece at rest also shows its fixed direction markers.
				int row, col;
				// Draw dotted lines
				for(i = 0; i < this.gameState.level.pieces.size(); i++)
				{
					Cell current = this.gameState.level.findPieceById(i);
					int pieceType = current.shapeIndex;
					int selw = this.gameState.level.getPieceRows(pieceType);
					int selh = this.gameState.level.getPieceCols(pieceType);
					// Picks a group of four arrow tiles: 0 for a selectable piece, 4 for one that
					// is not selectable but movable, and 8 for one that is neither. For example,
					// an immovable piece's up marker uses tile 8.
					this.spriteOffset = 0;
					
					if(!current.selectable)
					{
						this.spriteOffset += 4;
						if(!current.movable)
							this.spriteOffset += 4;						
					}
					
					// The grid is indexed [col][row]. Cell values 1 to 4 mark up, down, left and
					// right markers, and each is drawn only while the piece's matching canMove
					// flag is true. The marker is drawn one pixel below the cell top.
					if(!this.tileSprites[i].moving)
						for(row = 0; row < selh; row++)
							for(col = 0; col < selw; col++)
							{
								if(current.grid[col][row] == 1 && current.canMoveUp)
									this.drawCursorTile(graphics, (this.originX + ((current.offsetX + col) * 16)), 1 + (this.originY + ((current.offsetY + row) * 16)), 0 + this.spriteOffset);
								if(current.grid[col][row] == 2 && current.canMoveDown)
									this.drawCursorTile(graphics, (this.originX + ((current.offsetX + col) * 16)), 1 + (this.originY + ((current.offsetY + row) * 16)), 1 + this.spriteOffset);
								if(current.grid[col][row] == 3 && current.canMoveLeft)
									this.drawCursorTile(graphics, (this.originX + ((current.offsetX + col) * 16)), 1 + (this.originY + ((current.offsetY + row) * 16)), 2 + this.spriteOffset);
								if(current.grid[col][row] == 4 && current.canMoveRight)
									this.drawCursorTile(graphics, (this.originX + ((current.offsetX + col) * 16)), 1 + (this.originY + ((current.offsetY + row) * 16)), 3 + this.spriteOffset);
							}						
				}
				// Drawn last so the hint panel covers the board, and only while the selected
				// sprite is at rest.
				if(this.gameState.messageShown && !this.tileSprites[this.gameState.level.selectedIndex].moving)
					this.textPanel.paint(graphics);
			}
			else if(this.gameState.state == 4)
			{
				// Draw background
				int i;
				// Same background and pieces as state 3, with no arrows, markers or hint on top.
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				for(i = 0; i < this.gameState.level.height; i++)
					graphics.drawImage(this.tileStripImage, 0, i * 16, Graphics.LEFT | Graphics.TOP);
				graphics.setClip(this.originX - 6, this.originY - 6, (this.gameState.level.width * 16) + 12, (this.gameState.level.height * 16) + 12);
				
				this.menuLayer.paint(graphics, this.originX, this.originY);
			}
		}
	}
	
	/* Graphics */
	
	public void loadInstruction(int page)
	{
		// Drops the exit, background and previous instruction images and requests collection
		// before loading the page, so two pages are not held at once. A failed load is ignored and
		// instructImage is left null.
		try
		{
			this.allMadeItSprite = null; this.exitSprite = null; this.exitFreddieSprite = null;
			this.backgroundSprite = null; this.instructImage = null;
			System.gc();
			// For example, page 2 loads "/L/Instruct2.png".
			this.instructImage = Image.createImage("/" + this.assetDir + "/Instruct" + page + ".png");
		}
		catch(Exception e)
		{
		}
	}
	
	public void loadScene() // Intro scene
	{
		try
		{
			// On failure the error is printed and sceneImage keeps its previous value.
			this.sceneImage = Image.createImage("/" + this.assetDir + "/scene1.png");
		}
		catch(Exception e)
		{
			System.out.println("LIG " + e);
		}
	}
	
	public void loadExitScreen()
	{
		try
		{	
			// Frees the level grid, pieces, snapshot, tutorial, piece sprites and background strip
			// before allocating the exit images. After this, painting states 3 and 4 has no data
			// until loadLevel runs again.
			this.gameState.level.grid = null; this.gameState.level.pieces = null; this.gameState.level.snapshot = null;
			this.gameState.tutorial = null; this.tileSprites = null; this.menuLayer = null;
			this.tileStripImage = null;
			
			System.gc();
			
			this.exitLayer = new LayerList();
			
			Image allMadeItImage = Image.createImage("/" + this.assetDir + "/allmadeit.png");
			// All three exit sprites start hidden, and advanceMenu reveals them one at a time.
			this.allMadeItSprite = new MovingSprite(allMadeItImage, 1, 12, 3);
			this.allMadeItSprite.setPosition(2, 0);
			this.allMadeItSprite.setVisible(false);
			this.exitLayer.addLayer(allMadeItSprite);
			
			// Exit sprite
			Image exitImage = Image.createImage("/" + this.assetDir + "/exit" + this.assetDir + ".png");
			// The frame count here matches the limit advanceMenu steps the door through, frames 0
			// to 5.
			this.exitSprite = new MovingSprite(exitImage, 6, 10, 2);
			this.exitSprite.setPosition(56, 110);
			this.exitSprite.setVisible(false);
			this.exitLayer.addLayer(this.exitSprite);

			// Freddie
			Image freddieImage = Image.createImage("/" + this.assetDir + "/exitfreddie.png");
			// Freddie starts on the door's position with speed step 10, which advanceMenu later
			// lowers to 2.
			this.exitFreddieSprite = new MovingSprite(freddieImage, 5, 12, 2);
			this.exitFreddieSprite.setFrames(0, 0);
			this.exitFreddieSprite.setPosition(56, 110);
			this.exitFreddieSprite.step = 10;
			this.exitFreddieSprite.setVisible(false);
			this.exitLayer.addLayer(this.exitFreddieSprite);
		}
		catch(Exception e)
		{
			System.out.println("LGOG " + e);
		}
	}
	
	/**
	 * Removes the title sprites from the layer and drops every title and exit sprite reference
	 * before requesting collection. If titleLayer is already null, only the collection request
	 * runs.
	 */
	public void releaseTitle()
	{
		if(this.titleLayer != null)
		{
			int i;
			for(i = 0; i < this.titleLayer.getLayerCount(); i++)
				this.titleLayer.removeLayerAt(i);
				
			this.allMadeItSprite = null; this.exitSprite = null; this.exitFreddieSprite = null;
			this.titleSprite = null; this.titleOSprite = null; this.titleBlocSprite = null; this.startSprite = null;
			this.titleLayer = null;
		}
		System.gc();
	}
	
	/**
	 * Adds the layers in a fixed order, with the background first, because advanceIntro removes
	 * layer 0 expecting it to be the background. The title sprites start hidden and off-screen, to
	 * the left or below the bottom edge. The cursor and arrow images loaded at the end are the
	 * ones level painting uses, so this must have run before any level is drawn.
	 */
	public void loadTitle()
	{
		try
		{
			this.titleLayer = new LayerList();
			
			Image backgroundImage = Image.createImage("/" + this.assetDir + "/morpheme-bg.png");
			// Centres the background. For example, a 176x208 screen with a 128x128 image gives 24,
			// 40.
			this.backgroundX = (this.screenWidth - backgroundImage.getWidth()) / 2;
			this.backgroundY = (this.screenHeight - backgroundImage.getHeight()) / 2;
			this.backgroundSprite = new MovingSprite(backgroundImage, 1);
			this.backgroundSprite.setPosition(this.backgroundX, this.backgroundY);
			this.backgroundSprite.setVisible(true);
			this.titleLayer.addLayer(this.backgroundSprite);
			
			Image titleChocImage = Image.createImage("/" + this.assetDir + "/titlechoc.png");
			this.titleSprite = new MovingSprite(titleChocImage, 1, 12, 2);
			// The title anchor is taken from the background image size, so it equals
			// backgroundX/backgroundY.
			this.titleX = (this.screenWidth - backgroundImage.getWidth()) / 2;
			this.titleY = (this.screenHeight - backgroundImage.getHeight()) / 2;
			this.titleSprite.setPosition(0 - titleChocImage.getWidth(), this.titleY + 15);
			this.titleSprite.setVisible(false);
			this.titleLayer.addLayer(this.titleSprite);
			
			Image titleOImage = Image.createImage("/" + this.assetDir + "/titleo.png");
			this.titleOSprite = new MovingSprite(titleOImage, 1, 12, 2);
			this.titleOSprite.setPosition(34, this.screenHeight + titleChocImage.getHeight());
			this.titleOSprite.setVisible(false);
			this.titleLayer.addLayer(this.titleOSprite);
				
			Image titleBlocImage = Image.createImage("/" + this.assetDir + "/titlebloc.png");
			this.titleBlocSprite = new MovingSprite(titleBlocImage, 1, 12, 2);
			this.titleBlocSprite.setPosition(34, this.screenHeight + titleChocImage.getHeight());
			this.titleBlocSprite.setVisible(false);
			this.titleLayer.addLayer(this.titleBlocSprite);
			
			Image startImage = Image.createImage("/" + this.assetDir + "/start" + this.assetDir + ".png");
			// Uses the same sheet as Freddie's in-level sprite. The intro picks frame ranges from
			// it between 5 and 28.
			this.startSprite = new MovingSprite(startImage, 33, 12, 2);
			this.startSprite.setFrames(0, 0);
			this.startSprite.setPosition(0 - titleChocImage.getWidth() - 16, this.backgroundY + titleChocImage.getHeight() - 16);
			this.startSprite.setVisible(false);
			this.titleLayer.addLayer(this.startSprite);
			
			// These images stay loaded for the rest of the run and are not freed by releaseTitle.
			this.cursorDottedUpImage = Image.createImage("/" + this.assetDir + "/cursorDottedUP" + this.assetDir + ".png");
			this.cursorDottedDownImage = Image.createImage("/" + this.assetDir + "/cursorDottedDOWN" + this.assetDir + ".png");
			this.cursorDottedLeftImage = Image.createImage("/" + this.assetDir + "/cursorDottedLEFT" + this.assetDir + ".png");
			this.cursorDottedRightImage = Image.createImage("/" + this.assetDir + "/cursorDottedRIGHT" + this.assetDir + ".png");
			this.cursorUpImage = Image.createImage("/" + this.assetDir + "/cursor" + this.assetDir + ".png");
			this.cursorSolidImage = Image.createImage("/" + this.assetDir + "/cursorSolid" + this.assetDir + ".png");
			this.arrowsImage = Image.createImage("/" + this.assetDir + "/arrows" + this.assetDir + ".png");
		}
		catch(Exception e)
		{
			System.out.println("LOG " + e);
		}
	}
	
	/**
	 * Builds one sprite per entry of usePieces in the same order, so tileSprites[i] pairs with
	 * piece i, and composes the 128x16 background strip. Block pieces are read back through
	 * gameState.level.findPieceById(i), so the level must already hold these pieces under the same
	 * indices. On any failure the error is printed and whatever was built so far remains.
	 */
	public void loadLevel(Vector usePieces, int stage, int levelWidth, int levelHeight)
	{
		try
		{
			int i, row, col;
			
			// Menu layer
			this.menuLayer = new LayerList();
			
			// Background tile images
			this.levelImages = new Image[16];
			// The sixteen edge tiles are read from "/L/0.png" to "/L/15.png", a fixed folder
			// rather than assetDir.
			for(i = 0; i < this.levelImages.length; i++)
				this.levelImages[i] = Image.createImage("/L/" + i + ".png");
			
			// Background scroll image
			Image backgroundTiles = Image.createImage("/" + this.assetDir + "/backgrounds" + this.assetDir + ".png");
			byte[] scrollPositions = new byte[256];
			// Selects one of six 16-pixel rows of the background sheet. For example, stage 14
			// gives row 2, drawn 32 pixels up so only that row lands in the 16-pixel-high strip.
			// This local hides the scrollOffset field, which is left untouched.
			int scrollOffset = stage % 6;
			// Eight 16-pixel tiles make a 128-pixel strip. Each later draw starts 16 pixels
			// further right and covers everything to its right. Where the sheet is opaque, every
			// cell ends up showing the leftmost 16 pixels of the chosen row.
			int scrollWidth = 8;
			this.tileStripImage = Image.createImage(scrollWidth * 16, 16);
			this.tileGraphics = this.tileStripImage.getGraphics();
			for(i = 0; i < scrollWidth; i++)
			{
				this.tileGraphics.drawImage(backgroundTiles, i * 16, (0 - scrollOffset) * 16, Graphics.LEFT | Graphics.TOP);	
			}
			// Sprites
			this.tileSprites = new MovingSprite[usePieces.size()];
			for(i = 0; i < usePieces.size(); i++)
			{
				Cell current = (Cell)usePieces.elementAt(i);
				int pieceType = current.shapeIndex;
				int tileType = current.type;
				
				if(tileType == 10)
				{
					Image freddieImage = Image.createImage("/" + this.assetDir + "/start" + this.assetDir + ".png");
					this.tileSprites[i] = new MovingSprite(freddieImage, 33, 12, 2);
					// Freddie is drawn one pixel above his cell.
					this.tileSprites[i].setPosition(current.offsetX * 16, (current.offsetY * 16) - 1);
					this.tileSprites[i].setFrames(0, 0);
					this.tileSprites[i].setVisible(true);
				}
				else if(tileType == 11)
				{
					Image exitImage = Image.createImage("/" + this.assetDir + "/exit" + this.assetDir + ".png");
					this.tileSprites[i] = new MovingSprite(exitImage, 6, 10, 2);
					this.tileSprites[i].setFrames(0, 0);
					this.tileSprites[i].setPosition(current.offsetX * 16, current.offsetY * 16);
					this.tileSprites[i].setVisible(true);
				}				
				else if(tileType == 12)
				{
					// Build the piece image from edge tiles chosen by its neighbours
					Cell piece = this.gameState.level.findPieceById(i);
					int startTile = piece.shapeIndex;
					int mapWidth = this.gameState.level.getPieceRows(startTile);
					int mapHeight = this.gameState.level.getPieceCols(startTile);
					
					// DirectUtils.createImage with colour 0x0 gives a fully transparent image, so
					// cells outside the piece stay see-through.
					Image pieceImage = DirectUtils.createImage(mapWidth * 16, mapHeight * 16, 0x0);
					this.tileGraphics = pieceImage.getGraphics();
					for(row = 0; row < mapHeight; row++)
					{
						for(col = 0; col < mapWidth; col++)
						{
							if(piece.grid[col][row] > 0)
							{
								// A neighbour bitmask: above adds 1, left 2, below 4 and right 8.
								// A cell with blocks above and to its right uses levelImages[9].
								// The edge checks keep the lookups inside the grid, and the
								// maximum of 15 fits the sixteen tiles.
								int tileCount = 0;
								
								if(row != 0 && piece.grid[col][row - 1] > 0)
									tileCount++;
								if(col != 0 && piece.grid[col - 1][row] > 0)
									tileCount += 2;
								if(row != mapHeight - 1 && piece.grid[col][row + 1] > 0)
									tileCount += 4;
								if(col != mapWidth - 1 && piece.grid[col + 1][row] > 0)
									tileCount += 8;
							
								this.tileGraphics.drawImage(this.levelImages[tileCount], col * 16, row * 16, Graphics.LEFT | Graphics.TOP);
							}
						}
					}
					this.tileSprites[i] = new MovingSprite(pieceImage, 1, 10, 2);
					this.tileSprites[i].setFrame(0);
					this.tileSprites[i].setVisible(true);
					this.tileSprites[i].setPosition(current.offsetX * 16, current.offsetY * 16);
				}
				else if(tileType == 13)
				{
					Image switchImage = Image.createImage("/" + this.assetDir + "/switch" + this.assetDir + ".png");
					this.tileSprites[i] = new MovingSprite(switchImage, 2, 10, 2);
					this.tileSprites[i].setFrame(0);
					this.tileSprites[i].setVisible(true);
					this.tileSprites[i].setPosition((current.offsetX) * 16, (current.offsetY) * 16);
				}
				else if(tileType == 14)
				{
					Image cakeImage = Image.createImage("/" + this.assetDir + "/cake" + this.assetDir + ".png");
					this.tileSprites[i] = new MovingSprite(cakeImage, 2, 10, 2);
					this.tileSprites[i].setFrame(0);
					this.tileSprites[i].setVisible(true);
					this.tileSprites[i].setPosition(current.offsetX * 16, current.offsetY * 16);
				}
				this.menuLayer.addLayer(this.tileSprites[i]);
			}
			
			// The edge tiles and scratch target are released once every block image is built. The
			// strip and sprites are kept for paint.
			this.tileGraphics = null;
			Object scrollMap = null;
			this.levelImages = null;
			System.gc();
			
			// Resets the exit-animation sequence used by advanceMenu.
			this.menuStep = 0; this.menuTicks = 0;
		}
		catch(Exception exception)
		{
			System.out.println("LLG " + exception);
		}
	}
	
	/* Controls */
	
	public void centerView(int mapWidth, int mapHeight)
	{
		// Centres a board measured in 16-pixel cells. For example, a 176-pixel-wide screen with 8
		// columns gives (176 - 128) / 2 = 24. A board wider than the screen gives a negative
		// origin.
		this.originX = (this.screenWidth - (16 * mapWidth)) / 2;
		this.originY = (this.screenHeight - (16 * mapHeight)) / 2;
	}
	
	/* Ticking */
	
	public void advanceIntro()
	{
		// Sleeps 40 ms per call unless paused or in state 10, which gives about 25 calls a second.
		// In state 0 the title and Freddie are sent sliding in and introStep is set to 1. The
		// later steps run only after the state has left 0, and each one waits for startSprite to
		// stop before setting new frames and a new target. The steps advance 1 to 9, then 12, 13
		// and 14, and 14 has no branch, so the sequence ends there.
		if(!this.gameState.paused && this .gameState.state != 10) // Tick animations at 25fps
		{
			try
			{
				Thread.sleep(40);
			}
			catch(Exception exception) {}
		}
		if(this.gameState.state == 0)
		{
			if(!this.startSprite.moving)
			{
				this.backgroundSprite.setVisible(false);
				this.titleLayer.removeLayerAt(0);
				this.backgroundSprite = null;
				System.gc();
				
				this.playSound(0);
				this.titleSprite.setVisible(true);
				this.titleSprite.setTarget(this.titleX + 14, this.titleY + 6);
				this.titleSprite.step = 5;
				
				this.startSprite.setVisible(true);
				this.startSprite.setTarget((this.titleX + 14) - 16, this.titleY + 27);
				this.startSprite.step = 5;
				this.startSprite.setFrames(25, 28);
			}
			this.introStep = 1;
		}
		else if(this.introStep == 1)
		{
			if(!this.startSprite.moving)
			{
				this.startSprite.setFrames(11, 11);
				this.introStep = 2;
			}
		}
		else if(this.introStep == 2)
		{
			if(!this.startSprite.moving)
			{
				this.startSprite.setFrames(11, 12);
				this.startSprite.setTarget(-15, this.titleY + 31);
				this.introStep = 3;
			}
		}
		else if(this.introStep == 3)
		{
			if(!this.startSprite.moving)
			{
				this.titleOSprite.setPosition(this.titleX + 54, this.screenHeight);
				this.titleOSprite.step = 5;
				
				this.startSprite.setPosition(this.titleX + 59, this.screenHeight + 26);
				this.startSprite.setFrames(15, 18);
				this.startSprite.step = 5;
				this.introStep = 4;
			}
		}
		else if(this.introStep == 4)
		{
			if(!this.startSprite.moving)
			{
				this.titleOSprite.setVisible(true);
				this.titleOSprite.setTarget(this.titleX + 54, this.titleY + 52);
				this.startSprite.setTarget(this.titleX + 59, this.titleY + 52 + 26);
				this.introStep = 5;
			}
		}
		else if(this.introStep == 5)
		{
			if(!this.startSprite.moving)
			{
				this.startSprite.setFrames(11, 11);
				this.introStep = 6;
			}
		}
		else if(this.introStep == 6)
		{
			if(!this.startSprite.moving)
			{
				this.startSprite.setFrames(13, 12);
				this.startSprite.setTarget(this.screenWidth, this.titleY + 58 + 26);
				this.introStep = 7;
			}
		}
		else if(this.introStep == 6)
		{
			if(!this.startSprite.moving)
			{
				this.startSprite.setFrames(13, 14);
				this.startSprite.setTarget(this.screenWidth, this.titleY + 58 + 26);
				this.introStep = 7;
			}
		}
		else if(this.introStep == 7)
		{
			if(!this.startSprite.moving)
			{
				this.titleBlocSprite.setVisible(true);
				this.titleBlocSprite.setPosition(this.screenWidth, this.titleY + 82);
				this.titleBlocSprite.step = 5;
				
				this.startSprite.setFrames(21, 24);
				this.startSprite.setPosition(this.screenWidth + 98, this.titleY + 82 + 27);
				
				this.introStep = 8;	
			}
		}
		else if(this.introStep == 8)
		{
			if(!this.startSprite.moving)
			{
				this.titleBlocSprite.setTarget(this.titleX + 16, this.titleY + 82);
				this.startSprite.setTarget(this.titleX + 16 + 98, this.titleY + 82 + 18);
				this.introStep = 9;
			}	
		}
		else if(this.introStep == 9)
		{
			if(!this.startSprite.moving)
			{
				this.startSprite.setFrames(11, 12);
				this.startSprite.setTarget(100, 58);
				this.introStep = 12;
			}
		}
		else if(this.introStep == 12)
		{
			if(!this.startSprite.moving)
			{
				this.startSprite.setFrames(5, 6);
				this.introStep = 13;
			}
		}
		else if(this.introStep == 13)
		{
			// Open the menu after a short pause
			this.introTicks++;
			// Fifteen calls of about 40 ms each is roughly 0.6 s before the pause menu opens.
			if(this.introTicks >= 15)
			{
				this.introTicks = 0;
				if(!this.gameState.paused)
					this.gameState.paused = true;
				this.introStep = 14;
			}
		}	
	}
	
	public void advanceEnding()
	{
		// endTicks counts calls. Step 0 plays the sound on the first call, step 1 moves to step 3
		// on the next, and step 3 loads the level and moves to 11 without resetting the count. The
		// count then reaches 44 on the 46th call overall, when state becomes 5.
		this.endTicks++;
		
		if(this.endStep == 0)
		{
			if(this.endTicks == 1)
			{
				this.playSound(0);
				
				this.endStep = 1;
				this.endTicks = 0;
			}
		}
		else if(this.endStep == 1)
		{
			if(this.endTicks == 1)
			{
				this.endStep = 3;
				this.endTicks = 0;
			}
		}
		else if(this.endStep == 3)
		{
			// Loads the level numbered by scale, and saves progress only when scale has passed
			// step.
			this.gameState.level.loadLevel(this.gameState.level.scale);
			
			if(this.gameState.level.scale > this.gameState.level.step)
				this.gridlock.saveGame();
			
			this.endStep = 11;
		}
		else if(this.endStep == 11)
		{
			if(this.endTicks == 44)
			{
				this.gameState.state = 5;
				this.endStep = 0;
				this.endTicks = 0;
			}
		}
	}
	 
	/**
	 * The exit-door sequence runs steps 0, 10, 1, 2, 3, 4, 5, 6, 7 and then 8, where it stops.
	 * menuTicks counts calls, each step fires on a set count, and most steps reset the count when
	 * they advance.
	 */
	public void advanceMenu()
	{
		this.menuTicks++;
		
		if(this.menuStep == 0)
		{
			if(this.menuTicks == 5) // Begin exit animation
			{
				this.playSound(0);
				this.exitSprite.setVisible(true);
				this.menuStep = 10;
				this.menuTicks = 0;
			}
		}
		else if(this.menuStep == 10)
		{
			if(this.menuTicks == 50)
			{
				this.menuStep = 1;
				this.menuTicks = 0;
			}
		}
		else if(this.menuStep == 1)
		{
			if(this.menuTicks == 3)
			{
				// Advances the door one frame every 3 calls. Starting at frame 0, it reaches frame
				// 5 after 15 calls, and the next 3 calls give k = 6, which ends the step.
				int k = ((MovingSprite)this.exitSprite).getFrame();
				k++;
				if(k < 6)
				{
					this.exitSprite.setFrame(k);
					this.menuTicks = 0;
				}
				else
				{
					this.menuStep = 2;
					this.menuTicks = 0;
				}
			}
		}
		else if(this.menuStep == 2) // Put Freddie on the screen
		{
			if(this.menuTicks == 1)
			{
				this.exitFreddieSprite.setVisible(true);
				this.exitFreddieSprite.setTarget(56, -24);
				this.menuStep = 3;
				this.menuTicks = 0;
			}
		}
		else if(this.menuStep == 3) // Once stopped, set the next frame and a move target
		{
			// Checked every 40 calls. The count resets whether or not Freddie has stopped, so a
			// still-moving sprite is checked again 40 calls later.
			if(this.menuTicks == 40)
			{
				if(!this.exitFreddieSprite.moving)
				{
					this.exitFreddieSprite.setPosition(46, -24);
					this.exitFreddieSprite.setFrames(1, 1);
					this.exitFreddieSprite.setTarget(46, 90);
					this.menuStep = 4;
				}
				this.menuTicks = 0;
			}
		}
		else if(this.menuStep == 4)
		{
			if(this.menuTicks == 1)
			{
				// Switches to frame 2 once Freddie has passed y = 35 on the way down.
				int freddieY = ((MovingSprite)this.exitFreddieSprite).getY();
				if(freddieY > 35)
				{
					this.exitFreddieSprite.setFrames(2, 2);
					this.menuStep = 5;
				}
				this.menuTicks = 0;
			}
		}
		else if(this.menuStep == 5)
		{
			// Holds menuTicks at 0 until Freddie reaches y = 90. The count is then 1 on the
			// following call, which starts the shake at once.
			int y = ((MovingSprite)this.exitFreddieSprite).getY();
			if(y >= 90)
			{
				if(this.menuTicks == 1)
				{
					// Steps 5, 6 and 7 set scrollOffset to -4, 2 and 0, which paint applies to the
					// exit layer in state 7.
					this.scrollOffset = -4;
					this.menuStep = 6;
					this.menuTicks = 0;
				}
			}
			else
				this.menuTicks = 0;
		}
		else if(this.menuStep == 6) // Shake
		{
			if(this.menuTicks == 1)
			{
				this.scrollOffset = 2;
				this.menuStep = 7;
				this.menuTicks = 0;
			}
		}
		else if(this.menuStep == 7)
		{
			if(this.menuTicks == 3)
			{
				this.exitFreddieSprite.setFrames(3, 4);
				this.exitFreddieSprite.step = 2;
				this.scrollOffset = 0;
				this.menuStep = 8;
				this.menuTicks = 0;
			}
		}
		else if(this.menuStep == 8) 
		{
		}
	}
	
	/**
	 * Saves the clip, clips to the 16x16 cell, and draws the strip shifted up by arrowTile * 16 so
	 * that only that tile shows. For example, tile 9 is drawn 144 pixels up. setClip replaces the
	 * caller's clip rather than intersecting it, and the saved clip is restored afterwards.
	 */
	public void drawCursorTile(Graphics graphics, int x, int y, int arrowTile)
	{
		int cx = graphics.getClipX();
		int cy = graphics.getClipY();
		int cwidth = graphics.getClipWidth();
		int cheight = graphics.getClipHeight();
		
		graphics.setClip(x, y, 16, 16);
		graphics.drawImage(this.arrowsImage, x, y - (arrowTile * 16), Graphics.LEFT | Graphics.TOP);
		graphics.setClip(cx, cy, cwidth, cheight);
	}
	
	/**
	 * Uses the same clip save and restore as drawCursorTile. Each dotted image whose flag is above
	 * zero is drawn into the cell, so several directions can overlap. scrollTileRow picks which
	 * 16-pixel row of the images shows.
	 */
	public void drawTileArrows(Graphics graphics, int x, int y, int row, int col, int mode)
	{
		int cx = graphics.getClipX();
		int cy = graphics.getClipY();
		int cwidth = graphics.getClipWidth();
		int cheight = graphics.getClipHeight();
		int curentScrollTileRow = this.scrollTileRow;
		graphics.setClip(x, y, 16, 16);
		if(this.tileFlags[col][row][0] > 0)
			graphics.drawImage(cursorDottedUpImage, x, y - (this.scrollTileRow * 16), Graphics.LEFT | Graphics.TOP);
		if(this.tileFlags[col][row][1] > 0)
			graphics.drawImage(cursorDottedDownImage, x, y - (this.scrollTileRow * 16), Graphics.LEFT | Graphics.TOP);
		if(this.tileFlags[col][row][2] > 0)
			graphics.drawImage(cursorDottedLeftImage, x, y - (this.scrollTileRow * 16), Graphics.LEFT | Graphics.TOP);
		if(this.tileFlags[col][row][3] > 0)
			graphics.drawImage(cursorDottedRightImage, x, y - (this.scrollTileRow * 16), Graphics.LEFT | Graphics.TOP);
			
		graphics.setClip(cx, cy, cwidth, cheight);	
	}
	
	/**
	 * Only positions and stores the text, and paint draws it in state 3. The 112x48 panel goes at
	 * y = 68 when Freddie's row is in the upper half, and at y = 4 otherwise. For example, with
	 * height 7, 7 / 2 = 3, so rows 0 to 3 put it at 68.
	 */
	public void drawHint(String text)
	{
		Cell selected = this.gameState.level.findPieceById(this.gameState.level.freddieIndex);
		int selx = selected.offsetX;
		int sely = selected.offsetY;
		int xpos;
		int ypos;
		int twidth;
		int theight;
		xpos = this.originX + 8;
		ypos = 0;
		twidth = 112;
		theight = 48;
		// Place the hint away from Freddie
		if(sely <= this.gameState.level.height / 2)
			ypos = 68;
		else
			ypos = 4;
		this.textPanel.setText(text, xpos, ypos, twidth, theight);
	}
	
	/**
	 * Chooses the restart list during play, the continue list once level.step is above 0, and
	 * otherwise the main list. It returns the last valid index, e.g. 6 for the restart menu.
	 * Outside state 3, gameState.level must be non-null.
	 */
	public int buildMenu()
	{
		if(this.gameState.state == 3)
			this.menuItems = this.restartMenuItems;
		else
		{
			if(this.gameState.level.step > 0)
				this.menuItems = this.continueMenuItems;
			else
				this.menuItems = this.mainMenuItems;
		}
		
		return this.menuItems.length - 1;
	}
	
	/**
	 * Plays nothing while sound is off, and never queues a sound for later.
	 */
	public void playSound(int soundType)
	{
		if(this.soundOn)
			SoundPlayer.playMelody(soundType);	
	}
	
	/**
	 * The suffix paint appends to the "Sound " menu item.
	 */
	public String soundStatus()
	{
		if(this.soundOn)
			return "is on";
		else
			return "is off";
	}
}
