/*
 * Checks the small helpers the game leans on: tutorial hint lookup, line reading, config lookup
 * and placeholder filling, all by direct calls. It also checks paging in the canvas text box and
 * help menu, and the record-store save cycle. The last two tests reach those objects through a
 * harness game that is started and then stopped.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules the jobs rest on: hints, text files, settings, strings, paging and saves. */
public class SupportRulesTest {
    @Test
    public void aHintIsFoundOnceAndLevelsWithHintsAreKnown() {
        // The hints under "L" include level 1 but not level 4, and a found hint yields an index
        // into its text.
        TutorialData hints = new TutorialData("L");
        assertTrue(hints.containsId(1));
        assertFalse(hints.containsId(4));
        int index = hints.find(1, 0, 0);
        assertTrue(index >= 0);
        assertTrue(hints.getText(index).startsWith("Help Freddie"));
        // A second identical request is refused, so each hint is handed out once; a different
        // second argument matches nothing here.
        assertEquals("shown once", -1, hints.find(1, 0, 0));
        assertEquals(-1, hints.find(1, 1, 0));
    }

    @Test
    public void textReaderReadsCrLfLinesAndUnreadableNumbersAsZero() {
        // Lines end in CR LF; a line that is not a plain number, including one with a leading
        // space, reads as 0.
        TextReader reader = new TextReader(new ByteArrayInputStream("12\r\nab\r\nx\r\n 7\r\n".getBytes()));
        assertEquals(12, reader.readIntLine());
        assertEquals("ab", reader.readTextLine());
        assertEquals(0, reader.readIntLine());
        assertEquals("numbers are not trimmed", 0, reader.readIntLine());
        // After the four lines the end is not yet flagged; only a read past them returns an empty
        // string and sets endReached.
        assertFalse(reader.endReached);
        assertEquals("", reader.readTextLine());
        assertTrue(reader.endReached);
        // The trailing line break leaves an empty last element after a and b.
        String[] lines = new TextReader(new ByteArrayInputStream("a\r\nb\r\n".getBytes())).readTextLineArray();
        assertArrayEquals(new String[] {"a", "b", ""}, lines);
        // A null stream is accepted, and the first read flags the end.
        TextReader missing = new TextReader(null);
        missing.readTextLine();
        assertTrue("a missing resource ends the reading", missing.endReached);
    }

    @Test
    public void configKeysCountOnlyAtTheStartOfALine() {
        // Keys match only at the start of a line, so ab finds its own line rather than the tail of
        // xab, and the space after 2 is dropped; b and d start no line and give an empty string.
        String text = "xab = 1\nab = 2 \nc = 3\n";
        assertEquals("2", ConfigReader.findValue("ab", text));
        assertEquals("1", ConfigReader.findValue("xab", text));
        assertEquals("", ConfigReader.findValue("b", text));
        assertEquals("", ConfigReader.findValue("d", text));
        // Entries are narrowed to bytes, so 200 becomes 200 - 256 = -56.
        assertArrayEquals(new byte[] {3, -56, 5}, ConfigReader.parseByteList("3,200,5"));
    }

    @Test
    public void placeholdersAreFilledByName() {
        // The array holds name and value pairs; in the second case only the first %c% is replaced,
        // and a null value leaves the placeholder as it is.
        assertEquals("Level 7", StringTable.fillArgs("Level %c%", new String[] {"c", "7"}));
        assertEquals("7 %c% 8", StringTable.fillArgs("%c% %c% %d%", new String[] {"c", "7", "d", "8"}));
        assertEquals("Level %c%", StringTable.fillArgs("Level %c%", new String[] {"c", null}));
    }

