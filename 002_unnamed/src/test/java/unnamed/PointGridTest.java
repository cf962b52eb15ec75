package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import tuples.Points.Point3d;

/** PointGrid: a grid of cubic cells; the nearest occupied cell to a pivot and the region grown from it. */
class PointGridTest {

	private static List<CloudPoint> points(double... xyz) {
		List<CloudPoint> items = new ArrayList<>();
		for (int i = 0; i < xyz.length; i += 3) {
			RecordFormat r = new RecordFormat();
			r.set((float) xyz[i], (float) xyz[i + 1], (float) xyz[i + 2], i);
			items.add(r);
		}
		return items;
	}

	@Test
	void solveFindsNearestOccupiedCellWithinRange() {
		PointGrid s = new PointGrid(0, 1, points(0.5, 0.5, 0.5, 0.6, 0.4, 0.5, 3.5, 0.5, 0.5, -0.5, -0.5, -0.5),
				null);
		s.prepare();
		assertEquals(2, s.getCell(0, 0, 0).size());
		assertSame(s.getCell(3, 0, 0), s.solve(new Point3d(2.9, 0.5, 0.5), 1));
		assertSame(s.getCell(-1, -1, -1), s.solve(new Point3d(-0.9, -0.9, -0.9), 0.1));
		assertNull(s.solve(new Point3d(10, 10, 10), 2));
	}

	@Test
	void sampleGrowsThroughFacesUntilCountReached() {
		List<CloudPoint> pts = points(0.5, 0.5, 0.5, 1.5, 0.5, 0.5, 2.5, 0.5, 0.5, 3.5, 0.5, 0.5, 1.5, 1.5, 1.5);
		List<CloudPoint> two = PointGrid.sample(new Point3d(0.4, 0.5, 0.5), null, 0, 1, pts, 2);
		assertTrue(two.size() >= 2 && two.size() < 4, two.toString()); // stops once a step reaches the count
		assertEquals(List.of(pts.get(0), pts.get(1)), two.subList(0, 2)); // nearest cell first, then its face neighbour
		List<CloudPoint> all = PointGrid.sample(new Point3d(0.4, 0.5, 0.5), null, 0, 1, pts, 10);
		assertEquals(4, all.size()); // the cell touching by an edge only is not reached
		assertNull(PointGrid.sample(new Point3d(50, 0, 0), null, 0, 1, pts, 2));
	}
}
