/*
 * Each test starts a fresh game through GameHarness, optionally on a store already holding a save
 * of a given level and sound flag, presses keys by writing the canvas's key fields, and reads
 * state by dotted reflective paths. GameHarness.key returns only after the key's handling has
 * ended, so an assertion right after a key sees settled state, while walk and await poll for
 * movement, screen changes and level changes. A test calls stop() before changing fields or
 * calling game methods itself, so the game thread cannot run alongside. playLevel reaches a saved
 * level through Select Level.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.MemoryRecordStoreManager;

/** One test a job, each started from Gridlock as the emulator starts it. */
public class GridlockJobsTest {
    private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, FIRE = GameHarness.FIRE,
        MENU = GameHarness.MENU, BACK = GameHarness.BACK;

    @Test
    public void startLoadsStringsOpensStoreAndPlaysTheIntroIntoTheMenu() throws Exception {
        GameHarness game = GameHarness.start();
        // StringTable is loaded through the MIDlet's own class loader, so the static field read is
        // the table the running game uses, not a second copy of the class.
        String[] strings = (String[]) game.midlet.getClass().getClassLoader().loadClass("StringTable").getField("strings").get(null);
        assertEquals("New Game", strings[0]);
        assertTrue(game.is("gameController.started"));
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("GRIDLOCKSAVE"));
        GameHarness.await("title", () -> game.getInt("gameController.screenState") == 1);
        GameHarness.await("menu after the intro", () -> game.is("gameController.menuActive"));
        // This key goes through the emulator's display like a device key, so the next two waits
        // check the whole path: the canvas must store it as DOWN (6), and the menu index must move
        // from 0 to 1.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-2);
        GameHarness.await("the key mapped", () -> game.getInt("gameCanvas.lastKey") == DOWN);
        GameHarness.await("menu moved by the key", () -> game.getInt("gameController.menuIndex") == 1);
        // The game thread is ended first, so forcing screenState 0 and painting from the test
        // cannot interleave with the thread's own drawing.
        game.stop();
        game.set("gameController.menuActive", false);
        game.set("gameController.screenState", 0);
        game.call("gameCanvas", "paint", Image.createImage(176, 176).getGraphics());
    }

    @Test
    public void menuHasThreeLayoutsWrapsAndClosesWithBack() throws Exception {
        GameHarness game = GameHarness.start();
        game.toMenu();
        // With no save the menu has five items, so UP from index 0 wraps to the last one, index 4.
        game.key(UP);
        assertEquals(4, game.getInt("gameController.menuIndex"));
        assertEquals(Arrays.asList("New Game", "Help", "Sound ", "Quit", "Back"), Arrays.asList((Object[]) game.get("gameCanvas.menuItems")));
        // DOWN from index 4 wraps back to 0.
        game.key(DOWN);
        assertEquals(0, game.getInt("gameController.menuIndex"));
        game.key(BACK);
        assertFalse(game.is("gameController.menuActive"));
        // With the menu closed on the title, MENU reopens it; the wait ends only once the pending
        // title draw has been done.
        game.key(MENU);
        GameHarness.await("the menu drawn on the title", () -> !game.is("gameCanvas.titleDrawPending"));

        // A save at level 3 adds Select Level at index 1, which makes six items, so UP from 0
        // wraps to 5.
        GameHarness saved = GameHarness.startWithSave(3, true);
        saved.toMenu();
        saved.key(UP);
        assertEquals(5, saved.getInt("gameController.menuIndex"));
        assertEquals("Select Level", ((Object[]) saved.get("gameCanvas.menuItems"))[1]);

        // DOWN from 5 wraps to 0, New Game, which starts level 1 even though level 3 is saved.
        saved.key(DOWN);
        saved.key(FIRE);
        saved.awaitPlaying(1);
        saved.closeMessage();
        // During play the menu has seven items, so UP from 0 gives 6, with Restart Level at index
        // 1.
        saved.key(MENU);
        saved.key(UP);
        assertEquals(6, saved.getInt("gameController.menuIndex"));
        assertEquals("Restart Level", ((Object[]) saved.get("gameCanvas.menuItems"))[1]);
        // The selected flag on shape 1 serves as a marker: the wait after BACK ends only when a
        // redraw has cleared it.
        saved.set("gameController.board.levelShapes.1.selected", true);
        saved.key(BACK);
        assertFalse(saved.is("gameController.menuActive"));
        GameHarness.await("the board drawn over the menu", () -> !saved.is("gameController.board.levelShapes.1.selected"));
    }

    @Test
    public void newGameShowsTheStoryThenLevelOne() throws Exception {
        GameHarness game = GameHarness.start();
        game.toMenu();
        game.key(FIRE);
        // screenState 2 (story) comes before 3 (play).
        GameHarness.await("story", () -> game.getInt("gameController.screenState") == 2);
        game.awaitPlaying(1);
        // In level 1, shape 1 starts at 0,0 and shape 0 at 7,7.
        assertArrayEquals(new int[] {0, 0}, game.position(1));
        assertArrayEquals(new int[] {7, 7}, game.position(0));
    }

    @Test
    public void freddieMovesPushesAndIsBlocked() throws Exception {
        GameHarness game = GameHarness.startWithSave(2, true);
        playLevel(game, 2);
        // The piece is on the top row, so UP leaves it at 0,0.
        game.key(UP);
        assertArrayEquals("the edge blocks", new int[] {0, 0}, game.position(1));
        // Seven steps right and three down leave the piece at 7,3; the next D moves it to 7,4 and
        // pushes block 3 from 7,4 to 7,5.
        game.walk("RRRRRRRDDD");
        game.walk("D");
        assertArrayEquals("the block is pushed down", new int[] {7, 5}, game.position(3));
        game.walk("U");
        // One walk step must use exactly one press, leaving no key pending.
        assertEquals("one press, one step", 0, game.getInt("gameCanvas.inputPending"));
        game.walk("D");
        // From 7,4 a wall is to the left, so the piece stays put.
        game.key(GameHarness.LEFT);
        assertArrayEquals("the wall blocks", new int[] {7, 4}, game.position(1));
    }

    @Test
    public void selectionModeMovesAnotherBlock() throws Exception {
        GameHarness game = GameHarness.startWithSave(3, true);
        playLevel(game, 3);
        // FIRE enters selection mode, RIGHT moves the choice to shape 3, and the next FIRE makes
        // it the piece that walks.
        game.key(FIRE);
        assertTrue(game.is("gameController.pendingSelection"));
        game.key(GameHarness.RIGHT);
        assertEquals(3, game.getInt("gameController.board.activeIndex"));
        game.key(FIRE);
        // Two steps right must leave block 3 at 6,6.
        game.walk("RR");
        assertArrayEquals(new int[] {6, 6}, game.position(3));
        // FIRE and LEFT hand control back to shape 1, which then walks to the exit.
        game.key(FIRE);
        game.key(GameHarness.LEFT);
        assertEquals(1, game.getInt("gameController.board.activeIndex"));
        game.key(FIRE);
        game.walk("DDDDDDDRRRRRUUUUUUURR");
        GameHarness.await("level 4", () -> game.getInt("gameController.board.progress") == 4);
    }

    @Test
    public void aKeyOpensTheExit() throws Exception {
        GameHarness game = GameHarness.startWithSave(4, true);
        playLevel(game, 4);
        // Shape 0, the exit, starts locked; walking seven cells down must pick up the key and
        // clear needsKeys.
        assertTrue(game.is("gameController.board.levelShapes.0.needsKeys"));
        game.walk("DDDDDDD");
        assertFalse(game.is("gameController.board.levelShapes.0.needsKeys"));
        // Sprite 0 showing frame 1 is taken as the drawn open exit.
        GameHarness.await("open exit", () -> game.getInt("gameCanvas.sprites.0.frame") == 1);
        game.walk("RRRRRRR");
        GameHarness.await("level 5", () -> game.getInt("gameController.board.progress") == 5);
    }

    @Test
    public void theExitAsksForEveryCake() throws Exception {
        GameHarness game = GameHarness.startWithSave(5, true);
        playLevel(game, 5);
        // Three steps right with cakes left must open the message box with that text, not end the
        // level.
        game.walk("RRR");
        assertTrue(game.is("gameController.messageShown"));
        assertEquals("You need to pick up all the cakes to leave!!", game.get("gameCanvas.textBox.text"));
        game.closeMessage();
        game.walk("LLLDDDDDDDRRRRRRRUUUUUUULLLL");
        GameHarness.await("level 6", () -> game.getInt("gameController.board.progress") == 6);
    }

    @Test
    public void aHintIsShownAndPaged() throws Exception {
        GameHarness game = GameHarness.start();
        game.newGame();
        assertTrue(game.is("gameController.messageShown"));
        // DOWN pages the hint forward and UP pages it back, both while the box stays open.
        game.key(DOWN);
        assertEquals(1, game.getInt("gameCanvas.textBox.pageIndex"));
        game.key(UP);
        assertEquals(0, game.getInt("gameCanvas.textBox.pageIndex"));
        game.closeMessage();
        game.walk("R");
    }

    @Test
    public void completingALevelLoadsTheNextAndSavesIt() throws Exception {
        GameHarness game = GameHarness.start();
        game.newGame();
        game.closeMessage();
        // This path finishes level 1, so level 2 must load and be the level written in the save
        // record.
        game.walk("RRRRRRDDDDLLLLLDDDRRRRRR");
        game.awaitPlaying(2);
        assertEquals(2, GameHarness.readSave()[0]);
    }

    @Test
    public void restartLevelPutsThePiecesBack() throws Exception {
        GameHarness game = GameHarness.start();
        game.newGame();
        game.closeMessage();
        game.walk("RD");
        // In play, MENU then DOWN selects index 1, Restart Level, which must return shape 1 to
        // 0,0.
        game.key(MENU);
        game.key(DOWN);
        game.key(FIRE);
        GameHarness.await("restart", () -> Arrays.equals(game.position(1), new int[] {0, 0}));
        game.awaitPlaying(1);
        // With the thread stopped, loadLevel is called directly while the menu is marked open, to
        // check that loading always requests a redraw.
        game.stop();
        game.set("gameController.menuActive", true);
        game.call("gameController.board", "loadLevel", 4);
        assertTrue("a loaded level asks for a redraw", game.is("gameCanvas.redrawPending"));
    }

    @Test
    public void selectLevelListsToTheSaveAndPlaysTheChosenLevel() throws Exception {
        GameHarness game = GameHarness.startWithSave(8, true);
        game.toMenu();
        // DOWN selects index 1, Select Level, which opens on screen 10 at the saved level 8, with
        // 3 as the first visible entry.
        game.key(DOWN);
        game.key(FIRE);
        assertEquals(10, game.getInt("gameController.screenState"));
        assertEquals(8, game.getInt("gameCanvas.selectedLevel"));
        assertEquals(3, game.getInt("gameCanvas.levelFirst"));
        // BACK returns to the menu screen while the title image group is kept.
        game.key(BACK);
        assertEquals(1, game.getInt("gameController.screenState"));
        assertTrue(game.is("gameController.menuActive"));
        assertNotNull("the title is kept for going back", game.get("gameCanvas.titleGroup"));
        // FIRE reopens the list at level 8; six UPs reach level 2, and the first visible entry
        // follows to 2.
        game.key(FIRE);
        for (int i = 0; i < 6; i++)
            game.key(UP);
        assertEquals(2, game.getInt("gameCanvas.selectedLevel"));
        assertEquals(2, game.getInt("gameCanvas.levelFirst"));
        game.key(FIRE);
        game.awaitPlaying(2);
        // Starting a level drops the title group.
        assertNull(game.get("gameCanvas.titleGroup"));
    }

    @Test
    public void helpPagesForwardAndBackThenReturnsToTheMenu() throws Exception {
        GameHarness game = GameHarness.start();
        game.toMenu();
        // With no save, index 1 is Help, on screen 9.
        game.key(DOWN);
        game.key(FIRE);
        assertEquals(9, game.getInt("gameController.screenState"));
        game.key(DOWN);
        assertEquals(1, game.getInt("gameCanvas.helpMenu.pageIndex"));
        game.key(UP);
        assertEquals(0, game.getInt("gameCanvas.helpMenu.pageIndex"));
        int pages = game.getInt("gameCanvas.helpMenu.pageCount");
        // From page 0, pageCount + 1 presses of DOWN step past the last page, and that returns to
        // the menu.
        for (int i = 0; i <= pages; i++)
            game.key(DOWN);
        assertEquals(1, game.getInt("gameController.screenState"));
        assertTrue(game.is("gameController.menuActive"));
    }

    @Test
    public void soundTogglesItsLabelAndTheSavedFlag() throws Exception {
        GameHarness game = GameHarness.start();
        game.toMenu();
        // Index 2 is the sound item; FIRE turns sound off and the label must read "is off".
        game.key(DOWN);
        game.key(DOWN);
        game.key(FIRE);
        assertFalse(game.is("gameController.soundEnabled"));
        assertEquals("is off", game.call("gameCanvas", "soundLabel"));
        // DOWN to Quit and FIRE must end the game thread and write sound false into the save.
        game.key(DOWN);
        game.key(FIRE);
        game.awaitQuit();
        assertEquals(false, GameHarness.readSave()[1]);
    }

    @Test
    public void quitSavesProgressAndTheNextStartOffersSelectLevel() throws Exception {
        // One store is shared by both starts, so the second game sees what Quit saved in the
        // first.
        MemoryRecordStoreManager store = new MemoryRecordStoreManager();
        GameHarness game = GameHarness.start(store);
        game.newGame();
        game.closeMessage();
        game.key(MENU);
        // In play, five presses of DOWN from index 0 reach Quit.
        for (int i = 0; i < 5; i++)
            game.key(DOWN);
        game.key(FIRE);
        game.awaitQuit();
        assertArrayEquals(new Object[] {1, true}, GameHarness.readSave());
        GameHarness next = GameHarness.start(store);
        next.toMenu();
        assertEquals("Select Level", ((Object[]) next.get("gameCanvas.menuItems"))[1]);
    }

    @Test
    public void theEndingFollowsLevel57() throws Exception {
        GameHarness game = GameHarness.startWithSave(57, true);
        playLevel(game, 57);
        game.walk("RRRRRRRDDDDDLLLLLLLDD");
        GameHarness.await("ending", () -> game.getInt("gameController.screenState") == 7);
        GameHarness.await("ending sprites", () -> game.is("gameCanvas.allMadeItSprite.visible"));
    }

    @Test
    public void theErrorScreenShowsWhenTheStoreFailsAndFireGoesOn() throws Exception {
        // Every store open throws, so the game stays unstarted on an error screen until FIRE goes
        // on.
        GameHarness game = GameHarness.start(new MemoryRecordStoreManager() {
            public RecordStore openRecordStore(String name, boolean create) {
                throw new IllegalStateException("no room");
            }
        });
        assertFalse(game.is("gameController.started"));
        game.key(FIRE);
        assertTrue(game.is("gameController.started"));
        GameHarness.await("title", () -> game.getInt("gameController.screenState") == 1);
        GameHarness.await("menu", () -> game.is("gameController.menuActive"));
        game.key(FIRE);
        game.awaitPlaying(1);
        game.closeMessage();
        game.key(MENU);
        // Two presses of DOWN from index 0 reach index 2; nothing could be saved, so the test
        // expects the level list to open at level 1.
        game.key(DOWN);
        game.key(DOWN);
        game.key(FIRE);
        assertEquals("with no save, level 1", 1, game.getInt("gameCanvas.selectedLevel"));
        game.key(FIRE);
        game.awaitPlaying(1);
    }

    /** Opens Select Level at the saved level and plays it, closing its hint. */
    private static void playLevel(GameHarness game, int level) throws Exception {
        game.toMenu();
        // DOWN and FIRE open Select Level at the saved level, and the second FIRE plays it.
        game.key(DOWN);
        game.key(FIRE);
        game.key(FIRE);
        game.awaitPlaying(level);
        game.closeMessage();
    }
}
