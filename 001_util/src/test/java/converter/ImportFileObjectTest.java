package converter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.LocSourceType;

import java.nio.file.Files;
import java.nio.file.Path;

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
}
