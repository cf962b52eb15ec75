package pov.panoramic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import tuples.Points.Point2d;
import tuples.Points.Point2i;
import tuples.Vectors.Vector3f;

class RvUtilPanoTest
{
  private static final int W = 2000, H = 1000;

  @Test
  void equirectangularPixelsOfDirections()
  {
    // theta pi/2, phi pi/4: a quarter turn from the right edge (x runs backwards), a quarter from the top
    Point2d px = RvUtilPano.sphericalCoordinatesToPixelCoordinatesDouble(new Point2d(Math.PI / 2, Math.PI / 4), W, H);
    assertEquals(1500, px.x, 1e-9);
    assertEquals(250, px.y, 1e-9);
    // a negative angle is wrapped into [0, 2pi)
    assertEquals(500, RvUtilPano.sphericalCoordinatesToPixelCoordinatesDouble(new Point2d(-Math.PI / 2, 0), W, H).x, 1e-9);

    // motor directions (y is up): the zenith is row 0, the horizon the middle row
    assertEquals(0, RvUtilPano.getPixelCoordinatesDouble(0, 1, 0, W, H).y, 1e-6);
    Point2d horizon = RvUtilPano.getPixelCoordinatesDouble(0, 0, 1, W, H);
    assertEquals(H / 2, horizon.y, 1e-6);
    assertEquals(1500, horizon.x, 1e-6);
    // 45 degrees above the horizon
    assertEquals(H / 4, RvUtilPano.getPixelCoordinatesDouble(0, 1, 1, W, H).y, 1e-6);

    // a pixel row gives back a direction at the same row
    Vector3f dir = new Vector3f();
    RvUtilPano.getLocalDirection(700, 300, W, H, dir);
    assertEquals(1, dir.length(), 1e-6);
    assertEquals(300, RvUtilPano.getPixelCoordinatesDouble(dir.x, dir.y, dir.z, W, H).y, 1e-3);
  }

  @Test
  void pixelClampsResamplingAndPercent()
  {
    // just above theta 0 rounds to W, kept on the last column; below the bottom stays on the last row
    Point2i p = RvUtilPano.sphericalCoordinatesToPixelCoordinates(new Point2d(1e-6, -Math.PI), W, H);
    assertEquals(W - 1, p.x);
    assertEquals(H - 1, p.y);

    // 4000-wide source without margin to 2000-wide destination with a 10-pixel margin on each side
    Point2d dest = RvUtilPano.srcColRow2destColRowDouble_Panoramic(1000, 500, 0, 4000, 10, 2020);
    assertEquals(510, dest.x, 0);
    assertEquals(250, dest.y, 0);
    // a column past the full width wraps back: 4040 -> 2020 + 10 -> 10
    assertEquals(new Point2i(10, 250), RvUtilPano.srcColRow2destColRow_Panoramic(4040, 500, 0, 4000, 10, 2020));
    // rows are kept inside the 1000-row destination
    assertEquals(999, RvUtilPano.srcColRow2destColRow_Panoramic(0, 2000, 0, 4000, 10, 2020).y);

    assertEquals(0.75, RvUtilPano.radiansToPercent(0), 1e-12);
    assertEquals(0, RvUtilPano.percentToRadians(0.75), 1e-12);
    double back = RvUtilPano.percentToRadians(RvUtilPano.radiansToPercent(1.0));
    assertEquals(0, Math.IEEEremainder(back - 1.0, 2 * Math.PI), 1e-9);
  }
}
