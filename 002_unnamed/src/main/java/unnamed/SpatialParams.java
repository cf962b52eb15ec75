package unnamed;

import geom.Extent;
import geom.Point3;
import geom.Vector3;

public class SpatialParams
{
    public Point3 minPoint;
    public Point3 maxPoint;
    public Vector3 scaleVector;
    public Vector3 offsetVector;
    public double zoom;
    public Point3 eyePoint;
    public Point3 lookAtPoint;
    public Point3 upPoint;
    public Point3 lightPoint;
    public Point3 backPoint;
    public Point3 focusPoint;
    public Extent viewType;
    public Vector3 lightDirection;
    public Vector3 fillDirection;
    public int width;
    public int height;
}
