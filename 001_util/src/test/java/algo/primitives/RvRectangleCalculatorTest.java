package algo.primitives;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import util.gen.RvBoundingBox;

class RvRectangleCalculatorTest
{
	@Test
	void boxCoversAllFourCornersOfATiltedRectangle()
	{
		// a square turned 45 degrees in the XY plane: corners (0,0), (1,1), (0,2) and (-1,1)
		RvBoundingBox bb = new RvRectangleCalculator(0, 0, 0, 1, 1, 0, 0, 2, 0).getBoundingBox();
		assertEquals(-1, bb.min().x, 1e-5);
		assertEquals(1, bb.max().x, 1e-5);
		assertEquals(0, bb.min().y, 1e-5);
		assertEquals(2, bb.max().y, 1e-5);
	}
}
