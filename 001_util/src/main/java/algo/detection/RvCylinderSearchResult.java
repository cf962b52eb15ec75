/*
 * Holds the outcome of a cylinder search: two end points, a proposed cylinder item and the best
 * fit parameters.
 */
package algo.detection;

import object.obj3d.volumes.RvGenericCylinderItem;

import tuples.Points.Point3d;

public class RvCylinderSearchResult
{
	public Point3d C1;
	public Point3d C2;
	public RvGenericCylinderItem itemProposition;	
	public RvMeanSquareFitParameters bestResultSoFar;
}
