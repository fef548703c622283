/*
 * Holds the text strings loaded from a resource and fills %name% placeholders in them. loadStrings
 * reads an int count, then that many UTF strings, into strings. lookupWithArgs picks one string by
 * index and passes it to fillArgs, which calls replaceFirst once for each name and value pair.
 * text returns its argument unchanged.
 */
import java.io.DataInputStream;

public class StringTable {
  public static String[] strings = null;

  public static String text(String text) {
    return text;
  }

  public static String lookupWithArgs(int index, String[] args) {
    String str = strings[index];
    return fillArgs(str, args);
  }

  // Replaces each %name% placeholder with the value that follows its name in args.
  public static String fillArgs(String text, String[] args) {
    // args alternates names and values. For example, {"n", "3"} turns "Level %n%" into "Level 3".
    // Only the first occurrence of each placeholder is replaced, and an odd-length args throws on
    // its last name.
    for (int i = 0; i < args.length; i += 2)
      text = replaceFirst(text, new StringBuffer()
          .append("%")
          .append(args[i]).append("%")
          .toString(), args[i + 1]); 
    return text;
  }

  public static void loadStrings(String resource) {
    try {
      Object object = new Object();
      DataInputStream dataInputStream = new DataInputStream(object.getClass().getResourceAsStream(resource));
      int count = dataInputStream.readInt();
      strings = new String[count];
      for (int i = 0; i < count; i++)
        strings[i] = dataInputStream.readUTF(); 
      dataInputStream.close();
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
  }

  /**
   * Returns source unchanged when target is null or empty, or when replacement is null. A null
   * source gives null.
   */
  public static String replaceFirst(String source, String target, String replacement) {
    if (source == null)
      return null; 
    if (target == null || target.length() == 0)
      return source; 
    if (replacement == null)
      return source; 
    int i = source.indexOf(target);
    if (i > -1)
      source = new StringBuffer()
        .append(source.substring(0, i))
        .append(replacement).append(source.substring(i + target.length(), source.length()))
        .toString(); 
    return source;
  }
}
