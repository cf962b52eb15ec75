package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import util.gen.RvBoundingBox;

class UnionRegionTest
{
  private static BoundingBox box(double lo, double hi)
  {
    return new BoundingBox(new SceneBox(lo, lo, lo, hi, hi, hi));
  }

  @Test
  void unionOfTwoBoxes()
  {
    Region union = Region.combine(RegionOperation.UNION, new Region[] {
        new ShapeRegion(new RvBoundingBox(0, 0, 0, 1, 1, 1)), new ShapeRegion(new RvBoundingBox(2, 2, 2, 3, 3, 3)) });

    assertTrue(union.contains(0.5, 0.5, 0.5));
    assertTrue(union.contains(2.5, 2.5, 2.5));
    assertFalse(union.contains(1.5, 0.5, 0.5));

    // the nearer of the two boxes counts
    assertEquals(0.5, union.distance(1.5, 0.5, 0.5), 1e-9);
    assertEquals(0.2, union.distance(1.8, 2.5, 2.5), 1e-9);

    // a box inside one member is inside the union; one across both only partly
    assertEquals(Containment.INCLUDED, union.classify(box(0.2, 0.8)));
    assertEquals(Containment.PARTIALLY, union.classify(box(0.5, 2.5)));
    assertTrue(union.intersects(box(0.5, 2.5)));
  }

  @Test
  void emptyUnionHoldsNothing()
  {
    UnionRegion empty = new UnionRegion();
    assertEquals(Containment.EXCLUDED, empty.classify(box(0, 1)));
    assertFalse(empty.contains(0, 0, 0));
    assertEquals(Double.POSITIVE_INFINITY, empty.distance(0, 0, 0));
    assertFalse(empty.intersects(box(0, 1)));
  }
}
