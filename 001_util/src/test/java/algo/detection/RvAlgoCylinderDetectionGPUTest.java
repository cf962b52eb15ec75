package algo.detection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.volumes.RvGenericCylinderItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;
import util.geom.RvCartesianSystem;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingRecordList;

/**
 * Cylinder detection from a picked point, on made points, through the OpenCL program
 * "CylinderRingDetection" (POCL's CPU device).
 */
@ExtendWith(gpu.computing.ExpertOpenCL.class)
class RvAlgoCylinderDetectionGPUTest
{
  /** 40,000 points on a cylinder 2 m long from base along axis, and its frame (origin base, Z axis) */
  private static RvCartesianSystem cylinder(Point3d base, Vector3d axis, double r, List<IRvSpatialIndexingRecord> pts)
  {
    RvCartesianSystem cart = new RvCartesianSystem();
    cart.setVerticalAxis(axis, true);
    cart.setOrigin(base);
    int nbAround = (int) Math.round(Math.sqrt(40000 * 2 * Math.PI * r / 2)), nbAlong = 40000 / nbAround;
    for (int i = 0; i < nbAlong; i++)
      for (int j = 0; j < nbAround; j++)
      {
        double t = 2 * Math.PI * j / nbAround;
        pts.add(new IRvSpatialIndexingRecord.Coord3D(cart.localToGlobal(r * Math.cos(t), r * Math.sin(t), 2.0 * i / nbAlong)));
      }
    return cart;
  }

  private static RvGenericCylinderItem detect(List<IRvSpatialIndexingRecord> pts, Point3d pivot)
  {
    RvAlgoDetectionHelperCylinder helper = new RvAlgoDetectionHelperCylinder(null, false, 0, 10);
    helper.setSpatialIndexingHelper(new RvSpatialIndexingRecordList(pts, null));
    helper.setSearchPivot(pivot, null);
    return RvAlgoCylinderDetection.detectCylinderBody(helper, null, false, 0, 0, true, false, null, null, false, false,
        false, false, "");
  }

  private static void assertDetected(Point3d base, Vector3d axis, double r)
  {
    List<IRvSpatialIndexingRecord> pts = new ArrayList<>();
    RvCartesianSystem cart = cylinder(base, axis, r, pts);
    // picked on the surface, half way along
    RvGenericCylinderItem cyl = detect(pts, cart.localToGlobal(r, 0, 1));
    assertNotNull(cyl);
    assertEquals(r, cyl.getRadius(false), 0.003);
    Vector3d found = cyl.getAxis_double(false);
    assertEquals(1, Math.abs(found.dot(axis)) / found.length(), 1e-4);
    Point3d C = cyl.getCenter_double(false);
    assertEquals(0, Math.hypot(cart.getLocalX(C), cart.getLocalY(C)), 0.003);
  }

  @Test
  void cylindersPickedOnTheirSurfaceGiveTheirAxisAndRadius()
  {
    assertDetected(new Point3d(2, 3, 0), new Vector3d(0, 0, 1), 0.1);
    assertDetected(new Point3d(1, 3, 1), new Vector3d(1, 0, 0), 0.3);
  }

  @Test
  void pivotInEmptySpaceGivesNoCylinder()
  {
    List<IRvSpatialIndexingRecord> pts = new ArrayList<>();
    RvCartesianSystem cart = cylinder(new Point3d(2, 3, 0), new Vector3d(0, 0, 1), 0.1, pts);
    // 15 cm off the surface: points are around, no ring passes through the pivot
    assertNull(detect(pts, cart.localToGlobal(0.25, 0, 1)));
  }
}
