/*
 * Checks the board's rules for movement, pushing, pickups, selection and edges on small hand-built
 * 8 by 8 boards, with no level file involved. Each test starts from the stopped game that
 * startGame leaves. The layout method then replaces the board's pieces, occupancy grid and indices
 * through harness calls by path, and move or direct board calls exercise one rule at a time.
 * Because move clears the selection before asking, selected() afterwards counts only the pieces
 * that the move gathered.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * PuzzleLevel's rules on boards laid out here, in a started game whose thread has been ended.
 * Pieces are {type, shape, x, y, flags}; shapes as in allshapes.txt (0 is 1x1, 2 is 1 wide and 2
 * high); id 0 is the exit and id 1 Freddie.
 */
public class PuzzleLevelRulesTest {
    /**
     * Type codes for a piece's first entry; the exit must be id 0 and Freddie id 1 because layout
     * fixes those indices.
     */
    static final int EXIT = 11, FREDDIE = 10, BLOCK = 12, KEY = 13, CAKE = 14;
    /**
     * Bits of a piece's fifth entry; layout hands them to the Cell constructor as up, down, left,
     * right, push, select, which is not their bit order, so PUSH | RIGHT (0x11) gives right and
     * push true and the other four false.
     */
    static final int PUSH = 0x01, UP = 0x02, DOWN = 0x04, LEFT = 0x08, RIGHT = 0x10, SELECT = 0x20;
    /**
     * 0x3E: Freddie may be chosen and may move every way, but he is not pushable.
     */
    static final int WALKS = SELECT | UP | DOWN | LEFT | RIGHT;

    /**
     * Replaced before each test, so no board state carries over from one test to the next.
     */
    private GameHarness game;

    /**
     * The game is started, a new game is begun and its opening message is closed before stop, so
     * layout overwrites a board the new game has already created.
     */
    @Before
    public void startGame() throws Exception {
        game = GameHarness.start();
        game.newGame();
        game.closeMessage();
        game.stop();
    }

    /**
     * Cell is loaded through the game's own class loader, so pieces are built reflectively; each
     * piece borrows the grid of the shape at index p[1] in allShapes, and its array position is
     * its id.
     */
    private void layout(int[]... pieces) throws Exception {
        ClassLoader loader = game.midlet.getClass().getClassLoader();
        Class<?> cellClass = loader.loadClass("Cell");
        // Twenty slots, so a twenty-first piece would make Array.set throw.
        Object cells = Array.newInstance(cellClass, 20);
        Object[] shapes = (Object[]) game.get("gameController.board.allShapes");
        for (int id = 0; id < pieces.length; id++) {
            int[] p = pieces[id];
            Object grid = cellClass.getField("grid").get(shapes[p[1]]);
            Array.set(cells, id, cellClass.getConstructor(int.class, byte[][].class, int.class, int.class, int.class, int.class,
                boolean.class, boolean.class, boolean.class, boolean.class, boolean.class, boolean.class).newInstance(
                id, grid, p[0], p[1], p[2], p[3], (p[4] & UP) != 0, (p[4] & DOWN) != 0, (p[4] & LEFT) != 0, (p[4] & RIGHT) != 0,
                (p[4] & PUSH) != 0, (p[4] & SELECT) != 0));
        }
        game.set("gameController.board.levelShapes", cells);
        game.set("gameController.board.levelShapeCount", pieces.length);
        // A fresh grid, so cells that an earlier layout in the same test marked, as in
        // pushesChainUntilSomethingCannotMove, are not still occupied when placeShape marks each
        // piece at its x, y.
        game.set("gameController.board.occupancyGrid", new byte[8][8]);
        game.set("gameController.board.activeIndex", 1);
        game.set("gameController.board.freddieIndex", 1);
        game.set("gameController.board.exitIndex", 0);
        for (int id = 0; id < pieces.length; id++)
            game.call("gameController.board", "placeShape", id, pieces[id][2], pieces[id][3]);
        // The canvas reloads the same cell array as an 8 by 8 level, and the selection is cleared
        // after that.
        game.call("gameCanvas", "loadLevel", cells, 1, 8, 8);
        game.call("gameController.board", "clearSelection");
    }

