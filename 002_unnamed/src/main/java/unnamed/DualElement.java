package unnamed;

import geom.Point3;
import geom.Vector3;

public class DualElement extends Element3 {

    public static final int KIND_PRIMARY = 0;
    public static final int KIND_SECONDARY = 1;

    public boolean linked = false;
    public boolean reversed = false;
    public Vector3 mode = null;

    public Point3 startPoint = null;
    public Point3 endPoint = null;
    public Project2 startMarker = null;
    public Project2 endMarker = null;
    public Project2 midMarker = null;
    public Segment2 startHandle = null;
    public Segment2 endHandle = null;

    public ValueRange range;

    public DualElement(RenderTask2 runner, boolean enableRange, double lowerBound, double upperBound) {
        super(runner);
        this.range = new ValueRange(enableRange, lowerBound, upperBound);
    }

    public Point3 computeCombined(ProjectInfo2 info) {
        boolean hasExtendedData = startPoint != null && endPoint != null;
        Point3 line = (start != null) ? new Point3(start) : null;

        if (line == null && hasExtendedData) {
            Point3 start3 = AppContext3.resolve(startPoint, endMarker, info);
            Point3 end3 = AppContext3.resolve(endPoint, midMarker, info);

            line = Geometry2.combine(start3, end3);
        }

        return line;
    }

    public Point3 computeStartPoint(ProjectInfo2 info) {
        if (startPoint == null) {
            return null;
        } else {
            return AppContext3.resolve(startPoint, endMarker, info);
        }
    }

    public Point3 computeEndPoint(ProjectInfo2 info) {
        if (endPoint == null) {
            return null;
        }
        return AppContext3.resolve(endPoint, midMarker, info);
    }

}
