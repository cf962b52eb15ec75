/*
 * Models a file entry inside a zip archive: the archive serves as the locator's opener with the
 * entry path as key, and reads go through an entry stream instead of the file system.
 */
package app.image;

import java.io.IOException;
import java.nio.file.Path;

import rv3D.NotNull;
import unnamed.ExtensionChecker;

class ZipEntryResource extends FileResource {

  @Override public Kind getType () { return Kind.ZIP_STREAM;}


  public final ZipArchive archive;


  protected ZipEntryResource (@NotNull Path path, @NotNull ZipArchive a, @NotNull Config config) {
    super(path, a, path, config);
    archive = a;
  }

  @Override protected synchronized Reader2 createReader () throws IOException {
    return new EntryStreamSource(this);}

  /**
   * Opens the archive on every call and ignores checkIfInvalid and the cached flag; an IOException
   * counts as missing.
   */
  @Override public boolean checkExists (boolean checkIfInvalid) {
    try (var zf = this.archive.openZipFile()) {
      return ExtensionChecker.findEntry(path, zf) != null; }
    catch (IOException ignore) { return false; }}
}
