package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import tuples.Points.Point3f;

/** PlanarField: a rectangle from three corners; distance from the in-plane distance and the height, texture coordinates 0..1. */
class PlanarFieldTest {

	@Test
	void distanceAndTextureCoordinates() {
		PlanarField r = new PlanarField(new Point3f(0, 0, 0), new Point3f(2, 0, 0), new Point3f(2, 1, 0));
		assertEquals(3, r.exactDistance(1, 0.5, 3), 1e-6);
		assertEquals(5, r.exactDistance(5, 0.5, 4), 1e-6); // 3 beside, 4 above
		assertEquals(4, r.getVertexCount());
		for (int i = 0; i < 4; i++) {
			float u = r.getTexU(i), v = r.getTexV(i);
			assertTrue((u == 0 || u == 1) && (v == 0 || v == 1), u + " " + v);
		}
	}
}
