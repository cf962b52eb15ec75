package pov;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import octree.RvPointCloudOctreeNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;
import util.gen.RvBoundingBox;
import util.geom.RvCartesianSystem;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingPointFormats;
import util.indexation.RvSpatialIndexingRecord_legacy;

/**
 * Visibility of an element from two stations through the OpenCL program of the visibility frames
 * (POCL's CPU device): the station looking at it across an occluding wall of points sees nothing.
 */
@ExtendWith(gpu.computing.ExpertOpenCL.class)
class BestVisibleLocatorHelperTest
{
  /** a wall of points at x = -2, 1.2 m square, 1 cm apart, as an octree node read from its file */
  private static RvPointCloudOctreeNode wall(Path file) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    RvBoundingBox bb = new RvBoundingBox();
    int nb = 0;
    for (int i = 0; i <= 120; i++)
      for (int j = 0; j <= 120; j++)
      {
        Point3d P = new Point3d(-2, -0.6 + 0.01 * i, -0.6 + 0.01 * j);
        RvSpatialIndexingRecord_legacy.writeRecord(bytes, new IRvSpatialIndexingRecord.Coord3D(P));
        bb.add(P);
        nb++;
      }
    Files.write(file, bytes.toByteArray());
    RvPointCloudOctreeNode node = new RvPointCloudOctreeNode(bb);
    node.setFormat(new RvSpatialIndexingPointFormats.LEGACY());
    node.setFile(file);
    node.setDataBytes(bytes.toByteArray());
    node.setNbEigenPoints(nb);
    return node;
  }

  /** number of pixels of the element's frame seen from eye, looking at the element */
  private static int visiblePixels(Point3d eye, RvBoundingBox element, RvPointCloudOctreeNode cloud)
  {
    RvCartesianSystem cart = new RvCartesianSystem();
    cart.setOrigin(eye);
    cart.setVerticalAxis(new Vector3d(eye.x - element.center().x, eye.y - element.center().y, eye.z - element.center().z), true);
    float[] frame = BestVisibleLocatorHelper.calculateVisibilityFrameUsingGPU(cart, element, 128, Math.toRadians(45), List.of(cloud), null);
    int nb = 0;
    for (float d : frame)
      if (d != 0) nb++;
    return nb;
  }

  @Test
  void stationBehindAWallOfPointsDoesNotSeeTheElement(@TempDir Path dir) throws Exception
  {
    RvBoundingBox element = new RvBoundingBox();
    element.add(new Point3d(-0.5, -0.5, -0.5));
    element.add(new Point3d(0.5, 0.5, 0.5));
    // the wall lies beyond the element for the first station, between them for the second
    int clearView = visiblePixels(new Point3d(4, 0.3, 0.2), element, wall(dir.resolve("a.oc")));
    int behindWall = visiblePixels(new Point3d(-4, 0.3, 0.2), element, wall(dir.resolve("b.oc")));
    // the element (1 m seen from 4 m) fills about 12% of the 45 degree frame
    assertTrue(clearView > 1500, "clear view " + clearView);
    assertEquals(0, behindWall);
  }
}
