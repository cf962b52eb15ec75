package app.deitem;

import app.appstate.RvAppState;
import app.project.MySurveyProject;
import app.project.RvProject;
import app.project.RvProjectManager;
import deviation.RvDeviationAnalysisHelper;
import deviation.RvElementDeviationStructure;
import deviation.RvElementDeviationStructureNode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import main.MySurveyAppState;
import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvSphereItem;
import tasks.RvTask;
import tuples.Points;
import tuples.Vectors;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;
import util.pointcloud.RvUtilPointCloud;
import util.resource.Rv_Resourceloader;


public class RvDEItemDeviationTry
{
  public static void main(String[] a) throws Exception
  {
    Path dir = Files.createTempDirectory("dev37");
    RvFunctionManager.set_versiontype(LicenceVersion.EXPERT);
    StringBuilder items = new StringBuilder("<config>");
    for (String n : new String[] { "", "SELECTED " })
      items.append("<item name=\"OVERLAY PAINT COLOR ").append(n).append("DEFAULT\" type=\"color\" value=\"255 0 0\"/>")
          .append("<item name=\"OVERLAY ALPHA VALUE ").append(n).append("DEFAULT\" type=\"double\" value=\"0.5\"/>")
          .append("<item name=\"OVERLAY TEXT FAMILY ").append(n).append("DEFAULT\" type=\"string\" value=\"Dialog\"/>")
          .append("<item name=\"OVERLAY TEXT COLOR ").append(n).append("DEFAULT\" type=\"color\" value=\"0 0 0\"/>")
          .append("<item name=\"OVERLAY TEXT SIZE ").append(n).append("DEFAULT\" type=\"double\" value=\"12\"/>");
    Path config = Files.writeString(dir.resolve("config.xml"), items.append("</config>").toString());
    MySurveyAppState appState = new MySurveyAppState();
    appState.initGUIEnvironment();
    System.out.println("init " + appState.init(config.toString(), Rv_Resourceloader.getPathResDir(), null));

    MySurveyProject project = RvProject.createBarebones("room", dir.resolve("p"), MySurveyProject.class);
    // room 4 x 3 x 2.5 m (file frame: z up), a point every 5 cm on floor and walls
    StringBuilder sb = new StringBuilder();
    int n = 0;
    for (double u = 0; u <= 4.0001; u += 0.05)
      for (double v = 0; v <= 3.0001; v += 0.05) { sb.append(String.format(Locale.ROOT, "%.3f %.3f 0 0 120 120 120\n", u, v)); n++; }
    for (double u = 0; u <= 4.0001; u += 0.05)
      for (double w = 0.05; w <= 2.5001; w += 0.05) { sb.append(String.format(Locale.ROOT, "%.3f 0 %.3f 0 120 120 120\n", u, w)); n++; }
    System.out.println("points " + n);
    Path xyz = Files.writeString(dir.resolve("room.xyz"), sb.toString());
    System.out.println("sioc " + project.getSpatialIndexRootFolder());
    System.out.println("octree " + RvUtilPointCloud.createOctreeFromFile(dir.resolve("ws"), xyz, project.getSpatialIndexRootFolder(), null, 100));

    RvProjectManager.getCurrent().addProject(project, false);
    RvProjectManager.getCurrent().initAllProjects(appState, null, null, null, null);
    project.getDE().setDEDirectory(dir.resolve("DE"));
    util.orga.RvConfigurationManager node = new util.orga.RvConfigurationManager();
    node.setConfigurationItem("GROUP", RvDEItemGroup.fromRecord(app.de.RvDE.createDefaultGroupRecord(1, 0)));
    node.setConfigurationItem("FATHERID", 0);
    project.getDE().load(new java.util.ArrayList<>(java.util.List.of(node)), new java.util.ArrayList<>(), "root", new util.RvSystemDef.SystemGroup[0], 0);
    System.out.println("DE dir " + project.getDEDirectory() + " valid " + project.isValid());
    RvProjectManager.getCurrent().setActiveProject_DUM(project);
    project.hydrate(false, true, false, new RvTask(), 100);
    System.out.println("campaign " + project.getMainAcquisitionCampaign());
    project.getMainAcquisitionCampaign().whenReady(c -> true).get();
    System.out.println("octree " + project.getMainCampaignOctree() + " default group " + project.getDE().getDefaultGroup());
    RvSpatialIndexingHelper sih = project.getMainAcquisitionCampaign().spatialIndexingHelper();
    System.out.println("bb " + project.getMainCampaignOctree().getRoot().getBoundingBox());
    project.getMainCampaignOctree().getRoot().walkDescendants(nd -> { System.out.println("node d" + nd.getDepth() + " leaf " + nd.isLeaf() + " gran " + nd.getNodeGranularity() + " " + nd.getBoundingBox()); return true; });
    System.out.println("grid " + project.getMainCampaignOctree().getGridSize());
    octree.RvPointCloudOctreeNode root = (octree.RvPointCloudOctreeNode) project.getMainCampaignOctree().getRoot();
    System.out.println("root loaded " + root.isLoaded());
    int[] cnt = {0}; double[] best = {1e9};
    root.forEachRecord(r -> { cnt[0]++; double d = Math.hypot(r.getXD() + 2, r.getZD() - 1.5); if (d < best[0]) { best[0] = d; } if (cnt[0] % 900 == 1) System.out.println("rec " + r.getCoordsD()); }, null, null, 1, false, false, null, null, false);
    System.out.println("records " + cnt[0] + " best " + best[0]);
    root.loadData().get();
    System.out.println("root loaded " + root.isLoaded());
    // the record nearest to each pick ray, as the 3D view's picking returns it
    Points.Point3d fcP = new Points.Point3d(), wcP = new Points.Point3d(); double[] bf = {9, 9};
    root.forEachRecord(r -> { double df = Math.hypot(r.getXD() + 2, r.getZD() - 1.5); if (df < bf[0]) { bf[0] = df; fcP.set(r.getCoordsD()); }
      double dw = Math.hypot(r.getXD() + 2, r.getYD() - 1.2); if (dw < bf[1]) { bf[1] = dw; wcP.set(r.getCoordsD()); } }, null, null, 1, false, false, null, null, false);
    IRvSpatialIndexingRecord floor = new IRvSpatialIndexingRecord.Coord3D(fcP), wall = new IRvSpatialIndexingRecord.Coord3D(wcP);
    System.out.println("picked floor " + floor.getCoordsD() + " wall " + wall.getCoordsD());
    RvDEItemGroup group = project.getDE().getDefaultGroup();
    RvSphereItem sphere = new RvSphereItem(null, project);
    Points.Point3d fc = floor.getCoordsD();
    sphere.setCenter(new Points.Point3d(fc.x, fc.y + 0.2, fc.z), project, false);
    sphere.setRadius(0.2, false);
    sphere.name("sphere", false);
    sphere.doneCreating_DUM();
    sphere.introduceToDE(group, null, true, false, false, true);
    Points.Point3d wc = wall.getCoordsD();
    util.gen.RvBoundingBox bb = new util.gen.RvBoundingBox();
    bb.add(new Points.Point3d(wc.x - 0.4, wc.y - 0.3, wc.z));
    bb.add(new Points.Point3d(wc.x + 0.4, wc.y + 0.3, wc.z + 0.1));
    RvGenericBoxItem box = RvGenericBoxItem.createBox(bb, project);
    box.name("box", false);
    box.introduceToDE(group, null, true, false, false, true);
    RvSphereItem far = new RvSphereItem(null, project);
    far.setCenter(new Points.Point3d(100, 100, 100), project, false);
    far.setRadius(0.2, false);
    far.name("far", false);
    far.doneCreating_DUM();
    far.introduceToDE(group, null, true, false, false, true);
    for (RvDEItem it : new RvDEItem[] { sphere, box, far })
    {
      long t = System.currentTimeMillis();
      RvDeviationAnalysisHelper.doDeviationAnalysis(it, deviation.RvDeviationAnalysisConfig.precision, 0.01, 0.5, null, 100, true);
      System.out.println(it.name() + " " + (System.currentTimeMillis() - t) + "ms status " + it.deviationAnalysisStatus() + " nopoints " + it.isDeviationAnalysedAllOutsidePointCloud()
          + " under " + it.getDeviationAnalysisRatioUnderTolerance() + " deviants " + it.getDeviationAnalysisRatioDeviants() + " outer " + it.getDeviationAnalysisRatioOuterLimit()
          + " counts " + it.getDeviationAnalysisNbVoxelsUnderTolerance() + "/" + it.getDeviationAnalysisNbVoxelsDeviants() + "/" + it.getDeviationAnalysisNbVoxelsOuterLimit() + " map " + it.getDeviationItem());
    }
    RvElementDeviationStructure struct = new RvElementDeviationStructure(appState, null);
    struct.load(project.getDE());
    for (RvElementDeviationStructureNode nd : struct.nodes())
      System.out.println("row " + nd.invoke("name") + " | " + nd.invoke("getDeviationAnalysisRatioUnderToleranceStr") + " | " + nd.invoke("getDeviationAnalysisRatioDeviantsStr") + " | " + nd.invoke("getDeviationAnalysisRatioOuterLimitStr") + " | " + nd.invoke("path"));
    try (var st = Files.walk(Path.of(project.getDEDirectory()))) { st.forEach(f -> System.out.println("file " + f)); }
    System.exit(0);
  }
}
