package pov.panoramic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import tuples.Points.Point2d;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3f;
import util.orga.RvConfigurationManager;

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

  @Test
  void floorAroundTheStationIsMaskedDownToTheNadir()
  {
    // a 2 m square floor 1 m below the station (y is up): it surrounds the vertical axis below
    List<Point3d> floor = List.of(new Point3d(-1, -1, -1), new Point3d(1, -1, -1), new Point3d(1, -1, 1), new Point3d(-1, -1, 1));
    RvConfigurationManager mgr = RvUtilPano.getPolygonSphericalProjectionParameters(W, H, null, null, floor, false, null);
    boolean[] mask = (boolean[]) mgr.getConfigurationItem("MASK");
    int maskW = (Integer) mgr.getConfigurationItem("MASK TOTAL W");
    int maskH = (Integer) mgr.getConfigurationItem("MASK TOTAL H");
    int offset = (Integer) mgr.getConfigurationItem("MASK BORDER OFFSET");
    int iHmin = (Integer) mgr.getConfigurationItem("MASK INNER ANCHOR H MIN");
    // the floor is seen from 45 degrees below the horizon (the square's edges) down to the nadir
    int nadirRow = H - 1 - iHmin + offset;
    assertTrue(nadirRow < maskH, "mask rows " + maskH + " from " + iHmin);
    assertTrue(mask[nadirRow * maskW + maskW / 2]);
    // the mask holds no row above the horizon
    assertTrue(iHmin > H / 2, "mask from row " + iHmin);
  }
}
