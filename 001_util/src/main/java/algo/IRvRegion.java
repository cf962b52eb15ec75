/*
 * Models a 3D region as signed-distance and containment queries. Default methods build point,
 * Point3, matrix and clamped variants on three abstract primitives: distanceToSigned_raw,
 * distanceToApprox_raw and intersects_raw. Methods that take a matrix first map the point or box
 * through it into the data system and then delegate to the raw form; a null matrix skips the
 * mapping. Box tests go through contains3_raw, whose default throws. The nested OR, AND and NOT
 * classes combine child regions by reference and throw UnsupportedOperationException from their
 * transformation and centre methods.
 */
package algo;

import static util.gen.RvUtil.clamp;
import static util.geom.RvMatrixTransformation.getTransformedX;
import static util.geom.RvMatrixTransformation.getTransformedY;
import static util.geom.RvMatrixTransformation.getTransformedZ;
import static util.geom.RvMatrixTransformation.unscaledMatrixHasRotation;

import app.deitem.RvPivot;

import java.nio.ByteBuffer;
import java.util.function.Predicate;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Point3;
import tuples.Points.Point3d;
import tuples.Points.Point3f;

import util.gen.RvBoundingBox;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * ALL region coordinates are in 'BB' coordinates (i.e, free space) and NOT item
 * coordinate (which include moves and scaling)
 *
 */
public interface IRvRegion extends Predicate<IRvSpatialIndexingRecord>, IRvTransformable
{

	/**
	 * Answer of contains3_raw for a box. The composites treat EXCLUDED as ruling out overlap and
	 * INCLUDED as settling containment, and they fold UNKNOWN and PARTIALLY into the result as
	 * described on each class.
	 */
	static enum IntersectState
	{
		UNKNOWN, INCLUDED, PARTIALLY, EXCLUDED
	}

	/**
	 * Chooses which composite concatenate builds: INTERSECTION gives AND, and any other value
	 * gives OR.
	 */
	enum IntersectMode
	{
		INTERSECTION, UNION
	}

	/**
	 * The default contains_raw only accepts a point when this value, clamped at zero, is below the
	 * geometry epsilon, so zero and negative results count as inside.
	 */
	public double distanceToSigned_raw(final double x, final double y, final double z);

	/**
	 * The point is transformed with w = 1, so the translation part of the matrix applies as well
	 * as the linear part.
	 */
	public default double distanceToSigned(final double x, final double y, final double z, final Mat4d matrixToDataSystem) {
		if (matrixToDataSystem == null)
			return distanceToSigned_raw(x, y, z);
		return distanceToSigned_raw(getTransformedX(x, y, z, 1, matrixToDataSystem),
				getTransformedY(x, y, z, 1, matrixToDataSystem), getTransformedZ(x, y, z, 1, matrixToDataSystem));
	}

	/**
	 * A null point is treated as infinitely far away, so threshold and surface tests on it fail
	 * instead of throwing.
	 */
	public default double distanceToSigned_raw(final Point3 p) {
		if (p == null)
			return Double.POSITIVE_INFINITY;
		return distanceToSigned_raw(p.xd(), p.yd(), p.zd());
	}

	/**
	 * Negative values are clamped to zero, so every point inside reads as distance 0. For example,
	 * signed -4 gives 0 and signed 3 gives 3.
	 */
	public default double distanceTo_raw(final double x, final double y, final double z) {
		return Math.max(distanceToSigned_raw(x, y, z), 0);
	}

	public default double distanceTo(final double x, final double y, final double z, final Mat4d matrixToDataSystem) {
		if (matrixToDataSystem == null)
			return distanceTo_raw(x, y, z);
		return distanceTo_raw(getTransformedX(x, y, z, 1, matrixToDataSystem), getTransformedY(x, y, z, 1, matrixToDataSystem),
				getTransformedZ(x, y, z, 1, matrixToDataSystem));
	}

	public default double distanceTo_raw(final Point3 p) {
		if (p == null)
			return Double.POSITIVE_INFINITY;
		return distanceTo_raw(p.xd(), p.yd(), p.zd());

	}

