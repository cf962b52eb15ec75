package app.deitem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import app.de.RvDE;
import app.project.MySurveyProject;
import app.project.RvProject;
import app.project.RvProjectManager;
import deviation.RvDeviationAnalysisConfig;
import deviation.RvDeviationAnalysisHelper;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import main.MySurveyAppState;
import object.obj3d.volumes.RvSphereItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tasks.RvTask;
import tuples.Points;
import util.RvSystemDef;
import util.orga.LicenceVersion;
import util.orga.RvConfigurationManager;
import util.orga.RvFunctionManager;
import util.pointcloud.RvUtilPointCloud;
import util.resource.Rv_Resourceloader;

/** Deviation analysis of items against the main campaign's cloud, a floor of made points. */
class RvDEItemDeviationAnalysisTest
{
  @TempDir
  static Path dir;
  static MySurveyProject project;

  @BeforeAll
  static void projectWithAFloorCloud() throws Exception
  {
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
    RvFunctionManager.set_versiontype(LicenceVersion.EXPERT);
    // the program's own config.xml, from its data folder
    system.MySurveyConfiguration conf = system.MySurveyConfiguration.getcurrent();
    conf.initialize_ApplicationPaths(main.launch.MySurvey_Application.class);
    Path config = conf.get_APPLICATION_DATAPATH().resolve("config.xml");
    MySurveyAppState appState = new MySurveyAppState();
    appState.initGUIEnvironment();
    appState.init(config.toString(), Rv_Resourceloader.getPathResDir(), null);

    project = RvProject.createBarebones("room", dir.resolve("p"), MySurveyProject.class);
    // a 2 x 2 m floor at z = 0 of the file, a point every 5 cm
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i <= 40; i++)
      for (int j = 0; j <= 40; j++)
        sb.append(String.format(Locale.ROOT, "%.2f %.2f 0 0 120 120 120\n", 0.05 * i, 0.05 * j));
    Path xyz = Files.writeString(dir.resolve("floor.xyz"), sb.toString());
    assertTrue(RvUtilPointCloud.createOctreeFromFile(dir.resolve("ws"), xyz, project.getSpatialIndexRootFolder(), null, 100));

    RvProjectManager.getCurrent().addProject(project, false);
    RvProjectManager.getCurrent().initAllProjects(appState, null, null, null, null);
    RvProjectManager.getCurrent().setActiveProject_DUM(project);
    project.getDE().setDEDirectory(dir.resolve("DE"));
    RvConfigurationManager node = new RvConfigurationManager();
    node.setConfigurationItem("GROUP", RvDEItemGroup.fromRecord(RvDE.createDefaultGroupRecord(1, 0)));
    node.setConfigurationItem("FATHERID", 0);
    project.getDE().load(new ArrayList<>(List.of(node)), new ArrayList<>(), "root", new RvSystemDef.SystemGroup[0], 0);
    // the main campaign's octree, loaded as the program loads it
    project.hydrate(false, true, false, new RvTask(), 100);
    assertTrue(project.getMainAcquisitionCampaign().whenReady(c -> true).get());
  }

  static RvSphereItem sphere(Points.Point3d center)
  {
    RvSphereItem sphere = new RvSphereItem(null, project);
    sphere.setCenter(center, project, false);
    sphere.setRadius(0.2, false);
    sphere.doneCreating_DUM();
    sphere.introduceToDE(project.getDE().getDefaultGroup(), null, false, false, false, true);
    RvDeviationAnalysisHelper.doDeviationAnalysis(sphere, RvDeviationAnalysisConfig.precision, 0.01, 0.5, null, 100, true);
    return sphere;
  }

  @Test
  void sphereOnTheFloorGetsItsRatiosAndMap()
  {
    // resting on the floor's point (1, 1, 0) of the file, in the frame the cloud is indexed and drawn in (x' = -x, y' = z, z' = y)
    RvSphereItem sphere = sphere(new Points.Point3d(-1, 0.2, 1));
    assertFalse(sphere.isDeviationAnalysedAllOutsidePointCloud());
    assertTrue(sphere.getDeviationAnalysisNbVoxelsUnderTolerance() > 0);
    assertTrue(sphere.getDeviationAnalysisNbVoxelsDeviants() > 0);
    assertEquals(1, sphere.getDeviationAnalysisRatioUnderTolerance() + sphere.getDeviationAnalysisRatioDeviants() + sphere.getDeviationAnalysisRatioOuterLimit(), 1e-9);
    // the points lie under the sphere only: most of its surface sees none within the limit
    assertEquals(3, sphere.deviationAnalysisStatus());
    RvDEItem map = sphere.getDeviationItem();
    assertNotNull(map);
    assertTrue(map.isDeviationAnalysisResult());
    assertTrue(Files.isRegularFile(Path.of(project.getDEDirectory(), sphere.id() + "_DEVIATION_MAPS", "map_0.png")));
  }

  @Test
  void itemFarFromThePointsEndsNoPoints()
  {
    RvSphereItem far = sphere(new Points.Point3d(-1, 5, 1));
    assertTrue(far.isDeviationAnalysedAllOutsidePointCloud());
    assertEquals(1, far.deviationAnalysisStatus());
    assertNull(far.getDeviationItem());
  }
}
