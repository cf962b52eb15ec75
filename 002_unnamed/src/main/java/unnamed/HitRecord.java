/*
 * Mutable record of one hit. It holds start and end segments with their indices, labels and
 * segment numbers, three minimum distances, five points and a material, all starting unset.
 */
package unnamed;

import org.jogamp.java3d.Material;

import tuples.Points.Point3d;

public class HitRecord {
    public LineSegment start = null;
    public LineSegment end = null;
    public int startIndex = -1;
    public int endIndex = -1;
    public String startLabel = null;
    public String endLabel = null;
    public int startSegment = -1;
    public int endSegment = -1;
    /**
     * Starting at positive infinity means any finite distance is smaller.
     */
    public double minDistance1 = Double.POSITIVE_INFINITY;
    public double minDistance2 = Double.POSITIVE_INFINITY;
    public double minDistance3 = Double.POSITIVE_INFINITY;
    public Point3d point1 = null;
    public Point3d point2 = null;
    public Point3d point3 = null;
    public Point3d point4 = null;
    public Point3d point5 = null;
    public Material material = null;
}
