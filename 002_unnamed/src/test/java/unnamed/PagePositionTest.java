package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import tuples.Points.Point2i;

/** PagePosition.boundsOf: the smallest and largest start of positions found on pages. */
class PagePositionTest {

	@Test
	void smallestAndLargestStart() {
		assertEquals(new Point2i(-2, 9), PagePosition.boundsOf(List.of(new PagePosition(4, 1), new PagePosition(-2, 3),
				new PagePosition(9, 0), new PagePosition(5, 100))));
	}
}
