/*
 * Entry point for the MIDlet. The constructor loads the strings, builds the canvas and engine,
 * shows the canvas, and creates the save store; whether that succeeds sets the engine's started
 * flag. startApp starts a new engine thread, and pauseApp and destroyApp ask it to stop. The save
 * is one record holding an int, board.progress, followed by a boolean, soundEnabled. saveGame
 * writes it, and loadGame reads it back into savedProgress and soundEnabled.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Gridlock extends MIDlet {
  private GameEngine gameController;

  private GameCanvas gameCanvas;

  public RecordStore recordStore;

  private Display display;

  private boolean loadFailed = false;

  public String saveName = "GRIDLOCKSAVE";

  public Gridlock() {
    StringTable.loadStrings("/Text.bin");
    this.display = Display.getDisplay(this);
    this.gameCanvas = new GameCanvas(this);
    this.gameController = new GameEngine(this, this.gameCanvas);
    this.display.setCurrent(this.gameCanvas);
    // If the store cannot be created, started stays false, and the engine waits for fire before
    // running the intro.
    this.gameController.started = ensureStore();
    ((Canvas)this.gameCanvas).repaint();
    ((Canvas)this.gameCanvas).serviceRepaints();
  }

  public void startApp() {
    // The flag is reset first because a previous pause left it set; otherwise the new thread's
    // loop would end at once.
    this.gameController.stopRequested = false;
    this.gameController.startThread();
  }

  public void pauseApp() {
    this.gameController.requestStop();
  }

  public void destroyApp(boolean unconditional) {
    this.gameController.stopGame();
  }

  /**
   * Deletes every existing record first, so the store holds only the new record that loadGame
   * reads. A failure while deleting is printed and the write still goes ahead. Any other failure
   * closes the store and returns false.
   */
  public boolean saveGame() {
    try {
      this.recordStore = RecordStore.openRecordStore(this.saveName, true);
      try {
        RecordEnumeration enumeration;
        enumeration = this.recordStore.enumerateRecords(null, null, false);
        while (enumeration.hasNextElement()) {
          int i = enumeration.nextRecordId();
          this.recordStore.deleteRecord(i);
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeInt(this.gameController.board.progress);
      dos.writeBoolean(this.gameController.soundEnabled);
      byte[] bytes = baos.toByteArray();
      this.recordStore.addRecord(bytes, 0, bytes.length);
      this.recordStore.closeRecordStore();
      // Marks this progress as saved, so the engine's "progress > savedProgress" check does not
      // save the same level again.
      this.gameController.board.savedProgress = this.gameController.board.progress;
      return true;
    } catch (Exception exception) {
      closeStore();
      return false;
    }
  }

  /**
   * Opens the store without creating it. Returns false if the store is missing, empty or
   * unreadable. The saved level goes into savedProgress, not progress.
   */
  public boolean loadGame() {
    try {
      this.recordStore = RecordStore.openRecordStore(this.saveName, false);
      RecordEnumeration recordEnumeration = null;
      boolean loaded = false;
      try {
        if (this.recordStore.getNumRecords() > 0)
          loaded = true;
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      if (!loaded) {
        this.recordStore.closeRecordStore();
        return false;
      }
      try {
        recordEnumeration = this.recordStore.enumerateRecords(null, null, false);
        // Reads the first enumerated record, which is the only one a successful saveGame leaves.
        int i = recordEnumeration.nextRecordId();
        byte[] data = this.recordStore.getRecord(i);
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        this.gameController.board.savedProgress = dis.readInt();
        this.gameController.soundEnabled = dis.readBoolean();
        this.recordStore.closeRecordStore();
        loaded = true;
      } catch (Exception exception) {
        exception.printStackTrace();
        closeStore();
        loaded = false;
      }
      return loaded;
    } catch (Exception exception) {
      // Opening fails when the store does not exist, so this also covers the case with no save at
      // all.
      return false;
    }
  }

  public boolean hasSave(String name) {
    try {
      if (!canOpenStore(name))
        return false;
      RecordStore recordStore = RecordStore.openRecordStore(name, false);
      boolean hasRecords = false;
      if (recordStore.getNumRecords() > 0)
        hasRecords = true;
      recordStore.closeRecordStore();
      return hasRecords;
    } catch (Exception exception) {
      return false;
    }
  }

  /**
   * Closes the store a failed save or load left open; a store that is already closed is left as
   * it is.
   */
  private void closeStore() {
    try {
      this.recordStore.closeRecordStore();
    } catch (Exception exception) {
    }
  }

  public boolean canOpenStore(String name) {
    try {
      this.recordStore = RecordStore.openRecordStore(this.saveName, false);
      this.recordStore.closeRecordStore();
      return true;
    } catch (Exception exception) {
      return false;
    }
  }

  /**
   * Creates the store if it is missing. Returns false only when the store can neither be opened
   * nor created.
   */
  public boolean ensureStore() {
    try {
      RecordStore recordStore = RecordStore.openRecordStore(this.saveName, true);
      recordStore.closeRecordStore();
      return true;
    } catch (Exception exception) {
      return false;
    }
  }
}
