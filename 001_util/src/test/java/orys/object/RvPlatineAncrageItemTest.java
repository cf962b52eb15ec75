package orys.object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import algo.detection.RvAlgoDetectionHelperRectangle2D;
import app.appstate.AppStateReset;
import app.deitem.RvDEItemGroup;
import app.project.MySurveyProject;
import main.MySurveyAppState;
import orys.io.RvIoElementGC;
import orys.orga.RvDUS;
import util.RvSystemDef;
import util.orga.RvMessageManager;

@ExtendWith(AppStateReset.class)
class RvPlatineAncrageItemTest
{
  private static final String ELEMENT = "<el famille=\"%s\" ID=\"%s\" U=\"1 0 0\" V=\"0 1 0\" CENTER=\"1 2 3\"><item name=\"LENGTH U\" value=\"0.2\"/>"
      + "<item name=\"LENGTH V\" value=\"0.2\"/><item name=\"LENGTH N\" value=\"0.3\"/></el>";

  private static boolean smudgeForDetection(RvPlatineAncrageItem item)
  {
    item.setDetectionIsUsingImage(true, false);
    RvAlgoDetectionHelperRectangle2D helper = (RvAlgoDetectionHelperRectangle2D) item.getDetectionEntryParameters(null, null)
        .getConfigurationItem("HELPER");
    return helper.smudge;
  }

  /** With smudging on for rails and off for platines, the detection of each smudges by its own family's flag. */
  @Test
  void eachFamilyDetectsWithItsOwnSmudgeFlag(@TempDir Path dir) throws Exception
  {
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
    MySurveyProject project = AppStateReset.startOnNewProject(dir);
    RvDEItemGroup dac = project.getDE().getSystemGroup_createIfNeeded(RvSystemDef.SystemGroup.DacElements);
    Path file = Files.writeString(dir.resolve("a.xml"),
        "<r>" + String.format(ELEMENT, "RAIL", "R1") + String.format(ELEMENT, "PLATINE ANCRAGE", "P1") + "</r>");
    assertTrue(new RvIoElementGC(MySurveyAppState.getCurrent(), new RvMessageManager()).load(file.toString(), dac.getGroupStructureNode(), null));
    RvPlatineAncrageItem rail = (RvPlatineAncrageItem) dac.items().get(0);
    RvPlatineAncrageItem platine = (RvPlatineAncrageItem) dac.items().get(1);
    assertEquals("RAIL", rail.detailedFamily());
    assertEquals("PLATINE ANCRAGE", platine.detailedFamily());

    boolean rails = RvDUS.smudge_rails, platines = RvDUS.smudge_platines;
    try
    {
      RvDUS.smudge_rails = true;
      RvDUS.smudge_platines = false;
      assertTrue(smudgeForDetection(rail));
      assertFalse(smudgeForDetection(platine));
    }
    finally
    {
      RvDUS.smudge_rails = rails;
      RvDUS.smudge_platines = platines;
    }
  }
}
