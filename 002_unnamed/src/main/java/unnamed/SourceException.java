/*
 * Unchecked exception that keeps the Source it concerns. In getMessage it puts a fixed prefix
 * before the message passed to its constructor. The prefix is built once in the static initializer
 * by XOR-ing each character of a literal with a key and a position-dependent salt.
 */
package unnamed;

import rv3D.Nullable;

public class SourceException extends RuntimeException
{
  private final Source source;

  public SourceException(
      final String message,
      final Source source)
  {
    // Delegates with a null cause, so getCause() returns null.
    this(message, source, null);
  } // -- source-exception -(2) ----------------------------------

  public SourceException(
      final String message,
      final Source source,
      @Nullable final Throwable cause)
  {
    super(message, cause);
    this.source = source;
  } // -- source-exception -(3) ----------------------------------

  public Source getSource()
  {
    return source;
  } // -- get-source ---------------------------------------------

  @Override
  public String getMessage()
  {
    String last = super.getMessage();
    // String concatenation renders a null message as the text null after the prefix.
    return prefix + last;
  } // -- get-message --------------------------------------------

  private static final String prefix;

  static
  {
    char[] chars = "".toCharArray();
    int charCount = chars.length;
    int index = 0;
    int limit = charCount;
    char[] buffer = chars;
    int key = 98;
    int checkEnd;
    if (charCount <= 1)
    {
      checkEnd = 0;
    } else
    {
      checkEnd = 1;
    }
    while (true)
    {
      if (checkEnd == 0)
      {
        int mixKey = key;
        char[] target = buffer;
        int cursor = index;
        while (true)
        {
          char[] out = target;
          int slot = cursor;
          int xorKey = mixKey;
          char ch = target[cursor];
          int salt;
          // The salt repeats every seven characters, so character 7 uses the same salt as
          // character 0.
          switch (index % 7)
          {
          case 0:
            salt = 60;
            break;
          case 1:
            salt = 8;
            break;
          case 2:
            salt = 41;
            break;
          case 3:
            salt = 23;
            break;
          case 4:
            salt = 56;
            break;
          case 5:
            salt = 8;
            break;
          default:
            salt = 5;
            break;
          }
          // The mask is key ^ salt; at index 0 it is 98 ^ 60 = 94.
          out[slot] = (char) (ch ^ (xorKey ^ salt));
          index++;
          if (key != 0)
          {
            break;
          }
          mixKey = key;
          target = buffer;
          cursor = key;
        }
        checkEnd = 1;
        continue;
      }
      int savedLimit = limit;
      char[] savedBuffer = buffer;
      int savedKey = key;
      limit = savedLimit;
      // Once every character has been XORed, the interned result is stored in prefix and the loop
      // ends.
      if (savedLimit <= index)
      {
        String value = new String(buffer).intern();
        int finalLimit = limit;
        prefix = value;
        break;
      }
      checkEnd = 0;
    }
  }
}
