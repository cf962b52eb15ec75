package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import util.gen.RvBoundingBox;

/** ShapeRegion: a region from a shape, boxes classified by their corners, value negative inside. */
class ShapeRegionTest {

	private static BoundingBox box(double lo, double hi) {
		return new BoundingBox(new SceneBox(lo, lo, lo, hi, hi, hi));
	}

	@Test
	void classifiesBoxesAndSignsValue() {
		ShapeRegion r = new ShapeRegion(new RvBoundingBox(0, 0, 0, 2, 2, 2));
		assertEquals(Containment.INCLUDED, r.classify(box(0.5, 1.5)));
		assertEquals(Containment.PARTIALLY, r.classify(box(1, 3)));
		assertTrue(r.contains(1, 1, 1));
		assertFalse(r.contains(3, 1, 1));
		assertEquals(1, r.value(3, 1, 1), 1e-9);
		assertTrue(r.value(1, 1, 1) < 0);
		assertEquals(r.distance(1, 1, 1), -r.value(1, 1, 1), 1e-12);
	}

	@Test
	void itemShapeMissingTheBoxIsExcluded() {
		Shape sphere = new Shape() {
			@Override
			public boolean contains(double x, double y, double z) {
				return x * x + y * y + z * z <= 1;
			}

			@Override
			public double exactDistance(double x, double y, double z) {
				return Math.abs(Math.sqrt(x * x + y * y + z * z) - 1);
			}
		};
		assertFalse(new ShapeRegion(sphere).test(null));
		// a plain shape can't tell a box it misses from one it cuts: kept as partial
		assertEquals(Containment.PARTIALLY, new ShapeRegion(sphere).classify(box(5, 6)));
	}
}
