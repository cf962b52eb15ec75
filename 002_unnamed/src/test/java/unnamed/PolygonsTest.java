package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

/** Polygons: the unit normal of an outline (Newell), and the outline walked backwards from a start corner. */
class PolygonsTest {

	private static final Point3f A = new Point3f(0, 0, 0), B = new Point3f(1, 0, 0), C = new Point3f(1, 1, 0),
			D = new Point3f(0, 1, 0);

	@Test
	void normalFollowsWindingAndIsNullForDegenerateOutline() {
		assertTrue(new Vector3d(0, 0, 1).epsilonEquals(Polygons.normal(List.of(A, B, C, D)), 1e-9));
		assertTrue(new Vector3d(0, 0, -1).epsilonEquals(Polygons.normal(List.of(D, C, B, A)), 1e-9));
		assertNull(Polygons.normal(List.of(A, B, new Point3f(2, 0, 0))));
	}

	@Test
	void reversedFromStartWrapsAround() {
		assertEquals(List.of(B, A, D, C), Polygons.reversed(List.of(A, B, C, D), 1));
		assertEquals(List.of(D, C, B, A), Polygons.reversed(List.of(A, B, C, D), 7));
	}
}
