package app.image;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.zip.ZipEntry;

import rv3D.NotNull;
import unnamed.FileExtension;
import unnamed.Log;

public class UrlResource extends Resource {
  final URL url;
  private final FileExtension location;
  private Path path;
  private boolean valid;

  public UrlResource (@NotNull URL u, @NotNull Path p, @NotNull Config config) {
    super(config);
    url = Objects.requireNonNull(u);
    path = Objects.requireNonNull(p);
    valid = checkExists(true);
    location = FileExtension.of(url.getFile());
  }

  private static boolean jarEntryExists (@NotNull URL url) {
    try {
      if (url.openConnection() instanceof JarURLConnection conn) {
        Paths.get(conn.getJarFileURL().toURI());

        String path = url.getPath();
        path = path.substring(path.indexOf('!')+1);
        while (path.startsWith("")) path = path.substring(1);

        ZipEntry entry = conn.getJarFile().getEntry(path);
        return entry != null;
      }
    } catch (URISyntaxException | IOException ex) {
      return false;
    } catch (Exception e) {
      Log.Logger2.error(Log.describe(e));
      return false;
    }
    return false;
  }


  @Override protected Reader2 createReader () { return new UrlReader(this);}

  @Override protected <G extends Object> boolean matches (AbstractResource<G> other) {
    if (other instanceof UrlResource)
      return ((UrlResource)other).url.equals(this.url);
    return false;
  }

  @Override public FileExtension getHandle () { return location; }

  @Override public String getName () { return url.toString(); }

  @Override public long getLength (boolean checkIfInvalid) { return url.toString().length(); }

  @Override public String toString () {
    var sup = super.toString();
    var myurl = url.toString();
    return strings2[0]+sup+strings2[1]+myurl;
  }

  @Override public boolean checkExists (boolean checkIfInvalid) {
    if (checkIfInvalid) {
      valid = jarEntryExists(url);
    }
    return valid;
  }

  @Override public Kind getType () { return Kind.IN_JAR_STREAM; }

  @Override public Locator getLocator () {
    return new Locator<Path>(SourceKind.APP_PACKAGE, path);
  }

  private static final String[] strings2;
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
        chars[i] = (char)((chars[i] ^ 91) ^ (k==0?'E':k==1?'c':k==2?'~':k==3?'w':k==4?'*':k==5?'L':'\u0019'));
        i++;
      } while (i < chars.length);
      decoded[count++] = new String(chars).intern();
      if ((pos += chunkLength) < dataLength) {
        chunkLength = data.charAt(pos);
        continue;
      }
      break;
    }
    strings2 = decoded;
  }
}
