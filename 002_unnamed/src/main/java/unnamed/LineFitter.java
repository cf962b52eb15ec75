package unnamed;

import algo.detection.RvAlgoRectangleDetection;

/**
 * Checks a fitted rectangle against the expected one: whether its two edge lengths match the expected
 * lengths within the allowed difference.
 */
public final class LineFitter {

	private LineFitter() {
	}

	public static boolean fits(double expectedX, double expectedY, double edgeX, double edgeY, double maxDelta) {
		return RvAlgoRectangleDetection.resultRectangleIsCompliantWithTheoricRectangle(expectedX, expectedY, edgeX, edgeY,
				maxDelta);
	}
}
