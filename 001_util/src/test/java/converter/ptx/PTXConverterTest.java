package converter.ptx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import converter.ImportFileObject;
import converter.ImportOptions;

import io.LocSourceType;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import resource.RvDepthBufferPano;

import tasks.RvTask;
import tuples.Points;

public class PTXConverterTest
{
  /** a 64 x 32 scan of a sphere of radius 5 around the scanner, latitudes -60..60 degrees, one colour */
  public static Path writeScan(Path dir) throws Exception
  {
    int cols = 64, rows = 32;
    StringBuilder sb = new StringBuilder(cols + "\n" + rows + "\n10 20 30\n1 0 0\n0 1 0\n0 0 1\n"
        + "1 0 0 0\n0 1 0 0\n0 0 1 0\n10 20 30 1\n");
    for (int c = 0; c < cols; c++)
      for (int r = 0; r < rows; r++)
      {
        double th = 2 * Math.PI * c / cols, ph = Math.toRadians(-60 + 120.0 * r / (rows - 1));
        sb.append(String.format(Locale.ROOT, "%f %f %f 0.5 200 100 50\n",
            5 * Math.cos(ph) * Math.cos(th), 5 * Math.cos(ph) * Math.sin(th), 5 * Math.sin(ph)));
      }
    return Files.writeString(dir.resolve("st1.ptx"), sb.toString());
  }

  @Test
  void scanBecomesStationWithPanorama(@TempDir Path dir) throws Exception
  {
    ImportFileObject file = new ImportFileObject(null, writeScan(dir).toFile(), LocSourceType.PTX, "st1", 7, 0, "");
    // as the import dialog runs it, with the default options
    file.doConversion(Files.createDirectories(dir.resolve("out")), "scanner", new ImportOptions(), false, RvTask.NULL());

    List<String> loc = Files.readAllLines(dir.resolve("out/st1/st1.loc"));
    assertTrue(loc.contains("ID:: 7"));
    assertTrue(loc.contains("LOCATOR TYPE:: SCAN"));
    assertTrue(loc.contains("SCANNER POSITION:: 10.0 20.0 30.0"), loc.toString());
    assertTrue(loc.contains("ORIGINAL WIDTH:: 64"));
    assertTrue(loc.contains("ORIGINAL HEIGHT:: 32"));

    // equirectangular colour panorama, twice as wide as high, painted with the points' colour at the horizon
    BufferedImage img = ImageIO.read(dir.resolve("out/st1/IMG/st1_C.jpg").toFile());
    assertEquals(64, img.getWidth());
    assertEquals(32, img.getHeight());
    Color c = new Color(img.getRGB(20, 16));
    assertEquals(200, c.getRed(), 25);
    assertEquals(100, c.getGreen(), 25);
    assertEquals(50, c.getBlue(), 25);

    // the depth buffer of the station holds the 5 m distance of the scanned sphere
    RvDepthBufferPano depth = RvDepthBufferPano.create(ImageIO.read(dir.resolve("out/st1/IMG/st1 DEPTH.png").toFile()));
    assertEquals(64, depth.getWidth());
    assertEquals(5.0, depth.getDepth(20, 16), 0.05);
  }

  @Test
  void gridCellsAndOverlapAreas()
  {
    // cells are anchored on the lower x and upper y multiple
    assertEquals(new Points.Point2i(2, 4), PTXConverter.getCellPivot(new Points.Point3f(2.5f, 2.5f, 0), 2));
    assertEquals(new Points.Point2i(-2, 0), PTXConverter.getCellPivot(new Points.Point3f(-0.5f, -0.5f, 9), 2));

    int[] points = new int[30], redundant = new int[30];
    java.util.Arrays.fill(points, 10);
    for (int i = 3; i <= 10; i++) redundant[i] = 10;   // 8 overlapping columns: kept
    for (int i = 20; i <= 22; i++) redundant[i] = 10;  // 3 columns: too narrow
    ArrayList<Points.Point2i> areas = PTXConverter.getRedondancyAreas(points, redundant);
    assertEquals(List.of(new Points.Point2i(3, 8)), areas);
  }
}
