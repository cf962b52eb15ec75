package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.jogamp.vecmath.TexCoord2f;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3f;
import util.orga.RvMessageManager;

/**
 * An indexed mesh: vertices (local frame) with optional texture coordinates and normals, and paths
 * (groups) of faces, each face a list of indices into the vertices; placed by its transform.
 */
public class Mesh {
	/** The groups of faces. */
	public List<Path2> paths = new ArrayList<>();
	/** The vertices, in the local frame of the mesh, indexed by the faces. */
	public Point3d[] vertices;
	public TexCoord2f[] texCoords = null;
	/** Normals, in the local frame. */
	public Vector3f[] axes = null;
	private Mat4d transform = new Mat4d();
	private final RvMessageManager messages;

	public Mesh(RvMessageManager messages) {
		this.messages = messages;
		transform.setIdentity();
	}

	public void setTransform(Mat4d transform) {
		this.transform = transform;
	}

	/** Moves the mesh by the matrix, applied after its present transform. */
	public void transform(Mat4d m) {
		Mat4d moved = new Mat4d(m);
		moved.mul(transform);
		transform = moved;
	}

	/** A mesh has vertices and faces to draw. */
	public boolean isValid() {
		return vertices != null && vertices.length > 0 && paths != null && !paths.isEmpty();
	}
}
