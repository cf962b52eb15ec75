package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import tuples.Col3f;
import tuples.Points.Point3f;

/** PointBuffer: the point buffer a cloud is gathered in (colour to 0..1, compacting, shuffling, ranges). */
class PointBufferTest {

	@Test
	void addCompactAndRange() {
		PointBuffer cloud = new PointBuffer(10);
		cloud.add(1, 2, 3, 0xFF8000, 7);
		cloud.add(4, 5, 6, 0x0000FF, 8);
		cloud.add(7, 8, 9, 0x000000, 9);
		cloud.removeLast();
		assertEquals(2, cloud.getSize());
		assertEquals(4f, cloud.lastX());
		assertEquals(5f, cloud.lastY());
		assertEquals(6f, cloud.lastZ());
		// 0xFF8000: red 255 -> 1, green 128 -> 128/255, blue 0
		Col3f c = cloud.getColors()[0];
		assertEquals(1f, c.x, 1e-6);
		assertEquals(128 / 255f, c.y, 1e-6);
		assertEquals(0f, c.z, 1e-6);

		cloud.compact(false);
		assertEquals(2, cloud.getPoints().length);
		assertEquals(2, cloud.getColors().length);
		// the whole range is the stored array itself, a part is a copy
		assertSame(cloud.getPoints(), cloud.getPointRange(0, 2));
		Point3f[] part = cloud.getPointRange(1, 2);
		assertEquals(1, part.length);
		assertEquals(new Point3f(4, 5, 6), part[0]);
		assertEquals(1, cloud.getColorRange(1, 2).length);
	}

	@Test
	void shuffleKeepsPointsWithTheirColours() {
		PointBuffer cloud = new PointBuffer(50);
		for (int i = 0; i < 40; i++) {
			cloud.add(i, 0, 0, (i * 5) << 16, i);
		}
		cloud.compact(true);
		assertEquals(40, cloud.getPoints().length);
		boolean moved = false;
		boolean[] seen = new boolean[40];
		for (int k = 0; k < 40; k++) {
			int i = (int) cloud.getX(k);
			moved |= i != k;
			seen[i] = true;
			assertEquals(i * 5 / 255f, cloud.getColors()[k].x, 1e-6);
		}
		for (boolean s : seen) {
			assertTrue(s);
		}
		assertTrue(moved);
	}

	@Test
	void compactOfEmptyCloudReleasesStorage() {
		PointBuffer cloud = new PointBuffer(4);
		cloud.compact(false);
		assertNull(cloud.getPoints());
		assertNull(cloud.getColors());
	}
}
