/*
 * Holds the cylinder-detection settings for one detection job. It builds circle search parameters
 * from the radius constraint. It keeps an optional imposed axis and two boundary points, each tied
 * to the project its coordinates are expressed in, plus the source and calculated cylinders as
 * results. The accessors convert the imposed boundaries into a caller-chosen project through
 * RvProjectManager.getPoint. getSearchPivot falls back to the midpoint of the two converted
 * boundaries when no inherited search pivot is set.
 */
package algo.detection;

import app.project.RvProject;
import app.project.RvProjectManager;

import io.project.IRvProject;

import object.obj3d.volumes.RvGenericCylinderItem;

import tuples.Points;
import tuples.Vectors;

import util.geom.RvUtilGeom;

public class RvAlgoDetectionHelperCylinder extends RvAlgoDetectionHelper {
    public static final int closeIndex = 0;
    public static final int insideIndex = 1;

    public boolean bTryToStrech = false;
    public boolean bTryToPropagate = false;

	// ---------------------------
	// Imposed candidate (if any) - may override the basic candidate search.
	// Each imposed value is expressed in its own reference project.
	// ---------------------------
    public Vectors.Vector3d              imposedSearchAxis               = null;
    /**
     * Each imposed value only makes sense together with its matching RefProject field below, which
     * names the project used when converting it.
     */
    public Points.Point3d                imposedBoundaryC1                = null;
    public Points.Point3d                imposedBoundaryC2                = null;
    public RvProject                     imposedSearchAxisRefProject      = null;
    public RvProject                     imposedBoundaryC1RefProject      = null;
    public RvProject                     imposedBoundaryC2RefProject      = null;
	// ---------------------------
	// Search parameters
	// ---------------------------
    
    public RvAlgoCircleSearchParameters circleSearchParam;
    
	// ---------------------------
	// Result
	// ---------------------------
    public RvGenericCylinderItem sourceCylinder = null;
    public RvGenericCylinderItem calculatedCylinder = null;
    
    /*
     * Standard constructor 
     */
	public RvAlgoDetectionHelperCylinder(RvDetectionFactory.RvDetectionJob job, boolean bUseRadiusConstraint, double rMin, double rMax) {
		super(job);
        // The radius limits rMin and rMax, and the flag deciding whether they apply, are passed
        // straight to the circle search parameters.
        circleSearchParam = new RvAlgoCircleSearchParameters(bUseRadiusConstraint, rMin, rMax);
	}

    /**
	 *  Returns a copy of the search pivot if one is set.
	 *  Otherwise, when both boundaries are imposed, returns their centre,
	 *  each boundary being converted into the destination project's ref system.
	 */
    public Points.Point3d getSearchPivot(IRvProject destProject) {
    	boolean bImposedBoundaries = imposedBoundaryC1 != null && imposedBoundaryC2 != null;
    	// A copy is returned, so callers may change the pivot without altering the stored one.
    	Points.Point3d pivot = searchPivot != null ? new Points.Point3d(searchPivot) : null;
		// The fallback needs both boundaries; with only one imposed and no pivot set, null is
		// returned.
		if (pivot == null && bImposedBoundaries) {
			Points.Point3d C1 = imposedBoundaryC1 == null ? null : RvProjectManager.getPoint(imposedBoundaryC1, imposedBoundaryC1RefProject, destProject);
			Points.Point3d C2 = imposedBoundaryC2 == null ? null : RvProjectManager.getPoint(imposedBoundaryC2, imposedBoundaryC2RefProject, destProject);
			// Both points are first converted into destProject, so the centre is taken in that
			// project's coordinates.
			pivot = RvUtilGeom.centre(C1, C2);
		}
        return pivot;
    }
    public Points.Point3d getImposedC1(IRvProject destProject) {
    	return imposedBoundaryC1 == null ? null : RvProjectManager.getPoint(imposedBoundaryC1, imposedBoundaryC1RefProject, destProject);
    }
    public Points.Point3d getImposedC2(IRvProject destProject) {
    	return imposedBoundaryC2 == null ? null : RvProjectManager.getPoint(imposedBoundaryC2, imposedBoundaryC2RefProject, destProject);
    }

}
