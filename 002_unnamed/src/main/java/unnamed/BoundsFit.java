package unnamed;

import java.util.List;

import algo.primitives.RvAlgoPolyline;

/**
 * The box bounding a list of points (the outline of a shape); empty for no points.
 */
public final class BoundsFit {

	private BoundsFit() {
	}

	public static SceneBox fitBounds(List<?> points) {
		return new SceneBox(RvAlgoPolyline.getBoundingBox(points));
	}
}
