package object.obj3d.regions;

import algo.IRvRegion;

import app.deitem.RvPivot;

import rv3D.NotNull;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.gen.RvBoundingBox;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * The RvHalfSpace class represents a half-space in a 3D space. It implements the IRvRegion interface.
 * A half-space is defined by a point on the plane and a normal vector.
 */
public class RvHalfSpace implements IRvRegion {

	private Vectors.Vector3d m_vNormal;
	private Points.Point3d m_ptOnPlane;

	/**
	 * Constructs a RvHalfSpace object with the specified point on the plane and normal vector.
	 * @param ptOnPlane The point on the plane.
	 * @param vNormal The normal vector.
	 */
	public RvHalfSpace(Points.Point3d ptOnPlane, Vectors.Vector3d vNormal){
		// The given point and vector are kept as references, not copied, so later changes made
		// through the caller's objects move or turn this half-space.
		m_ptOnPlane = ptOnPlane;
		m_vNormal = vNormal;
	}

	/**
	 * Checks if the given point is inside the half-space.
	 * @param x The x-coordinate of the point.
	 * @param y The y-coordinate of the point.
	 * @param z The z-coordinate of the point.
	 * @return True if the point is inside the half-space, false otherwise.
	 */
	@Override
	public boolean contains_raw(double x, double y, double z) {
		// Inside means a signed distance of zero or less, so the region lies on the side opposite
		// the normal. Points exactly on the plane count as inside.
		if (distanceTo_raw(x, y, z) <= 0) return true;
		else return false;
	}

	/**
	 * Calculates the distance from the given point to the half-space.
	 * The distance is the maximum value between 0 and the signed distance to the plane.
	 * @param x The x-coordinate of the point.
	 * @param y The y-coordinate of the point.
	 * @param z The z-coordinate of the point.
	 * @return The distance from the point to the half-space.
	 */
	@Override
	public double distanceTo_raw(double x, double y, double z) {
		// Clamping at 0 makes every inside point report 0, so no depth information survives here.
		// Use distanceToSigned_raw when the side or depth matters.
		return Math.max(0, distanceToSigned_raw(x, y, z));
	}

	/**
	 * Calculates an approximate distance from the given point to the half-space.
	 * The approximate distance is the same as the distance calculated by distanceTo_raw.
	 * @param x The x-coordinate of the point.
	 * @param y The y-coordinate of the point.
	 * @param z The z-coordinate of the point.
	 * @return The approximate distance from the point to the half-space.
	 */
	@Override
	public double distanceToApprox_raw(double x, double y, double z) {
		// The exact distance costs a single dot product, so the approximation simply reuses it.
		return distanceTo_raw(x, y, z);
	}

	/**
	 * Calculates the signed distance from the given point to the plane of the half-space.
	 * The signed distance is positive if the point is on the normal side of the plane,
	 * negative if it is on the opposite side.
	 * @param x The x-coordinate of the point.
	 * @param y The y-coordinate of the point.
	 * @param z The z-coordinate of the point.
	 * @return The signed distance from the point to the plane.
	 */
	@Override
	public double distanceToSigned_raw(double x, double y, double z){
		// This is the vector from the plane point to the queried point. Its dot product with the
		// normal gives the signed offset along the normal.
		Vectors.Vector3d vPA = new Vectors.Vector3d(x-m_ptOnPlane.x, y-m_ptOnPlane.y, z-m_ptOnPlane.z);
		// This equals the true distance only when the normal has unit length; otherwise it is
		// scaled by the normal's length. For example, with normal (0,0,2) and the plane through
		// the origin, the point (0,0,3) gives 6 instead of 3. The sign is correct either way.
		return RvUtilGeom.produitScalaire(vPA, m_vNormal);
	}

	/**
	 * Calculates the minimum distance from a bounding box to the half-space.
	 * The distance is the minimum distance from any of the corners of the bounding box to the half-space.
	 * @param bb The bounding box.
	 * @return The minimum distance from the bounding box to the half-space.
	 */
	@Override
	public double distanceTo_raw(RvBoundingBox bb){
		// This starts at infinity so that the first corner always replaces it. If getCorners
		// returned no points, infinity would be the result.
		double fDist = Double.POSITIVE_INFINITY;
		for (Points.Point3f pt : bb.getCorners()) {
			// The result is 0 as soon as any corner lies inside. Because the distance is linear in
			// the point, the nearest point of a box is always one of its corners, so the minimum
			// over corners is exact.
			fDist = Math.min(fDist, distanceTo_raw(pt));
		}

		return fDist;
	}

