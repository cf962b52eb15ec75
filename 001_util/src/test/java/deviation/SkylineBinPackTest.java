package deviation;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

import deviation.SkylineBinPack.SkylineBinPackRectangle;

/** Packing of the deviation maps into one texture (bottom-left skyline). */
class SkylineBinPackTest {

	@Test
	void mapsArePackedLargestFirstBottomLeft() {
		SkylineBinPackRectangle a = new SkylineBinPackRectangle(6, 4, "a");
		SkylineBinPackRectangle b = new SkylineBinPackRectangle(4, 4, "b");
		SkylineBinPackRectangle c = new SkylineBinPackRectangle(10, 6, "c");
		SkylineBinPackRectangle d = new SkylineBinPackRectangle(2, 2, "d");
		SkylineBinPack pack = new SkylineBinPack(10, 10, List.of(a, b, c, d));
		// c (60) first at the bottom, a (24) on top of it at the left, b (16) beside a: the bin is full
		assertEquals(0, c.x); assertEquals(0, c.y);
		assertEquals(0, a.x); assertEquals(6, a.y);
		assertEquals(6, b.x); assertEquals(6, b.y);
		assertEquals(List.of(c, a, b), pack.getPackedRectangles());
		assertEquals(List.of(d), pack.getRemainingRectangles());
		assertFalse(d.placed);
		assertEquals(100, pack.getAreaUsed());
	}

	@Test
	void rectangleSitsOnTheHighestNodeItSpans() {
		// low (15) first: the skyline is y=3 over [0,5) and y=0 over [5,8); the 6-wide map must
		// span both nodes and sits at y=3, leaving y=5 over [0,6) and y=0 over [6,8) where 3 wide no longer fits
		SkylineBinPackRectangle low = new SkylineBinPackRectangle(5, 3, null);
		SkylineBinPackRectangle wide = new SkylineBinPackRectangle(6, 2, null);
		SkylineBinPackRectangle small = new SkylineBinPackRectangle(3, 2, null);
		SkylineBinPack pack = new SkylineBinPack(8, 8, new ArrayList<>(List.of(small, low, wide)));
		assertEquals(0, low.x); assertEquals(0, low.y);
		assertEquals(0, wide.x); assertEquals(3, wide.y);
		assertEquals(0, small.x); assertEquals(5, small.y);
		assertTrue(pack.getRemainingRectangles().isEmpty());
		// too wide or too high for the bin
		SkylineBinPack none = new SkylineBinPack(8, 8, List.of(new SkylineBinPackRectangle(9, 1, null), new SkylineBinPackRectangle(1, 9, null)));
		assertTrue(none.getPackedRectangles().isEmpty());
		assertEquals(0, none.getAreaUsed());
	}

	@Test
	void manyRandomMapsNeverOverlapAndStayInTheBin() {
		Random rnd = new Random(7);
		List<SkylineBinPackRectangle> rects = new ArrayList<>();
		for (int i = 0; i < 300; i++) {
			rects.add(new SkylineBinPackRectangle(2 + rnd.nextInt(30), 2 + rnd.nextInt(30), i));
		}
		SkylineBinPack pack = new SkylineBinPack(128, 128, rects);
		assertTrue(pack.checkNoOverlap());
		int area = 0;
		for (SkylineBinPackRectangle r : pack.getPackedRectangles()) {
			assertTrue(r.x >= 0 && r.y >= 0 && r.x + r.width <= 128 && r.y + r.height <= 128);
			area += r.width * r.height;
		}
		assertEquals(area, pack.getAreaUsed());
		assertEquals(300, pack.getPackedRectangles().size() + pack.getRemainingRectangles().size());
	}
}
