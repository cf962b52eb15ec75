/*
 * Holds the counts and bounds of a mesh, plus two PropertyMaps whose keys are "x#y#z" strings and
 * whose values are integer slots. parseGeometry turns these maps into a point array and a
 * normalized direction array, both indexed by those slots, and returns them as a javafx Pair or
 * null.
 */
package unnamed;

import tuples.Vectors.Vector3f;
import tuples.Points.Point3d;

import java.util.Map;

import javafx.util.Pair;

public class GeometryData {

    public int width;
    public int height;
    /**
     * -1 marks an unset index.
     */
    public int startIndex = -1;
    public int endIndex = -1;
    public String comment;
    public int faceCount;
    public int pointCount;
    public int edgeCount;
    public PropertyMap points = new PropertyMap();
    public PropertyMap faces = new PropertyMap();
    public String label = null;
    public int order;

    /**
     * Needs at least three points, otherwise it returns null. Each key is split on '#', and each
     * part is trimmed and parsed, then placed at the slot its value names; "1#2#3" mapped to 5
     * sets tempPoints[5] to (1,2,3). A slot outside 0 to size-1 throws
     * ArrayIndexOutOfBoundsException, and a slot that no key names keeps the default point from
     * the prefill loop.
     */
    public Pair<Point3d[], Vector3f[]> parseGeometry() {

        if ((points != null) && (points.size() >= 3)) {
            Point3d[] tempPoints = new Point3d[points.size()];
            for (int i = 0; i < points.size(); i++) {
                tempPoints[i] = new Point3d();
            }

            // The cast treats the map as String to Integer, so an entry of another type throws
            // ClassCastException when it is read.
            for (Map.Entry<String, Integer> item : ((Map<String, Integer>) (Map<?, ?>) points).entrySet()) {
                String k = item.getKey();
                int v = item.getValue();
                String[] elements = k.split("#");
                Point3d p = new Point3d(
                        Double.parseDouble(elements[0].trim()),
                        Double.parseDouble(elements[1].trim()),
                        Double.parseDouble(elements[2].trim()));
                tempPoints[v] = p;
            }

            Vector3f[] tempFaces = null;

            // When faces is null, the pair carries null as its second element.
            if (faces != null) {
                tempFaces = new Vector3f[faces.size()];
                for (int i = 0; i < faces.size(); i++) {
                    tempFaces[i] = new Vector3f();
                }

                for (Map.Entry<String, Integer> item : ((Map<String, Integer>) (Map<?, ?>) faces).entrySet()) {
                    String k = item.getKey();
                    int v = item.getValue();
                    String[] elements = k.split("#");
                    float x = Float.parseFloat(elements[0].trim());
                    float y = Float.parseFloat(elements[1].trim());
                    float z = Float.parseFloat(elements[2].trim());
                    // A zero vector cannot be normalized, so a single "0#0#0" face key makes the
                    // whole parse return null instead of a partial result.
                    if ((x == 0f) && (y == 0f) && (z == 0f)) {
                        return null;
                    }

                    Vector3f a = new Vector3f(
                            Float.parseFloat(elements[0].trim()),
                            Float.parseFloat(elements[1].trim()),
                            Float.parseFloat(elements[2].trim()));
                    a.normalize();
                    tempFaces[v] = a;
                }

            }

            return new Pair<Point3d[], Vector3f[]>(tempPoints, tempFaces);
        }
        return null;
    }

}