    @Test
    public void textBoxesPageWithinTheirBounds() throws Exception {
        GameHarness game = GameHarness.start();
        game.newGame();
        game.stop();
        // One short word fits on one page, so there is no next page.
        game.call("gameCanvas.textBox", "setText", "short", 8, 4, 112, 48);
        assertFalse((Boolean) game.call("gameCanvas.textBox", "hasNextPage"));
        String text = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen sixteen";
        game.call("gameCanvas.textBox", "setText", text, 8, 4, 112, 48);
        int pages = ((java.util.Vector<?>) game.get("gameCanvas.textBox.pages")).size();
        assertTrue(pages > 1);
        // One more turn than there are pages shows that paging stops at index pages - 1, whose
        // label reads pages/pages, for example 3/3 for three pages.
        for (int i = 0; i < pages + 1; i++)
            game.call("gameCanvas.textBox", "nextPage");
        assertEquals(pages - 1, game.getInt("gameCanvas.textBox.pageIndex"));
        assertEquals(pages + "/" + pages, game.get("gameCanvas.textBox.pageLabel"));
        assertFalse((Boolean) game.call("gameCanvas.textBox", "hasNextPage"));
        // Paging back the same number of times stops at 0.
        for (int i = 0; i < pages + 1; i++)
            game.call("gameCanvas.textBox", "prevPage");
        assertEquals(0, game.getInt("gameCanvas.textBox.pageIndex"));
        assertFalse((Boolean) game.call("gameCanvas.textBox", "hasPrevPage"));
        Graphics g = Image.createImage(176, 176).getGraphics();
        // A blank text and the ~ character in the bitmap font are only required to paint without
        // throwing.
        game.call("gameCanvas.textBox", "setText", " ", 8, 4, 112, 48);
        game.call("gameCanvas.textBox", "paint", g);
        game.call("gameCanvas.bitmapFont", "drawString", g, "a~b", 0, 0, Graphics.TOP | Graphics.LEFT);

        // The navigation flags read 2 on the first page, 1 once forward turns stop and 3 one page
        // back, so 2 marks a way forward and 1 a way back; forward turns stop with pageIndex equal
        // to pageCount.
        int helpPages = game.getInt("gameCanvas.helpMenu.pageCount");
        assertTrue(helpPages >= 5);
        assertEquals(2, game.call("gameCanvas.helpMenu", "getNavFlags"));
        for (int i = 0; i < helpPages + 1; i++)
            game.call("gameCanvas.helpMenu", "turnPage", 2);
        assertEquals(helpPages, game.getInt("gameCanvas.helpMenu.pageIndex"));
        assertEquals(1, game.call("gameCanvas.helpMenu", "getNavFlags"));
        game.call("gameCanvas.helpMenu", "turnPage", 1);
        assertEquals(3, game.call("gameCanvas.helpMenu", "getNavFlags"));
        // Four lines, two of them a backslash followed by p or c, are laid out afresh, and the
        // menu is reset to page 0.
        game.set("gameCanvas.helpMenu.lines", new String[] {"left", "\\p", "\\c", "centred"});
        game.call("gameCanvas.helpMenu", "layoutPages");
        game.set("gameCanvas.helpMenu.pageIndex", 0);
        game.call("gameCanvas.helpMenu", "turnPage", 2);
        // Painting page 1 and then page 0 must leave alignment at 0, whatever page 1 set.
        game.call("gameCanvas.helpMenu", "paint", g);
        game.call("gameCanvas.helpMenu", "turnPage", 1);
        game.call("gameCanvas.helpMenu", "paint", g);
        assertEquals("page 0 is drawn left-aligned again", 0, game.getInt("gameCanvas.helpMenu.alignment"));
    }

    @Test
    public void savesKeepOneRecordAndLoadOnlyFromAFilledStore() throws Exception {
        // The harness reaches the menu and stops before the save calls, which take an empty target
        // path.
        GameHarness game = GameHarness.start();
        game.toMenu();
        game.stop();
        // The store can be opened, but with no record it counts as no save, and loading fails.
        assertTrue((Boolean) game.call("", "canOpenStore", "GRIDLOCKSAVE"));
        assertFalse("an empty store is no save", (Boolean) game.call("", "hasSave", "GRIDLOCKSAVE"));
        assertFalse((Boolean) game.call("", "loadGame"));
        // Progress 9 and sound off are saved twice; both saves succeed, progress is copied to
        // savedProgress, and the store still holds exactly one record.
        game.set("gameController.board.progress", 9);
        game.set("gameController.soundEnabled", false);
        assertTrue((Boolean) game.call("", "saveGame"));
        assertTrue((Boolean) game.call("", "saveGame"));
        assertEquals(9, game.getInt("gameController.board.savedProgress"));
        RecordStore store = RecordStore.openRecordStore("GRIDLOCKSAVE", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        // Both values are changed before loading, so the restored 9 and sound off can only come
        // from the record.
        game.set("gameController.board.savedProgress", 0);
        game.set("gameController.soundEnabled", true);
        assertTrue((Boolean) game.call("", "hasSave", "GRIDLOCKSAVE"));
        assertTrue((Boolean) game.call("", "loadGame"));
        assertEquals(9, game.getInt("gameController.board.savedProgress"));
        assertFalse(game.is("gameController.soundEnabled"));
        // Once the store is deleted, canOpenStore, hasSave and loadGame are all expected to report
        // failure.
        RecordStore.deleteRecordStore("GRIDLOCKSAVE");
        assertFalse((Boolean) game.call("", "canOpenStore", "GRIDLOCKSAVE"));
        assertFalse((Boolean) game.call("", "hasSave", "GRIDLOCKSAVE"));
        assertFalse((Boolean) game.call("", "loadGame"));
    }
}