	public default double distanceTo(final Point3 p, final Mat4d matrixToDataSystem) {
		if (p == null)
			return Double.POSITIVE_INFINITY;
		return distanceTo(p.xd(), p.yd(), p.zd(), matrixToDataSystem);

	}

	/**
	 * The default has no box distance and throws; only regions that override it can be asked.
	 */
	public default double distanceTo_raw(final RvBoundingBox bb) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Same result as distanceTo_raw; no extra coordinate conversion happens here.
	 */
	@Deprecated
	public default double distanceToItemCoord_raw(final double x, final double y, final double z) {
		return distanceTo_raw(x, y, z);
	}

	/**
	 * Delegates unchanged to distanceTo, including the optional matrix mapping.
	 */
	public default double distanceToItemCoord(final double x, final double y, final double z, final Mat4d matrixToDataSystem) {
		return distanceTo(x, y, z, matrixToDataSystem);
	}

	/**
	 * Estimate of the distance. NOT answers it with its exact clamped distance, and OR and AND
	 * take the minimum over their children.
	 */
	public double distanceToApprox_raw(double x, double y, double z);

	public default double distanceToApprox(double x, double y, double z, final Mat4d matrixToDataSystem) {
		if (matrixToDataSystem == null)
			return distanceToApprox_raw(x, y, z);

		return distanceToApprox_raw(getTransformedX(x, y, z, 1, matrixToDataSystem),
				getTransformedY(x, y, z, 1, matrixToDataSystem), getTransformedZ(x, y, z, 1, matrixToDataSystem));
	}

	public default double distanceToApprox_raw(final Point3 p) {
		if (p == null)
			return Double.POSITIVE_INFINITY;
		return distanceToApprox_raw(p.xd(), p.yd(), p.zd());
	}

	public default double distanceToApprox(final Point3 p, final Mat4d matrixToDataSystem) {
		if (p == null)
			return Double.POSITIVE_INFINITY;
		return distanceToApprox(p.xd(), p.yd(), p.zd(), matrixToDataSystem);
	}

	/**
	 * Uses the absolute signed distance, so points just inside and just outside both pass. For
	 * example, -0.001 with tolerance 0.01 returns true. A null P yields infinity and returns
	 * false.
	 */
	public default boolean liesOnSurface_precise(final Point3 P, final double tolerance) {
		// it can be approximate but it has to be precise (little changes can
		// lead to big results)
		if (Math.abs(distanceToSigned_raw(P)) < tolerance)
			return true;
		return false;
	}

	/**
	 * This coordinate form uses a strict comparison, while the Point3 overloads below use <=. A
	 * distance exactly equal to fThreshold therefore fails here but passes there.
	 */
	public default boolean withinDistance_precise(final double x, final double y, final double z,
			final double fThreshold) {
		if (distanceTo_raw(x, y, z) < fThreshold)
			return true;
		return false;
	}

	/**
	 * A null p gives infinity, which fails any finite threshold.
	 */
	public default boolean withinDistance_precise(final Point3 p, final double fThreshold) {
		if (distanceTo_raw(p) <= fThreshold)
			return true;
		return false;
	}

	public default boolean withinDistance_precise(final Point3 p, final Mat4d matrixToDataSystem, final double fThreshold) {
		if (distanceTo(p, matrixToDataSystem) <= fThreshold)
			return true;
		return false;
	}

	/**
	 * Inside points have clamped distance 0, so they pass whenever the epsilon is positive; points
	 * just outside, within the epsilon, pass too.
	 */
	public default boolean contains_raw(final double x, final double y, final double z) {
		return withinDistance_precise(x, y, z, RvAlgoSettings.geometryEpsilon);
	}

	public default boolean contains(final double x, final double y, final double z, final Mat4d matrixToDataSystem) {
		if (matrixToDataSystem == null)
			return contains_raw(x, y, z);
		return contains_raw(getTransformedX(x, y, z, 1, matrixToDataSystem), getTransformedY(x, y, z, 1, matrixToDataSystem),
				getTransformedZ(x, y, z, 1, matrixToDataSystem));
	}

