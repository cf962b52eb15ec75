/*
 * Checks the shared point and vector types across their float and double kinds. It covers
 * distances under several norms between mixed kinds, conversion between kinds, projection from
 * four to three components, and normalising or rescaling vectors.
 */
package tuples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PointsVectorsTest
{
  @Test
  void distancesAcrossKindsAndNorms()
  {
    Point3 a = new Points.Point3d(1.0, 2.0, 2.0);
    Point3 b = new Points.Point3f(4f, 6f, 2f);
    // The points differ by (3, 4, 0): euclidean 5, squared 25, L1 3 + 4 = 7, L-infinity 4.
    assertEquals(5.0, a.distanceD(b), 1e-12);
    assertEquals(5f, b.distanceF(a), 1e-6f);
    assertEquals(25.0, a.distanceSquaredD(b), 1e-12);
    assertEquals(7.0, a.distanceL1D(b), 1e-12);
    assertEquals(4.0, a.distanceLinfD(b), 1e-12);
  }

  @Test
  void conversionsCopyAndNarrow()
  {
    Points.Point3d d = new Points.Point3d(0.1, 1e-9, 3.0);
    Points.Point3f f = d.toPoint3f();
    // Changing the converted float point leaves the source x at 0.1, so toPoint3f gives a separate
    // copy.
    f.x(7f);
    assertEquals(0.1, d.xd(), 0.0);
    // 1e-9 is kept as the nearest float, not flushed to zero.
    assertEquals((float)1e-9, f.yf(), 0f);
    assertTrue(new Points.Point3f(0.1f, 0f, 3f).epsilonEquals(new Points.Point3d(0.1, 0.0, 3.0)));
    // A 4D point does not epsilon-equal a 3D point with the same first three components.
    assertFalse(new Points.Point4d(1, 2, 3, 4).epsilonEquals(new Points.Point3d(1, 2, 3)));
  }

  @Test
  void projectionAndNormalisation()
  {
    Points.Point3d p = new Points.Point3d();
    // Projecting divides by w: (2, 4, 6) / 2 gives (1, 2, 3).
    p.project(new Points.Point4f(2f, 4f, 6f, 2f));
    assertEquals(new Points.Point3d(1, 2, 3), p);

    Vectors.Vector3d v = new Vectors.Vector3d();
    v.normalizeD(new Vectors.Vector3f(0f, 3f, 4f));
    assertEquals(1.0, v.lengthD(), 1e-12);
    // (0, 3, 4) has length 5, so its normalised z is 4 / 5 = 0.8.
    assertEquals(0.8, v.zd(), 1e-7);

    Vectors.Vector2f w = new Vectors.Vector2f(3f, 4f);
    // Rescaling (3, 4), of length 5, to length 10 doubles it, so x becomes 6. A zero vector has no
    // direction, and setLength returns false for it.
    assertTrue(w.setLength(10));
    assertEquals(6f, w.xf(), 1e-5f);
    assertFalse(new Vectors.Vector2d().setLength(1));
  }
}
