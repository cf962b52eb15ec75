package util.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

class RvUtilGeomTest
{
  private static void assertPoint(double x, double y, double z, Point3d p)
  {
    assertEquals(x, p.x, 1e-9);
    assertEquals(y, p.y, 1e-9);
    assertEquals(z, p.z, 1e-9);
  }

  @Test
  void intersectionsAndDistances()
  {
    // line through (0,0,5) along -z meets the plane z = 2 at (0,0,2)
    assertPoint(0, 0, 2, RvUtilGeom.intersectionDroitePlan(new Point3d(1, 1, 2), new Vector3d(0, 0, 1),
        new Point3d(0, 0, 5), new Vector3d(0, 0, -1)));
    // distance of (0,3,4) to the x axis is 5
    assertEquals(5.0, RvUtilGeom.distanceALaDroite(new Point3d(0, 3, 4), new Point3d(7, 0, 0), new Vector3d(1, 0, 0)), 1e-12);
    // distance of (1,2,7) to the plane z = 3
    assertEquals(4.0, RvUtilGeom.distanceAuPlan(new Point3d(1, 2, 7), new Point3d(0, 0, 3), new Vector3d(0, 0, 1)), 1e-12);
    // x axis and the line y = 0 -> z: crossing at origin; skew lines x axis and (t: (0,t,2)) -> middle (0,0,1)
    assertPoint(0, 0, 0, RvUtilGeom.intersectionDroiteDroite(new Point3d(3, 0, 0), new Vector3d(1, 0, 0),
        new Point3d(0, 0, 4), new Vector3d(0, 0, 1), true));
    assertPoint(0, 0, 1, RvUtilGeom.intersectionDroiteDroite(new Point3d(3, 0, 0), new Vector3d(1, 0, 0),
        new Point3d(0, 5, 2), new Vector3d(0, 1, 0), true));
    // sphere of radius 2 at (1,0,0), line along x through the centre: hits at x = -1 and x = 3
    Point3d[] hits = RvUtilGeom.intersectionLineSphere(new Point3f(-5, 0, 0), new Vector3d(1, 0, 0), new Point3f(1, 0, 0), 2);
    assertEquals(2, hits.length);
    assertPoint(-1, 0, 0, hits[0]);
    assertPoint(3, 0, 0, hits[1]);
    assertEquals(0, RvUtilGeom.intersectionLineSphere(new Point3f(0, 3, 0), new Vector3d(1, 0, 0), new Point3f(1, 0, 0), 2).length);
  }

  @Test
  void planePlaneIntersectionAndProjection()
  {
    // planes x = 1 and y = 2 meet along the line (1, 2, t)
    Vector3d dir = new Vector3d();
    Point3d p = RvUtilGeom.intersectionPlanePlane(new Point3d(1, 0, 0), new Vector3d(1, 0, 0), new Point3d(0, 2, 0), new Vector3d(0, 1, 0), dir);
    assertEquals(1, p.x, 1e-9);
    assertEquals(2, p.y, 1e-9);
    assertEquals(1, Math.abs(dir.z), 1e-12);
    // planes x + z = 2 and y = -1: a point of the line satisfies both
    p = RvUtilGeom.intersectionPlanePlane(new Point3d(2, 0, 0), new Vector3d(1, 0, 1), new Point3d(0, -1, 0), new Vector3d(0, 1, 0), dir);
    assertEquals(2, p.x + p.z, 1e-9);
    assertEquals(-1, p.y, 1e-9);
    // parallel planes have no line
    assertNull(RvUtilGeom.intersectionPlanePlane(new Point3d(), new Vector3d(0, 0, 1), new Point3d(0, 0, 1), new Vector3d(0, 0, 2), dir));
    // projections of (3,4,5) onto the plane z = 1 and onto the line through origin along y
    assertPoint(3, 4, 1, RvUtilGeom.projectionSurPlan(new Point3d(3, 4, 5), new Point3d(0, 0, 1), new Vector3d(0, 0, 2), true));
    assertPoint(0, 4, 0, RvUtilGeom.projectionSurDroite(new Point3d(3, 4, 5), new Point3d(), new Vector3d(0, 1, 0)));
  }

  @Test
  void lineThroughTheCapsOfAFiniteCylinder()
  {
    // cylinder of radius 1 along y from y = -2 to y = 2
    // a vertical line inside it crosses the two caps
    Point3f[] hits = RvUtilGeom.intersectionLineCylinder(new Point3f(0.5f, 5, 0), new Vector3f(0, -1, 0), 2, 1);
    assertEquals(0.5, hits[0].x, 1e-5);
    assertEquals(2, hits[0].y, 1e-5);
    assertEquals(0.5, hits[1].x, 1e-5);
    assertEquals(-2, hits[1].y, 1e-5);
    // a steep line leaves the infinite cylinder above and below the caps, but crosses both caps
    Vector3f v = new Vector3f(0.1f, -1, 0);
    v.normalize();
    hits = RvUtilGeom.intersectionLineCylinder(new Point3f(0, 5, 0), v, 2, 1);
    assertEquals(0.7, hits[0].x, 1e-5);
    assertEquals(-2, hits[0].y, 1e-5);
    assertEquals(0.3, hits[1].x, 1e-5);
    assertEquals(2, hits[1].y, 1e-5);
  }
}
