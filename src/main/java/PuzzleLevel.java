import java.io.ByteArrayInputStream;
import java.util.Vector;

public class PuzzleLevel {
	public GameEngine model;
	public GameCanvas view;
	public Cell[] allShapes;
	public Cell[] levelShapes;
	public Cell[] sortedShapes; // copy of levelShapes
	// Contains the ids of shapes that have been selected and potentially moved.
	public int selectedIndices[];
	public int maxSelected = 20;
	public int allShapeCount;
	public int levelShapeCount;
	public int sortedCount;
	public int selectedCount = 0; // number of elements in selectedIndices
	public int levelWidth;
	public int levelHeight;
	public int lastDirection;
	public int progress;
	/**
	 * Static, so this is shared by every PuzzleLevel and keeps its value from one level to the
	 * next. If no shape is selectable, it keeps the previous level's value.
	 */
	public static int activeIndex;
 	public static int freddieIndex;
	// Specifies what parts of the board are occupied
	public byte[][] occupancyGrid;
	private TextReader reader;
	private ByteArrayInputStream levelStream;
	public boolean hasKeys;
	public boolean hasCakes;
	public boolean keysRemaining;
	public boolean cakesRemaining;
	public boolean hasExtraShape;
	public int exitIndex;
	public int savedProgress;
	public boolean loaded;

	public PuzzleLevel(GameEngine model, GameCanvas view) {
		this.model = model;
		this.view = view;

		progress = 1;

		// At most 50 shapes can be read from allshapes.txt.
		allShapes = new Cell[50];
		allShapeCount = 0;

		// This capacity limits how many shapes one move can gather.
		selectedIndices = new int[maxSelected];
		selectedCount = 0;

		loadAllShapes();
	}

	public Cell shapeAt(Cell[] shapes, int index) {
		return (Cell)shapes[index];
	}

	/**
	 * Loads all possible shapes using allshapes.txt as a template.
	 */
	public void loadAllShapes() {
		try {
			// Open asset file
			reader = new TextReader(this.getClass().getResourceAsStream("allshapes.txt"));
			String line = new String();
			// Read in sections of data
			while (!reader.endReached) {
				line = reader.readTextLine();

				// Read the dimensions of the next shape
				if (line.equals("size")) {
					int width = reader.readIntLine();
					int height = reader.readIntLine();
					byte[][] shape;
					// Shape grids are indexed [x][y] throughout, column first.
					shape = new byte[width][height];

					line = reader.readTextLine();

					// Read in the structure of the next shape
					if (line.equals("data")) {
						// Copy data char by char in to the 'shape' grid,
						// converting each ASCII digit to its numeric value.
					    for (int y = 0; y < height; y++) {
							// Each data line must hold at least width bytes. The digit '3' (byte
							// 51) becomes 3.
							byte input[] = reader.readLineBytes();
							for (int x = 0; x < width; x++) {
								shape[x][y] = (byte)(input[x] - 48);
							}
						}

						// Create a cell from the data and add it to allShapes list.
						Cell cell = new Cell(shape, height, width);
						allShapes[allShapeCount] = cell;
						allShapeCount++;
					}
				}
			}
			
			reader.close();
			System.gc();
		}
		catch (Exception e) {
			System.out.println("loadAllShapes " + e);
		}
    }

