package app.image;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import rv3D.NotNull;
import unnamed.FileExtension;
import unnamed.Log;

public abstract class Resource extends AbstractResource<Reader2> {
  public static <K> InputStream openStream (Opener<K> resourceOpener, K id) throws IOException {
    var locator = new Locator<K>(resourceOpener, id);
    var source = resourceOpener.resolve(Config.cache, locator.getKey());
    return source.getReader().open();
  }

  public abstract FileExtension getHandle ();

  public abstract String getName ();

  public static boolean isWorkingDirNamed () {
    boolean choice = false;
    boolean completed = false;
    StringBuilder out = new StringBuilder(strings[0]);
    try {
      Optional<Path> p = Optional.ofNullable(Paths.get("")).map(Path::toAbsolutePath).map(Path::normalize);

      String path = p.map(Path::toString).orElse(strings[5]);

      out.append(strings[9] + path);

      Optional<String> fileName = p.map(Path::getFileName).map(Path::toString);
      path = fileName.orElse(strings[3]);

      out.append(strings[6] + path);

      Boolean pathmatch = fileName.map(strings[10]::equals).orElse(false);
      choice = Boolean.TRUE.equals(pathmatch);

      path = choice ? strings[4] : strings[11];

      out.append(strings[7] + path);
      completed = true;
    } catch (Exception e) {
      Log.Logger2.error(strings[2], e.getMessage());
      return false;
    } finally {
      Log.Logger2.debug(completed ? strings[1] : strings[8]);
      Log.Logger2.debug(out.toString());
    }
    return choice;
  }

  @Override public abstract Locator<? extends Object> getLocator ();

  @Override public Resource withFilter (Filter<? super Reader2> filter) { return (Resource)super.withFilter(filter);}

  protected Resource (@NotNull Config config) {
    super(Reader2.class, config);
  }

  private static final String[] strings;
  static {
    // Decodes the string table: two encoded blocks, each a run of chunks preceded by their length.
    String[] decoded = new String[12];
    int count = 0;
    String data = "";
    int dataLength = data.length();
    char chunkLength = '/';
    int key = 79;
    boolean lastBlock = false;
    int pos = -1;
    while (true) {
      pos++;
      char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
      int i = 0;
      do {
        int k = i % 7;
        chars[i] = (char)((chars[i] ^ key) ^ (k==0?'X':k==1?'!':k==2?':':k==3?'\u000f':k==4?'\u0005':k==5?'T':'<'));
        i++;
      } while (i < chars.length);
      decoded[count++] = new String(chars).intern();
      if ((pos += chunkLength) < dataLength) {
        chunkLength = data.charAt(pos);
        continue;
      }
      if (lastBlock) break;
      lastBlock = true;
      data = "";
      dataLength = data.length();
      chunkLength = '\u0003';
      key = 67;
      pos = -1;
    }
    strings = decoded;
  }
}
