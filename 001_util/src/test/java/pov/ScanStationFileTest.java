package pov;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.LocSourceType;

import java.awt.Dimension;
import java.io.File;
import java.io.FileFilter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tuples.Matrices;
import tuples.Points;
import resource.RvDepthBuffer;

class ScanStationFileTest
{
  private static Path writeStation(Path dir) throws Exception
  {
    Path loc = dir.resolve("st1.loc");
    // scanner at real (10, 20, 30), axes of the real frame
    Matrices.Mat4d mat = new Matrices.Mat4d(new double[]{1, 0, 0, 10, 0, 1, 0, 20, 0, 0, 1, 30, 0, 0, 0, 1});
    assertTrue(RvLocatorHelper.createStationLocatorFile(7, StationType.SCAN, loc, "st1", mat, new Dimension(64, 32),
        new Dimension(64, 32), 4, 0, -1.0, 1, true, ".dat", "FROM RAM", 0, 1, 255, "north wall", "", 0, "", new Date(0),
        null, LocSourceType.values()[0], "st1", RvDepthBuffer.defaultDepthBufferFormat, null));
    return loc;
  }

  @Test
  void stationFileLoadsAsPointOfView(@TempDir Path dir) throws Exception
  {
    Path file = writeStation(dir);
    RvLocator loc = new RvLocator(file, null, true);
    assertEquals("st1", loc.name());
    assertEquals(7, loc.id());
    assertEquals(StationType.SCAN, loc.getStationType());
    assertEquals(64, loc.originalImageWidth());
    assertEquals(32, loc.originalImageHeight());
    // real (x, y, z) is stored as motor (-x, z, y)
    assertEquals(0, loc.position().distance(new Points.Point3d(-10, 30, 20)), 1e-6);
  }

  @Test
  void stationFileEdits(@TempDir Path dir) throws Exception
  {
    Path file = writeStation(dir);
    assertTrue(LocatorHelper.overwriteLocFileID(file, 9));
    assertEquals(9, new RvLocator(file, null, true).id());
    assertTrue(Files.readAllLines(file).contains("ID:: 9"));
    assertFalse(Files.readAllLines(file).contains("ID:: 7"));

    assertTrue(LocatorHelper.Update_Locator_Tag(file.toFile(), "COMMENTS", "south wall", true));
    assertTrue(Files.readAllLines(file).stream().anyMatch(l -> l.equals("COMMENTS:: south wall")), Files.readString(file));
    assertEquals(1, Files.readAllLines(file).stream().filter(l -> l.startsWith("COMMENTS::")).count());
  }

  @Test
  void fullMatrixRotationWriteReadsBack(@TempDir Path dir) throws Exception
  {
    RvLocator loc = new RvLocator(writeStation(dir), null, true);
    // the rotation written with the whole pose, as the calibration job writes it
    loc.overwriteDeltaRotationInFile(0.5, true);
    RvLocator again = new RvLocator(dir.resolve("st1.loc"), null, true);
    assertTrue(again.axisX().epsilonEquals(loc.axisX()), again.axisX() + " read back, " + loc.axisX() + " written");
    assertTrue(again.axisY().epsilonEquals(loc.axisY()));
    assertTrue(again.axisZ().epsilonEquals(loc.axisZ()));
    assertEquals(0, again.position().distance(loc.position()), 1e-6);
  }

  @Test
  void renamingAStationToItsOwnNameKeepsItsFile(@TempDir Path dir) throws Exception
  {
    // the station sits in a folder of its name, where a rename puts it
    Path file = writeStation(Files.createDirectories(dir.resolve("st1")));
    assertTrue(RvLocatorHelper.renameLocatorSimple(null, file, null, "st1", false));
    assertTrue(Files.isRegularFile(file));
    assertEquals(7, new RvLocator(file, null, true).id());
  }

  @Test
  void copiesOfAStationInTwoFoldersAreOneInASet(@TempDir Path dir) throws Exception
  {
    RvLocator loc = new RvLocator(writeStation(Files.createDirectories(dir.resolve("a"))), null, true);
    RvLocator copy = new RvLocator(writeStation(Files.createDirectories(dir.resolve("b"))), null, true);
    assertEquals(loc, copy);
    assertEquals(1, new HashSet<>(List.of(loc, copy)).size());
  }

  @Test
  void scanSkipsASubFolderThatCannotBeListed(@TempDir Path dir) throws Exception
  {
    writeStation(Files.createDirectories(dir.resolve("a")));
    // a sub-folder the system refuses to list: listFiles gives null for it
    File locked = new File(dir.toFile(), "locked")
    {
      @Override public boolean isDirectory() { return true; }
      @Override public File[] listFiles(FileFilter filter) { return null; }
    };
    File base = new File(dir.toString())
    {
      @Override public File[] listFiles(FileFilter filter)
      {
        File[] files = Arrays.copyOf(super.listFiles(filter), 2);
        files[1] = locked;
        return files;
      }
    };
    List<LocatorInfo> found = new LocatorHelper.LocatorInfoList(base, null, null, null).findLocators(base, null);
    assertEquals(1, found.size());
    assertEquals("ST1", found.get(0).getName());
  }
}
