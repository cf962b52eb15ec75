package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import tuples.Points.Point2i;

/** IntRange2.boundsOf: the smallest and largest start of positions found on pages. */
class IntRange2Test {

	@Test
	void smallestAndLargestStart() {
		assertEquals(new Point2i(-2, 9), IntRange2.boundsOf(List.of(new IntRange2(4, 1), new IntRange2(-2, 3),
				new IntRange2(9, 0), new IntRange2(5, 100))));
	}
}
