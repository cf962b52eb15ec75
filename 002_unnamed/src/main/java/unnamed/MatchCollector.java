/*
 * Collects the absolute paths of entries whose file name matches a PathMatcher, acting as a
 * visitor for a file-tree walk. visitFile and preVisitDirectory both pass their path to check, so
 * directories can match as well as files, the start directory included. Entries that cannot be
 * visited are printed to stderr and the walk continues. Matches accumulate in the public list in
 * visit order, and count tracks how many were added.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

public class MatchCollector extends SimpleFileVisitor<Path>
{
  private final PathMatcher matcher;
  private int count = 0;
  public List<String> matches = new ArrayList<>();

  public MatchCollector(String col)
  {
    // getPathMatcher parses prefix followed by col as a syntax:pattern string and throws
    // IllegalArgumentException if the syntax part is missing or unknown.
    matcher =
        FileSystems.getDefault().getPathMatcher(prefix + col);
    matches.clear();
  }

  void check(Path file)
  {
    // A root path has no file name, so it is never matched.
    if (file.getFileName() == null)
      return;
    Path name = file.getFileName();
    // Only the last name element is tested, so a pattern is checked against c.txt rather than
    // /a/b/c.txt.
    if (matcher.matches(name))
    {
      ++count;
      matches.add(file.toAbsolutePath().toString());
    }
  }

  public void reset()
  {
  }

  @Override
  public FileVisitResult visitFile(
      Path file,
      BasicFileAttributes attrs)
  {

    check(file);
    return FileVisitResult.CONTINUE;
  }

  @Override
  public FileVisitResult preVisitDirectory(
      Path dir,
      BasicFileAttributes attrs)
  {

    check(dir);
    return FileVisitResult.CONTINUE;
  }

  @Override
  public FileVisitResult visitFileFailed(
      Path file,
      IOException exc)
  {
    System.err.println(exc);
    return FileVisitResult.CONTINUE;
  }

  private final static String prefix;

  /**
   * Builds prefix by XOR-ing each character once with key 28 and a salt picked from index % 7,
   * then interns the result.
   */
  static
  {
    char[] chars = "".toCharArray();
    int charCount = chars.length;
    int index = 0;
    int limit = charCount;
    char[] buffer = chars;
    int key = 28;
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
          switch (index % 7)
          {
          case 0:
            salt = 38;
            break;
          case 1:
            salt = 113;
            break;
          case 2:
            salt = 60;
            break;
          case 3:
            salt = 101;
            break;
          case 4:
            salt = 51;
            break;
          case 5:
            salt = 14;
            break;
          default:
            salt = 12;
            break;
          }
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