	/**
	 * Same mapping as the Mat4d overload, but through the Mat4f forms of the transform helpers.
	 */
	public default boolean contains(final double x, final double y, final double z, final Mat4f matrixToDataSystem) {
		if (matrixToDataSystem == null)
			return contains_raw(x, y, z);
		return contains_raw(getTransformedX(x, y, z, 1, matrixToDataSystem), getTransformedY(x, y, z, 1, matrixToDataSystem),
				getTransformedZ(x, y, z, 1, matrixToDataSystem));
	}

	/**
	 * A null point is reported as not contained instead of throwing.
	 */
	public default boolean contains_raw(final Point3d p) {
		if (p != null && contains_raw(p.x, p.y, p.z))
			return true;
		return false;
	}

	public default boolean contains(final Point3d p, final Mat4d matrixToDataSystem) {
		if (p != null && contains(p.x, p.y, p.z, matrixToDataSystem))
			return true;
		return false;
	}

	public default boolean contains_raw(final Point3f p) {
		if (p != null && contains_raw(p.x, p.y, p.z))
			return true;
		return false;
	}

	public default boolean contains(final Point3f p, final Mat4d matrixToDataSystem) {
		if (p != null && contains(p.x, p.y, p.z, matrixToDataSystem))
			return true;
		return false;
	}

	/**
	 * No faster test exists at this level, so the default falls back to the full containment
	 * check; overriders may substitute a cheaper one.
	 */
	public default boolean containsFast_raw(final double x, final double y, final double z) {
		// defaut = slow
		return contains_raw(x, y, z);
	}

	public default boolean containsFast(final double x, final double y, final double z,
			final Mat4d matrixToDataSystem) {
		if (matrixToDataSystem == null)
			return containsFast_raw(x, y, z);
		return containsFast_raw(getTransformedX(x, y, z, 1, matrixToDataSystem),
				getTransformedY(x, y, z, 1, matrixToDataSystem), getTransformedZ(x, y, z, 1, matrixToDataSystem));
	}

	/**
	 * Lets a region be used directly as a Predicate over spatial records. The record coordinates
	 * are used without any mapping, and a null record throws NullPointerException.
	 */
	@Override
	public default boolean test(final IRvSpatialIndexingRecord rec) {
		final boolean bContains = contains_raw(rec.getX(), rec.getY(), rec.getZ());

		return bContains;
	}

	/**
	 * Maps the record's coordinates through the matrix before testing; a null matrix tests them as
	 * they are.
	 */
	public default boolean test(final IRvSpatialIndexingRecord rec, final Mat4d matrixToDataSystem) {
		return contains(rec.getX(), rec.getY(), rec.getZ(), matrixToDataSystem);
	}

	public default boolean test(final IRvSpatialIndexingRecord rec, final Mat4f matrixToDataSystem) {
		return contains(rec.getX(), rec.getY(), rec.getZ(), matrixToDataSystem);
	}

	// if possible in 3 state : not inside / inside / uncertain
	public default IntersectState contains3_raw(final RvBoundingBox bb) {
		// AND, OR and NOT call this on their children, and intersects_precise and
		// intersectsPossiblyBoundingBox rely on it. A region must override it before any of those
		// are used on it.
		throw new UnsupportedOperationException();
	}

	/**
	 * Each composite answers this through intersects_precise, so for them it reduces to
	 * contains3_raw on the children.
	 */
	public boolean intersects_raw(final RvBoundingBox bb);

	public default boolean providesFastPreciseIntersection() {
		return false;
	}

	/**
	 * Conservative box test: any state except EXCLUDED, including UNKNOWN, counts as a possible
	 * intersection.
	 */
	public default boolean intersectsPossiblyBoundingBox(final @NotNull RvBoundingBox bb, final Mat4d matFromBBToData) {
		// An invalid box can never intersect, so the region is not consulted for it.
		if (!RvBoundingBox.isValid(bb))
			return false;

		// With a matrix, the whole box is transformed into the data system, not just its corners
		// one by one.
		final RvBoundingBox bbInData = matFromBBToData != null ? bb.getTransformedBoundingBox(matFromBBToData) : bb;

		if (contains3_raw(bbInData) != IntersectState.EXCLUDED)
			return true;

		return false;
	}

