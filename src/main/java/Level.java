/*
 * Holds one puzzle level: a library of shape bitmaps read once from a text resource, the pieces
 * read from a binary level resource, and a byte grid of occupied cells indexed [x][y]. loadLevel
 * builds the pieces, stamps each into grid with placePiece, and saves a copy with saveSnapshot. A
 * move is tried with tryMove, which pushes neighbouring pieces recursively and records every piece
 * involved in changedPieces. refreshPieces then clears, shifts and re-stamps those pieces and
 * marks key and cake pieces found under Freddie. changedPieces keeps growing until clearChanged
 * empties it, and commitPieces rebuilds pieces from the snapshot.
 */
import java.io.ByteArrayInputStream;
import java.util.Vector;

public class Level {
    public GameLoop game;
    public GameScreen board;
    /**
     * Shape library filled by loadShapes in file order; the second byte of each level record is an
     * index into it.
     */
    public Vector shapes;
    /**
     * Live pieces of the current level, null until loadLevel runs; a piece's id matches its index
     * here.
     */
    public Vector pieces;
    /**
     * Copies made by saveSnapshot. commitPieces reads them to rebuild pieces, and
     * findSnapshotExitPiece searches them.
     */
    public Vector snapshot;
    /**
     * Integer ids of pieces taking part in the current move. tryMove appends to it, isChanged
     * reads it and refreshPieces moves every entry.
     */
    public Vector changedPieces;
    public int step;
    public int width;
    public int height;
    public int selectedIndex;
    /**
     * Last direction given to tryMove: 1 up, 2 down, 3 left, 4 right, as canMovePiece shifts the
     * offset.
     */
    public int moveDirection;
    /**
     * Kept between 1 and 58 by adjustScale.
     */
    public int scale;
    /**
     * Index of the last piece read with type 10; sprites and animation for Freddie are looked up
     * through it.
     */
    public int freddieIndex;
    /**
     * Index of the last type-11 piece read, or -1 when there is none.
     */
    public int exitIndex;
    public int spare;
    /**
     * Occupancy grid, width by height, first index x. Each cell holds the value of the last solid
     * piece cell stamped there, 0 when empty.
     */
    public byte[][] grid;
    private TextReader reader;
    private ByteArrayInputStream stream;
    public boolean hasKeys;
    public boolean hasCakes;
    public boolean keysRemaining;
    public boolean cakesRemaining;
    /**
     * True when some selectable piece other than Freddie exists, as worked out at the end of
     * loadLevel.
     */
    public boolean multiplePieces;
    /**
     * Lower and upper bounds of scale, matching the limits adjustScale and isScaleOverMax test.
     */
    public static final int MIN_SCALE = 1;
    public static final int MAX_SCALE = 58;

    /**
     * Loads the shape library at once, because loadLevel needs it to build pieces.
     */
    public Level(GameLoop game, GameScreen board) {
        this.game = game;
        this.board = board;
        scale = 1;
        shapes = new Vector();
        changedPieces = new Vector();
        loadShapes();
    }

    /**
     * Casts the element at index to Cell; an index out of range throws
     * ArrayIndexOutOfBoundsException.
     */
    public Cell getPiece(Vector list, int index) {
        return (Cell) list.elementAt(index);
    }

    public int getStep() {
        return step;
    }

    public void setStep(int value) {
        step = value;
    }

    /**
     * Accepts every byte value.
     */
    public boolean accepts(byte b) {
        return true;
    }

    /**
     * Reads a text resource made of blocks: a "size" line, two integer lines for the width and the
     * height, a "data" line, then one text line per row of digits. Lines outside a block are
     * skipped. A block with "size" but no "data" header consumes its sizes and adds no shape, so
     * every later shape index moves down by one.
     */
    public void loadShapes() {
        try {
            reader = new TextReader(getClass().getResourceAsStream("allshapes.txt"));
            String line = new String();
            while (!reader.endReached) {
                line = reader.readTextLine();
                if (line.equals("size")) {
                    int w = reader.readIntLine();
                    int h = reader.readIntLine();
                    // Indexed [x][y]: the outer index runs across a text line and the inner index
                    // counts lines.
                    byte[][] data = new byte[w][h];
                    line = reader.readTextLine();
                    if (line.equals("data")) {
                        for (int col = 0; col < h; col++) {
                            byte[] row = reader.readLineBytes();
                            for (int r = 0; r < w; r++) {
                                // Subtracting 48 turns an ASCII digit into its value, so '0' gives
                                // 0 and '3' gives 3. A line "0110" with w 4 stores 0, 1, 1, 0 at x
                                // 0 to 3 of that row.
                                data[r][col] = (byte)(row[r] - 48);
                            }
                        }
                        Cell piece = new Cell(data, w, h);
                        shapes.addElement(piece);
                    }
                }
            }
            // Closing the reader and dropping the last line before System.gc frees the text
            // buffers before a level is loaded.
            reader.close();
            line = null;
            System.gc();
        } catch (Exception e) {
            // ignored
        }
    }

    public boolean isOne(int value) {
        return value == 1;
    }

