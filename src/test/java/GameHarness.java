import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Boots the emulator once per test JVM, the way the start does, and starts a fresh Gridlock per
 * test. The game's classes come from the emulator's MIDlet class loader, so they are reached by
 * reflection, with dotted paths such as "gameController.board.progress".
 */
public class GameHarness {
    // Game key codes, as GameCanvas.keyPressed maps them.
    public static final int UP = 1, DOWN = 6, LEFT = 2, RIGHT = 5, FIRE = 8, MENU = 1111, BACK = 9999;

    private static Common emulator;

    public Object midlet;

    public static GameHarness start() throws Exception {
        return start(new MemoryRecordStoreManager());
    }

    /** Starts on a store that already holds a save of that level and sound setting. */
    public static GameHarness startWithSave(int level, boolean sound) throws Exception {
        prepare(new MemoryRecordStoreManager());
        RecordStore save = RecordStore.openRecordStore("GRIDLOCKSAVE", true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(level);
        out.writeBoolean(sound);
        save.addRecord(bytes.toByteArray(), 0, bytes.size());
        save.closeRecordStore();
        return launch();
    }

    /** The save's level and sound flag, read with RecordStore. */
    public static Object[] readSave() throws Exception {
        RecordStore save = RecordStore.openRecordStore("GRIDLOCKSAVE", false);
        RecordEnumeration records = save.enumerateRecords(null, null, false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(save.getRecord(records.nextRecordId())));
        Object[] result = {in.readInt(), in.readBoolean()};
        save.closeRecordStore();
        return result;
    }

    /** Ends the game thread, so the board can be read and changed from the test alone. */
    public void stop() throws Exception {
        set("gameController.stopRequested", true);
        Thread thread = (Thread) get("gameController.thread");
        if (thread != null)
            thread.join(5000);
    }

    public static GameHarness start(RecordStoreManager store) throws Exception {
        prepare(store);
        return launch();
    }

    /** Boots the emulator once, ends the running game and hands the next one that store. */
    private static synchronized void prepare(RecordStoreManager store) throws Exception {
        if (emulator == null) {
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            emulator = (Common) field.get(new Headless());
            emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "Gridlock")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        }
        stopCurrent();
        emulator.setRecordStoreManager(store);
    }

    private static GameHarness launch() {
        emulator.initMIDlet(true);
        GameHarness game = new GameHarness();
        game.midlet = MIDletBridge.getCurrentMIDlet();
        return game;
    }

    private static void stopCurrent() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        if (access != null) {
            try {
                access.destroyApp(true);
            } catch (Exception e) {
            }
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("MIDletThread-")) {
                thread.interrupt();
                thread.join(5000);
            }
        }
    }

    public Object get(String path) throws Exception {
        Object target = midlet;
        for (String name : path.split("\\.")) {
            target = Character.isDigit(name.charAt(0)) ? Array.get(target, Integer.parseInt(name))
                : field(target.getClass(), name).get(target);
        }
        return target;
    }

    public void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        Object target = dot < 0 ? midlet : get(path.substring(0, dot));
        field(target.getClass(), path.substring(dot + 1)).set(target, value);
    }

    public int getInt(String path) throws Exception {
        return ((Number) get(path)).intValue();
    }

    public boolean is(String path) throws Exception {
        return ((Boolean) get(path)).booleanValue();
    }

    /** Calls the public method of that name (and argument count) on the object at path. */
    public Object call(String path, String method, Object... args) throws Exception {
        Object target = path.length() == 0 ? midlet : get(path);
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method m : type.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call().booleanValue()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    /**
     * Hands the game thread one key in the game's own code, waits until it is taken, and then
     * until the game thread is seen outside handleInput, so the key's handling has ended.
     */
    public void key(int code) throws Exception {
        set("gameCanvas.lastKey", code);
        set("gameCanvas.inputPending", 1);
        await("key " + code, () -> getInt("gameCanvas.inputPending") == 0);
        Thread thread = (Thread) get("gameController.thread");
        await("key " + code + " handled", () -> {
            for (StackTraceElement frame : thread.getStackTrace())
                if (frame.getMethodName().equals("handleInput"))
                    return false;
            return true;
        });
    }

    /** Skips the title with fire and waits for the menu. */
    public void toMenu() throws Exception {
        await("title", () -> getInt("gameController.screenState") == 1);
        key(FIRE);
        await("menu", () -> is("gameController.menuActive"));
    }

    /** From the menu, New Game, and waits until level 1 is playable. */
    public void newGame() throws Exception {
        toMenu();
        key(FIRE);
        awaitPlaying(1);
    }

    public void awaitPlaying(int level) throws Exception {
        await("level " + level, () -> getInt("gameController.screenState") == 3
            && getInt("gameController.board.progress") == level && is("gameController.board.loaded"));
    }

    /** The cell with that id: its offsetX and offsetY, or null while a level loads. */
    public int[] position(int id) throws Exception {
        Object cell = call("gameController.board", "findShape", id);
        if (cell == null)
            return null;
        return new int[] {field(cell.getClass(), "offsetX").getInt(cell), field(cell.getClass(), "offsetY").getInt(cell)};
    }

    /**
     * Moves the active piece one cell per letter (U, D, L, R) and waits until it stands on the
     * cell it should reach and every sprite has stopped, or the level is complete.
     */
    public void walk(String path) throws Exception {
        for (char step : path.toCharArray()) {
            int id = getInt("gameController.board.activeIndex"), level = getInt("gameController.board.progress");
            int[] at = position(id);
            int dx = step == 'L' ? -1 : step == 'R' ? 1 : 0, dy = step == 'U' ? -1 : step == 'D' ? 1 : 0;
            key(step == 'U' ? UP : step == 'D' ? DOWN : step == 'L' ? LEFT : RIGHT);
            await("walk " + step + " from " + at[0] + "," + at[1], () -> getInt("gameController.board.progress") != level
                || !isMoving() && Arrays.equals(position(id), new int[] {at[0] + dx, at[1] + dy}));
        }
    }

    /** Waits until the game thread has ended, as Quit ends it. */
    public void awaitQuit() throws Exception {
        await("quit", () -> !((Thread) get("gameController.thread")).isAlive());
    }

    /** Pages through and closes the open text box with fire. */
    public void closeMessage() throws Exception {
        while (is("gameController.messageShown"))
            key(FIRE);
    }

    public boolean isMoving() throws Exception {
        Object[] sprites = (Object[]) get("gameCanvas.sprites");
        if (sprites == null)
            return true;
        for (Object sprite : sprites)
            if (sprite == null || field(sprite.getClass(), "moving").getBoolean(sprite))
                return true;
        return false;
    }
}
