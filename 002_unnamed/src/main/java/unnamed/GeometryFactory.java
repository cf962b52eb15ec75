package unnamed;

import tuples.Points.Point3d;

/** Meshes of simple solids, in their own frame. */
public final class GeometryFactory {

	private GeometryFactory() {
	}

	/**
	 * A sphere of the radius round the origin: 4 x divisions rings of 8 x divisions quadrilaterals from
	 * pole to pole (triangles at the poles), in one group of faces.
	 */
	public static Mesh sphere(int divisions, float radius) {
		int rings = 4 * Math.max(1, divisions);
		int sectors = 8 * Math.max(1, divisions);
		Mesh mesh = new Mesh(null);
		mesh.vertices = new Point3d[(rings + 1) * sectors];
		for (int i = 0; i <= rings; i++) {
			double theta = Math.PI * i / rings;
			for (int j = 0; j < sectors; j++) {
				double phi = 2 * Math.PI * j / sectors;
				mesh.vertices[i * sectors + j] = new Point3d(radius * Math.sin(theta) * Math.cos(phi),
						radius * Math.sin(theta) * Math.sin(phi), radius * Math.cos(theta));
			}
		}
		MeshGroup faces = new MeshGroup("sphere");
		for (int i = 0; i < rings; i++) {
			for (int j = 0; j < sectors; j++) {
				int a = i * sectors + j;
				int b = i * sectors + (j + 1) % sectors;
				Step face = new Step();
				face.addVertex(a);
				if (i > 0) {
					face.addVertex(b);
				}
				face.addVertex(b + sectors);
				if (i < rings - 1) {
					face.addVertex(a + sectors);
				}
				faces.addItem(face);
			}
		}
		mesh.paths.add(faces);
		return mesh;
	}
}
