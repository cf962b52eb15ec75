/*
 * An Element3 with optional start and end points and a value range. Each point is resolved against
 * its own marker project. computeCombined prefers a copy of the inherited start point and combines
 * the two resolved points only when that start is missing and both of them are set.
 */
package unnamed;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

public class DualElement extends Element3 {

    public static final int KIND_PRIMARY = 0;
    public static final int KIND_SECONDARY = 1;

    public boolean linked = false;
    public boolean reversed = false;
    public Vector3d mode = null;

    public Point3d startPoint = null;
    public Point3d endPoint = null;
    public Project2 startMarker = null;
    public Project2 endMarker = null;
    public Project2 midMarker = null;
    public LineSegment startHandle = null;
    public LineSegment endHandle = null;

    public ValueRange range;

    public DualElement(RenderJob runner, boolean enableRange, double lowerBound, double upperBound) {
        super(runner);
        this.range = new ValueRange(enableRange, lowerBound, upperBound);
    }

    /**
     * For example, if start is null and both startPoint and endPoint are set, the result combines
     * their resolved positions; if start is null and either point is missing, the result is null.
     */
    public Point3d computeCombined(ProjectInfo2 info) {
        boolean hasExtendedData = startPoint != null && endPoint != null;
        Point3d line = (start != null) ? new Point3d(start) : null;

        if (line == null && hasExtendedData) {
            // startPoint is resolved with endMarker and endPoint with midMarker, the same pairing
            // used by computeStartPoint and computeEndPoint.
            Point3d start3 = OpenProjects.resolve(startPoint, endMarker, info);
            Point3d end3 = OpenProjects.resolve(endPoint, midMarker, info);

            line = GeometryUtil.combine(start3, end3);
        }

        return line;
    }

    public Point3d computeStartPoint(ProjectInfo2 info) {
        if (startPoint == null) {
            return null;
        } else {
            return OpenProjects.resolve(startPoint, endMarker, info);
        }
    }

    public Point3d computeEndPoint(ProjectInfo2 info) {
        if (endPoint == null) {
            return null;
        }
        return OpenProjects.resolve(endPoint, midMarker, info);
    }

    /** Sets the point the element starts from, in the project's system. */
    public void setSource(Point3d point, Project2 project) {
        // Stores a copy of the point as the inherited start and records the project as the
        // element's target.
        setStart(point, project);
    }

    /** The store the element reads its points from. */
    public AbstractStore build() {
        return getChannel();
    }

}