	/**
	 * Loads a level file and dynamically creates the level.
	 * The 'levelShapes' array is populated with the
	 * shapes parsed from the level data.
	 * @param stage The level to load.
	 */
	public void loadLevel(int stage) {
		loaded = false;
		sortedShapes = null;
		levelShapes = null;
		occupancyGrid = null;
		view.sprites = null;
		view.spriteGroup = null;

		// Only the count is reset. allShapes keeps its entries, and the width, height and shape
		// lookups index it directly.
		allShapeCount = 0;
		levelShapeCount = 0;
		sortedCount = 0;
		selectedCount = 0;
		model.tutorial.load(view.langDir);

		try {
			// Holds at most maxSelected (20) shapes. A level with more throws into the catch.
			levelShapes = new Cell[maxSelected];
			hasKeys = false;
			hasCakes = false;
			keysRemaining = false;
			cakesRemaining = false;
			hasExtraShape = false;
			model.canMove = true;
			GameEngine.pendingSelection = false;
			// exitIndex stays -1 if the level has no type 11 shape. In that case a key or cake makes
			// the exit assignments below throw into the catch.
			exitIndex = -1;

			byte[] levelData = TextReader.readResource("level" + stage);
			// Two header bytes (width, height) are followed by four bytes per shape: type, shape
			// index, packed position and flags. A 26-byte file holds (26 - 2) >> 2 = 6 shapes, and
			// trailing bytes short of a full record are ignored.
			int levelSize = (levelData.length - 2) >> 2; // number of shapes in level

		    // Read the level data a byte at a time.
			levelStream = new ByteArrayInputStream(levelData);

			int id = 0, type, index, x1, y1, offset, xo;
			boolean movable, canUp, canDown, canLeft, canRight, selectable;
			byte flags;
			
			xo = 0;
			levelWidth = levelStream.read();
			levelHeight = levelStream.read();
			occupancyGrid = new byte[levelWidth][levelHeight];
			
			for (int i = 0; i < levelSize; i++) {
				// Parse the shape type, indexed as 'index'
				type = (int)levelStream.read();
				index = (int)levelStream.read();
				
				if (type == 10) {
					freddieIndex = i;
				}
				if (type == 11) {
					exitIndex = i;
				}
				if (type == 13) {
					hasKeys = true;
				}
				if (type == 14) {
					hasCakes = true;
				}

				// Parse the x,y position of the shape in the level grid
				offset = (int)levelStream.read();
				// The position is a single byte holding a row-major index, so only the first 256
				// cells can hold a shape's origin. With levelWidth 8, offset 19 gives x 3, y 2.
				x1 = offset % levelWidth;
				y1 = offset / levelWidth;
				
			    // Parse the flags
				flags = (byte)levelStream.read();
				// Bit 0 is movable, bits 1 to 4 allow up, down, left and right, and bit 5 is
				// selectable. For example, 0x23 gives movable, up and selectable.
				movable = (flags & 0x01) == 0x01;
				canUp = (flags & 0x02) == 0x02;
				canDown = (flags & 0x04) == 0x04;
				canLeft = (flags & 0x08) == 0x08;
				canRight = (flags & 0x10) == 0x10;
				selectable = (flags & 0x20) == 0x20;

			    // Add the new shape
				byte[][] shape = shapeAt(allShapes, index).grid;
				
				// Ids are handed out in load order starting at 0, so a shape's id always equals
				// its index in levelShapes. shapesAt, shapeIndexAt, findShape(activeIndex) and
				// view.sprites[id] all depend on this.
				Cell cell = new Cell(id, shape, type, index, x1, y1, canUp, canDown, canLeft, canRight, movable, selectable);
				levelShapes[levelShapeCount] = cell;
				levelShapeCount++;
				// This must come after levelShapeCount++, because placeShape looks the cell up
				// with findShape, which only scans the first levelShapeCount entries.
				placeShape(id, x1, y1);
				id++;
				
				if (levelShapes != null) {
					view.repaint();
					view.serviceRepaints();
				}
			}
 
			model.wantsHint = model.tutorial.containsId(stage);
			model.messageCount = 1;
			model.pendingCount = 25;
			model.messageShown = false;
			view.loadLevel(levelShapes, stage, levelWidth, levelHeight);
			view.centerGrid(levelWidth, levelHeight);
 
 			if (hasKeys) {
				levelShapes[exitIndex].needsKeys = true;
 			}
			
			if (hasCakes) {
				levelShapes[exitIndex].needsCakes = true;
				cakesRemaining = true;
			}

			// Sets the initial activeIndex.
			for (int i = 0; i < levelShapeCount; i++) {
				if (levelShapes[i].selectable) {
					activeIndex = i;
					break;
				}
			}
			
			// activeIndex is the first selectable shape. If that is not Freddie, another
			// selectable shape exists; otherwise the loop looks for one besides freddieIndex.
			if (activeIndex == freddieIndex) {
				for (int i = 0; i < levelShapeCount; i++) {
					if (levelShapes[i].selectable && i != freddieIndex) {
						hasExtraShape = true;
						break;
					}
				}
			} else {
				hasExtraShape = true;
			}

			// Reset frame if necessary
			if (!levelShapes[freddieIndex].selectable) {
				model.animState = 21;
				view.sprites[freddieIndex].setFrameRange(8, 8);
			} else {
				model.animState = 11;
				view.sprites[freddieIndex].setFrameRange(0, 0);
			}
			view.sprites[1].setVisible(true);
		} catch (Exception e) {
			System.out.println("loadLevelShapes " + e);
		}
		
		sortedShapes = levelShapes;
		computeEdgeMap();
		model.levelComplete = false;
		model.exitPending = true;
		model.transitionTimer = 2;
		copyLevelShapes();
		model.showLevelMessage();
		view.barBase = 20;
		
		if (levelShapes != null) {
			view.repaint();
			view.serviceRepaints();
		}
		loaded = true;
	}

	/**
	 * Marks the places on the grid occupied by a shape with the shape's values.
	 * Shapes occupying the same index overwrite previous entries
	 * @param id
	 * @param x
	 * @param y
	 */
	public void placeShape(int id, int x, int y) {
		Cell cell = findShape(id);
		cell.offsetX = x;
		cell.offsetY = y;
		
		int index = cell.shapeIndex;
		
		int shapeWidth = getShapeWidth(index);
		int shapeHeight = getShapeHeight(index);
		for (int sY = 0; sY < shapeHeight; sY++) {
			for (int sX = 0; sX < shapeWidth; sX++) {
				// Overwrite if the grid cell is empty or the shape occupies it
				if (occupancyGrid[sX + x][sY + y] == 0 || cell.grid[sX][sY] != 0) {
					occupancyGrid[sX + x][sY + y] = cell.grid[sX][sY];
				}
			}
		}
	}