	public default boolean intersectsPossiblyBoundingBox(final @NotNull RvBoundingBox bb, final Mat4f matFromBBToData) {
		// Widens the float matrix to double precision and reuses the Mat4d path; a null matrix
		// stays null, so the box is used as given.
		return intersectsPossiblyBoundingBox(bb, matFromBBToData != null ? new Mat4d(matFromBBToData) : null);
	}

	/**
	 * @return : true if the two elements intersect
	 */
	public default boolean intersects_precise(final RvBoundingBox bb) {
		// UNKNOWN and PARTIALLY both count as intersecting here, so the result is false only when
		// contains3_raw reports EXCLUDED.
		if (contains3_raw(bb) != IntersectState.EXCLUDED)
			return true;

		return false;
	}

	// allows to handle transformations
	public static RvBoundingBox getTransformedBB(final RvBoundingBox bb, final Mat4d matrixToDataSystem) {
		// Picks the cheapest box mapping. A null matrix returns the same box object, and a
		// rotating matrix goes through the full box transform.
		final RvBoundingBox bbToConsider;

		if (matrixToDataSystem == null)
			bbToConsider = bb;
		else if (unscaledMatrixHasRotation(matrixToDataSystem)) {
			// When no rotation is detected, only the translation entries m03, m13 and m23 are
			// applied. Every other entry of the matrix is ignored in that branch.
			bbToConsider = bb.getTransformedBoundingBox(matrixToDataSystem);
		} else {
			// ?? NO ROTATION ??, but MAYBE translation only !
			bbToConsider = bb.getTranslatedBoundingBox(matrixToDataSystem.m03, matrixToDataSystem.m13,
					matrixToDataSystem.m23);
		}

		return bbToConsider;
	}

	// typically, non-trivial regions do NOT provide OCL support
	public default boolean isCapableOCL() {
		// Regions that answer true here are the ones expected to override getSizeInnerOCL and
		// serializeInnerOCL as well.
		return false;
	}

	/**
	 * The fallback logs an error naming the region and reports a size of zero.
	 */
	public default int getSizeInnerOCL() {
		Rvlog.logger.error("getSizeInnerOCL (and possibly serializeInnerOCL) has not been overriden for region " + this);
		return 0;
	}

	/**
	 * The fallback logs the same error, writes nothing into the buffer and returns false.
	 */
	public default boolean serializeInnerOCL(final ByteBuffer buffer) {
		Rvlog.logger.error("getSizeInnerOCL (and possibly serializeInnerOCL) has not been overriden for region " + this);
		return false;
	}

	public static IRvRegion concatenate(final IntersectMode mode, final IRvRegion... vRegions) {
		// A null mode is not INTERSECTION, so it also produces an OR. The varargs array is handed
		// to the composite as is.
		return mode == IntersectMode.INTERSECTION ? new AND(vRegions) : new OR(vRegions);
	}

	@Deprecated
	public static IRvRegion negate(final IRvRegion vRegion) {
		// Wraps the region in a NOT, which complements containment and negates the signed
		// distance.
		return new NOT(vRegion);
	}

	/*
	 * For now, one cannot use constructor with varargs + default constructor at
	 * the same time ...
	 */
	// Dans cette classe, OR <----> UNION
	public static class OR implements IRvRegion
	{
		/**
		 * The constructor keeps the caller's array itself. Later writes to that array change this
		 * region, and getRegions returns the same array. A null array makes each query throw
		 * NullPointerException.
		 */
		private IRvRegion[] m_vRegions;

		public OR(final IRvRegion... vRegions) {
			m_vRegions = vRegions;
		}

		@Override
		public boolean contains_raw(final double x, final double y, final double z) {
			// Stops at the first child that contains the point; with no children nothing is
			// contained.
			for (final IRvRegion region : m_vRegions)
				if (region.contains_raw(x, y, z))
					return true;

			return false;

		}

		@Override
		public double distanceToSigned_raw(final double x, final double y, final double z) {
			// Because this throws, distanceTo_raw, withinDistance_precise and
			// liesOnSurface_precise also throw on an OR. contains_raw avoids this only because it
			// is overridden above.
			throw new UnsupportedOperationException();
		}

