package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import tuples.Points.Point2d;
import tuples.Points.Point2i;

/** NumberUtils: equirectangular projection of a direction, and the column mapping that wraps around. */
class NumberUtilsTest {

	@Test
	void projectsDirectionsOntoTheMap() {
		Point2d east = NumberUtils.project(1, 0, 0, 360, 180);
		assertEquals(180, east.x, 1e-9);
		assertEquals(90, east.y, 1e-9);
		Point2d north = NumberUtils.project(0, 2, 0, 360, 180);
		assertEquals(270, north.x, 1e-9);
		assertEquals(0, NumberUtils.project(0, 0, 3, 360, 180).y, 1e-9);
		assertEquals(90, NumberUtils.project(0, 0, 0, 360, 180).y, 1e-9);
	}

	@Test
	void toPointScalesAndWrapsColumns() {
		Point2i p = NumberUtils.toPoint(100, 50, 0, 200, 0, 100);
		assertEquals(50, p.x);
		assertEquals(25, p.y);
		Point2i wrapped = NumberUtils.toPoint(350, 10, 0, 360, 20, 360);
		assertEquals(10, wrapped.x);
		assertEquals(10, wrapped.y);
	}
}
