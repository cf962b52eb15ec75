package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import tuples.Points.Point3d;

/** GeometryFactory.sphere: a UV sphere mesh, triangles at the poles and quads between, vertices on the sphere. */
class GeometryFactoryTest {

	@Test
	void sphereHasRingsOfFacesOnTheSurface() {
		Mesh m = GeometryFactory.sphere(1, 2f); // 4 rings of 8 sectors
		assertEquals(5 * 8, m.vertices.length);
		MeshGroup faces = m.paths.get(0);
		assertEquals(32, faces.getItems().size());
		assertEquals(16 * 1 + 16 * 2, faces.countPoints()); // pole triangles and quads of two triangles
		for (Point3d v : m.vertices) {
			assertEquals(2, v.distance(new Point3d()), 1e-6);
		}
		for (Step face : faces.getItems()) {
			for (int v : face.firstIndices) {
				assertTrue(v < m.vertices.length);
			}
		}
	}
}