		@Override
		public double distanceToApprox_raw(final double x, final double y, final double z) {
			// The nearest child sets the estimate. For example, children at 4 and 1.5 give 1.5.
			// With no children the result is positive infinity.
			double dMinDist = Double.POSITIVE_INFINITY;
			for (final IRvRegion region : m_vRegions) {
				final double dDist = region.distanceToApprox_raw(x, y, z);
				if (dDist < dMinDist)
					dMinDist = dDist;
			}
			return dMinDist;
		}

		/**
		 * Any INCLUDED child settles the result. PARTIALLY from any child gives PARTIALLY.
		 * Otherwise UNKNOWN from any child gives UNKNOWN, and the result is EXCLUDED only when all
		 * children report EXCLUDED or there are no children.
		 */
		@Override
		public IntersectState contains3_raw(final RvBoundingBox bb) {
			IntersectState commonState = IntersectState.EXCLUDED;
			for (final IRvRegion region : m_vRegions) {
				final IntersectState state = region.contains3_raw(bb);
				if (state == IntersectState.INCLUDED)
					return IntersectState.INCLUDED;
				// The state only moves away from EXCLUDED, and PARTIALLY is never downgraded. For
				// example, children answering EXCLUDED, UNKNOWN, PARTIALLY, UNKNOWN end at
				// PARTIALLY.
				if (state == IntersectState.PARTIALLY
						|| (state == IntersectState.UNKNOWN && commonState == IntersectState.EXCLUDED))
					commonState = state;
			}
			return commonState;

		}

		@Override
		public Mat4f getTransformationMatrix() {
			// A union carries no transformation of its own, so this and the other transform and
			// centre methods below throw.
			throw new UnsupportedOperationException();
		}

		@Override
		public void setTransformationMatrix_DUM(final Mat4f mtx) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Mat4f applyRelativeTransform(final Mat4d mtx, final RvConfigurationManager referencePropertie,
				final boolean isInnerSystem, final boolean bFireEvent, final boolean bLightOperation) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Mat4f applyAbsoluteTransform(final Mat4d mtx, final RvConfigurationManager referencePropertie,
				final boolean bFireEvent, final boolean bLightOperation) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean setCenter_raw(final float x, final float y, final float z, final boolean bInformWorld) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Point3f getCenter() {
			throw new UnsupportedOperationException();
		}

		@Override
		public RvPivot getStructurePivot(final int i) {
			// The union exposes no pivots: the getters return null or 0, selection is refused, and
			// updatePivotWith does nothing.
			return null;
		}

		@Override
		public RvPivot getUserDefinedPivot(final int i) {
			return null;
		}

		@Override
		public int nbStructurePivots() {
			return 0;
		}

		@Override
		public int nbUserDefinedPivots() {
			return 0;
		}

		@Override
		public boolean hasPivots() {
			return false;
		}

		@Override
		public boolean setSelectedPivotIndex(final int s) {
			return false;
		}

		@Override
		public int selectedPivotIndex() {
			return 0;
		}

		@Override
		public void updatePivotWith(final int i, final @NotNull RvPivot thisPivot) {

		}

		@Override
		public boolean intersects_raw(final RvBoundingBox bb) {
			// Logs a debug warning, then defers to intersects_precise. That calls contains3_raw on
			// the children, so it throws if a child reached in the scan has no contains3_raw of
			// its own.
			Rvlog.logger.debug(
					"WARNING : current implementation of 'intersects_raw' for a NOT region may turn out to be EXPENSIVE.");

			return intersects_precise(bb);
		}

		/**
		 * Returns the stored array itself, so changes made through it affect this region.
		 */
		public IRvRegion[] getRegions() {
			return m_vRegions;
		}
	}

	// Dans cette classe, AND <----> intersection
	public static class AND implements IRvRegion
	{
		/**
		 * The caller's varargs array, kept without copying, exactly as in OR.
		 */
		private IRvRegion[] m_vRegions;

		public AND(final IRvRegion... vRegions) {
			m_vRegions = vRegions;
		}

