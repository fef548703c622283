/*
 * Reads whole resources, or text lines separated by CR LF, from a stream, and signals the end
 * through endReached rather than exceptions. The line methods build on readLineBytes and the
 * whole-stream methods on readRemaining. Most methods turn failures into null, an empty string or
 * 0. readResource loads resources through the class of a shared instance that it creates on first
 * use.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Stream read in CR LF terminated lines. endReached becomes true once a read hits end of stream
 * or fails.
 */
public class TextReader extends DataInputStream {

    public boolean endReached = false;
    private static boolean initialized = false;
    private static TextReader dummyStream = null;

    public TextReader(InputStream stream) {
        super(stream);
    }

    public static void init() {
        byte[] data = new byte[1];
        // The one-byte stream gives readResource an instance whose class can load resources.
        dummyStream = new TextReader(new ByteArrayInputStream(data));
        initialized = true;
    }

    public static byte[] readResource(String path) {
        try {
            if (!initialized) {
                init();
            }
            // A missing resource gives a null stream; the read or the close then fails and the
            // method returns null.
            TextReader reader = new TextReader(dummyStream.getClass().getResourceAsStream(path));
            byte[] data = reader.readRemaining();
            reader.close();
            System.gc();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public byte[] readRemaining() {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            while (true) {
                // Reads byte by byte until end of stream; any other failure returns null and drops
                // what was read.
                output.write(readByte());
            }
        } catch (EOFException e) {
            endReached = true;
            return output.toByteArray();
        } catch (Exception e3) {
            return null;
        }
    }

    public String readRemainingText() {
        try {
            byte[] data = readRemaining();
            // Decodes with the platform default encoding. Null data makes the String constructor
            // throw, and the method then returns null.
            return new String(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public Vector readTextLines() {
        try {
            Vector lines = new Vector();
            // Stops after the read that hits end of stream, whose empty result is still added:
            // "a\r\nb\r\n" gives "a", "b" and "".
            while (!endReached) {
                String line = readTextLine();
                lines.addElement(line);
            }
            return lines;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String[] readTextLineArray() {
        try {
            Vector lines = readTextLines();
            String[] array = new String[lines.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = (String) lines.elementAt(i);
            }
            return array;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Reads up to a carriage return and skips the byte that follows it
    public byte[] readLineBytes() {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            byte b;
            // Text with bare LF line ends has no byte 13, so the rest of the stream becomes one
            // line.
            while ((b = readByte()) != 13) {
                output.write(b);
            }
            readByte();
        } catch (EOFException e) {
            endReached = true;
        } catch (Exception e2) {
            // A missing stream or a failed read ends the reading as well, or the loops that
            // read until endReached would never stop.
            e2.printStackTrace();
            endReached = true;
        }
        return output.toByteArray();
    }

    public String readTextLine() {
        try {
            byte[] data = readLineBytes();
            return new String(data);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public String readNonEmptyLine() {
        String line = "";
        // Skips blank lines, but at end of stream it can still return an empty string.
        while (!endReached && (line == null || line.length() == 0)) {
            line = readTextLine();
        }
        return line;
    }

    public int readIntLine() {
        try {
            String line = readTextLine();
            // parseInt does not trim, so "5 " gives 0, as do a blank line and end of stream.
            return Integer.parseInt(line);
        } catch (Exception e) {
            return 0;
        }
    }

    public boolean resourceExists(String path) {
        try {
            // With no such resource the stream is null and close throws, so the method returns
            // false.
            new DataInputStream(getClass().getResourceAsStream(path)).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
