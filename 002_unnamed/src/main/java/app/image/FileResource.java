package app.image;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

import rv3D.NotNull;
import unnamed.FileExtension;
import unnamed.NameFilter;

public class FileResource extends Resource {
  private final Locator<Path> locator;
  @NotNull
  protected final Path path;
  private Boolean exists;


  protected FileResource (@NotNull Path p, @NotNull Opener<Path> rel, @NotNull Path pathref, Config config) {
    this(p, new Locator<Path>(rel, pathref), config);
  }

  FileResource (@NotNull Path p, @NotNull Locator<Path> loc2, Config config) {
    super(config);
    locator = Objects.requireNonNull(loc2, strings3[0]); path = Objects.requireNonNull(p, strings3[4]);
  }

  @Override public Kind getType () { return Kind.FILE; }

  @Override boolean isFileBacked () { return true;}

  @Override public FileResource withFilter (Filter<? super Reader2> filter) { return (FileResource)super.withFilter(filter);}

  public Path getPath () { return path;}

  @Override public long getLength (boolean checkIfInvalid) { return -1L;}

  @Override public long getSize () { return path.toFile().length();}

  @Override public FileExtension getHandle () { return NameFilter.of(path);}

  @Override public Locator<Path> getLocator () { return locator;}

  @Override public synchronized void invalidate (boolean fireEvent) {
    exists = null;
    super.invalidate(fireEvent);
  }

  @Override public boolean checkExists (boolean checkIfInvalid) {
    if (checkIfInvalid || exists == null) {
      exists = path.toFile().exists();
    }
    return exists;
  }

  @Override protected synchronized Reader2 createReader () throws IOException {
    if (isAvailable()) {
      return new FileReader2(this);
    }
    return MemoryResource.createEmpty();
  }

  @Override protected <R extends Object> boolean matches (AbstractResource<R> other) {
    if (other instanceof FileResource)
      return (locator.equals(((FileResource)other).locator));
    return false;
  }


  @Override public String getName () {
    return path.toString();
  }

  @Override public String toString () {
    var sup = super.toString();
    var loc = locator.toString();
    var s = strings3[2]+sup+strings3[3]+loc;
    if (exists == null) {
      return strings3[5]+s;
    }
    return !exists ? strings3[1]+s : s;
  }

  private static final String[] strings3;
  static {
    // Decodes the string table: two encoded blocks, each a run of chunks preceded by their length.
    String[] decoded = new String[6];
    int count = 0;
    String data = "";
    int dataLength = data.length();
    char chunkLength = '\u001f';
    int key = 20;
    boolean lastBlock = false;
    int pos = -1;
    while (true) {
      pos++;
      char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
      int i = 0;
      do {
        int k = i % 7;
        chars[i] = (char)((chars[i] ^ key) ^ (k==0?'\u0005':k==1?'(':k==2?'_':k==3?'#':k==4?'F':k==5?'$':'['));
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
      chunkLength = '\u0019';
      key = 3;
      pos = -1;
    }
    strings3 = decoded;
  }
}
