/*
 * Implements Path by forwarding each method to a wrapped Path, except toFile, whose File is first
 * passed through FileFactory.toFile. Results that are themselves paths, such as those of resolve,
 * getParent or toAbsolutePath, come straight from the delegate and are not wrapped, so calling
 * toFile on them skips FileFactory.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Iterator;

class PathWrapper implements Path {

  /**
   * Set once by the constructors and used by every method.
   */
  private Path path;

  PathWrapper(Path path) {
    this.path = path;
  }

  /**
   * Paths.get(URI) picks the file system provider from the URI scheme and fails when no installed
   * provider handles that scheme.
   */
  PathWrapper(URI uri) {
    this(Paths.get(uri));
  }

  /**
   * The string is parsed by Paths.get as a path in the default file system, not as a URI.
   */
  PathWrapper(String uri) {
    this(Paths.get(uri));
  }

  @Override
  public FileSystem getFileSystem() {
    return path.getFileSystem();
  }

  @Override
  public boolean isAbsolute() {
    return path.isAbsolute();
  }

  @Override
  public Path getRoot() {
    return path.getRoot();
  }

  @Override
  public Path getFileName() {
    return path.getFileName();
  }

  @Override
  public Path getParent() {
    return path.getParent();
  }

  @Override
  public int getNameCount() {
    return path.getNameCount();
  }

  @Override
  public Path getName(int index) {
    return path.getName(index);
  }

  @Override
  public Path subpath(int beginIndex, int endIndex) {
    return path.subpath(beginIndex, endIndex);
  }

  @Override
  public boolean startsWith(Path other) {
    return path.startsWith(other);
  }

  @Override
  public boolean startsWith(String other) {
    return path.startsWith(other);
  }

  @Override
  public boolean endsWith(Path other) {
    return path.endsWith(other);
  }

  @Override
  public boolean endsWith(String other) {
    return path.endsWith(other);
  }

  @Override
  public Path normalize() {
    return path.normalize();
  }

  @Override
  public Path resolve(Path other) {
    return path.resolve(other);
  }

  @Override
  public Path resolve(String other) {
    return path.resolve(other);
  }

  @Override
  public Path resolveSibling(Path other) {
    return path.resolveSibling(other);
  }

  @Override
  public Path resolveSibling(String other) {
    return path.resolveSibling(other);
  }

  @Override
  public Path relativize(Path other) {
    return path.relativize(other);
  }

  @Override
  public URI toUri() {
    return path.toUri();
  }

  @Override
  public Path toAbsolutePath() {
    return path.toAbsolutePath();
  }

  @Override
  public Path toRealPath(LinkOption... linkOptions) throws IOException {
    return path.toRealPath(linkOptions);
  }

  @Override
  public File toFile() {
    // The only method that alters a delegated result.
    return FileFactory.toFile(path.toFile());
  }

  @Override
  public WatchKey register(WatchService watcher, WatchEvent.Kind<?> events[], WatchEvent.Modifier... modifiers) throws IOException {
    return path.register(watcher, events, modifiers);
  }

  @Override
  public WatchKey register(WatchService watcher, WatchEvent.Kind<?>... events) throws IOException {
    return path.register(watcher, events);
  }

  @Override
  public Iterator<Path> iterator() {
    // Iterates over the name elements of the wrapped path, yielding the delegate's own Path
    // objects.
    return path.iterator();
  }

  @Override
  public int compareTo(Path other) {
    // Compares against the wrapped path, so other must suit the delegate's provider;
    // Path.compareTo throws ClassCastException for a path from another provider.
    return path.compareTo(other);
  }

}
