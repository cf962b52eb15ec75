/*
 * Defines camera moves for a canvas: six absolute views, each fixed to the look-backward matrix of
 * a vignette direction, and two 45-degree turns about the up axis. getMatrix yields the
 * orientation for a move, and getEyePosition then places the eye behind the bounding box center
 * along that orientation, at a distance sized from the box.
 */
package view.gen;

import rv3D.NotNull;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.gen.RvBoundingBox;
import util.geom.Directions;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;

public enum CanvasMovements {
	
	FRONT  (Directions.VignetteDirections.FRONT),
	RIGHT  (Directions.VignetteDirections.RIGHT),
	BACK   (Directions.VignetteDirections.BACK),
	LEFT   (Directions.VignetteDirections.LEFT),
	UP     (Directions.VignetteDirections.UP),
	DOWN   (Directions.VignetteDirections.DOWN),
	
	LEFT_45  (-45),
	RIGHT_45 (+45);
	
	/**
	 * The eye distance is the box's largest length plus a 20% margin, but never below 2.
	 */
	private static final double MIN_DISTANCE = 2, BOUNDING_RATIO = 1.2;
	
	private final Matrices.Mat4d m_direction;
	private final boolean m_isRelative;
	private final double m_angle;
	
	public double getAngle() {
    return m_angle;
  }
	public boolean isRelative() {
		return m_isRelative;
	}

	private CanvasMovements(Directions.VignetteDirections direction) {
		this(direction.mtxLookBackward(), false);
	}
	private CanvasMovements(Matrices.Mat4d direction, boolean relative) {
		m_direction  = direction;
		m_isRelative = relative;
		// Absolute views report an angle of 0.
		m_angle=0;
	}
	/**
	 * Angle movements keep the rotation of their angle about the vertical axis and are always
	 * relative, so getMatrix turns the current orientation by it for LEFT_45 and RIGHT_45.
	 */
	private CanvasMovements(double angle) {
	  m_direction  = RvMatrixTransformation.getTransformationMatrix(Directions.UnitDirections.UP.direction(), Math.toRadians(angle), RvUtilGeom.ORIGIN);
	  m_isRelative = true;
	  m_angle=angle;
	}
	/**
	 * Relative moves compose their rotation with the current orientation; absolute ones ignore it
	 * and return the stored matrix itself.
	 */
	public Matrices.Mat4d getMatrix(Matrices.Mat4d currentOrientation) {
		if(m_isRelative)
			return RvMatrixTransformation.prod(m_direction, currentOrientation);
		return  m_direction;
	}
	
	public Points.Point3d getEyePosition(@NotNull final RvBoundingBox bbox , final Matrices.Mat4d mtx){
		// Returns null on an invalid box, so callers must check before using the eye.
		if(!bbox.isValid()) {
			Rvlog.logger.error("Bounding box invalid to dertermine the eye position");
			return null;
		}
		final double lengthMax =getLengthMax(bbox);
		final Points.Point3d target = bbox.center().toPoint3d();
		return getEyePosition(mtx, lengthMax, target);
	}
	public static double getLengthMax(@NotNull final RvBoundingBox bbox) {
		if(!bbox.isValid()) {
			Rvlog.logger.error("Bounding box invalid to dertermine the eye position");
			return 0;
		}
		// For example, a lengthMax of 10 gives 12, while 1 gives 1.2, which is raised to 2.
		return Math.max( bbox.lengthMax()  * BOUNDING_RATIO  , MIN_DISTANCE);
	}
	Points.Point3d getEyePosition(Matrices.Mat4d mtx, final double lengthMax, final Points.Point3d target) {
		final Vectors.Vector3d back = Directions.VignetteDirections.FRONT.forward().toVector3d();   // will be used as a calculation buffer
		// Negating the scale turns the forward direction into a step back of length lengthMax
		// before mtx rotates it.
		back.scale(-lengthMax);
		mtx.transform(back);
		// The eye lands at target plus that rotated offset, so it always looks back at the center.
		return RvUtilGeom.additionne( target , back);
	}

}
