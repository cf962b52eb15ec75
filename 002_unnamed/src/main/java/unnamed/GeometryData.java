package unnamed;

import geom.Axis;
import geom.Point3;

import java.util.Map;

import javafx.util.Pair;

public class GeometryData {

    public int width;
    public int height;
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

    public Pair<Point3[], Axis[]> parseGeometry() {

        if ((points != null) && (points.size() >= 3)) {
            Point3[] tempPoints = new Point3[points.size()];
            for (int i = 0; i < points.size(); i++) {
                tempPoints[i] = new Point3();
            }

            for (Map.Entry<String, Integer> item : points.entrySet()) {
                String k = item.getKey();
                int v = item.getValue();
                String[] elements = k.split("#");
                Point3 p = new Point3(
                        Double.parseDouble(elements[0].trim()),
                        Double.parseDouble(elements[1].trim()),
                        Double.parseDouble(elements[2].trim()));
                tempPoints[v] = p;
            }

            Axis[] tempFaces = null;

            if (faces != null) {
                tempFaces = new Axis[faces.size()];
                for (int i = 0; i < faces.size(); i++) {
                    tempFaces[i] = new Axis();
                }

                for (Map.Entry<String, Integer> item : faces.entrySet()) {
                    String k = item.getKey();
                    int v = item.getValue();
                    String[] elements = k.split("#");
                    float x = Float.parseFloat(elements[0].trim());
                    float y = Float.parseFloat(elements[1].trim());
                    float z = Float.parseFloat(elements[2].trim());
                    if ((x == 0f) && (y == 0f) && (z == 0f)) {
                        return null;
                    }

                    Axis a = new Axis(
                            Float.parseFloat(elements[0].trim()),
                            Float.parseFloat(elements[1].trim()),
                            Float.parseFloat(elements[2].trim()));
                    a.normalize();
                    tempFaces[v] = a;
                }

            }

            return new Pair<Point3[], Axis[]>(tempPoints, tempFaces);
        }
        return null;
    }

}
