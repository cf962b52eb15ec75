package view.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import tuples.Vectors;
import util.geom.RvMatrixTransformation;

class CanvasMovementsTest {

	@Test
	void rightFortyFiveTurnsTheCurrentOrientationAboutTheVerticalAxis() {
		Vectors.Vector3d look = new Vectors.Vector3d(0, 0, -1);
		CanvasMovements.RIGHT_45.getMatrix(RvMatrixTransformation.createIdentityMatrix()).transform(look);
		assertEquals(-Math.sqrt(0.5), look.x, 1e-9);
		assertEquals(0, look.y, 1e-9);
		assertEquals(-Math.sqrt(0.5), look.z, 1e-9);
	}
}
