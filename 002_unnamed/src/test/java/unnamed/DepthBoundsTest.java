package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

/** DepthBounds: near and far depth of a node's bounding sphere along the view, and the spread they give. */
class DepthBoundsTest {

	@Test
	void nearFarAndSpread() {
		SceneBox box = new SceneBox(-1, -1, 9, 1, 1, 11);
		double r = Math.sqrt(3);
		DepthBounds d = new DepthBounds(new Point3d(), new Vector3d(0, 0, 1), box, 2);
		assertEquals(10 - r, d.getNearDistance(), 1e-9);
		assertEquals(10 + r, d.getFarDistance(), 1e-9);
		assertEquals(10, d.getDistance(), 1e-9);
		assertEquals(2 / (10 - r), d.getSpread(), 1e-9);
	}

	@Test
	void nearDepthAtTheCameraIsClamped() {
		SceneBox box = new SceneBox(-1, -1, -1, 1, 1, 1);
		DepthBounds d = new DepthBounds(new Point3d(0, 0, -Math.sqrt(3)), new Vector3d(0, 0, 1), box, 2);
		assertEquals(FeatureFlags.MIN_LENGTH, d.getNearDistance(), 1e-12);
		assertEquals(2 / FeatureFlags.MIN_LENGTH, d.getSpread(), 1e-3);
	}
}