    /**
     * Rebuilds every piece, the grid and the selection for the given level number. The work inside
     * the try stops at the first exception, but the steps after it always run: snapshot, neighbour
     * flags, game timers and the tutorial hint.
     */
    public void loadLevel(int levelNum) {
        // Old level references are dropped before System.gc so the previous level can be reclaimed
        // before the new one is allocated.
        snapshot = null;
        pieces = null;
        grid = null;
        game.tutorial = null;
        System.gc();
        // A fresh TutorialData is created from board.assetDir on every load, before the try.
        game.tutorial = new TutorialData(board.assetDir);
        try {
            pieces = new Vector();
            // Collection state is reset so nothing carries over from the previous level.
            hasKeys = false;
            hasCakes = false;
            this.keysRemaining = false;
            cakesRemaining = false;
            multiplePieces = false;
            game.primaryMode = true;
            game.altMode = false;
            // -1 means no type-11 piece was read. If a level has type 13 or 14 but no type 11, the
            // later elementAt(exitIndex) throws, and the catch skips the rest of the setup.
            exitIndex = -1;
            // Layout: two header bytes for width and height, then one four-byte record per piece.
            byte[] data = TextReader.readResource("level" + levelNum);
            // Subtracting the two header bytes and dividing by four gives the piece count. A
            // 42-byte resource gives (42 - 2) >> 2 = 10 pieces; leftover bytes below a full record
            // are ignored.
            int count = (data.length - 2) >> 2;
            stream = new ByteArrayInputStream(data);
            int id = 0;
            int i;
            int type;
            int shapeIdx;
            int position;
            int rotation;
            byte moveMask;
            // ByteArrayInputStream.read returns 0 to 255, so width and height are unsigned single
            // bytes.
            width = stream.read();
            height = stream.read();
            grid = new byte[width][height];
            for (i = 0; i < count; i++) {
                // Each record is type, shape index, position and a flag byte, read in that order.
                type = stream.read();
                shapeIdx = stream.read();
                if (type == 10) {
                    freddieIndex = id;
                }
                if (type == 11) {
                    exitIndex = id;
                }
                if (type == 13) {
                    hasKeys = true;
                }
                if (type == 14) {
                    hasCakes = true;
                }
                // A single byte encodes the cell in row-major order. With width 10, position 23
                // gives x = 3 and y = 2; no cell past 255 can be addressed.
                position = stream.read();
                int x = position % width;
                int y = position / width;
                rotation = stream.read();
                // The fourth byte is a bit mask: bits 0 to 3 allow moves up, down, left and right,
                // and bits 4 and 5 become the last two Cell arguments.
                moveMask = (byte)rotation;
                boolean cUp = (moveMask & 1) == 1;
                boolean cDown = (moveMask & 2) == 2;
                boolean cLeft = (moveMask & 4) == 4;
                boolean cRight = (moveMask & 8) == 8;
                boolean diC = (moveMask & 0x10) == 16;
                boolean miC = (moveMask & 0x20) == 32;
                // The piece takes its cell data from the shape library, so the shape index must be
                // below shapes.size().
                byte[][] shapeData = getPiece(shapes, shapeIdx).getGrid();
                Cell piece = new Cell(id, shapeData, type, shapeIdx, x, y, cUp, cDown, cLeft, cRight, diC, miC);
                pieces.addElement(piece);
                // Pieces are stamped in read order. Where two overlap, placePiece lets the later
                // solid cell win.
                placePiece(id, x, y);
                // Ids are handed out in read order, so each piece's id equals its position in
                // pieces. getPiecesAt, pieceIndexAt, computeNeighbors, commitPieces and
                // board.tileSprites all index by one and look up by the other, which only works while
                // this holds.
                id++;
            }
            // Tutorial display is turned on only when the tutorial data lists this level number.
            game.tutorialEnabled = game.tutorial.containsId(levelNum);
            game.tutorialCountdown = 1;
            game.cooldown = 50;
            game.hintShown = false;
            // The board must receive the piece list here, before board.tileSprites is indexed
            // below.
            board.loadLevel(pieces, levelNum, width, height);
            board.centerView(width, height);
            // Marks the exit so refreshPieces checks key pieces against Freddie.
            if (hasKeys) {
                ((Cell)pieces.elementAt(exitIndex)).needsKeys = true;
            }
            // Marks the exit so refreshPieces checks cake pieces against Freddie.
            if (hasCakes) {
                ((Cell)pieces.elementAt(exitIndex)).needsCakes = true;
                cakesRemaining = true;
            }
            // The first piece with selectable becomes selected. If none has it, selectedIndex keeps its
            // value from the previous level.
            for (i = 0; i < pieces.size(); i++) {
                if (((Cell) pieces.elementAt(i)).selectable) {
                    selectedIndex = i;
                    break;
                }
            }
            // multiplePieces ends up true unless Freddie is the only selectable piece.
            if (selectedIndex == freddieIndex) {
                for (i = 0; i < pieces.size(); i++) {
                    if (((Cell) pieces.elementAt(i)).selectable && i != freddieIndex) {
                        multiplePieces = true;
                        break;
                    }
                }
            } else {
                multiplePieces = true;
            }
            // The animation state and Freddie's frames depend on whether Freddie is
            // selectable.
            Cell freddiePiece = (Cell) pieces.elementAt(freddieIndex);
            if (8 > 8) {
                if (!freddiePiece.selectable) {
                    game.animState = 21;
                    board.tileSprites[freddieIndex].setFrames(29, 32);
                } else {
                    game.animState = 11;
                    board.tileSprites[freddieIndex].setFrames(0, 0);
                }
            } else if (!freddiePiece.selectable) {
                game.animState = 21;
                board.tileSprites[freddieIndex].setFrames(11, 11);
            } else {
                game.animState = 11;
                board.tileSprites[freddieIndex].setFrames(0, 0);
            }
            // The sprite at index 1 is made visible whatever piece it belongs to.
            board.tileSprites[1].setVisible(true);
        } catch (Exception e) {
            // ignored
        }
        // Runs even when the try failed, so snapshot at least holds the pieces read so far. It
        // briefly shares the same Vector as pieces until saveSnapshot below replaces it with
        // copies.
        snapshot = pieces;
        // Publishes the outline flags of the piece just selected to the board.
        computeNeighbors();
        game.transitioning = false;
        game.hintShown = true;
        game.delayTicks = 30;
        // The snapshot taken here is the starting layout that commitPieces restores.
        saveSnapshot();
        game.showTutorialHint();
        System.gc();
    }

