/*
 * Grows an RvBoundingBox from three points and checks each query it answers: extents, centre,
 * point containment, signed distance, closest point, inclusion of another box, distance between
 * boxes and a ray test.
 */
package util.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import algo.IRvRegion.IntersectState;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

class RvBoundingBoxTest
{
  @Test
  void boxGrownFromPointsAnswersDistancesAndInclusion()
  {
    RvBoundingBox bb = new RvBoundingBox();
    // A box with no points added yet is not valid.
    assertFalse(bb.isValid());
    bb.add(new Point3d(0, 0, 0));
    bb.add(new Point3d(10, 4, 2));
    // The box now spans x 0 to 10, y -1 to 4 and z 0 to 2.
    bb.add(new Point3d(3, -1, 1));
    assertEquals(10, bb.lengthX(), 0);
    assertEquals(5, bb.lengthY(), 0);
    assertEquals(10, bb.lengthMax(), 0);
    assertEquals(5, bb.center().x, 0);
    assertEquals(1.5, bb.center().y, 0);
    // Points on the faces count as inside; (10, -1, 2) is a corner.
    assertTrue(bb.contains_raw(10, -1, 2, false));
    assertFalse(bb.contains_raw(10.01, 0, 1, false));

    // inside: minus the distance to the nearest face; outside: euclidean distance to the box
    assertEquals(-0.5, bb.distanceToSigned_raw(5, 1.5, 1.5), 1e-12);
    // (13, 8, 1) is 3 past x = 10 and 4 past y = 4, so sqrt(9 + 16) = 5. (-3, 2, 1) lies only 3
    // past x = 0.
    assertEquals(5, bb.distanceToSigned_raw(13, 8, 1), 1e-12);
    assertEquals(3, bb.distanceToSigned_raw(-3, 2, 1), 1e-12);
    // The closest point clamps each coordinate into the box: (13, 8, 1) becomes (10, 4, 1).
    Point3d closest = bb.getClosestPoint_raw(13, 8, 1);
    assertEquals(10, closest.x, 0);
    assertEquals(4, closest.y, 0);
    assertEquals(1, closest.z, 0);

    assertEquals(IntersectState.INCLUDED, bb.contains3_raw(new RvBoundingBox(1, 0, 0, 2, 1, 1)));
    // The box spanning x 9 to 12 crosses the face x = 10, so it is partial. The box spanning z 3
    // to 4 lies wholly beyond z = 2, so it is excluded.
    assertEquals(IntersectState.PARTIALLY, bb.contains3_raw(new RvBoundingBox(9, 3, 1, 12, 6, 3)));
    assertEquals(IntersectState.EXCLUDED, bb.contains3_raw(new RvBoundingBox(0, 0, 3, 1, 1, 4)));
    // gap of 2 along x to the box [12, 13]
    assertEquals(2, bb.distanceTo_raw(new RvBoundingBox(12, 0, 0, 13, 1, 1)), 1e-12);

    // line along x at y = 1, z = 1 crosses the box; at y = 6 it misses
    Vector3d dir = new Vector3d(1, 1e-9, 1e-9);
    // The inverse direction is passed in precomputed. The tiny y and z components keep 1 / dir
    // finite, avoiding a division by zero.
    Vector3d inv = new Vector3d(1 / dir.x, 1 / dir.y, 1 / dir.z);
    assertTrue(bb.intersects(new Point3d(-5, 1, 1), dir, inv));
    // At y = 6 the line stays beyond the box's top face at y = 4.
    assertFalse(bb.intersects(new Point3d(-5, 6, 1), dir, inv));
  }
}