	/**
	 * Checks the intersection state between a bounding box and the half-space.
	 * The intersection state indicates if the bounding box is completely inside the half-space,
	 * completely outside of it, or partially inside.
	 * @param bb The bounding box.
	 * @return The intersection state between the bounding box and the half-space.
	 */
	@Override
	public IntersectState contains3_raw(RvBoundingBox bb) {
		// Corners are counted with contains_raw, so corners on the plane are treated as inside.
		int num = 0;
		for (Points.Point3f pt : bb.getCorners()) {
			if (this.contains_raw(pt)) num++;
		}
		// No corner inside means the whole box is outside, because a half-space is convex and the
		// box lies within the convex hull of its corners.
		if (num == 0) return IntersectState.EXCLUDED;
		// This relies on getCorners yielding exactly 8 points. All 8 inside means the whole box is
		// inside. Any other count, including a corner lying exactly on the plane, falls through to
		// PARTIALLY.
		if (num == 8) return IntersectState.INCLUDED;
		return IntersectState.PARTIALLY;
	}

	/**
	 * This method is not supported for a half-space.
	 * @return nothing.
	 * @throws UnsupportedOperationException if called.
	 */
	@Override
	public Matrices.Mat4f getTransformationMatrix() { throw new UnsupportedOperationException(); }

	/**
	 * This method is not supported for a half-space.
	 * @param mtx the transformation matrix.
	 * @throws UnsupportedOperationException if called.
	 */
	@Override
	public void setTransformationMatrix_DUM(Matrices.Mat4f mtx) { throw new UnsupportedOperationException(); }

	/**
	 * This method is not supported for a half-space.
	 * @param mtx the relative transformation matrix.
	 * @param currentSystem the current configuration manager.
	 * @param isInnerSystem a boolean indicating if the system is inner.
	 * @param bFireEvent a boolean indicating if an event should be fired.
	 * @param bLight a boolean indicating if the operation is light.
	 * @return nothing.
	 * @throws UnsupportedOperationException if called.
	 */
	@Override
	public Matrices.Mat4f applyRelativeTransform(Matrices.Mat4d mtx, RvConfigurationManager currentSystem, boolean isInnerSystem, boolean bFireEvent, boolean bLight) { throw new UnsupportedOperationException(); }

	/**
	 * This method is not supported for a half-space.
	 * @param mtx the absolute transformation matrix.
	 * @param currentSystem the current configuration manager.
	 * @param bFireEvent a boolean indicating if an event should be fired.
	 * @param bLight a boolean indicating if the operation is light.
	 * @return nothing.
	 * @throws UnsupportedOperationException if called.
	 */
	@Override
	public Matrices.Mat4f applyAbsoluteTransform(Matrices.Mat4d mtx, RvConfigurationManager currentSystem, boolean bFireEvent, boolean bLight) { throw new UnsupportedOperationException(); }

	/**
	 * Moves the point on the plane to the given coordinates.
	 * @param x the x-coordinate of the center.
	 * @param y the y-coordinate of the center.
	 * @param z the z-coordinate of the center.
	 * @param bInformWorld a boolean indicating if the world should be informed.
	 * @return always true.
	 */
	@Override
	public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld){
		// This mutates the stored point in place. Any other holder of the point passed to the
		// constructor sees the move. The orientation is unchanged, and bInformWorld has no effect
		// here.
		m_ptOnPlane.set(x, y, z);
		return true;
	}

	/**
	 * Returns the center of the half-space.
	 * @return a copy of the point on the plane.
	 */
	@Override public Points.Point3f getCenter(){ return new Points.Point3f(m_ptOnPlane); }

	/**
	 * A half-space has no pivots.
	 * @param nMainSystem the main system.
	 * @return always null.
	 */
	@Override public RvPivot getStructurePivot(int nMainSystem){ return null; }

	/**
	 * A half-space has no pivots.
	 * @param nMainSystem the main system.
	 * @return always null.
	 */
	@Override public RvPivot getUserDefinedPivot(int nMainSystem){ return null; }

	/**
	 * A half-space has no pivots.
	 * @return always 0.
	 */
	@Override public int nbStructurePivots(){ return 0; }

	/**
	 * A half-space has no pivots.
	 * @return always 0.
	 */
	@Override public int nbUserDefinedPivots(){ return 0; }

	/**
	 * A half-space has no pivots.
	 * @return always false.
	 */
	@Override public boolean hasPivots(){ return false; }

	/**
	 * A half-space has no pivots; the selection is ignored.
	 * @param s the index of the selected pivot.
	 * @return always false.
	 */
	@Override public boolean setSelectedPivotIndex(int s){ return false; }

	/**
	 * A half-space has no pivots.
	 * @return always 0.
	 */
	@Override public int selectedPivotIndex(){ return 0; }

	/**
	 * A half-space has no pivots; does nothing.
	 * @param i the index of the pivot.
	 * @param thisPivot the pivot.
	 */
	@Override public void updatePivotWith(int i, @NotNull RvPivot thisPivot){}

	/**
	 * Logs a warning and delegates to the precise intersection test.
	 * @param bb the bounding box.
	 * @return true if the bounding box intersects the half-space.
	 */
	@Override
	public boolean intersects_raw(RvBoundingBox bb) {
		Rvlog.logger.debug("WARNING : current implementation of 'intersects_raw' for a NOT region may turn out to be EXPENSIVE.");
		// The result comes entirely from intersects_precise; the line above only logs.
		return intersects_precise(bb);
	}
}
