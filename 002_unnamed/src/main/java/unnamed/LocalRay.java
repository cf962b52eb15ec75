package unnamed;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

/** A ray to pick along: its origin and direction, in world or in project coordinates. */
public class LocalRay {
	public final Point3d origin;
	public final Vector3d direction;

	public LocalRay(Point3d origin, Vector3d direction) {
		this.origin = origin;
		this.direction = direction;
	}

	/** The same ray in the data coordinates of the project. */
	public LocalRay toLocal(ProjectInfo2 project) {
		return new LocalRay(ProjectInfo2.pointToLocal(new Point3d(origin), project),
				ProjectInfo2.vectorToLocal(new Vector3d(direction), project));
	}

	/** Moves the ray by the matrix, in place. */
	public void transform(Mat4d m) {
		m.transform(origin);
		m.transform(direction);
	}
}
