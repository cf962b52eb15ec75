package algo.gen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import algo.primitives.RvAlgoPolygonParameters;
import tuples.Points.Point2d;
import tuples.Points.Point3d;

class AlgoGenTest
{
  @Test
  void convexHullKeepsOnlyTheCorners()
  {
    // square 0..2 with an inside point, a point on an edge and a repeated corner
    List<Point2d> pts = List.of(new Point2d(1, 1), new Point2d(0, 0), new Point2d(2, 0), new Point2d(1, 0),
        new Point2d(2, 2), new Point2d(0, 2), new Point2d(0.5, 1.5), new Point2d(2, 2));
    List<Integer> hull = RvAlgoConvexHull.getMinimumPointsConvexHull(pts);
    assertNotNull(hull);
    Set<Point2d> corners = new HashSet<>();
    for (int i : hull)
      corners.add(pts.get(i));
    assertEquals(4, hull.size());
    assertEquals(Set.of(new Point2d(0, 0), new Point2d(2, 0), new Point2d(2, 2), new Point2d(0, 2)), corners);
    // collinear points give no hull
    assertNull(RvAlgoConvexHull.getMinimumPointsConvexHull(List.of(new Point2d(0, 0), new Point2d(1, 1), new Point2d(2, 2))));
  }

  @Test
  void clustersAreConnectedComponentsOfTheUndirectedGraph()
  {
    Map<Integer, Set<Integer>> graph = new HashMap<>();
    graph.put(1, Set.of(2));
    graph.put(3, Set.of(2));   // 1-2-3 joined through 2 only by reverse edges
    graph.put(4, Set.of(5));
    graph.put(6, null);
    Set<Set<Integer>> clusters = new HashSet<>(RvAlgoCluster.findClusters(graph));
    assertEquals(Set.of(Set.of(1, 2, 3), Set.of(4, 5), Set.of(6)), clusters);
  }

  @Test
  void polynomialRoots()
  {
    // (x-1)(x-2)(x-3) = x^3 - 6x^2 + 11x - 6
    double[] r3 = RvAlgoDegree3.lsolve(1, -6, 11, -6);
    Arrays.sort(r3);
    assertArrayEquals(new double[] { 1, 2, 3 }, r3, 1e-9);
    // 2x^3 - 16 = 0 has the single real root 2
    assertArrayEquals(new double[] { 2 }, RvAlgoDegree3.lsolve(2, 0, 0, -16), 1e-9);
    // (x^2 - 1)(x^2 - 4) = x^4 - 5x^2 + 4
    double[] r4 = RvAlgoDegree4.lsolve(1, 0, -5, 0, 4);
    assertNotNull(r4);
    Arrays.sort(r4);
    assertArrayEquals(new double[] { -2, -1, 1, 2 }, r4, 1e-9);
  }

  @Test
  void quarticKeepsARealRootFoundWithRoundingNoise()
  {
    // x^4 + 0.1x^3 - 2.2x^2 + 1.7x - 0.3: two real roots (about -1.8426 and 0.2606) and a complex
    // pair; the solver returns the negative root with an imaginary part of about 1e-17
    double[] r = RvAlgoDegree4.lsolve(1, 0.1, -2.2, 1.7, -0.3);
    assertNotNull(r);
    assertEquals(2, r.length);
    for (double x : r)
      assertEquals(0, (((x + 0.1) * x - 2.2) * x + 1.7) * x - 0.3, 1e-9);
  }

  @Test
  void nonConvexPolygonIsTriangulatedOverItsArea()
  {
    // L shape of three unit squares: 6 vertices give 4 triangles covering an area of 3
    List<Point3d> poly = List.of(new Point3d(0, 0, 0), new Point3d(2, 0, 0), new Point3d(2, 1, 0),
        new Point3d(1, 1, 0), new Point3d(1, 2, 0), new Point3d(0, 2, 0));
    List<Integer> tri = new RvAlgoPolygonParameters(poly, false).triangulate(false);
    assertNotNull(tri);
    assertEquals(12, tri.size());
    double area = 0;
    for (int t = 0; t < tri.size(); t += 3)
    {
      Point3d a = poly.get(tri.get(t)), b = poly.get(tri.get(t + 1)), c = poly.get(tri.get(t + 2));
      area += Math.abs((b.x - a.x) * (c.y - a.y) - (c.x - a.x) * (b.y - a.y)) / 2;
    }
    assertEquals(3.0, area, 1e-9);
  }
}