	/**
	 * Removes a shape from the occupancy grid.
	 * Sets all elements previously associated with the shape to 0.
	 * @param id
	 */
	public void removeShape(int id) {
		Cell cell = findShape(id);
		
		int index = cell.shapeIndex;
		
		int shapeWidth = getShapeWidth(index);
		int shapeHeight = getShapeHeight(index);
		for (int sY = 0; sY < shapeHeight; sY++) {
			for (int sX = 0; sX < shapeWidth; sX++) {
				// Clears every grid cell under the shape's filled cells, whichever shape wrote it
				// last. Cells under its empty parts are left alone.
				if (cell.grid[sX][sY] > 0) {
					occupancyGrid[sX + cell.offsetX][sY + cell.offsetY] = 0;
				}
			}
		}
	}

	/**
	 * Returns true when the progress has gone past stage 57.
	 * @return isLastStage
	 */
	public boolean isLastStage() {
		// progress of 58 or more counts as the last stage.
		if (progress > 57) {
			return true;
		}
		return false;
	}

	/**
	 * Moves a shape in the given direction relative to the other shapes on the level,
	 * pushing the shapes in its way where they can be moved too.
	 * Directions: 1 up, 2 down, 3 left, 4 right.
	 * @param direction
	 * @return True if the shape can move.
	 */
	public boolean moveShape(int direction, int id) {
		// No shape changes position in this method. It only gathers ids for animateSelected, and
		// canMoveTo leaves the grid as it found it.
		int result;
 
		lastDirection = direction;
		Cell cell = findShape(id);
		int index = cell.shapeIndex;
		
		int shapeWidth = getShapeWidth(index);
		int shapeHeight = getShapeHeight(index);
 
		// Append the cell to the move list
		// This must be done first
		selectedIndices[selectedCount] = id;
		selectedCount++;

		if (canMoveTo(direction, id, cell)) {
			// Adjust the cursor if main shape is moving
			if (activeIndex == freddieIndex) {
				model.beginMove(direction);
			}
			return true;
		}

		// If the shape is blocked by other shapes then those shapes must be
		// moved first (but it might not always be possible to do that)
		if (direction == 1) {
			// result starts at 0 (-1 for a shape that may not move this way), and any blocked
			// filled cell sets it to -1 for good. The scan never breaks early, so every pushable
			// neighbour still gets recorded. Neighbours of type 13 and 14 never set -1, so they do
			// not block a move. Cells beside the shape's empty parts are not probed.
			result = cell.canMoveUp ? 0 : -1;
			for (int x = 0; x < shapeWidth; x++) {
				for (int y = shapeHeight - 1; y >= 0; y--) {
					// If it is at the edge of the map then it cannot move
					if (cell.offsetY > 0) {
						if (cell.grid[x][y] > 0) {
							Vector vector = shapesAt(cell.offsetX + x, cell.offsetY + y - 1, id);
							for (int i = 0; i < vector.size(); i++) {
								int intersectID = ((Integer)vector.elementAt(i)).intValue();
								if (intersectID > -1) { // if it is actually a shape then...
									Cell intersectShape = findShape(intersectID);
									// If this shape is already scheduled for a move then ignore it
									if (!isSelected(intersectID)) {
										// If the intersecting shape is movable then push it too
										if (cell.canMoveUp && intersectShape.movable && intersectShape.canMoveUp) {
											if (moveShape(direction, intersectID)) {
												// Adjust the cursor if main shape is moving
												if (activeIndex == freddieIndex) {
													model.endMove(direction);
												}
											} else {
												result = -1;
											}
										} else if (cell.canMoveUp && intersectShape.type == Cell.TYPE_KEY) {
											// Adjust the cursor if main shape is moving
											if (activeIndex == freddieIndex) {
												model.beginMove(direction);
											}
										} else if (cell.canMoveUp && intersectShape.type == Cell.TYPE_CAKE) {
											// Adjust the cursor if main shape is moving
											if (activeIndex == freddieIndex) {
												model.beginMove(direction);
											}
										} else {
											// Otherwise if the main shape is not movable
											// or the intersection shape is not movable in that direction
											// nothing happened.
											result = -1;
										}
									}
								}
							}
						}
						// If cell is shifted up against edge of map
					} else {
						// then it cannot move.
						result = -1;
					}
				}
			}
			if (result != -1) {
				return true;
			}
	    } else if (direction == 2) {
			result = cell.canMoveDown ? 0 : -1;
			for (int x = 0; x < shapeWidth; x++) {
				for (int y = 0; y < shapeHeight; y++) {
					// If it is at the edge of the map then it cannot move
					if (cell.offsetY + shapeHeight < levelHeight) {
						if (cell.grid[x][y] > 0) {
							Vector vector = shapesAt(cell.offsetX + x, cell.offsetY + y + 1, id);
							for (int i = 0; i < vector.size(); i++) {
								int intersectID = ((Integer)vector.elementAt(i)).intValue();
								if (intersectID > -1) { // if it is actually a shape then...
									Cell intersectShape = findShape(intersectID);
									// If this shape is already scheduled for a move then ignore it
									if (!isSelected(intersectID)) {
										// If the intersecting shape is movable then push it too
										if (cell.canMoveDown && intersectShape.movable && intersectShape.canMoveDown) {
											if (moveShape(direction, intersectID)) {
												// Adjust the cursor if main shape is moving
												if (activeIndex == freddieIndex) {
													model.endMove(direction);
												}
											} else {
												result = -1;
											}
										} else if (cell.canMoveDown && intersectShape.type == Cell.TYPE_KEY) {
											// Adjust the cursor if main shape is moving
											if (activeIndex == freddieIndex) {
												model.beginMove(direction);
											}
										} else if (cell.canMoveDown && intersectShape.type == Cell.TYPE_CAKE) {
											// Adjust the cursor if main shape is moving
											if (activeIndex == freddieIndex) {
												model.beginMove(direction);
											}
										} else {
											// Otherwise if the main shape is not movable
											// or the intersection shape is not movable in that direction
											// nothing happened.
											result = -1;
										}
									}
								}
							}
						}
					// If cell is shifted down against edge of map
					} else {
						// then it cannot move.
						result = -1;
					}
				}
			}
			if (result != -1) {
				return true;
			}
	    } else if (direction == 3) {
			result = cell.canMoveLeft ? 0 : -1;
			for (int x = shapeWidth - 1; x >= 0; x--) {
				for (int y = 0; y < shapeHeight; y++) {
					// If it is at the edge of the map then it cannot move
					if (cell.offsetX > 0) {
						if (cell.grid[x][y] > 0) {
							Vector vector = shapesAt(cell.offsetX + x - 1, cell.offsetY + y, id);
							for (int i = 0; i < vector.size(); i++) {
								int intersectID = ((Integer)vector.elementAt(i)).intValue();
								if (intersectID > -1) { // if it is actually a shape then...
									Cell intersectShape = findShape(intersectID);
									// If this shape is already scheduled for a move then ignore it
									if (!isSelected(intersectID)) {
										// If the intersecting shape is movable then push it too
										if (cell.canMoveLeft && intersectShape.movable && intersectShape.canMoveLeft) {
											if (moveShape(direction, intersectID)) {
												// Adjust the cursor if main shape is moving
												if (activeIndex == freddieIndex) {
													model.endMove(direction);
												}
											} else {
												result = -1;
											}
										} else if (cell.canMoveLeft && intersectShape.type == Cell.TYPE_KEY) {
											// Adjust the cursor if main shape is moving
											if (activeIndex == freddieIndex) {
												model.beginMove(direction);
											}
										} else if (cell.canMoveLeft && intersectShape.type == Cell.TYPE_CAKE) {
											// Adjust the cursor if main shape is moving
											if (activeIndex == freddieIndex) {
												model.beginMove(direction);
											}
										} else {
											// Otherwise if the main shape is not movable
											// or the intersection shape is not movable in that direction
											// nothing happened.
											result = -1;
										}
									}
								}
							}
						}
					// If cell is shifted against the left edge of the map
					} else {
						// then it cannot move.
						result = -1;
					}
				}
			}
			if (result != -1) {
				return true;
			}
	    } else if (direction == 4) {
			result = cell.canMoveRight ? 0 : -1;
			for (int x = 0; x < shapeWidth; x++) {
				for (int y = 0; y < shapeHeight; y++) {
					// If it is at the edge of the map then it cannot move
					if (cell.offsetX + shapeWidth < levelWidth) {
						if (cell.grid[x][y] > 0) {
							Vector vector = shapesAt(cell.offsetX + x + 1, cell.offsetY + y, id);
							for (int i = 0; i < vector.size(); i++) {
								int intersectID = ((Integer)vector.elementAt(i)).intValue();
								if (intersectID > -1) { // if it is actually a shape then...
									Cell intersectShape = findShape(intersectID);
									// If this shape is already scheduled for a move then ignore it
									if (!isSelected(intersectID)) {
										// If the intersecting shape is movable then push it too
										if (cell.canMoveRight && intersectShape.movable && intersectShape.canMoveRight) {
											if (moveShape(direction, intersectID)) {
												// Adjust the cursor if main shape is moving
												if (activeIndex == freddieIndex) {
													model.endMove(direction);
												}
											} else {
												result = -1;
											}
										} else if (cell.canMoveRight && intersectShape.type == Cell.TYPE_KEY) {
											// Adjust the cursor if main shape is moving
											if (activeIndex == freddieIndex) {
												model.beginMove(direction);
											}
										} else if (cell.canMoveRight && intersectShape.type == Cell.TYPE_CAKE) {
											// Adjust the cursor if main shape is moving
											if (activeIndex == freddieIndex) {
												model.beginMove(direction);
											}
										} else {
											// Otherwise if the main shape is not movable
											// or the intersection shape is not movable in that direction
											// nothing happened.
											result = -1;
										}
									}
								}
							}
						}
					// If cell is shifted against the right edge
					} else {
						// then it cannot move.
						result = -1;
					}
				}
			}
			if (result != -1) {
				return true;
			}
	    }
	    return false;
	}
 
