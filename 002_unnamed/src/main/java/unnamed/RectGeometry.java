package unnamed;

/** An axis-aligned rectangle given by its centre (cx, cy), width and depth. */
public class RectGeometry {

    /** Squared distance from (px, py) to the rectangle, 0 inside. */
    public static double distanceSquared(double px, double py, double cx, double cy, double width, double depth) {
        double dx = Math.max(Math.abs(px - cx) - width / 2, 0);
        double dy = Math.max(Math.abs(py - cy) - depth / 2, 0);
        return dx * dx + dy * dy;
    }

    public static boolean contains(double px, double py, double cx, double cy, double width, double depth) {
        return Math.abs(px - cx) <= width / 2 && Math.abs(py - cy) <= depth / 2;
    }
}
