package unnamed;

import java.util.List;

import algo.primitives.RvRectangleCalculator;

/** Shape tests on polygons given as their vertices in perimeter order. */
public class PolygonChecks {

    /** Whether the four vertices form a rectangle within the tolerance. */
    public static boolean isRectangle(List<?> vertices, double tolerance) {
        return RvRectangleCalculator.isRectangle(vertices, tolerance);
    }
}