	/**
	 * Advances all selected shapes in the given direction, updates their
	 * sprites and the occupancy grid, and collects the keys and cakes that
	 * Freddie has reached.
	 */
	public void animateSelected(int direction) {
		// Remove from occupancyGrid
		for (int i = 0; i < selectedCount; i++) {
			removeShape(selectedIndices[i]);
		}
		
		for (int i = 0; i < selectedCount; i++) {
			int id = selectedIndices[i];
			Cell cell = findShape(id);

			cell.move(direction);
			// Keep the sprite in step with the shape
			if (cell.type == Cell.TYPE_FREDDIE) {
				// Grid cells are 16 pixels, so x 3 is drawn at 48. The type 10 shape is drawn one
				// pixel higher.
				view.sprites[id].moveTo(cell.offsetX * 16, 
						(cell.offsetY * 16) - 1);
			} else {
				view.sprites[id].moveTo(cell.offsetX * 16, 
						cell.offsetY * 16);
			}

			// Add to occupancyGrid
			placeShape(id, cell.offsetX, cell.offsetY);
		}
		
		if (hasKeys) {
			Cell exit = findExit();
			if (exit.needsKeys) {
				Cell freddie = findFreddie();
				
				// A key is collected when Freddie stands exactly on its origin.
				// Once every key is collected, hasKeys turns false and this check stops
				// running.
				for (int i = 0; i < levelShapeCount; i++) {
					Cell cell = levelShapes[i];
					
					if (cell.type == Cell.TYPE_KEY && 
							cell.offsetX == freddie.offsetX && cell.offsetY == freddie.offsetY) {
						cell.keyCollected = true;
						view.sprites[i].setFrame(1);
						
						if (allKeysCollected()) {
							hasKeys = false;
							exit.needsKeys = false;
							keysRemaining = false;
						}
					}
				}
			}
		}
		
		if (hasCakes) {
			Cell exit = findExit();
			if (exit.needsCakes) {
				Cell freddie = findFreddie();
				
				// Same rule as above for cakes and hasCakes.
				for (int i = 0; i < levelShapeCount; i++) {
					Cell cell = levelShapes[i];
					
					if (cell.type == Cell.TYPE_CAKE && 
							cell.offsetX == freddie.offsetX && cell.offsetY == freddie.offsetY) {
						cell.cakeCollected = true;
						view.sprites[i].setFrame(1);
						
						if (allCakesCollected()) {
							hasCakes = false;
							exit.needsCakes = false;
							cakesRemaining = false;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns true if all keys on the level are collected.
	 * @return
	 */
	public boolean allKeysCollected() {
		// Also returns true when the level has no key.
		for (int i = 0; i < levelShapeCount; i++) {
			Cell cell = levelShapes[i];
			if (cell.type == Cell.TYPE_KEY && 
					!cell.keyCollected)
				return false;
		}
		
		return true;
	}

	/**
	 * Returns true if all cakes on the level are collected.
	 * @return
	 */
	public boolean allCakesCollected() {
		// Also returns true when the level has no cake.
		for (int i = 0; i < levelShapeCount; i++) {
			Cell cell = levelShapes[i];
			if (cell.type == Cell.TYPE_CAKE &&
					!cell.cakeCollected)
				return false;
		}
		
		return true;
	}

	/**
	 * Determines if a shape can move one cell in the given direction
	 * without leaving the level or overlapping another shape.
	 * 
	 * @param direction
	 * @param id
	 * @param cell
	 * @return
	 */
	public boolean canMoveTo(int direction, int id, Cell cell) {
		int index = cell.shapeIndex;
		
		int shapeWidth = getShapeWidth(index);
		int shapeHeight = getShapeHeight(index);
 
		// The shape must be allowed to move in this direction
		if ((direction == 1 && !cell.canMoveUp) ||
				(direction == 2 && !cell.canMoveDown) ||
				(direction == 3 && !cell.canMoveLeft) ||
				(direction == 4 && !cell.canMoveRight)) {
			return false;
		}
		// Calculate the position to test
		int testCellX = cell.offsetX;
		int testCellY = cell.offsetY;
		switch(direction) {
		case 1:
			testCellY--;
			break;
		case 2:
			testCellY++;
			break;
		case 3:
			testCellX--;
			break;
		case 4:
			testCellX++;
			break;
		}
			
		// Check for edge boundaries
	    int edgeX = testCellX + shapeWidth;
		// Bounds are checked before the grid is read, so the overlap loop never indexes outside
		// occupancyGrid. edgeX is exclusive: a width-3 shape at x 5 still fits a width-8 level,
		// since 5 + 3 = 8.
		if (testCellX < 0 || testCellY < 0 || 
				edgeX > levelWidth || testCellY + shapeHeight > levelHeight) {
			return false;
		}
 
		// Freddie may move onto the position of shape 0 without a collision test
		if (id == freddieIndex && testCellX == findShape(0).offsetX && testCellY == findShape(0).offsetY) {
			return true;
		}

		boolean canMove = true;
		// The shape must not overlap any other shape at the new position

		// Take the shape off the grid while testing
	    removeShape(id);
		
		for (int i = testCellX, j = 0; i < edgeX; i++, j++) {
			for (int k = testCellY, l = 0; k < testCellY + shapeHeight; k++, l++) {
				if (occupancyGrid[i][k] > 0 && cell.grid[j][l] > 0) {
					canMove = false;
					break;
				}
			}
			if (!canMove) {
				break;
			}
		}
		
		// Put the shape back to its original place
		placeShape(id, cell.offsetX, cell.offsetY);
		
		return canMove;
	}
 
	/**
	 * Returns the 'levelShapes' object associated with id.
	 * @param id
	 * @return
	 */
 	public Cell findShape(int id) {
		for (int i = 0; i < levelShapeCount; i++) {
			Cell cell = (Cell)levelShapes[i];
			if (cell.id == id) {
				return cell;
			}
		}
		return null;
	}
	
	public Cell findExit() {
		for (int i = 0; i < levelShapeCount; i++) {
			Cell cell = (Cell)levelShapes[i];
			if (cell.type == Cell.TYPE_EXIT) {
				return cell;
			}
		}
		return null;
	}
 
 	public Cell findFreddie() {
		for (int i = 0; i < levelShapeCount; i++) {
			Cell cell = (Cell)levelShapes[i];
			if (cell.type == Cell.TYPE_FREDDIE) {
				return cell;
			}
		}
		return null;
	}
 
 	/**
	 * Finds and selects the next selectable shape found outwards from the active cell.
	 * @param direction
	 */
	public void selectNextShape(int direction) {
		Cell cell = (Cell)levelShapes[activeIndex];
		int index = cell.shapeIndex;
		
		int shapeWidth = getShapeWidth(index);
		int shapeHeight = getShapeHeight(index);
 
		// Always search from the center of the cell
		int x = cell.offsetX + (shapeWidth / 2);
		int y = cell.offsetY + (shapeHeight / 2);
 
		// Search outwards from center
		int i, j, cellID = 0, x1 = 0, y1 = 0;
		boolean found = false;
		if (direction == 1) {
			y--;
			// Widen the search sideways up to the level size
			for (i = 0; i < levelWidth; i++) {
				// j runs down to -1 so that the sideways test at j + 1 still covers row 0.
				// shapeIndexAt returns -1 outside the grid.
				for (j = cell.offsetY - 1; j >= -1; j--) {
					// Search straight up first
					if (i == 0 && shapeIndexAt(x, j, activeIndex) != -1) {
						cellID = shapeIndexAt(x, j, activeIndex);
						// If cell is selectable
						if (levelShapes[cellID].selectable) {
							// Make it the active cell
							activeIndex = cellID;
							computeEdgeMap();
							return; 
						}
					}
				
					// Search up and sideways
					if (!found) {
						// At each widening step i the left column is tried before the right. found
						// keeps the first selectable hit.
						if (shapeIndexAt(x - i, j + 1, activeIndex) != -1) {
							cellID = shapeIndexAt(x - i, j + 1, activeIndex);
							// If cell is selectable
							if (levelShapes[cellID].selectable) {
								x1 = x - i;
								y1 = j + 1;
								found = true;
							}
						}
						if (!found && shapeIndexAt(x + i, j + 1, activeIndex) != -1) {
							cellID = shapeIndexAt(x + i, j + 1, activeIndex);
							// If cell is selectable
							if (levelShapes[cellID].selectable) {
								x1 = x + i;
								y1 = j + 1;
								found = true;
							}
						}
					}
				}
				// Terminate search on first successful diagonal match
				if (found) {
					activeIndex = shapeIndexAt(x1, y1, activeIndex);
					computeEdgeMap();
					return; 
				}
			}
	    } else if (direction == 2) {
			y++;
			// Widen the search sideways up to the level size
			for (i = 0; i < levelWidth; i++) {
				
				for (j = cell.offsetY + shapeHeight; j < levelHeight + 1; j++) {
					// Search straight down first
					if (i == 0 && shapeIndexAt(x, j, activeIndex) != -1) {
						cellID = shapeIndexAt(x, j, activeIndex);
						// If cell is selectable
						if (levelShapes[cellID].selectable) {
							// Make it the active cell
							activeIndex = shapeIndexAt(x, j, activeIndex);
							computeEdgeMap();
							return; 
						}
					}
				
					// Search down and sideways
					if (!found) {
						if (shapeIndexAt(x + i, j - 1, activeIndex) != -1) {
							cellID = shapeIndexAt(x + i, j - 1, activeIndex);
							// If cell is selectable
							if (levelShapes[cellID].selectable) {
								x1 = x + i;
								y1 = j - 1;
								found = true;
							}
						}
						if (!found && shapeIndexAt(x - i, j - 1, activeIndex) != -1) {
							cellID = shapeIndexAt(x - i, j - 1, activeIndex);
							// If cell is selectable
							if (levelShapes[cellID].selectable) {
								x1 = x - i;
								y1 = j - 1;
								found = true;
							}
						}
					}
				}
				// Terminate search on first successful diagonal match
				if (found) {
					activeIndex = shapeIndexAt(x1, y1, activeIndex);
					computeEdgeMap();
					return; 
				}
			}
	    } else if (direction == 3) {
			x--;
			// Widen the search sideways up to the level size
			for (i = 0; i < levelHeight; i++) {
				
				for (j = cell.offsetX - 1; j >= -1; j--) {
					// Search straight left first
					if (i == 0 && shapeIndexAt(j, y, activeIndex) != -1) {
						cellID = shapeIndexAt(j, y, activeIndex);
						// If cell is selectable
						if (levelShapes[cellID].selectable) {
							// Make it the active cell
							activeIndex = shapeIndexAt(j, y, activeIndex);
							computeEdgeMap();
							return; 
						}
					}
				
					// Search left and sideways
					if (!found) {
						if (shapeIndexAt(j + 1, y + i, activeIndex) != -1) {
							cellID = shapeIndexAt(j + 1, y + i, activeIndex);
							// If cell is selectable
							if (levelShapes[cellID].selectable) {
								x1 = j + 1;
								y1 = y + i;
								found = true;
							}
						}
						if (!found && shapeIndexAt(j + 1, y - i, activeIndex) != -1) {
							cellID = shapeIndexAt(j + 1, y - i, activeIndex);
							// If cell is selectable
							if (levelShapes[cellID].selectable) {
								x1 = j + 1;
								y1 = y - i;
								found = true;
							}
						}
					}
				}
				// Terminate search on first successful diagonal match
				if (found) {
					activeIndex = shapeIndexAt(x1, y1, activeIndex);
					computeEdgeMap();
					return; 
				}
			}
	    } else if (direction == 4) {
			x++;
			// Widen the search sideways up to the level size
			for (i = 0; i < levelHeight; i++) {

				for (j = cell.offsetX + shapeWidth; j <= levelWidth; j++) {
					// Search straight right first
					if (shapeIndexAt(j, y, activeIndex) != -1) {
						cellID = shapeIndexAt(j, y, activeIndex);
						// If cell is selectable
						if (levelShapes[cellID].selectable) {
							// Make it the active cell
							activeIndex = shapeIndexAt(j, y, activeIndex);
							computeEdgeMap();
							return; 
						}
					}
				
					// Search right and sideways
					if (!found) {
						if (shapeIndexAt(j - 1, y + i, activeIndex) != -1) {
							cellID = shapeIndexAt(j - 1, y + i, activeIndex);
							// If cell is selectable
							if (levelShapes[cellID].selectable) {
								x1 = j - 1;
								y1 = y + i;
								found = true;
							}
						}
						if (!found && shapeIndexAt(j - 1, y - i, activeIndex) != -1) {
							cellID = shapeIndexAt(j - 1, y - i, activeIndex);
							// If cell is selectable
							if (levelShapes[cellID].selectable) {
								x1 = j - 1;
								y1 = y - i;
								found = true;
							}
						}
					}
				}
				// Terminate search on first successful diagonal match
				if (found) {
					activeIndex = shapeIndexAt(x1, y1, activeIndex);
					computeEdgeMap();
					return; 
				}
			}
	    }
	}
 
	/**
	 * Returns all the shapes that occupy a given coordinate
	 * but can skip a particular shape by its index.
	 * 
	 * @param x
	 * @param y
	 * @param ignoreID
	 * @return
	 */
	public Vector shapesAt(int x, int y, int ignoreID) {
		Vector shapeIDs = new Vector();
		// Coordinates outside the grid give an empty vector, so callers may probe one step past an
		// edge.
		if (0 <= x && x < levelWidth && 0 <= y && y < levelHeight) { 
			for (int i = 0; i < levelShapeCount; i++) {
				Cell cell = (Cell)levelShapes[i];
				int index = cell.shapeIndex;
				
				int shapeWidth = getShapeWidth(index);
				int shapeHeight = getShapeHeight(index);
	
				// Test for intersection
				if (i != ignoreID && cell.offsetX <= x && 
						x < cell.offsetX + shapeWidth && cell.offsetY <= y && 
						y < cell.offsetY + shapeHeight) {
					// X and Y take the offset of the shape into account
					if (cell.grid[x - cell.offsetX][y - cell.offsetY] > 0) {
						shapeIDs.addElement(new Integer(i));
					}
				}
			}
		}
		return shapeIDs;
	}
 
	/**
	 * Returns the first match in array order. Returns -1 when no filled cell covers the point or
	 * the point lies outside the grid.
	 */
	public int shapeIndexAt(int x, int y, int ignoreID) {
		if (0 <= x && x < levelWidth && 0 <= y && y < levelHeight) { 
			for (int i = 0; i < levelShapeCount; i++) {
				Cell cell = (Cell)levelShapes[i];
				int index = cell.shapeIndex;
				
				int shapeWidth = getShapeWidth(index);
				int shapeHeight = getShapeHeight(index);
	
				// Test for intersection
				if (i != ignoreID && cell.offsetX <= x && 
						x < cell.offsetX + shapeWidth && cell.offsetY <= y && 
						y < cell.offsetY + shapeHeight) {
					// X and Y take the offset of the shape into account
					if (cell.grid[x - cell.offsetX][y - cell.offsetY] > 0) {
						return i;
					}
				}
			}
		}
		return -1;
	}
 
    public int getShapeWidth(int index) {
    	return allShapes[index].width;
    }

    public int getShapeHeight(int index) {
    	return allShapes[index].height;
    }
 
	public boolean isSelected(int id) {
		for (int i = 0; i < selectedCount; i++) {
			if (id == selectedIndices[i]) {
				return true;
			}
		}
		return false;
	}
 
	public void clearSelection() {
		selectedIndices = null;
		// A fresh array rather than zeroed entries; only selectedCount decides which entries are
		// live.
		selectedIndices = new int[maxSelected];
		selectedCount = 0;
	}
 
    public void adjustProgress(boolean increase) {
    	if (increase) {
    		progress++;
    	} else if(progress != 1) {
    		progress--;
    	}
    }
	
	/**
	 * Compute the 2D array mapData containing the border edge information
	 * of the active shape (north, south, west, east per cell).
	 */
	public int[][][] computeEdgeMap() {
		// activeIndex is an array index but is used as an id here; the two match because ids
		// follow load order.
		Cell cell = findShape(activeIndex);
		int index = cell.shapeIndex;
		
		int shapeWidth = getShapeWidth(index);
		int shapeHeight = getShapeHeight(index);
		
		// For each cell, [0] is north, [1] south, [2] west and [3] east. A value of 1 means that
		// side borders empty space or the bounding box. In a filled 2x1 shape the left cell gets
		// 1,1,1,0 and the right cell 1,1,0,1.
		int[][][] edgeMap = new int[shapeWidth][shapeHeight][4];

		for (int i = 0; i < shapeHeight; i++) {
			for (int j = 0; j < shapeWidth; j++) {
				// Set empty space to (0,0,0,0)
				if (cell.grid[j][i] == 0) {
					edgeMap[j][i][0] = 0;
					edgeMap[j][i][1] = 0;
					edgeMap[j][i][2] = 0;
					edgeMap[j][i][3] = 0;
				// If shape exists at position
				} else if (cell.grid[j][i] > 0) {
					// A side is an edge when the neighbouring cell is empty
					if (i - 1 >= 0) {
						if (cell.grid[j][i - 1] == 0) {
							edgeMap[j][i][0] = 1;
						} else {
							edgeMap[j][i][0] = 0;
						}
					} else {
						// If the cell is on the top edge
						edgeMap[j][i][0] = 1;
					}
					
					if (i + 1 < shapeHeight) {
						if (cell.grid[j][i + 1] == 0) {
							edgeMap[j][i][1] = 1;
						} else {
							edgeMap[j][i][1] = 0;
						}
					} else {
						// If the cell is on the bottom edge
						edgeMap[j][i][1] = 1;
					}
					
					if (j - 1 >= 0) {
						if (cell.grid[j - 1][i] == 0) {
							edgeMap[j][i][2] = 1;
						} else {
							edgeMap[j][i][2] = 0;
						}
					} else {
						// If the cell is on the left edge
						edgeMap[j][i][2] = 1;
					}
					
					if (j + 1 < shapeWidth) {
						if (cell.grid[j + 1][i] == 0) {
							edgeMap[j][i][3] = 1;
						} else {
							edgeMap[j][i][3] = 0;
						}
					} else {
						// If the cell is on the right edge
						edgeMap[j][i][3] = 1;
					}
				}
			}
		}
		
		view.mapData = edgeMap;
		return edgeMap;
	}
	
	/**
	 * Tests if another shape lies next to the active shape in a direction
	 * or inside the active shape's empty cells.
	 * @param direction
	 * @return
	 */
	public boolean hasAdjacentShape(int direction) {
		Cell cell = (Cell)levelShapes[activeIndex];
		int index = cell.shapeIndex;
		
		int shapeWidth = getShapeWidth(index);
		int shapeHeight = getShapeHeight(index);

		// Check the side of the shape facing the direction
		if (direction == 1) {
			// Check all x coordinates for a shape on the top of the selected shape
			for (int i = 0; i < shapeWidth; i++) {
				// The whole bounding-box side is probed, including columns where the active shape
				// itself is empty.
				int ID = shapeIndexAt(cell.offsetX + i, cell.offsetY - 1, this.activeIndex);
				
				if (ID > -1) {
					return true;
				}
			}
		} else if (direction == 2) {
			// Check all x coordinates for a shape on the bottom of the selected shape
			for (int i = 0; i < shapeWidth; i++) {
				int ID = shapeIndexAt(cell.offsetX + i, cell.offsetY + shapeHeight, this.activeIndex);
				
				if (ID > -1) {
					return true;
				}
			}
		} else if (direction == 3) {
			// Check all y coordinates for a shape on the left of the selected shape
			for (int i = 0; i < shapeHeight; i++) {
				int ID = shapeIndexAt(cell.offsetX - 1, cell.offsetY + i, this.activeIndex);
				
				if (ID > -1) {
					return true;
				}
			}
		} else if (direction == 4) {
			// Check all y coordinates for a shape on the right of the selected shape
			for (int i = 0; i < shapeHeight; i++) {
				int ID = shapeIndexAt(cell.offsetX + shapeWidth, cell.offsetY + i, this.activeIndex);
				
				if (ID > -1) {
					return true;
				}
			}
		}
		
		// Also check the shape's empty cells
		for (int yTest = 0; yTest < shapeHeight; yTest++) {
            for (int xTest = 0; xTest < shapeWidth; xTest++) {
            	if (cell.grid[xTest][yTest] == 0) {
            		if (shapeIndexAt(cell.offsetX + xTest, cell.offsetY + yTest, this.activeIndex) > -1) {
      					return true;
            		}
            	}
            }
        }

		return false;
	}
	
	/**
	 * Copies the level shapes into sortedShapes.
	 */
	public void copyLevelShapes() {
		// The array is sized exactly to the count and shares the same Cell objects, so changes to
		// a cell show in both arrays.
		sortedShapes = new Cell[levelShapeCount];
		sortedCount = 0;
		for (int i = 0; i < levelShapeCount; i++) {
			sortedShapes[sortedCount] = levelShapes[i];
			sortedCount++;
		}
	}
}