		public static Point3d pointPourTest = new Point3d(-518.7475, -0.5936, 82.9675);

		@Override
		public boolean contains_raw(final double x, final double y, final double z) {
			// Fails at the first child that rejects the point. With no children the loop never
			// runs and every point is contained.
			for (final IRvRegion region : m_vRegions)
				if (!region.contains_raw(x, y, z))
					return false;
			return true;
		}

		@Override
		public IntersectState contains3_raw(final RvBoundingBox bb) {
			// An UNKNOWN child leaves the running state untouched, so it acts like INCLUDED. For
			// example, INCLUDED then UNKNOWN gives INCLUDED, and PARTIALLY then INCLUDED gives
			// PARTIALLY. The scan still continues after PARTIALLY, so a later EXCLUDED wins. With
			// no children the result is INCLUDED.
			IntersectState commonState = IntersectState.INCLUDED;
			for (final IRvRegion region : m_vRegions) {
				final IntersectState state = region.contains3_raw(bb);
				if (state == IntersectState.EXCLUDED)
					return IntersectState.EXCLUDED;
				if (state == IntersectState.PARTIALLY)
					commonState = state;
			}
			return commonState;

		}

		/**
		 * Keeps the largest signed distance of the children. For example, -2 and 5 give 5. With
		 * no children the result is -infinity.
		 */
		@Override
		public double distanceToSigned_raw(final double x, final double y, final double z) {
			double dMaxDist = Double.NEGATIVE_INFINITY;
			for (final IRvRegion region : m_vRegions) {
				final double dDist = region.distanceToSigned_raw(x, y, z);
				if (dDist > dMaxDist)
					dMaxDist = dDist;
			}
			return dMaxDist;
		}

		@Override
		public double distanceToApprox_raw(final double x, final double y, final double z) {
			// Takes the minimum of the children's estimates, the same rule as OR, unlike the
			// maximum that distanceToSigned_raw keeps above. With no children it returns positive
			// infinity.
			double dMinDist = Double.POSITIVE_INFINITY;
			for (final IRvRegion region : m_vRegions) {
				final double dDist = region.distanceToApprox_raw(x, y, z);
				if (dDist < dMinDist)
					dMinDist = dDist;
			}
			return dMinDist;
		}

		@Override
		public Mat4f getTransformationMatrix() {
			// An intersection carries no transformation of its own, so this and the other
			// transform and centre methods below throw.
			throw new UnsupportedOperationException();
		}

		@Override
		public void setTransformationMatrix_DUM(final Mat4f mtx) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Mat4f applyRelativeTransform(final Mat4d mtx, final RvConfigurationManager referencePropertie,
				final boolean isInnerSystem, final boolean bFireEvent, final boolean bLightOperation) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Mat4f applyAbsoluteTransform(final Mat4d mtx, final RvConfigurationManager referencePropertie,
				final boolean bFireEvent, final boolean bLightOperation) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean setCenter_raw(final float x, final float y, final float z, final boolean bInformWorld) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Point3f getCenter() {
			throw new UnsupportedOperationException();
		}

		@Override
		public RvPivot getStructurePivot(final int i) {
			// No pivots are exposed: the getters return null or 0, selection is refused, and
			// updatePivotWith does nothing.
			return null;
		}

		@Override
		public RvPivot getUserDefinedPivot(final int i) {
			return null;
		}

		@Override
		public int nbStructurePivots() {
			return 0;
		}

		@Override
		public int nbUserDefinedPivots() {
			return 0;
		}

		@Override
		public boolean hasPivots() {
			return false;
		}

		@Override
		public boolean setSelectedPivotIndex(final int s) {
			return false;
		}

		@Override
		public int selectedPivotIndex() {
			return 0;
		}

		@Override
		public void updatePivotWith(final int i, final @NotNull RvPivot thisPivot) {

		}

		@Override
		public boolean intersects_raw(final RvBoundingBox bb) {
			Rvlog.logger.debug(
					"WARNING : current implementation of 'intersects_raw' for a NOT region may turn out to be EXPENSIVE.");

			return intersects_precise(bb);
		}

