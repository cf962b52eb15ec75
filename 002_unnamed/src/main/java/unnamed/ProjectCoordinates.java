package unnamed;

import io.project.IRvProject;
import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;

/**
 * The coordinate systems of a project (io.project.IRvProject): its data coordinates and the native (scene)
 * coordinates, and the conversions between them; a project (ProjectInfo2) with these conversions.
 */
public interface ProjectCoordinates extends ProjectInfo2 {

	/** The matrix from data to native coordinates. */
	default Mat4d getTransform(boolean realSystem) {
		return getMatDataToNative(realSystem);
	}

	/** The data coordinates of a native point. */
	default Point3d toPoint(double x, double y, double z, boolean realSystem) {
		return getCopyNatifToData(new Point3d(x, y, z), realSystem);
	}

	/** The native coordinates of a data point. */
	default Point3d toWorld(double x, double y, double z, boolean realSystem) {
		return getCopyDataToNatif(new Point3d(x, y, z), realSystem);
	}
}
