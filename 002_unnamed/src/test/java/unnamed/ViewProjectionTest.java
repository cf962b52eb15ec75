package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

class ViewProjectionTest
{
  /** An orthographic camera 100 x 50 pixels of 0.1 m, placed at (10, 20, 30) looking down -Z. */
  private static ViewProjection camera()
  {
    Mat4d frame = new Mat4d();
    frame.setIdentity();
    frame.setTranslation(new org.jogamp.vecmath.Vector3d(10, 20, 30));
    return new ViewProjection(null, 1.0, 100.0, 100, 50, frame, 0.1);
  }

  @Test
  void pixelCentresGoToTheWorldAndBack()
  {
    ViewProjection view = camera();
    // pixel (0, 0): plane point (-5 + 0.05, 2.5 - 0.05), SCALE = 10 in front of the camera
    Point3d p = view.getWorldPoint(0, 0);
    assertEquals(5.05, p.x, 1e-9);
    assertEquals(22.45, p.y, 1e-9);
    assertEquals(20.0, p.z, 1e-9);

    Point2d s = view.toScreen(p);
    assertEquals(0.5, s.x, 1e-9);
    assertEquals(0.5, s.y, 1e-9);

    Point2d centre = view.projectToScreen(10, 20, 25);
    assertEquals(50.0, centre.x, 1e-9);
    assertEquals(25.0, centre.y, 1e-9);

    Vector3d dir = view.getViewDirection();
    assertEquals(-1.0, dir.z, 1e-9);
  }

  @Test
  void pointsOutsideTheClipRangeAreNotProjected()
  {
    ViewProjection view = camera();
    assertNull(view.projectToScreen(10, 20, 29.5));  // 0.5 in front: nearer than the near clip
    assertNull(view.projectToScreen(10, 20, -80));   // 110 in front: beyond the far clip
    assertNull(view.projectToScreen(10, 20, 31));    // behind the camera
  }
}
