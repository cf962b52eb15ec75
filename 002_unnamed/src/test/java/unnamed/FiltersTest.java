package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import tuples.Matrices.Mat4f;
import tuples.Points.Point3f;

/** Filters: Z-up file axes to the Y-up scene and back. */
class FiltersTest {

	@Test
	void importAndExportSwapUpAxes() {
		Point3f scene = Filters.importPosition(new Point3f(1, 2, 3));
		assertTrue(new Point3f(-1, 3, 2).epsilonEquals(scene, 1e-6f), scene.toString());
		assertTrue(new Point3f(1, 2, 3).epsilonEquals(Filters.exportPosition(scene), 1e-6f));

		// a quarter turn about the file's up axis (z) is a quarter turn about the scene's up axis (y)
		Mat4f aboutZ = new Mat4f(new float[] { 0, -1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 });
		Mat4f inScene = Filters.importRotation(aboutZ);
		Point3f p = new Point3f(1, 0, 0);
		inScene.transform(p);
		assertTrue(new Point3f(0, 0, -1).epsilonEquals(p, 1e-6f), p.toString());
		assertTrue(aboutZ.epsilonEquals(Filters.exportRotation(inScene), 1e-6f));
	}
}
