/*
 * Feeds tag listings to the point importer and checks the annotation built from one row. It covers
 * a CSV written with the importer's own header and a 21-column exported row built by hand. The
 * header check must pass before rows are read. It accepts either known layout and rejects
 * reordered or too short headers.
 */
package inout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.util.TableCSV;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import object.obj3d.points.RvAnnotation3DItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.orga.RvMessageManager;

class ImportListingPointTest
{
  @Test
  void listingFileBecomesAnnotations(@TempDir Path dir) throws Exception
  {
    Path csv = dir.resolve("points.csv");
    // The row follows the header: tag path first, group path second, x, y and z in the next three
    // columns, and the comment last.
    Files.writeString(csv, String.join(";", ImportListingPoint.TAG_HEADER) + "\n"
        + "Zone/Pump/P12;Zone/Pump;1.5;-2;3.25;valve;http://x.org/a;first point\n");
    TableCSV table = TableCSV.readItemsCSV(csv);
    ImportListingPoint importer = new ImportListingPoint();
    RvMessageManager msg = new RvMessageManager();
    assertTrue(importer.checkHeaders(table.getHeaderCaptions(), ImportListingPoint.TAG_HEADER,
        ImportListingPoint.EXPORTED_TAG_HEADER, msg));

    // The file has a single data row, found at index 0 of the values table.
    RvAnnotation3DItem ann = importer.retriveAnnotationsFromLines(table.getValues()[0]);
    // only the last segment of the tag path is the name
    assertEquals("P12", ann.name());
    assertEquals(1.5f, ann.getCenter().x, 1e-6f);
    assertEquals(-2f, ann.getCenter().y, 1e-6f);
    assertEquals(3.25f, ann.getCenter().z, 1e-6f);
    assertEquals("first point", ann.getComments());
    assertEquals("Zone/Pump", ann.getMetadata("path"));
  }

  @Test
  void exportedLayoutWrongHeadersAndBadRows() throws Exception
  {
    ImportListingPoint importer = new ImportListingPoint();
    // 21 columns: position in columns 3 to 5, comment in 16, group path in 2
    String[] exported = new String[21];
    // Every unused column holds an empty string rather than null, so only the filled columns carry
    // data.
    Arrays.fill(exported, "");
    exported[0] = "T1"; exported[2] = "G/H"; exported[3] = "10"; exported[4] = "20"; exported[5] = "30";
    exported[16] = "note";
    // The name is taken whole here, with no path to cut, and the position is read from columns 3
    // to 5 of this wider layout.
    RvAnnotation3DItem ann = importer.retriveAnnotationsFromLines(exported);
    assertEquals("T1", ann.name());
    assertEquals(20f, ann.getCenter().y, 1e-6f);
    assertEquals(30f, ann.getCenter().z, 1e-6f);
    assertEquals("note", ann.getComments());
    assertEquals("G/H", ann.getMetadata("path"));

    // any other column count is skipped
    assertNull(importer.retriveAnnotationsFromLines(new String[]{"a", "b", "1", "2", "3"}));

    RvMessageManager msg = new RvMessageManager();
    // The header constant is cloned before wrapping, so set changes only the copy. Exchanging just
    // the X and Y captions makes the check fail, so the order of the columns matters and not only
    // their names.
    List<String> swapped = Arrays.asList(ImportListingPoint.TAG_HEADER.clone());
    swapped.set(2, "Y"); swapped.set(3, "X");
    assertFalse(importer.checkHeaders(swapped, ImportListingPoint.TAG_HEADER, ImportListingPoint.EXPORTED_TAG_HEADER, msg));
    // A two-column header fits neither layout.
    assertFalse(importer.checkHeaders(List.of("A", "B"), ImportListingPoint.TAG_HEADER, ImportListingPoint.EXPORTED_TAG_HEADER, msg));
    // The exported header passes on its own, as the second accepted layout.
    assertTrue(importer.checkHeaders(Arrays.asList(ImportListingPoint.EXPORTED_TAG_HEADER), ImportListingPoint.TAG_HEADER,
        ImportListingPoint.EXPORTED_TAG_HEADER, msg));
  }
}
