package tag.object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import algo.detection.RvDetectionFactory.RvDetectionJob;
import app.de.RvDE;
import app.group.RvGroupStructureNode;
import octree.MadeCloudProject;
import octree.RvPointCloudOctree;
import tuples.Points;
import tuples.Vector3;
import util.gen.RvAltitudeHistogram.HorizontalPlaneInfo;
import util.gen.RvBoundingBox2D;
import util.geom.RvUtilGeom;
import util.indexation.RvOctreeSpatialIndexingHelper;
import util.indexation.RvSpatialIndexingHelper;

class RvSegmentationItemHelperTest
{
  @Test
  void wallAlongXIsSearchedFromAPivotOnTheWall(@TempDir Path dir) throws Exception
  {
    // a wall at x = 4, 3 m high from y = -1, 4 m wide along z
    RvOctreeSpatialIndexingHelper[] index = new RvOctreeSpatialIndexingHelper[1];
    MadeCloudProject project = new MadeCloudProject(dir)
    {
      @Override
      public RvSpatialIndexingHelper getSpatialIndexingHelper(String acquisitionCampaign)
      {
        return index[0];
      }
    };
    for (int j = -10; j <= 20; j++)
      for (int k = -20; k <= 20; k++)
        project.add(4f, j * 0.1f, k * 0.1f, 0xff808080);
    project.load();
    RvPointCloudOctree octree = project.getMainCampaignOctree();
    // the project's spatial index on its octree, as an indexed project has it
    index[0] = new RvOctreeSpatialIndexingHelper(project, dir, "", "", false)
    {
      @Override
      public RvPointCloudOctree getOctree()
      {
        return octree;
      }
    };
    try {
      RvBoundingBox2D boundsXZ = new RvBoundingBox2D();
      boundsXZ.add(4, -2);
      boundsXZ.add(4, 2);
      HorizontalPlaneInfo wall = new HorizontalPlaneInfo("wall", (byte) 0, 4000, 31 * 41, 0, 0, boundsXZ);
      RvGroupStructureNode gsNode = new RvDE(null, project).getGroupStructure().root();
      Method createPlanes = RvSegmentationItemHelper.class.getDeclaredMethod("createHorizontalPlanes", List.class, Vector3.class,
          RvGroupStructureNode.class, double.class, double.class, boolean.class, boolean.class, boolean.class, boolean.class,
          double.class, boolean.class, Path.class);
      createPlanes.setAccessible(true);
      @SuppressWarnings("unchecked")
      List<RvDetectionJob> jobs = (List<RvDetectionJob>) createPlanes.invoke(null, List.of(wall), RvUtilGeom.axisX(), gsNode, 0.1, 0.05,
          false, false, true, true, 0.1, false, dir);
      Points.Point3d pivot = jobs.get(0).pivot;
      assertEquals(4, pivot.x, 1e-6);
      assertTrue(pivot.y >= -1 && pivot.y <= 2, "pivot height " + pivot.y);
    } finally {
      project.close();
    }
  }
}