    /**
     * Directions are 1 up, 2 down, 3 left and 4 right, as the edge test's messages show; the
     * result is moveShape's verdict for piece id.
     */
    private boolean move(int direction, int id) throws Exception {
        game.call("gameController.board", "clearSelection");
        return (Boolean) game.call("gameController.board", "moveShape", direction, id);
    }

    private int selected() throws Exception {
        return game.getInt("gameController.board.selectedCount");
    }

    @Test
    public void edgesAndOtherPiecesStopAMove() throws Exception {
        // Freddie is in the top-left corner with an unpushable block at (1,0), so only down into
        // the empty (0,1) is allowed.
        layout(new int[] {EXIT, 0, 7, 7, 0}, new int[] {FREDDIE, 0, 0, 0, WALKS}, new int[] {BLOCK, 0, 1, 0, 0});
        assertFalse("top edge", move(1, 1));
        assertFalse("left edge", move(3, 1));
        assertFalse("a wall", move(4, 1));
        assertTrue(move(2, 1));
    }

    @Test
    public void pushesChainUntilSomethingCannotMove() throws Exception {
        // Freddie is at (4,0) with pushable right-arrowed blocks at (5,0) and (6,0); moving right
        // gathers all three, and after the animation the last block stands at (7,0), the edge,
        // which stops the next push.
        layout(new int[] {EXIT, 0, 0, 7, 0}, new int[] {FREDDIE, 0, 4, 0, WALKS}, new int[] {BLOCK, 0, 5, 0, PUSH | RIGHT},
            new int[] {BLOCK, 0, 6, 0, PUSH | RIGHT});
        assertTrue("Freddie and both blocks", move(4, 1));
        assertEquals(3, selected());
        game.call("gameController.board", "animateSelected", 4);
        assertArrayEquals(new int[] {7, 0}, game.position(3));
        assertFalse("the chain reaches the edge", move(4, 1));
        // Second board: on the left is a block that may only go down, on the right one without
        // push, and below one that may be pushed down into the free (4,2).
        layout(new int[] {EXIT, 0, 0, 7, 0}, new int[] {FREDDIE, 0, 4, 0, WALKS}, new int[] {BLOCK, 0, 3, 0, PUSH | DOWN},
            new int[] {BLOCK, 0, 5, 0, LEFT | RIGHT}, new int[] {BLOCK, 0, 4, 1, PUSH | DOWN});
        assertFalse("a block pushed against its arrows", move(3, 1));
        assertFalse("a block that may not be pushed", move(4, 1));
        assertTrue("the way the block's arrow points", move(2, 1));
    }

    @Test
    public void keysAndCakesArePassedOverAndTheExitEntered() throws Exception {
        // The key lies right of Freddie and the cake below him; the exit needs keys and the board
        // is told that keys exist.
        layout(new int[] {EXIT, 0, 3, 0, 0}, new int[] {FREDDIE, 0, 0, 0, WALKS}, new int[] {KEY, 0, 1, 0, 0}, new int[] {CAKE, 0, 0, 1, 0});
        game.set("gameController.board.hasKeys", true);
        game.set("gameController.board.levelShapes.0.needsKeys", true);
        assertTrue("onto the cake", move(2, 1));
        assertEquals("the cake does not move", 1, selected());
        assertTrue("onto the key", move(4, 1));
        assertEquals(1, selected());
        // Only this animation, after the move onto the single key, is expected to mark it
        // collected and clear the exit's need for keys.
        game.call("gameController.board", "animateSelected", 4);
        assertTrue(game.is("gameController.board.levelShapes.2.keyCollected"));
        assertFalse("the last key opens the exit", game.is("gameController.board.levelShapes.0.needsKeys"));
        // Freddie is beside the exit at (1,0), with a block below him that may be pushed every
        // way.
        layout(new int[] {EXIT, 0, 1, 0, 0}, new int[] {FREDDIE, 0, 0, 0, WALKS}, new int[] {BLOCK, 0, 0, 1, PUSH | UP | DOWN | LEFT | RIGHT});
        assertTrue("Freddie enters the exit", move(4, 1));
        // Made active, the block is expected to be refused by canMoveTo although its flags allow
        // every move, in contrast to Freddie entering the exit.
        game.set("gameController.board.activeIndex", 2);
        game.call("gameController.board", "clearSelection");
        assertFalse("a block does not", (Boolean) game.call("gameController.board", "canMoveTo", 1, 2, game.get("gameController.board.levelShapes.2")));
    }

