/*
 * Checks how PointUndistorter maps key points onto a camera of a new focal length in three cases:
 * a radial lens with zero distortion, the default pinhole camera, and a panoramic image projected
 * onto a flat plane. The native library is loaded once before any test, and the camera helper
 * builds the intrinsic matrix that the radial and panoramic cases pass in.
 */
package app.calib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opencv.core.CvType;
import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;

import util.opencv.RvUtilOpenCV.CameraLensDescriptor;

class PointUndistorterTest
{
  @BeforeAll
  static void loadOpenCV()
  {
    // Loads the native OpenCV library bundled in the jar; any Mat made before this would fail.
    nu.pattern.OpenCV.loadLocally();
  }

  private static Mat camera(double f, double cx, double cy)
  {
    Mat m = new Mat(3, 3, CvType.CV_64F);
    // Row-major fill of [f 0 cx; 0 f cy; 0 0 1], the pinhole matrix with the same focal on both
    // axes.
    m.put(0, 0, f, 0, cx, 0, f, cy, 0, 0, 1);
    return m;
  }

  private static void assertPoint(double x, double y, Point p)
  {
    assertEquals(x, p.x, 1e-3);
    assertEquals(y, p.y, 1e-3);
  }

  @Test
  void radialLensWithoutDistortionOnlyChangesFocalAndCentre()
  {
    // f = 800 around (320, 240); the new camera has f = 400 and its centre at (0, 0)
    CameraParams params = new CameraParams(camera(800, 320, 240), new MatOfFloat(0, 0, 0, 0, 0), CameraLensDescriptor.RADIAL);
    // One key 400 pixels right of the centre and one 400 below it, so each lands on a single axis.
    MatOfKeyPoint keys = new MatOfKeyPoint(new KeyPoint(720, 240, 1), new KeyPoint(320, 640, 1));
    // The argument is the focal of the new camera, and the result holds one point per key in key
    // order.
    Point[] out = new PointUndistorter(keys, params).undistortKeyPoints(400).toArray();
    assertPoint(200, 0, out[0]);  // (720-320)/800 = 0.5 -> 0.5 * 400
    // (640 - 240) / 800 = 0.5 on the y axis, times 400 gives 200 in the same way.
    assertPoint(0, 200, out[1]);
  }

  @Test
  void pinhole1000RescalesToTheGivenFocal()
  {
    // Without camera parameters the points scale by the new focal over 1000: (1000, 500) * 500 /
    // 1000 = (500, 250).
    PointUndistorter u = new PointUndistorter(new MatOfKeyPoint(new KeyPoint(1000, 500, 1)));
    assertPoint(500, 250, u.undistortKeyPoints(500).toArray()[0]);

    // at focal 1000 the points come back unchanged
    PointUndistorter same = new PointUndistorter(new MatOfKeyPoint(new KeyPoint(1000, 500, 1)));
    assertPoint(1000, 500, same.undistortKeyPoints(1000).toArray()[0]);
    // An empty list of points gives an empty result, not an error.
    assertEquals(0, same.undistortPoints(List.of(), 1000).toArray().length);
  }

  @Test
  void panoramicPointsProjectOntoTheFlatPlane()
  {
    // The principal point (180, 90) is the centre of the 360 x 180 panorama, and the distortion
    // coefficients are left empty.
    CameraParams params = new CameraParams(camera(1, 180, 90), new MatOfFloat(), CameraLensDescriptor.PANORAMIC);
    PointUndistorter u = new PointUndistorter(new MatOfKeyPoint(new KeyPoint(180, 90, 1)), params);
    Size img = new Size(360, 180);
    // (180, 44.5): azimuth pi, 45 degrees from the pole -> straight ahead, one width up
    // (135, 89.5): azimuth 3pi/4 on the horizon -> 45 degrees to the side, one width across
    // (180, 89.5) with offset pi/4: same direction as the previous one
    Point[] out = u.projectPanoramicPoints(List.of(new Point(180, 44.5), new Point(135, 89.5)), img, 100, 0).toArray();
    assertPoint(0, -100, out[0]);
    assertPoint(100, 0, out[1]);
    // Azimuth pi less the offset pi/4 is the 3pi/4 of the previous point, hence the same (100, 0).
    assertPoint(100, 0, u.projectPanoramicPoints(List.of(new Point(180, 89.5)), img, 100, (float) (Math.PI / 4)).toArray()[0]);

    assertPoint(1, 1, u.getNormalizedPoint(0));
    assertEquals(361, u.getImageDiameter());  // 2 * max(180, 90) + 1
  }
}
