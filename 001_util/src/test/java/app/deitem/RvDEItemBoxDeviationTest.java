package app.deitem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import app.appstate.AppStateReset;
import app.project.MySurveyProject;
import deviation.RvDeviationAnalysisConfig;
import deviation.RvDeviationAnalysisHelper;
import inout.ImportListingBox;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import tasks.RvTask;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;
import util.orga.RvMessageManager;
import util.pointcloud.RvUtilPointCloud;

/** Deviation analysis of a box from the box-list import against a densely scanned floor. */
@ExtendWith(AppStateReset.class)
class RvDEItemBoxDeviationTest
{
  @Test
  void slabTopFaceOnTheFloorGetsCellsUnderTolerance(@TempDir Path dir) throws Exception
  {
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
    MySurveyProject project = AppStateReset.startOnNewProject(dir);
    RvFunctionManager.set_versiontype(LicenceVersion.DISTRIB);
    // the main campaign's cloud: a 2 x 2 m floor at z = 0 of the file, a point every 5 cm, scanned
    // densely (a point every 2 mm) on a 40 x 40 cm piece
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i <= 40; i++)
      for (int j = 0; j <= 40; j++)
        sb.append(String.format(Locale.ROOT, "%.2f %.2f 0 0 120 120 120\n", 0.05 * i, 0.05 * j));
    for (int i = 0; i <= 200; i++)
      for (int j = 0; j <= 200; j++)
        sb.append(String.format(Locale.ROOT, "%.3f %.3f 0 0 120 120 120\n", 0.2 + 0.002 * i, 0.2 + 0.002 * j));
    Path xyz = Files.writeString(dir.resolve("floor.xyz"), sb.toString());
    assertTrue(RvUtilPointCloud.createOctreeFromFile(dir.resolve("ws"), xyz, project.getSpatialIndexRootFolder(), null, 100));
    project.hydrate(false, true, false, new RvTask(), 100);
    assertTrue(project.getMainAcquisitionCampaign().whenReady(c -> true).get());

    // a 30 x 30 cm slab, 20 cm thick, whose top face lies on the dense piece of floor
    Path csv = Files.writeString(dir.resolve("boxes.csv"), "NAME;CENTER_X;CENTER_Y;CENTER_Z;LENGTH_U;LENGTH_V;LENGTH_W\nslab;0.4;0.4;-0.1;0.3;0.3;0.2\n");
    assertEquals(1, ImportListingBox.importBoxes(csv, project, null, new RvMessageManager()));
    RvDEItem slab = project.getDE().getDefaultGroup().items().get(0);
    RvDeviationAnalysisHelper.doDeviationAnalysis(slab, RvDeviationAnalysisConfig.precision, RvDeviationAnalysisConfig.deviationTolerance,
        RvDeviationAnalysisConfig.deviationLimit, null, 100, true);

    // the top face holds 150 x 150 cells of 2 mm and the points lie on it: most of them are under tolerance
    assertTrue(slab.getDeviationAnalysisNbVoxelsUnderTolerance() > 150 * 150 / 2, String.valueOf(slab.getDeviationAnalysisNbVoxelsUnderTolerance()));
  }
}
