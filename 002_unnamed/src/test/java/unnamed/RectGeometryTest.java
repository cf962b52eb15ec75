package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** RectGeometry: squared distance from a point to a centred rectangle (0 inside), and containment. */
class RectGeometryTest {

	@Test
	void distanceOutsideAlongAndAcrossCorners() {
		// rectangle 4 wide, 2 deep centred on (10, 20)
		assertEquals(0, RectGeometry.distanceSquared(11, 20.5, 10, 20, 4, 2));
		assertEquals(9, RectGeometry.distanceSquared(15, 20, 10, 20, 4, 2), 1e-12);
		assertEquals(25, RectGeometry.distanceSquared(15, 25, 10, 20, 4, 2), 1e-12); // 3 right, 4 up from the corner
		assertTrue(RectGeometry.contains(12, 19, 10, 20, 4, 2)); // on the corner
		assertFalse(RectGeometry.contains(12, 18.9, 10, 20, 4, 2));
	}
}