    @Test
    public void selectionFindsTheNextSelectablePieceThatWay() throws Exception {
        // Piece 2 is an unselectable block at (4,0) in Freddie's row; piece 3 is a selectable 1 by
        // 2 block in column 4, rows 6 and 7.
        layout(new int[] {EXIT, 0, 7, 0, 0}, new int[] {FREDDIE, 0, 0, 0, WALKS}, new int[] {BLOCK, 4, 4, 0, 0},
            new int[] {BLOCK, 2, 4, 6, SELECT | LEFT | RIGHT});
        game.call("gameController.board", "selectNextShape", 1);
        assertEquals("nothing above", 1, game.getInt("gameController.board.activeIndex"));
        game.call("gameController.board", "selectNextShape", 4);
        // Searching right skips piece 2 and settles on piece 3 although it lies rows below
        // Freddie; searching left from it returns to Freddie.
        assertEquals("the wall is passed over", 3, game.getInt("gameController.board.activeIndex"));
        game.call("gameController.board", "selectNextShape", 3);
        assertEquals(1, game.getInt("gameController.board.activeIndex"));
    }

    @Test
    public void edgesAndNeighboursOfANonSquarePiece() throws Exception {
        // The 1 by 2 piece 2 fills (4,5) and (4,6); a single block at (5,6) touches only its lower
        // cell, on the right.
        layout(new int[] {EXIT, 0, 7, 0, 0}, new int[] {FREDDIE, 0, 0, 0, WALKS}, new int[] {BLOCK, 2, 4, 5, SELECT | LEFT | RIGHT},
            new int[] {BLOCK, 0, 5, 6, 0});
        game.set("gameController.board.activeIndex", 2);
        // The map is indexed by the piece's column, then its row, so this one-wide shape yields
        // one column of two cells; 1 marks an outer side and 0 the side shared with its other
        // cell, the top cell's second entry and the bottom cell's first.
        int[][][] edges = (int[][][]) game.call("gameController.board", "computeEdgeMap");
        assertEquals(1, edges.length);
        assertArrayEquals(new int[] {1, 0, 1, 1}, edges[0][0]);
        assertArrayEquals(new int[] {0, 1, 1, 1}, edges[0][1]);
        assertTrue("beside the lower cell", (Boolean) game.call("gameController.board", "hasAdjacentShape", 4));
        assertFalse((Boolean) game.call("gameController.board", "hasAdjacentShape", 3));
        assertFalse((Boolean) game.call("gameController.board", "hasAdjacentShape", 1));
        // (4,4) above is free, yet moving up fails because the piece has only left and right
        // arrows.
        assertFalse("against its arrows into free cells", move(1, 2));
    }

    @Test
    public void aPieceThatMayNeitherBePushedNorChosenIsPaintedWithoutArrows() throws Exception {
        // The block has arrows but neither push nor select; painting a 176 by 176 frame must
        // finish and leave no redraw pending.
        layout(new int[] {EXIT, 0, 7, 7, 0}, new int[] {FREDDIE, 0, 0, 0, WALKS}, new int[] {BLOCK, 2, 4, 4, LEFT | RIGHT});
        game.call("gameCanvas", "paint", Image.createImage(176, 176).getGraphics());
        assertFalse(game.is("gameCanvas.redrawPending"));
    }

    @Test
    public void theLastStageIsPast57() throws Exception {
        // Progress 57 is not yet the last stage and 58 is, so the boundary lies between them.
        game.set("gameController.board.progress", 57);
        assertFalse((Boolean) game.call("gameController.board", "isLastStage"));
        game.set("gameController.board.progress", 58);
        assertTrue((Boolean) game.call("gameController.board", "isLastStage"));
    }
}