    /**
     * Records the piece's new offset and stamps its cells into grid at (x, y). The piece must fit
     * inside the grid; otherwise the array access throws.
     */
    public void placePiece(int idx, int x, int y) {
        Cell p = findPieceById(idx);
        p.offsetX = x;
        p.offsetY = y;
        int shape = p.shapeIndex;
        // w is the shape's height value and h its width value, as returned by getPieceRows and
        // getPieceCols; throughout this class the first index of grid and p.grid runs below w and
        // the second below h.
        int w = getPieceRows(shape);
        int h = getPieceCols(shape);
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                // A solid piece cell always overwrites. An empty piece cell is written only where
                // grid is already 0, so it never erases a cell of another piece.
                if (grid[col + x][row + y] == 0 || p.grid[col][row] != 0) {
                    grid[col + x][row + y] = p.grid[col][row];
                }
            }
        }
    }

    /**
     * Zeroes grid under every solid cell of the piece at its stored offset, even where another
     * piece also covers that cell.
     */
    public void clearPiece(int idx) {
        Cell p = findPieceById(idx);
        int shape = p.shapeIndex;
        int w = getPieceRows(shape);
        int h = getPieceCols(shape);
        for (int col = 0; col < h; col++) {
            for (int row = 0; row < w; row++) {
                if (p.grid[row][col] > 0) {
                    grid[row + p.offsetX][col + p.offsetY] = 0;
                }
            }
        }
    }

    /**
     * adjustScale never passes 58, so this is true only if scale is assigned directly.
     */
    public boolean isScaleOverMax() {
        return scale > 58;
    }

    /**
     * Returns whether the piece idx can move one step in direction, pushing neighbours along. The
     * piece's id is appended to changedPieces on both paths and stays there even when false is
     * returned; the caller then moves every recorded piece through refreshPieces.
     */
    public boolean tryMove(int direction, int idx) {
        moveDirection = direction;
        Cell p;
        Vector aL;
        p = findPieceById(idx);
        int shape = p.shapeIndex;
        int w = getPieceRows(shape);
        int h = getPieceCols(shape);
        // Fast path: if the piece fits on its own at the new spot, no neighbour needs pushing.
        if (canMovePiece(direction, idx)) {
            Integer num = new Integer(idx);
            changedPieces.addElement(num);
            if (selectedIndex == freddieIndex) {
                game.animateMove(direction);
            }
            return true;
        }
        // Recording the piece before the neighbour scan means a push chain that comes back to this
        // piece finds it through isChanged and skips it, which ends the recursion.
        Integer num = new Integer(idx);
        changedPieces.addElement(num);
        if (direction == 1) {
            // Any blocked cell sets flg to -1 for good, and a piece that may not move this way
            // starts at -1. The move succeeds only if every solid cell on the leading side was
            // either free or pushed successfully.
            int flg = p.canMoveUp ? 0 : -1;
            for (int col = 0; col < w; col++) {
                // Each column is scanned from the bottom up. flg can only go to -1, so scan order
                // changes only the order in which pushes happen.
                for (int row = h - 1; row >= 0; row--) {
                    // A piece already on row 0 cannot go up, and each of its cells marks the move
                    // as failed.
                    if (p.offsetY > 0) {
                        if (p.grid[col][row] > 0) {
                            // Looks one cell above each solid cell. Pieces that already count as
                            // moving with this one are skipped by the isChanged test below, as is
                            // the piece itself.
                            aL = getPiecesAt(p.offsetX + col, p.offsetY + row - 1, idx);
                            for (int index = 0; index < aL.size(); index++) {
                                int id = ((Integer) aL.elementAt(index)).intValue();
                                if (id > -1) {
                                    Cell sec = findPieceById(id);
                                    if (!isChanged(id)) {
                                        // A neighbour is pushed along only when both pieces allow
                                        // this direction and the neighbour has movable. If the
                                        // recursive push fails, the whole move fails.
                                        if (p.canMoveUp && sec.movable && sec.canMoveUp) {
                                            boolean ret = tryMove(direction, id);
                                            if (ret) {
                                                if (selectedIndex == freddieIndex) {
                                                    game.animateAction(direction);
                                                }
                                            } else {
                                                flg = -1;
                                            }
                                        } else if (p.canMoveUp && sec.type == Cell.TYPE_KEY) {
                                            if (selectedIndex == freddieIndex) {
                                                game.animateMove(direction);
                                            }
                                        } else if (p.canMoveUp && sec.type == Cell.TYPE_CAKE) {
                                            if (selectedIndex == freddieIndex) {
                                                game.animateMove(direction);
                                            }
                                        } else {
                                            flg = -1;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        flg = -1;
                    }
                }
            }// end of the loop
            if (flg != -1) {
                return true;
            }
            return false;
        }
        // Same scan as the upward case, testing the cell below each solid cell and the bottom
        // edge.
        if (direction == 2) {
            int flg = p.canMoveDown ? 0 : -1;
            for (int col = 0; col < w; col++) {
                for (int row = 0; row < h; row++) {
                    // The lower edge offsetY + h must stay above the last row. With height 10,
                    // offsetY 7 and h 3 the test 10 < 10 fails and the move is refused.
                    if (p.offsetY + h < height) {
                        if (p.grid[col][row] > 0) {
                            aL = getPiecesAt(p.offsetX + col, p.offsetY + row + 1, idx);
                            for (int index = 0; index < aL.size(); index++) {
                                int id = ((Integer) aL.elementAt(index)).intValue();
                                if (id > -1) {
                                    Cell sec = findPieceById(id);
                                    if (!isChanged(id)) {
                                        if (p.canMoveDown && sec.movable && sec.canMoveDown) {
                                            boolean ret = tryMove(direction, id);
                                            if (ret) {
                                                if (selectedIndex == freddieIndex) {
                                                    game.animateAction(direction);
                                                }
                                            } else {
                                                flg = -1;
                                            }
                                        } else if (p.canMoveDown && sec.type == Cell.TYPE_KEY) {
                                            if (selectedIndex == freddieIndex) {
                                                game.animateMove(direction);
                                            }
                                        } else if (p.canMoveDown && sec.type == Cell.TYPE_CAKE) {
                                            if (selectedIndex == freddieIndex) {
                                                game.animateMove(direction);
                                            }
                                        } else {
                                            flg = -1;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        flg = -1;
                    }
                }
            }
            if (flg != -1) {
                return true;
            }
            return false;
        }else if (direction == 3) {
            int flg = p.canMoveLeft ? 0 : -1;
            for (int col = w - 1; col >= 0; col--) {
                for (int row = 0; row < h; row++) {
                    if (p.offsetX > 0) {
                        if (p.grid[col][row] > 0) {
                            aL = getPiecesAt(p.offsetX + col - 1, p.offsetY + row, idx);
                            for (int index = 0; index < aL.size(); index++) {
                                int id = ((Integer) aL.elementAt(index)).intValue();
                                if (id > -1) {
                                    Cell sec = findPieceById(id);
                                    if (!isChanged(id)) {
                                        if (p.canMoveLeft && sec.movable && sec.canMoveLeft) {
                                            boolean ret = tryMove(direction, id);
                                            if (ret) {
                                                if (selectedIndex == freddieIndex) {
                                                    game.animateAction(direction);
                                                }
                                            } else {
                                                flg = -1;
                                            }
                                        } else if (p.canMoveLeft && sec.type == Cell.TYPE_KEY) {
                                            if (selectedIndex == freddieIndex) {
                                                game.animateMove(direction);
                                            }
                                        } else if (p.canMoveLeft && sec.type == Cell.TYPE_CAKE) {
                                            if (selectedIndex == freddieIndex) {
                                                game.animateMove(direction);
                                            }
                                        } else {
                                            flg = -1;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        flg = -1;
                    }
                }
            }
            if (flg != -1) {
                return true;
            }
            return false;
        }else if (direction == 4) {
            int flg = p.canMoveRight ? 0 : -1;
            for (int col = 0; col < w; col++) {
                for (int row = 0; row < h; row++) {
                    if (p.offsetX + w < width) {
                        if (p.grid[col][row] > 0) {
                            aL = getPiecesAt(p.offsetX + col + 1, p.offsetY + row, idx);
                            for (int index = 0; index < aL.size(); index++) {
                                int id = ((Integer) aL.elementAt(index)).intValue();
                                if (id > -1) {
                                    Cell sec = findPieceById(id);
                                    if (!isChanged(id)) {
                                        if (p.canMoveRight && sec.movable && sec.canMoveRight) {
                                            boolean ret = tryMove(direction, id);
                                            if (ret) {
                                                if (selectedIndex == freddieIndex) {
                                                    game.animateAction(direction);
                                                }
                                            } else {
                                                flg = -1;
                                            }
                                        } else if (p.canMoveRight && sec.type == Cell.TYPE_KEY) {
                                            if (selectedIndex == freddieIndex) {
                                                game.animateMove(direction);
                                            }
                                        } else if (p.canMoveRight && sec.type == Cell.TYPE_CAKE) {
                                            if (selectedIndex == freddieIndex) {
                                                game.animateMove(direction);
                                            }
                                        } else {
                                            flg = -1;
                                        }
                                    }
                                }
                            }
                        }
                    }  else {
                        flg = -1;
                    }
                }
            }
            if (flg != -1) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Moves every piece recorded in changedPieces one step and then updates key and cake
     * collection.
     */
    public void refreshPieces(int direction) {
        int index;
        // All recorded pieces are cleared before any is placed again. Otherwise clearing a piece
        // could wipe cells that a piece moved earlier in this call has just stamped into its old
        // place.
        for (int i = 0; i < changedPieces.size(); i++) {
            clearPiece(((Integer) changedPieces.elementAt(i)).intValue());
        }
        for (int i = 0; i < changedPieces.size(); i++) {
            index = ((Integer) changedPieces.elementAt(i)).intValue();
            Cell piece = findPieceById(index);
            piece.move(direction);
            // Tiles are 8 pixels. Freddie's sprite sits one pixel higher: offset (3, 2) gives
            // target (24, 15) for Freddie and (24, 16) for any other piece.
            if (piece.type == Cell.TYPE_FREDDIE) {
                board.tileSprites[index].setTarget(piece.offsetX * 8, piece.offsetY * 8 - 1);
            } else {
                board.tileSprites[index].setTarget(piece.offsetX * 8, piece.offsetY * 8);
            }
            placePiece(index, piece.offsetX, piece.offsetY);
        }
        // When the exit carries needsKeys, every type 13 piece lying exactly under Freddie
        // gets keyCollected. Once all of them are set, hasKeys and keysRemaining are switched off.
        if (hasKeys) {
            Cell exit = findExitPiece();
            if (exit.needsKeys) {
                Cell freddie = findFreddiePiece();
                for (int i = 0; i < pieces.size(); i++) {
                    Cell piece = (Cell) pieces.elementAt(i);
                    if (piece.type == Cell.TYPE_KEY && piece.offsetX == freddie.offsetX && piece.offsetY == freddie.offsetY) {
                        piece.keyCollected = true;
                        board.tileSprites[i].setFrame(1);
                        if (allKeysCollected()) {
                            hasKeys = false;
                            exit.needsKeys = false;
                            this.keysRemaining = false;
                        }
                    }
                }
            }
        }
        // Same as above for type 14 pieces and cakeCollected. When all are set, cakesRemaining is cleared.
        if (hasCakes) {
            Cell exit = findExitPiece();
            if (exit.needsCakes) {
                Cell freddie = findFreddiePiece();
                for (int i = 0; i < pieces.size(); i++) {
                    Cell piece = (Cell) pieces.elementAt(i);
                    if (piece.type == Cell.TYPE_CAKE && piece.offsetX == freddie.offsetX && piece.offsetY == freddie.offsetY) {
                        piece.cakeCollected = true;
                        board.tileSprites[i].setFrame(1);
                        if (allCakesCollected()) {
                            hasCakes = false;
                            exit.needsCakes = false;
                            cakesRemaining = false;
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * True when no key piece is left without keyCollected, and also when the level has no key
     * pieces.
     */
    public boolean allKeysCollected() {
        for (int i = 0; i < pieces.size(); i++) {
            Cell piece = (Cell) pieces.elementAt(i);
            if (piece.type == Cell.TYPE_KEY && !piece.keyCollected) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when no cake piece is left without cakeCollected, and also when the level has no cake
     * pieces.
     */
    public boolean allCakesCollected() {
        for (int i = 0; i < pieces.size(); i++) {
            Cell piece = (Cell) pieces.elementAt(i);
            if (piece.type == Cell.TYPE_CAKE && !piece.cakeCollected) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tests whether the piece idx alone fits one step away, counting only solid cells that
     * overlap. It does not move the piece, and it leaves grid with the piece stamped at its
     * current offset.
     */
    public boolean canMovePiece(int direction, int idx) {
        Cell piece = findPieceById(idx);
        int shape = piece.shapeIndex;
        int w = getPieceRows(shape);
        int h = getPieceCols(shape);
        // A piece whose flag forbids the direction fails before any grid work.
        if ((direction == 1 && !piece.canMoveUp) || (direction == 2 && !piece.canMoveDown)
                || (direction == 3 && !piece.canMoveLeft) || (direction == 4 && !piece.canMoveRight)) {
            return false;
        }
        int newX = piece.offsetX;
        int newY = piece.offsetY;
        // Any direction outside 1 to 4 leaves the offset unchanged, so the piece's current spot is
        // tested.
        switch (direction) {
            case 1:
                newY--;
                break;
            case 2:
                newY++;
                break;
            case 3:
                newX--;
                break;
            case 4:
                newX++;
                break;
        }
        int endX = newX + w;
        int endY = newY + h;
        // The whole bounding box must stay inside the grid. With width 10, w 3 and newX 8, endX is
        // 11 and the move is refused.
        if (newX < 0 || newY < 0 || endX > width || endY > height) {
            return false;
        }
        // Freddie may always step exactly onto piece 0's offset, whatever the grid holds
        // there.
        if (idx == freddieIndex && newX == findPieceById(0).offsetX && newY == findPieceById(0).offsetY) {
            return true;
        }
        // The piece is lifted first so its own cells are not counted as obstacles at the
        // overlapping spots.
        clearPiece(idx);
        boolean freeSpace = true;

        int k = 0;
        for (int i = newX; i < endX; i++, k++) {
            int z = 0;
            for (int j = newY; j < endY; j++, z++) {
                // A collision needs both a filled grid cell and a solid piece cell. k and z index
                // the piece's grid from its own origin.
                if (grid[i][j] > 0 && piece.grid[k][z] > 0) {
                    freeSpace = false;
                    break;
                }
            }
            if (!freeSpace) {
                break;
            }
        }
        // The piece is stamped back at its unchanged offset; only refreshPieces shifts it.
        placePiece(idx, piece.offsetX, piece.offsetY);
        return freeSpace;
    }

    /**
     * Linear search by id that returns null when no piece matches. Because ids equal indices, this
     * finds the same piece as elementAt for any index in range.
     */
    public Cell findPieceById(int idx) {
        for (int i = 0; i < pieces.size(); i++) {
            Cell p = (Cell) pieces.elementAt(i);
            if (p.id == idx) {
                return p;
            }
        }
        return null;
    }

    /**
     * Returns the first piece with type 11, or null.
     */
    public Cell findExitPiece() {
        for (int i = 0; i < pieces.size(); i++) {
            Cell p = (Cell) pieces.elementAt(i);
            if (p.type == Cell.TYPE_EXIT) {
                return p;
            }
        }
        return null;
    }

    /**
     * Searches snapshot rather than pieces, so commitPieces can re-arm the exit copy that is about
     * to be restored.
     */
    public Cell findSnapshotExitPiece() {
        for (int i = 0; i < snapshot.size(); i++) {
            Cell p = (Cell) snapshot.elementAt(i);
            if (p.type == Cell.TYPE_EXIT) {
                return p;
            }
        }
        return null;
    }

    /**
     * First key piece in list order, or null if there is none.
     */
    public Cell findKeyPiece() {
        for (int i = 0; i < pieces.size(); i++) {
            Cell p = (Cell) pieces.elementAt(i);
            if (p.type == Cell.TYPE_KEY) {
                return p;
            }
        }
        return null;
    }

    /**
     * Returns the first piece with type 10, or null. Its offset is the position other pieces are
     * compared against for marking.
     */
    public Cell findFreddiePiece() {
        for (int i = 0; i < pieces.size(); i++) {
            Cell p = (Cell) pieces.elementAt(i);
            if (p.type == Cell.TYPE_FREDDIE) {
                return p;
            }
        }
        return null;
    }

    /**
     * Moves the selection to the nearest selectable piece in direction. A hit straight out from the
     * piece's centre column or row wins at once. Otherwise the first hit at the smallest sideways
     * spread wins. If nothing is found the selection is unchanged.
     */
    public void selectNextPiece(int direction) {
        Cell piece = (Cell) pieces.elementAt(selectedIndex);
        int shape = piece.shapeIndex;
        int w = getPieceRows(shape);
        int h = getPieceCols(shape);
        boolean flag = false;
        // Centre of the bounding box, rounded down: offsetX 4 with w 3 gives centerX 5.
        int centerX = piece.offsetX + w / 2;
        int centerY = piece.offsetY + h / 2;
        Cell piece2;
        int foundX = 0;
        int foundY = 0;
        int found = 0;
        int n;

        // Scan away from the selected piece in the given direction, widening the sideways search each pass
        if (direction == 1) {
            centerY--;
            for (int spread = 0; spread < width; spread++) {
                // pos walks from the row just above the piece up to -1. pieceIndexAt returns -1
                // outside the grid, so -1 adds nothing for the direct probe, but pos + 1 = 0 lets
                // the sideways probes reach the top row.
                for (int pos = piece.offsetY - 1; pos >= -1; pos--) {
                    if (spread == 0 && pieceIndexAt(centerX, pos, selectedIndex) != -1) {
                        n = pieceIndexAt(centerX, pos, selectedIndex);
                        piece2 = (Cell) pieces.elementAt(n);
                        if (piece2.selectable) {
                            selectedIndex = n;
                            computeNeighbors();
                            flag = true;
                            return;
                        }
                    }
                    // The sideways probes test row pos + 1, so on the first step they look at the
                    // piece's own top row. The left side is tried before the right, and only the
                    // first hit of a pass is kept.
                    if (found == 0) {
                        if (pieceIndexAt(centerX - spread, pos + 1, selectedIndex) != -1) {
                            n = pieceIndexAt(centerX - spread, pos + 1, selectedIndex);
                            piece2 = (Cell) pieces.elementAt(n);
                            if (piece2.selectable) {
                                foundX = centerX - spread;
                                foundY = pos + 1;
                                found = 1;
                            }
                        }
                        if (found == 0 && pieceIndexAt(centerX + spread, pos + 1, selectedIndex) != -1) {
                            n = pieceIndexAt(centerX + spread, pos + 1, selectedIndex);
                            piece2 = (Cell) pieces.elementAt(n);
                            if (piece2.selectable) {
                                foundX = centerX + spread;
                                foundY = pos + 1;
                                found = 1;
                            }
                        }
                    }
                }
                // After a full column sweep at this spread, a recorded hit is selected. Otherwise
                // the spread grows by one, up to width passes.
                if (found != 0) {
                    selectedIndex = pieceIndexAt(foundX, foundY, selectedIndex);
                    computeNeighbors();
                    return;
                }
            }
            return;
        }
        if (direction == 2) {
            centerY++;
            for (int spread = 0; spread < width; spread++) {
                // pos runs down to height, one row past the grid, so pos - 1 still covers the last
                // row for the sideways probes.
                for (int pos = piece.offsetY + h; pos < height + 1; pos++) {
                    if (spread == 0 && pieceIndexAt(centerX, pos, selectedIndex) != -1) {
                        n = pieceIndexAt(centerX, pos, selectedIndex);
                        piece2 = (Cell) pieces.elementAt(n);
                        if (piece2.selectable) {
                            selectedIndex = pieceIndexAt(centerX, pos, selectedIndex);
                            computeNeighbors();
                            flag = true;
                            return;
                        }
                    }
                    if (found == 0) {
                        if (pieceIndexAt(centerX + spread, pos - 1, selectedIndex) != -1) {
                            n = pieceIndexAt(centerX + spread, pos - 1, selectedIndex);
                            piece2 = (Cell) pieces.elementAt(n);
                            if (piece2.selectable) {
                                foundX = centerX + spread;
                                foundY = pos - 1;
                                found = 1;
                            }
                        }
                        if (found == 0 && pieceIndexAt(centerX - spread, pos - 1, selectedIndex) != -1) {
                            n = pieceIndexAt(centerX - spread, pos - 1, selectedIndex);
                            piece2 = (Cell) pieces.elementAt(n);
                            if (piece2.selectable) {
                                foundX = centerX - spread;
                                foundY = pos - 1;
                                found = 1;
                            }
                        }
                    }
                }
                if (found != 0) {
                    selectedIndex = pieceIndexAt(foundX, foundY, selectedIndex);
                    computeNeighbors();
                    return;
                }
            }
            return;
        }
        if (direction == 3) {
            centerX--;
            for (int spread = 0; spread < height; spread++) {
                // Same search leftwards, with the spread running vertically up to height passes.
                for (int pos = piece.offsetX - 1; pos >= -1; pos--) {
                    if (spread == 0 && pieceIndexAt(pos, centerY, selectedIndex) != -1) {
                        n = pieceIndexAt(pos, centerY, selectedIndex);
                        piece2 = (Cell) pieces.elementAt(n);
                        if (piece2.selectable) {
                            selectedIndex = pieceIndexAt(pos, centerY, selectedIndex);
                            computeNeighbors();
                            flag = true;
                            return;
                        }
                    }
                    if (found == 0) {
                        if (pieceIndexAt(pos + 1, centerY + spread, selectedIndex) != -1) {
                            n = pieceIndexAt(pos + 1, centerY + spread, selectedIndex);
                            piece2 = (Cell) pieces.elementAt(n);
                            if (piece2.selectable) {
                                foundX = pos + 1;
                                foundY = centerY + spread;
                                found = 1;
                            }
                        }
                        if (found == 0 && pieceIndexAt(pos + 1, centerY - spread, selectedIndex) != -1) {
                            n = pieceIndexAt(pos + 1, centerY - spread, selectedIndex);
                            piece2 = (Cell) pieces.elementAt(n);
                            if (piece2.selectable) {
                                foundX = pos + 1;
                                foundY = centerY - spread;
                                found = 1;
                            }
                        }
                    }
                }
                if (found != 0) {
                    selectedIndex = pieceIndexAt(foundX, foundY, selectedIndex);
                    computeNeighbors();
                    return;
                }
            }
            return;
        }
        if (direction == 4) {
            centerX++;
            for (int spread = 0; spread < height; spread++) {
                // Same search rightwards. pos reaches width so pos - 1 covers the last column.
                for (int pos = piece.offsetX + w; pos <= width; pos++) {
                    if (pieceIndexAt(pos, centerY, selectedIndex) != -1) {
                        n = pieceIndexAt(pos, centerY, selectedIndex);
                        piece2 = (Cell) pieces.elementAt(n);
                        if (piece2.selectable) {
                            selectedIndex = pieceIndexAt(pos, centerY, selectedIndex);
                            computeNeighbors();
                            flag = true;
                            return;
                        }
                    }
                    if (found == 0) {
                        if (pieceIndexAt(pos - 1, centerY + spread, selectedIndex) != -1) {
                            n = pieceIndexAt(pos - 1, centerY + spread, selectedIndex);
                            piece2 = (Cell) pieces.elementAt(n);
                            if (piece2.selectable) {
                                foundX = pos - 1;
                                foundY = centerY + spread;
                                found = 1;
                            }
                        }
                        if (found == 0 && pieceIndexAt(pos - 1, centerY - spread, selectedIndex) != -1) {
                            n = pieceIndexAt(pos - 1, centerY - spread, selectedIndex);
                            piece2 = (Cell) pieces.elementAt(n);
                            if (piece2.selectable) {
                                foundX = pos - 1;
                                foundY = centerY - spread;
                                found = 1;
                            }
                        }
                    }
                }
                if (found != 0) {
                    selectedIndex = pieceIndexAt(foundX, foundY, selectedIndex);
                    computeNeighbors();
                    return;
                }
            }
            return;
        }
    }

    /**
     * Indices of all pieces except idx that have a solid cell at (x, y), in list order. Outside
     * the grid it returns an empty Vector. A piece at offset (2, 3) probed at (4, 3) is tested at
     * its local cell (2, 0).
     */
    public Vector getPiecesAt(int x, int y, int idx) {
        Vector result = new Vector();
        if (0 <= x && x < width && 0 <= y && y < height) {
            for (int i = 0; i < pieces.size(); i++) {
                Cell p = (Cell) pieces.elementAt(i);
                int shape = p.shapeIndex;
                int w = getPieceRows(shape);
                int h = getPieceCols(shape);
                if (i == idx) {
                    continue;
                }
                if (p.offsetX <= x && x < p.offsetX + w && p.offsetY <= y && y < p.offsetY + h) {
                    int row = x - p.offsetX;
                    int col = y - p.offsetY;
                    if (p.grid[row][col] > 0) {
                        result.addElement(new Integer(i));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same test as getPiecesAt, but it returns only the lowest matching index, or -1 when none
     * matches or the point lies outside the grid.
     */
    public int pieceIndexAt(int x, int y, int idx) {
        if (0 <= x && x < width && 0 <= y && y < height) {
            for (int i = 0; i < pieces.size(); i++) {
                Cell p = (Cell) pieces.elementAt(i);
                int shape = p.shapeIndex;
                int w = getPieceRows(shape);
                int h = getPieceCols(shape);
                if (i == idx) {
                    continue;
                }
                if (p.offsetX <= x && x < p.offsetX + w && p.offsetY <= y && y < p.offsetY + h) {
                    int row = x - p.offsetX;
                    int col = y - p.offsetY;
                    if (p.grid[row][col] > 0) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Returns the shape's height value, and getPieceCols its width value; callers use them as the
     * first and second grid extents.
     */
    public int getPieceRows(int shape) {
        Cell s = (Cell) shapes.elementAt(shape);
        return s.height;
    }

    public int getPieceCols(int shape) {
        Cell s = (Cell) shapes.elementAt(shape);
        return s.width;
    }

    /**
     * Linear search of changedPieces; tryMove uses it to treat pieces already moving as not
     * blocking.
     */
    public boolean isChanged(int idx) {
        for (int i = 0; i < changedPieces.size(); i++) {
            if (idx == ((Integer) changedPieces.elementAt(i)).intValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empties the move record; until this runs, tryMove, isChanged and refreshPieces all see
     * earlier entries.
     */
    public void clearChanged() {
        changedPieces.removeAllElements();
    }

    /**
     * Steps scale by one within 1 to 58; at 58 a step up does nothing, and at 1 a step down does
     * nothing.
     */
    public void adjustScale(boolean up) {
        if (up) {
            if (scale != 58) {
                scale++;
            }
        } else if (scale != 1) {
            scale--;
        }
    }

    /**
     * For each solid cell of the selected piece, records whether its side is open: [0] above, [1]
     * below, [2] left, [3] right. A side is open when it lies on the shape's edge or next to an
     * empty cell. Empty cells get all zeros. The result is also stored in board.tileFlags.
     */
    public int[][][] computeNeighbors() {
        int[][][] neighbors;
        int w;
        int h;
        // selectedIndex is used as an id here, which relies on ids matching list indices.
        Cell piece = findPieceById(selectedIndex);
        int shape = piece.shapeIndex;
        w = getPieceRows(shape);
        h = getPieceCols(shape);
        neighbors = new int[w][h][4];
        for (int col = 0; col < h; col++) {
            for (int row = 0; row < w; row++) {
                if (piece.grid[row][col] == 0) {
                    neighbors[row][col][0] = 0;
                    neighbors[row][col][1] = 0;
                    neighbors[row][col][2] = 0;
                    neighbors[row][col][3] = 0;
                } else if (piece.grid[row][col] > 0) {
                    // The second index is vertical, so col - 1 is the cell above. A solid cell in
                    // row 0 always counts as open on top.
                    if (col - 1 >= 0) {
                        if (piece.grid[row][col - 1] == 0) {
                            neighbors[row][col][0] = 1;
                        } else {
                            neighbors[row][col][0] = 0;
                        }
                    } else {
                        neighbors[row][col][0] = 1;
                    }
                    if (col + 1 < h) {
                        if (piece.grid[row][col + 1] == 0) {
                            neighbors[row][col][1] = 1;
                        } else {
                            neighbors[row][col][1] = 0;
                        }
                    } else {
                        neighbors[row][col][1] = 1;
                    }
                    if (row - 1 >= 0) {
                        if (piece.grid[row - 1][col] == 0) {
                            neighbors[row][col][2] = 1;
                        } else {
                            neighbors[row][col][2] = 0;
                        }
                    } else {
                        neighbors[row][col][2] = 1;
                    }
                    if (row + 1 < w) {
                        if (piece.grid[row + 1][col] == 0) {
                            neighbors[row][col][3] = 1;
                        } else {
                            neighbors[row][col][3] = 0;
                        }
                    } else {
                        neighbors[row][col][3] = 1;
                    }
                }
            }
        }
        // The board keeps this array, so a new call replaces what the board draws.
        board.tileFlags = neighbors;
        return neighbors;
    }

    /**
     * Resets pieces to the saved snapshot. Type-13 and type-14 pieces lying under Freddie
     * have their flags cleared in the snapshot first, and the exit's flags are re-armed when the
     * check passes.
     */
    public void commitPieces() {
        Cell freddie = findFreddiePiece();
        int i;
        for (i = 0; i < pieces.size(); i++) {
            // Walks by index and looks each piece up by id, relying on ids matching indices.
            Cell piece = findPieceById(i);
            if (piece.type == Cell.TYPE_KEY) {
                if (piece.offsetX == freddie.offsetX && piece.offsetY == freddie.offsetY) {
                    // The flag is cleared on the snapshot copy, so the restored piece comes back
                    // uncollected, and its tile returns to frame 0.
                    getPiece(snapshot, i).keyCollected = false;
                    board.tileSprites[i].setFrame(0);
                    // allKeysCollected examines the live pieces, not the snapshot.
                    if (allKeysCollected()) {
                        hasKeys = true;
                        this.keysRemaining = true;
                        findSnapshotExitPiece().needsKeys = true;
                        board.tileSprites[exitIndex].setFrame(0);
                    }
                }
            } else if (piece.type == Cell.TYPE_CAKE && piece.offsetX == freddie.offsetX && piece.offsetY == freddie.offsetY) {
                getPiece(snapshot, i).cakeCollected = false;
                board.tileSprites[i].setFrame(0);
                if (allCakesCollected()) {
                    hasCakes = true;
                    cakesRemaining = true;
                    findSnapshotExitPiece().needsCakes = true;
                }
            }
        }
        // Every piece is lifted at its live offset before the list is replaced, because clearPiece
        // looks pieces up in pieces.
        for (i = 0; i < snapshot.size(); i++) {
            clearPiece(i);
        }
        // Fresh copies go into a new Vector, so later moves do not alter snapshot and commitPieces
        // can run again.
        pieces = new Vector();
        for (i = 0; i < snapshot.size(); i++) {
            Cell piece = new Cell((Cell)snapshot.elementAt(i));
            pieces.addElement(piece);
            if (piece.type == Cell.TYPE_FREDDIE) {
                // Same sprite targets as refreshPieces: 8 pixels per cell, Freddie one pixel
                // higher.
                board.tileSprites[i].setTarget(piece.offsetX * 8, piece.offsetY * 8 - 1);
            } else {
                board.tileSprites[i].setTarget(piece.offsetX * 8, piece.offsetY * 8);
            }
            placePiece(i, piece.offsetX, piece.offsetY);
        }
    }

    /**
     * True when another piece touches the outer edge of the selected piece's bounding box on the
     * given side, or fills a hollow cell inside that box. Any other direction checks only the
     * hollow cells.
     */
    public boolean hasAdjacentPiece(int direction) {
        int shape;
        // These locals take getPieceRows and getPieceCols and hide the grid fields of the same
        // names; pieceIndexAt still bounds its probes with the fields.
        int width;
        int height;
        Cell piece = new Cell((Cell)pieces.elementAt(selectedIndex));
        shape = piece.shapeIndex;
        width  = getPieceRows(shape);
        height = getPieceCols(shape);
        if (direction == 1) {
            for (int i = 0; i < width; i++) {
                // Probes the row just above the box: at offset (2, 2) with width 3 it tests (2,
                // 1), (3, 1) and (4, 1).
                int id = pieceIndexAt(piece.offsetX + i, piece.offsetY - 1, selectedIndex);
                if (id > -1) {
                    return true;
                }
            }
        } else if (direction == 2) {
            for (int i = 0; i < width; i++) {
                int id = pieceIndexAt(piece.offsetX + i, piece.offsetY + height, selectedIndex);
                if (id > -1) {
                    return true;
                }
            }
        } else if (direction == 3) {
            for (int i = 0; i < height; i++) {
                int id = pieceIndexAt(piece.offsetX - 1, piece.offsetY + i, selectedIndex);
                if (id > -1) {
                    return true;
                }
            }
        } else if (direction == 4) {
            for (int i = 0; i < height; i++) {
                int id = pieceIndexAt(piece.offsetX + width, piece.offsetY + i, selectedIndex);
                if (id > -1) {
                    return true;
                }
            }
        }
        // Empty cells inside the box are tested too, so a piece sitting in a notch of the selected
        // shape counts as adjacent.
        for (int col = 0; col < height; col++) {
            for (int row = 0; row < width; row++) {
                if (piece.grid[row][col] == 0) {
                    int id = pieceIndexAt(piece.offsetX + row, piece.offsetY + col, selectedIndex);
                    if (id > -1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Replaces snapshot with a new Vector of copies made by the Cell copy constructor;
     * commitPieces later restores from it.
     */
    public void saveSnapshot() {
        snapshot = new Vector();
        for (int i = 0; i < pieces.size(); i++) {
            Cell piece = new Cell((Cell) pieces.elementAt(i));
            snapshot.addElement(piece);
        }
    }
}
