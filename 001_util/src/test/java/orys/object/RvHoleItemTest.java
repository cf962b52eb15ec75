package orys.object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import algo.detection.RvAlgoDetectionHelperRectangle2D;
import tuples.Points;

class RvHoleItemTest
{
  private static List<String> reread(List<String> lines)
  {
    RvHoleItem hole = new RvHoleItem();
    hole.instantiateInnerFieldsWithThisDescription(lines, null);
    return hole.getMyInnerDescription();
  }

  @Test
  void holeDescriptionSurvivesSaveAndLoad()
  {
    List<String> in = new ArrayList<>(new RvHoleItem().getMyInnerDescription());
    in.replaceAll(s -> s.startsWith("CLASH DETECTION PROCESSED::") ? "CLASH DETECTION PROCESSED:: 1" : s);
    in.replaceAll(s -> s.startsWith("NB CLASH POINTS INSIDE::") ? "NB CLASH POINTS INSIDE:: 7" : s);
    in.replaceAll(s -> s.startsWith("VISIBLE_LOCATORS_BACK::") ? "VISIBLE_LOCATORS_BACK:: S1#S2" : s);
    in.add("CALCULATED_VERTEX_FRONT:: -1 3 2");
    in.add("CALCULATED_VERTEX_FRONT:: 4 5 6");

    RvHoleItem hole = new RvHoleItem();
    hole.instantiateInnerFieldsWithThisDescription(in, null);
    // without theoric "FOURREAU" data the hole is a tremie (type 1)
    assertEquals(1, hole.holeType());
    assertEquals(7, hole.nbClashPointsInside());
    assertEquals("PROCESSED", hole.clashDetectionProcessedStr());

    List<String> saved = hole.getMyInnerDescription();
    assertTrue(saved.contains("VISIBLE_LOCATORS_BACK:: S1#S2"));
    // vertices keep their order and real coordinates
    List<String> vertices = saved.stream().filter(s -> s.startsWith("CALCULATED_VERTEX_FRONT")).toList();
    assertEquals(List.of("CALCULATED_VERTEX_FRONT:: -1.0 3.0 2.0", "CALCULATED_VERTEX_FRONT:: 4.0 5.0 6.0"), vertices);
    // loading again neither loses nor duplicates anything
    assertEquals(saved, reread(saved));
  }

  /** The detection of one side of a hole stores that side's rectangle; the hole then counts as localized on that side only. */
  @Test
  void aDetectedSideIsLocalizedOnItsOwn()
  {
    RvHoleItem hole = new RvHoleItem();
    RvAlgoDetectionHelperRectangle2D helper = new RvAlgoDetectionHelperRectangle2D(null);
    helper.metadataset.addMetadata("SIDE", Integer.valueOf(2));
    helper.theoricBoundingRectangle = List.of(new Points.Point3d(0, 0, 0), new Points.Point3d(0.4, 0, 0),
        new Points.Point3d(0.4, 0.3, 0), new Points.Point3d(0, 0.3, 0));
    hole.updateTheoricDataManager(helper, false);

    assertTrue(hole.isLocalized(2));
    assertFalse(hole.isLocalized(1));
  }
}
