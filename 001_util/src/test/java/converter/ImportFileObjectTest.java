package converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.LocSourceType;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import converter.ptx.PTXConverterTest;
import pov.RvLocator;
import tasks.RvTask;

class ImportFileObjectTest
{
  /** A scan far narrower than 512 columns gets a station whose panorama has a block grid the point-of-view view can build. */
  @Test
  void aNarrowScanGetsLongitudeSubdivisions(@TempDir Path dir) throws Exception
  {
    // a 64-column PTX, converted as the import tool does with its default options
    ImportFileObject file = new ImportFileObject(null, PTXConverterTest.writeScan(dir).toFile(), LocSourceType.PTX, "st1", 7, 0, "");
    file.doConversion(Files.createDirectories(dir.resolve("out")), "scanner", new ImportOptions(), false, RvTask.NULL());

    // read back as the view reads it: 2 longitude columns, so 1 latitude row of mipmap blocks
    RvLocator loc = RvLocator.createLocator(dir.resolve("out/st1/st1.loc"), null, true);
    assertEquals(2, loc.getParams().getNumCols());
    assertEquals(1, loc.getParams().getNumRows());
  }

  /** A panorama less than one 1024-pixel block high is converted without blocks. */
  @Test
  void aPanoramaSmallerThanOneBlockIsConverted(@TempDir Path dir) throws Exception
  {
    Path pano = dir.resolve("pano2.jpg");
    ImageIO.write(new BufferedImage(1600, 800, BufferedImage.TYPE_INT_RGB), "jpg", pano.toFile());
    ImportFileObject file = new ImportFileObject(null, pano.toFile(), LocSourceType.PANO, "pano2", 3, 0, "");
    file.doConversion(Files.createDirectories(dir.resolve("out")), "camera", new ImportOptions(), false, RvTask.NULL());

    assertEquals(1, file.getConversionState());
    assertTrue(Files.isRegularFile(dir.resolve("out/pano2/pano2.loc")));
  }
}
