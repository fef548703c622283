/*
 * Reads classpath resources and line-based data on top of DataInputStream. readResource loads a
 * whole resource into a byte array. readLineBytes, readString and readIntLine parse lines ending
 * in byte 13 from a stream the caller wraps, and set eof when the data runs out.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;

public class ResourceReader extends DataInputStream {
    public boolean eof = false;
    private static boolean initialized = false;
    private static ResourceReader instance = null;

    public ResourceReader(InputStream stream) {
        super(stream);
    }

    /**
     * The instance wraps a one-byte array that is never read; it only supplies a Class for
     * getResourceAsStream.
     */
    public static void init() {
        instance = new ResourceReader(new ByteArrayInputStream(new byte[]{0}));
        initialized = true;
    }

    /**
     * Returns the full bytes of the resource, or null if opening, reading or closing throws.
     */
    public static byte[] readResource(String path) {
        try {
            if (!initialized) {
                init();
            }

            ResourceReader reader = new ResourceReader(instance.getClass().getResourceAsStream(path));
            byte[] data = reader.readAll();
            reader.close();
            reader = null;
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * End of stream returns everything read so far; any other error returns null.
     */
    public byte[] readAll() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            while(true) {
                out.write(this.readByte());
            }
        } catch (EOFException e) {
            this.eof = true;
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The byte after byte 13 is read and dropped, which consumes the LF of a CRLF ending. At end
     * of data the partial line is returned and eof is set.
     */
    public byte[] readLineBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            byte value;
            while((value = this.readByte()) != 13) {
                out.write(value);
            }

            this.readByte();
        } catch (EOFException e) {
            this.eof = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return out.toByteArray();
    }

    public String readString() {
        try {
            byte[] line = this.readLineBytes();
            return new String(line);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * A line that is not a plain decimal int, including an empty line or one with spaces, yields
     * 0.
     */
    public int readIntLine() {
        int value = 0;

        try {
            String line = this.readString();
            value = Integer.parseInt(line);
            return value;
        } catch (Exception e) {
            return 0;
        }
    }
}
