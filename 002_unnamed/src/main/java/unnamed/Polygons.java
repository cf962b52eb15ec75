package unnamed;

import java.util.ArrayList;
import java.util.List;

import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

/** Helpers on planar polygons given as their vertices in order. */
public class Polygons {

    /** Unit normal by Newell's method (counter-clockwise vertices face it), or null when degenerate. */
    public static Vector3d normal(List<Point3f> points) {
        Vector3d n = new Vector3d();
        int size = points.size();
        for (int i = 0; i < size; i++) {
            Point3f a = points.get(i);
            Point3f b = points.get((i + 1) % size);
            n.x += (a.y - b.y) * (a.z + b.z);
            n.y += (a.z - b.z) * (a.x + b.x);
            n.z += (a.x - b.x) * (a.y + b.y);
        }
        double length = n.length();
        if (length == 0 || Double.isNaN(length)) return null;
        n.scale(1 / length);
        return n;
    }

    /** The vertices in reverse order, starting at index start. */
    public static List<Point3f> reversed(List<Point3f> points, int start) {
        int size = points.size();
        List<Point3f> result = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            result.add(points.get(((start - i) % size + size) % size));
        }
        return result;
    }
}