		public IRvRegion[] getRegions() {
			return m_vRegions;
		}
	}

	public static class NOT implements IRvRegion
	{
		/**
		 * The single wrapped region; a null value makes every query throw NullPointerException.
		 */
		private IRvRegion m_in;

		public NOT(final IRvRegion in) {
			m_in = in;
		}

		@Override
		public boolean contains_raw(final double x, final double y, final double z) {
			// Exact complement of the child's own contains_raw; it does not use this class's
			// distance methods.
			return !m_in.contains_raw(x, y, z);
		}

		@Override
		public double distanceToSigned_raw(final double x, final double y, final double z) {
			// Inside and outside swap sign. For example, a child distance of -2 (inside the child)
			// becomes 2 here.
			return -m_in.distanceToSigned_raw(x, y, z);
		}

		@Override
		public double distanceTo_raw(final double x, final double y, final double z) {
			// Clamps the negated child distance at zero. For example, a child value of -3 gives 3,
			// and a child value of 2 gives 0 because the point lies outside the child and so
			// inside the complement.
			final double signedD = m_in.distanceToSigned_raw(x, y, z);
			return clamp(-signedD, 0, Double.POSITIVE_INFINITY);
		}

		@Override
		public double distanceToApprox_raw(final double x, final double y, final double z) {
			// The exact clamped distance doubles as the estimate, so the child's approximation is
			// never used.
			return distanceTo_raw(x, y, z);
		}

		@Override
		public IntersectState contains3_raw(final RvBoundingBox bb) {
			// INCLUDED and EXCLUDED swap, and both UNKNOWN and PARTIALLY become PARTIALLY. A NOT
			// therefore never reports UNKNOWN, and intersects_precise on it is false only when the
			// child reports INCLUDED.
			final IntersectState state = m_in.contains3_raw(bb);
			if (state == IntersectState.INCLUDED)
				return IntersectState.EXCLUDED;
			if (state == IntersectState.EXCLUDED)
				return IntersectState.INCLUDED;
			return IntersectState.PARTIALLY;

		}

		@Override
		public Mat4f getTransformationMatrix() {
			// A complement carries no transformation of its own, so this and the other transform
			// and centre methods below throw.
			throw new UnsupportedOperationException();
		}

		@Override
		public void setTransformationMatrix_DUM(final Mat4f mtx) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Mat4f applyRelativeTransform(final Mat4d mtx, final RvConfigurationManager referencePropertie,
				final boolean isInnerSystem, final boolean bFireEvent, final boolean bLightOperation) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Mat4f applyAbsoluteTransform(final Mat4d mtx, final RvConfigurationManager referencePropertie,
				final boolean bFireEvent, final boolean bLightOperation) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean setCenter_raw(final float x, final float y, final float z, final boolean bInformWorld) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Point3f getCenter() {
			throw new UnsupportedOperationException();
		}

		@Override
		public RvPivot getStructurePivot(final int i) {
			// No pivots are exposed: the getters return null or 0, selection is refused, and
			// updatePivotWith does nothing.
			return null;
		}

		@Override
		public RvPivot getUserDefinedPivot(final int i) {
			return null;
		}

		@Override
		public int nbStructurePivots() {
			return 0;
		}

		@Override
		public int nbUserDefinedPivots() {
			return 0;
		}

		@Override
		public boolean hasPivots() {
			return false;
		}

		@Override
		public boolean setSelectedPivotIndex(final int s) {
			return false;
		}

		@Override
		public int selectedPivotIndex() {
			return 0;
		}

		@Override
		public void updatePivotWith(final int i, final @NotNull RvPivot thisPivot) {

		}

		@Override
		public boolean intersects_raw(final RvBoundingBox bb) {
			Rvlog.logger.debug(
					"WARNING : current implementation of 'intersects_raw' for a NOT region may turn out to be EXPENSIVE.");

			// Logs a debug warning, then answers through intersects_precise, which calls the
			// child's contains3_raw once.
			return intersects_precise(bb);
		}

		public IRvRegion getRegionIn() {
			// Returns the wrapped region itself, not a copy.
			return m_in;
		}
	}
}
