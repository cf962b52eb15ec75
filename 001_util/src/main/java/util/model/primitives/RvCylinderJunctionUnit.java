/*
 * Holds the result of pairing two cylinders for an elbow: the two cylinder items, their indices in
 * the caller's list, which end ("C1" or "C2") of each takes part, the chosen end points, the axis
 * pivot, the equi-tangent points the ends may move to, and the bridging torus.
 */
package util.model.primitives;

import object.obj3d.volumes.RvGenericCylinderItem;

import tuples.Points;

public class RvCylinderJunctionUnit 
{
    public RvGenericCylinderItem cylinder1 = null;
    public RvGenericCylinderItem cylinder2 = null;
    public int idCylinder1 = -1;
    public int idCylinder2 = -1;
    public String junctionKeyCylinder1 = null;
    public String junctionKeyCylinder2 = null;
    public int junctionIndexCylinder1 = -1;
    public int junctionIndexCylinder2 = -1;
    
    public double distanceToPivotCylinder1 = Double.POSITIVE_INFINITY;
    public double distanceToPivotCylinder2 = Double.POSITIVE_INFINITY;
    public double distanceBetweenCylinders = Double.POSITIVE_INFINITY;
    
    public Points.Point3d C_cylinder1 = null;
    public Points.Point3d C_cylinder2 = null;
    
    public Points.Point3d equiP_cylinder1 = null;
    public Points.Point3d equiP_cylinder2 = null;
    
    public Points.Point3d pivot = null;
    
    public RvPrimCircularTorus junction = null;
}
