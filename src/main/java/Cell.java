/**
 * Describes one piece on a grid board. A piece has a shape stored as a byte grid, an offset
 * position, a type code from the TYPE_ constants, and flags for which directions it may move and
 * which items it needs or has collected. The copy constructor gives the copy its own grid, so
 * changes to it leave the original's cells alone. move shifts the offset by one step when that
 * direction is allowed.
 */
public class Cell
{
	public byte[][] grid;
	/**
	 * offsetX and offsetY are the piece's position, changed one step at a time by move.
	 */
	public int offsetX;
	public int offsetY;
	public int height;
	public int width;	
	
	public int id; 
	public int type;
	public int shapeIndex;
	
	public boolean canMoveUp;
	public boolean canMoveDown;
	public boolean canMoveLeft;
	public boolean canMoveRight;
	
	public boolean movable;
	public boolean selectable;
	public boolean needsKeys;
	public boolean needsCakes;
	public boolean keyCollected;
	public boolean cakeCollected;
	public boolean selected;
	
	public static final int TYPE_FREDDIE = 10;
	public static final int TYPE_EXIT = 11;
	public static final int TYPE_BLOCK= 12;
	public static final int TYPE_KEY= 13;
	public static final int TYPE_CAKE = 14;

	public static final int DIR_UP = 1;
	public static final int DIR_DOWN = 2;
	public static final int DIR_LEFT = 3;
	public static final int DIR_RIGHT = 4;
		
	/**
	 * Sets only shape and size; position, type and every flag keep their defaults of zero and
	 * false.
	 */
	public Cell(byte[][] grid, int height, int width)
	{
		this.grid = grid;
		this.height = height;
		this.width = width;
	}
	
	/**
	 * Leaves height, width and the key and cake flags at their defaults.
	 */
	public Cell(int id, byte[][] grid, int type, int shapeIndex, int offsetX, int offsetY, boolean canMoveUp, boolean canMoveDown, boolean canMoveLeft, boolean canMoveRight, boolean movable, boolean selectable)
	{
		this.id = id;
		this.grid = grid;
		this.type = type;
		this.shapeIndex = shapeIndex;
		this.offsetX = offsetX;
		this.offsetY = offsetY;	
		this.canMoveUp = canMoveUp;
		this.canMoveDown = canMoveDown;
		this.canMoveLeft = canMoveLeft;
		this.canMoveRight = canMoveRight;
		this.movable = movable;
		this.selectable = selectable;
	}
	
	/**
	 * selected is not copied, so a copy always starts unselected.
	 */
	public Cell(Cell original) {
		this.id = original.id;
		this.height = original.height;
		this.width = original.width;
		// Every row is sized from the first, so the grid is treated as rectangular; an outer array
		// with no rows would throw here.
		grid = new byte[original.grid.length][original.grid[0].length];
		for(int i=0; i<original.grid.length; i++)
			System.arraycopy(original.grid[i], 0, grid[i], 0, grid[i].length);
		this.type = original.type;
		this.shapeIndex = original.shapeIndex;
		this.offsetX = original.offsetX;
		this.offsetY = original.offsetY;
		this.canMoveUp = original.canMoveUp;
		this.canMoveDown = original.canMoveDown;
		this.canMoveLeft = original.canMoveLeft;
		this.canMoveRight = original.canMoveRight;
		this.movable = original.movable;
		this.selectable = original.selectable;
		this.needsKeys = original.needsKeys;
		this.needsCakes = original.needsCakes;
		this.keyCollected = original.keyCollected;
		this.cakeCollected = original.cakeCollected;
	}
	
	public byte[][] getGrid() {return grid;}
	public int getOffsetX() {return offsetX;}
	public int getOffsetY() {return offsetY;}
	public int getHeight() {return height;}
	public int getWidth() {return width;}
	public int getId() {return id;}
	public void setId(int id) {this.id = id;}
	
	/**
	 * Left and up decrement the offsets, right and down increment them. A direction whose flag is
	 * false, or any value other than DIR_UP to DIR_RIGHT, leaves the piece where it is. For
	 * example, DIR_UP with canMoveUp true turns offsetY 3 into 2.
	 */
	public void move(int direction)
	{
		if(direction == Cell.DIR_LEFT		&& this.canMoveLeft){offsetX--;}
		else if(direction == Cell.DIR_RIGHT && this.canMoveRight){offsetX++;}
		else if(direction == Cell.DIR_UP && this.canMoveUp){offsetY--;}
		else if(direction == Cell.DIR_DOWN && this.canMoveDown){offsetY++;}
	}
}
