/*
 * Builds shell link (.lnk) files with ShellLink, saves them in binary form and reads them back. It
 * also covers refused destinations, a null target, missing files and truncated files.
 */
package inout;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShellLinkTest
{
  @Test
  void binaryLinkRoundTrip(@TempDir Path dir) throws IOException
  {
    Path app = Files.createDirectories(dir.resolve("bin")).resolve("app.exe");
    // 1234 zero bytes give the target a known size, which the link records and fileSize returns
    // after reading.
    Files.write(app, new byte[1234]);
    Path work = Files.createDirectories(dir.resolve("work"));

    // Creates a link to the target with an explicit working folder; the arguments are set
    // separately before saving.
    ShellLink link = ShellLink.createLink(app.toFile(), work.toFile());
    link.setArguments("a", "b");
    Path lnk = dir.resolve("app.lnk");
    assertTrue(link.saveToBin(lnk));

    ShellLink read = ShellLink.readLink(lnk);
    assertEquals(app.toAbsolutePath(), read.getApplicationToLinkTo());
    assertEquals(work.toAbsolutePath(), read.getWorkingDir());
    assertEquals(1234, read.fileSize());
    // each argument is written in double quotes
    assertArrayEquals(new String[]{"\"a\"", "\"b\""}, read.getArguments());
  }

  @Test
  void refusedAndMalformedLinks(@TempDir Path dir) throws IOException
  {
    Path app = Files.write(dir.resolve("app.exe"), new byte[1]);
    ShellLink link = ShellLink.createLink(app.toFile());
    // A destination ending in .txt is refused: saveToBin returns false rather than throwing.
    assertFalse(link.saveToBin(dir.resolve("app.txt")));
    assertThrows(IllegalArgumentException.class, () -> ShellLink.createLink(null));
    // a file given as working directory targets its parent folder
    link.setWorkingDir(app);
    assertEquals(dir.toAbsolutePath(), link.getWorkingDir());

    // A link file that does not exist gives null, not an exception.
    assertNull(ShellLink.readLink(dir.resolve("none.lnk")));
    Path lnk = dir.resolve("cut.lnk");
    assertTrue(link.saveToBin(lnk));
    byte[] bytes = Files.readAllBytes(lnk);
    // Cut to its first 60 bytes, the file still exists but is incomplete. readLink throws
    // IOException, while readLinkIfPossible turns the same failure into null.
    Files.write(lnk, Arrays.copyOf(bytes, 60));
    assertThrows(IOException.class, () -> ShellLink.readLink(lnk));
    assertNull(ShellLink.readLinkIfPossible(lnk));
  }
}
