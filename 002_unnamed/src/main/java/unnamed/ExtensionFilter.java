package unnamed;

import java.io.File;
import java.io.FilenameFilter;

@SuppressWarnings("nls")
class ExtensionFilter implements FilenameFilter {
  ExtensionFilter(boolean strictMatch) {
    this.strictMatch_ = strictMatch;
  }

  @Override
  public boolean accept(File dir, String name) {
    return name.toLowerCase().endsWith(strictMatch_ ? SUFFIXES[0] : SUFFIXES[1]);
  }

  private final boolean strictMatch_;
  private static final String[] SUFFIXES;

  static {
    // Decodes the packed suffix table
    String[] texts = new String[2];
    int count = 0;
    String data = "";
    int dataLength = data.length();
    char partLength = '\u0004';
    int pos = -1;
    while (true) {
      pos++;
      char[] chars = data.substring(pos, pos + partLength).toCharArray();
      int index = 0;
      do {
        int mask;
        switch (index % 7) {
          case 0:
            mask = 124;
            break;
          case 1:
            mask = 97;
            break;
          case 2:
            mask = 76;
            break;
          case 3:
            mask = 92;
            break;
          case 4:
            mask = 72;
            break;
          case 5:
            mask = 52;
            break;
          default:
            mask = 52;
            break;
        }
        chars[index] = (char) (chars[index] ^ (45 ^ mask));
        index++;
      } while (index < chars.length);
      texts[count++] = new String(chars).intern();
      if ((pos += partLength) < dataLength) {
        partLength = data.charAt(pos);
      } else {
        break;
      }
    }
    SUFFIXES = texts;
  }
}
