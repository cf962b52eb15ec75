package unnamed;

import io.project.IRvProject;
import rv3D.Nullable;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

/** A project seen through its coordinate frame: converts points and directions between frames. */
public interface ProjectInfo2 extends IRvProject {

    /** Project data to world (common) coordinates; unchanged without a project. */
    static Point3d pointToWorld(Point3d p, @Nullable ProjectInfo2 project) {
        return IRvProject.data2Common(p, project);
    }

    static Vector3d vectorToWorld(Vector3d v, @Nullable ProjectInfo2 project) {
        return IRvProject.data2Common(v, project);
    }

    /** World (common) to project data coordinates; unchanged without a project. */
    static Point3d pointToLocal(Point3d p, @Nullable ProjectInfo2 project) {
        return IRvProject.common2Data(p, project);
    }

    static Vector3d vectorToLocal(Vector3d v, @Nullable ProjectInfo2 project) {
        return IRvProject.common2Data(v, project);
    }
}
