/**
 * Holds a byte grid placed at offsetX/offsetY. move shifts that offset by one unit, but only in
 * the directions whose canMove flag is set.
 */
public class Cell
{
	public byte[][] grid;
	public int offsetX;
	public int offsetY;
	public int height;
	public int width;	
	
	public int id; 
	public int spanY;
	public int spanX;
	
	public boolean canMoveUp;
	public boolean canMoveDown;
	public boolean canMoveLeft;
	public boolean canMoveRight;
	
	public boolean initFlagFirst;
	public boolean initFlagSecond;
	public boolean stateFlagFirst;
	public boolean stateFlagSecond;
	public boolean stateFlagThird;
	public boolean stateFlagFourth;
	public boolean selected;
	
	public static final int TYPE_TEN = 10;
	public static final int TYPE_ELEVEN = 11;
	public static final int TYPE_TWELVE= 12;
	public static final int TYPE_THIRTEEN= 13;
	public static final int TYPE_FOURTEEN = 14;

	public static final int DIR_UP = 1;
	public static final int DIR_DOWN = 2;
	public static final int DIR_LEFT = 3;
	public static final int DIR_RIGHT = 4;
		
	public Cell(byte[][] grid, int ten, int eleven)
	{
		this.grid = grid;
		this.height = ten;
		this.width = eleven;
	}
	
	public Cell(int id, byte[][] grid, int spanY, int spanX, int offsetX, int offsetY, boolean canMoveUp, boolean canMoveDown, boolean canMoveLeft, boolean canMoveRight, boolean initFlagFirst, boolean initFlagSecond)
	{
		this.id = id;
		this.grid = grid;
		this.spanY = spanY;
		this.spanX = spanX;
		this.offsetX = offsetX;
		this.offsetY = offsetY;	
		this.canMoveUp = canMoveUp;
		this.canMoveDown = canMoveDown;
		this.canMoveLeft = canMoveLeft;
		this.canMoveRight = canMoveRight;
		this.initFlagFirst = initFlagFirst;
		this.initFlagSecond = initFlagSecond;
	}
	
	/**
	 * Makes a deep copy, so later edits to this grid do not reach the original. The grid must be
	 * non-empty, and every row must be at least as long as row 0, because all row lengths are
	 * taken from row 0.
	 */
	public Cell(Cell original) {
		this.id = original.id;
		this.height = original.height;
		this.width = original.width;
		grid = new byte[original.grid.length][original.grid[0].length];
		for(int i=0; i<original.grid.length; i++)
			System.arraycopy(original.grid[i], 0, grid[i], 0, grid[i].length);
		this.spanY = original.spanY;
		this.spanX = original.spanX;
		this.offsetX = original.offsetX;
		this.offsetY = original.offsetY;
		this.canMoveUp = original.canMoveUp;
		this.canMoveDown = original.canMoveDown;
		this.canMoveLeft = original.canMoveLeft;
		this.canMoveRight = original.canMoveRight;
		this.initFlagFirst = original.initFlagFirst;
		this.initFlagSecond = original.initFlagSecond;
		this.stateFlagFirst = original.stateFlagFirst;
		this.stateFlagSecond = original.stateFlagSecond;
		this.stateFlagThird = original.stateFlagThird;
		this.stateFlagFourth = original.stateFlagFourth;
	}
	
	public byte[][] getGrid() {return grid;}
	public int getOffsetX() {return offsetX;}
	public int getOffsetY() {return offsetY;}
	public int getHeight() {return height;}
	public int getWidth() {return width;}
	public int getId() {return id;}
	public void setId(int id) {this.id = id;}
	
	/**
	 * Moves by exactly one unit. UP lowers offsetY and LEFT lowers offsetX. A disabled direction,
	 * or any value other than the DIR constants, leaves the offset unchanged.
	 */
	public void move(int direction)
	{
		if(direction == Cell.DIR_LEFT		&& this.canMoveLeft){offsetX--;}
		else if(direction == Cell.DIR_RIGHT && this.canMoveRight){offsetX++;}
		else if(direction == Cell.DIR_UP && this.canMoveUp){offsetY--;}
		else if(direction == Cell.DIR_DOWN && this.canMoveDown){offsetY++;}
	}
}
