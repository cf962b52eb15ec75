package app.image;

import rv3D.NotNull;
import unnamed.FileExtension;

@Deprecated
public class MemoryResource extends Resource {

  protected static final Locator<String> sharedLocator;
  static final byte[] EMPTY;

  @NotNull
  private Object[] args;

  protected MemoryResource (Config options, Object... data) {
    super(options);
    args = data;
  }

  @Override protected Reader2 createReader () { return createEmpty();}

  protected static Reader2 createEmpty () {
    return new MemoryReader();
  }

  @Override public boolean checkExists (boolean checkIfInvalid) { return false; }

  @Override protected <G extends Object> boolean matches (AbstractResource<G> other) {
    if (other == this) return true;
    return false;
  }

  @Override public long getLength (boolean checkIfInvalid) { return 0;}

  @Override public long getSize () { return 0;}

  @Override public String toString () {
    return strings4[1]+args;
  }

  @Override public Kind getType () {
    return Kind.RAM;
  }

  @Override public FileExtension getHandle () { return FileExtension.NONE;}

  @Override public String getName () { return "";}

  @Override public Locator getLocator () {
    return sharedLocator;
  }

  private static final String[] strings4;
  static {
    // Decodes the string table: a run of encoded chunks, each preceded by its length.
    String[] decoded = new String[2];
    int count = 0;
    String data = "";
    int dataLength = data.length();
    char chunkLength = '\u000f';
    int pos = -1;
    while (true) {
      pos++;
      char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
      int i = 0;
      do {
        int k = i % 7;
        chars[i] = (char)((chars[i] ^ 62) ^ (k==0?'\u0019':k==1?'\u001B':k==2?'\"':k==3?'X':k==4?'\'':k==5?'A':'d'));
        i++;
      } while (i < chars.length);
      decoded[count++] = new String(chars).intern();
      if ((pos += chunkLength) < dataLength) {
        chunkLength = data.charAt(pos);
        continue;
      }
      break;
    }
    strings4 = decoded;
    EMPTY = new byte[0];
    sharedLocator = new Locator<>(Opener.DEFAULT, strings4[0]);
  }
}
