/*
 * Groups the bounds, scale and offset, camera points, light directions and pixel width and height
 * as public fields, with no logic.
 */
package unnamed;

import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

public class SpatialParams
{
    public Point3d minPoint;
    public Point3d maxPoint;
    public Vector3d scaleVector;
    public Vector3d offsetVector;
    public double zoom;
    public Point3d eyePoint;
    public Point3d lookAtPoint;
    public Point3d upPoint;
    public Point3d lightPoint;
    public Point3d backPoint;
    public Point3d focusPoint;
    public Point2i viewType;
    public Vector3d lightDirection;
    public Vector3d fillDirection;
    public int width;
    public int height;
}
