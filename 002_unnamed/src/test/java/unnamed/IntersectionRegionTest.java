package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import util.gen.RvBoundingBox;

/** The intersection of regions: A = [0,4]^3 and B = [2,6]x[0,4]x[0,4] overlap in [2,4]x[0,4]x[0,4]. */
class IntersectionRegionTest {

	private static final Region A = new ShapeRegion(new RvBoundingBox(0, 0, 0, 4, 4, 4));
	private static final Region B = new ShapeRegion(new RvBoundingBox(2, 0, 0, 6, 4, 4));

	private static BoundingBox box(double x1, double y1, double z1, double x2, double y2, double z2) {
		return new BoundingBox(new SceneBox(x1, y1, z1, x2, y2, z2));
	}

	@Test
	void containsOnlyPointsOfEveryChild() {
		IntersectionRegion r = new IntersectionRegion(A, B);
		assertTrue(r.contains(3, 2, 2));
		assertFalse(r.contains(1, 2, 2)); // in A only
		assertFalse(r.contains(5, 2, 2)); // in B only
		assertFalse(r.contains(3, 5, 2)); // in neither
		// inside both, 1 from the nearest face of each: value -1
		assertEquals(-1.0, r.value(3, 2, 2), 1e-9);
	}

	@Test
	void classifyTakesTheWeakestChild() {
		IntersectionRegion r = new IntersectionRegion(A, B);
		assertEquals(Containment.INCLUDED, r.classify(box(2.5, 1, 1, 3.5, 3, 3)));
		// inside A, crossing B's face x = 2
		assertEquals(Containment.PARTIALLY, r.classify(box(1, 1, 1, 3, 2, 2)));
		// a child that excludes the box excludes it from the intersection
		Region outsideC = new ComplementRegion(new ShapeRegion(new RvBoundingBox(0, 0, 0, 10, 10, 10)));
		assertEquals(Containment.EXCLUDED, new IntersectionRegion(A, outsideC).classify(box(1, 1, 1, 2, 2, 2)));
	}
}
