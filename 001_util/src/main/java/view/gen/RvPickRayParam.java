package view.gen;

import app.project.RvProject;

import io.project.IRvProject;

import rv3D.NoDiscard;
import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Tuple3;
import tuples.Vectors.Vector3d;

import util.geom.RvUtilGeom;

/**
 * Pick ray as an eye point plus a direction, once for the current mouse position and once for a
 * pivot position. Fields left null mean that ray could not be computed.
 */
public class RvPickRayParam {

	public Point3d eye = null;  // repere projet
	public Point3d eyePivot = null;
	public Vector3d clickedDirection = null;  // repere projet
	public Vector3d clickedDirectionPivot = null;

	
	/* ****************************************************************************************************************
	 * ACCESSORS 
	 * ****************************************************************************************************************/

	public Point3d getPointAt() {
		// Null when either part is missing, so callers must handle a partial ray.
		return (eye!=null && clickedDirection!=null) ? RvUtilGeom.additionne(eye, clickedDirection) : null;
	}
	
	public Point3d getPointAtPivot() {
		return (eyePivot!=null && clickedDirectionPivot!=null) ? RvUtilGeom.additionne(eyePivot, clickedDirectionPivot) : null;
	}
		
	/**
	 * Builds a ray without pivot data; eyePivot and clickedDirectionPivot stay null.
	 */
	public RvPickRayParam(@NotNull Tuple3 eye, @NotNull Tuple3 vDir) {
		super();
		this.eye = eye.toPoint3d();
		this.clickedDirection = vDir.toVector3d();
	}
	
	/* ****************************************************************************************************************
	 * CONSTRUCTORS 
	 * ****************************************************************************************************************/
	
	public RvPickRayParam(@Nullable RvCanvas3D canvas, Point2d mousePositionPivot, Point2d mousePosition, IRvProject refProject) {
		super();
		// A null canvas leaves every field null, so both getPointAt methods return null.
		if (canvas==null) return;
		
		computePointAt(canvas, mousePositionPivot, mousePosition, refProject);
	}
	
	
	private void computePointAt(RvCanvas3D canvas, Point2d mousePositionPivot, Point2d mousePosition, IRvProject refProject) {
		// In orthographic mode every ray shares the view direction and only the eye moves with the
		// mouse; in other modes the camera is the shared eye and each ray gets its own direction.
		switch (canvas.projectionMode()) {
		case ORTHOGRAPHIC: {
			// in project system
			Vector3d direction = new Vector3d();
			Vector3d up = new Vector3d();
			Point3d viewer = new Point3d();
			
			canvas.getLookAtParameters(direction, viewer, up, null);
			clickedDirection = direction;
			// Each field holds its own Vector3d instance, so an in-place change to one leaves
			// the other as it is.
			clickedDirectionPivot = new Vector3d(direction);
			
			// in project system
			if (mousePositionPivot!=null) eyePivot = canvas.get2DTo3DPoint((int)mousePositionPivot.x, (int)mousePositionPivot.y);
			eye = canvas.get2DTo3DPoint((int)mousePosition.x, (int)mousePosition.y);
		} break;
		
		default:  {
			// in project system
			if (mousePositionPivot!=null) clickedDirectionPivot = canvas.getClickedDirection((int)mousePositionPivot.x, (int)mousePositionPivot.y, null);
			clickedDirection = canvas.getClickedDirection((int)mousePosition.x, (int)mousePosition.y, null);
			
			// in project system
			eyePivot = canvas.getCameraCoordinates(null);
			// Each field holds its own Point3d instance, so an in-place change to one leaves
			// the other as it is.
			eye = new Point3d(eyePivot);
		} break;
		}
		// Runs after both branches so the pivot fields are converted too, even when they are still
		// null.
		if (refProject!=null && refProject.matrixDataToCommonExists()) {
			// convert from common to data system
			eye = IRvProject.common2Data(eye, refProject);
			eyePivot = IRvProject.common2Data(eyePivot, refProject);
			clickedDirection = IRvProject.common2Data(clickedDirection, refProject);
			clickedDirectionPivot = IRvProject.common2Data(clickedDirectionPivot, refProject);
		}
	}
	
	/**
	 * Convertit ce tuple intersectant défini en repère common en un autre défini en repère du projet passé en paramètre
	 */
	@NoDiscard
	public RvPickRayParam commonToData(@Nullable RvProject project) {
		// The new ray is built from converted values, so this object is not modified.
		RvPickRayParam paramsNew = new RvPickRayParam((RvCanvas3D)null, null, null, null);
		if (this.eye!=null) paramsNew.eye = IRvProject.common2Data(this.eye, project).toPoint3d();
		if (this.clickedDirection!=null) paramsNew.clickedDirection = IRvProject.common2Data(this.clickedDirection, project).toVector3d();
		paramsNew.eyePivot = IRvProject.common2Data(this.eyePivot, project);
		paramsNew.clickedDirectionPivot = IRvProject.common2Data(this.clickedDirectionPivot, project);
		return paramsNew;
	}

	/**
	 * Applique une transformation à tous les Tuple3, mais ne déplace que les point du rayon (eye) et non ses directions (clickedDirection).
	 */
	public void applyMatrix(@Nullable Mat4d mtxDelta) {
		// A null matrix leaves the ray as it is.
		if (mtxDelta==null) return;
		if (eye!=null) mtxDelta.transform(eye);
		if (eyePivot!=null) mtxDelta.transform(eyePivot);
		if (clickedDirection!=null) {
			mtxDelta.transform(clickedDirection);
			// Renormalized because the matrix may scale the direction; the eye points keep the
			// full transform.
			clickedDirection.normalize();
		}
		if (clickedDirectionPivot!=null) {
			mtxDelta.transform(clickedDirectionPivot);
			clickedDirectionPivot.normalize();
		}
	}
	
	
}
