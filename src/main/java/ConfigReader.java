/**
 * Looks up "key = value" lines in a block of text and returns the value as a string, byte, int or
 * short, and splits comma-separated lists into byte arrays. The typed getters all go through
 * findValue.
 */
public class ConfigReader {
    public static String findValue(String key, String text) {
        String source = text;
        int pos = source.indexOf(new StringBuffer().append(key).append(" = ").toString());
        if (pos == -1) {
            return "";
        }
        // A first match that is not at a line start, such as the key ending a longer key, leads to
        // a second search for the key after a newline. pos then sits on that newline, so start
        // lands one character early, on the space, which trim removes.
        if (pos != 0 && source.charAt(pos - 1) != '\n') {
            pos = source.indexOf(new StringBuffer().append("\n").append(key).append(" = ").toString());
            if (pos == -1) {
                return "";
            }
        }
        int start = pos + key.length() + 3;
        // The value must be followed by a newline; with none, lineEnd is -1 and substring throws.
        int lineEnd = source.indexOf("\n", start);
        return source.substring(start, lineEnd).trim();
    }

    public static byte findByte(String key, String text) {
        return (byte) Integer.parseInt(findValue(key, text));
    }

    public static int findInt(String key, String text) {
        return Integer.parseInt(findValue(key, text));
    }

    public static short findShort(String key, String text) {
        return Short.parseShort(findValue(key, text));
    }

    public static byte[] parseByteList(String text, int count) {
        byte[] result = new byte[count];
        for (int i = 0; i < count; i++) {
            // Each entry must end with a comma (char 44): "1,2,3," with count 3 gives {1,2,3}, and
            // 200 wraps to -56.
            result[i] = (byte) Integer.parseInt(text.substring(0, text.indexOf(44)));
            text = text.substring(text.indexOf(44) + 1, text.length());
        }
        return result;
    }

		public static byte[] parseByteList(String text) {
				int count = 0;
				String padded = new StringBuffer().append(text).append(",").toString();
				for (int i = 0; i < padded.length(); i++) {
						if (padded.charAt(i) == 44) {
								count++;
						}
				}
				return parseByteList(padded, count);
		}
}
