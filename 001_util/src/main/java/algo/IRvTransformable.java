package algo;

import app.deitem.RvPivot;

import java.util.ArrayList;
import java.util.List;

import rv3D.NotNull;

import tuples.Point3;
import tuples.Matrices.Mat3d;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;

import util.geom.RvMatrixTransformation;
import util.orga.RvConfigurationManager;

/**
 * Something placed in the data system by a transformation matrix (inner to data), that can be
 * moved and may carry pivots.
 */
public interface IRvTransformable
{
	Mat4f getTransformationMatrix();

	void setTransformationMatrix_DUM(Mat4f mtx);

	default void setTransformationMatrix_DUM(Mat4d mtx) {
		setTransformationMatrix_DUM(mtx != null ? new Mat4f(mtx) : null);
	}

	/**
	 * The matrix itself where the implementation keeps one; by default a copy.
	 */
	default Mat4f getTransformationMatrixByRef() {
		return getTransformationMatrix();
	}

	default Mat4f getTransformationMatrixInverse() {
		return RvMatrixTransformation.invert(getTransformationMatrix());
	}

	default Mat4f getTransformationMatrixInverseByRef() {
		return getTransformationMatrixInverse();
	}

	default Mat4f getLocalToWorldTransformationMatrix() {
		return getTransformationMatrix();
	}

	default void setLocalToWorldTransformMatrix_DUM(Mat4f mtx) {
		setTransformationMatrix_DUM(mtx);
	}

	/**
	 * Reference properties of the current placement: "MATRIX" (copy of the local to world
	 * matrix) and "MYMTX" (the transformation matrix).
	 */
	default RvConfigurationManager getCurrentProperties() {
		RvConfigurationManager reference = new RvConfigurationManager();
		Mat4f localToWorld = getLocalToWorldTransformationMatrix();
		reference.setConfigurationItem("MATRIX", localToWorld != null ? new Mat4f(localToWorld) : null);
		reference.setConfigurationItem("MYMTX", getTransformationMatrix());
		return reference;
	}

	/**
	 * Moves relative to the reference properties ("MATRIX": local to world matrix of the
	 * reference position). @return the new local to world matrix
	 */
	Mat4f applyRelativeTransform(Mat4d mtx, RvConfigurationManager referenceProperty, boolean isInnerSystem,
			boolean bFireEvent, boolean bLightOperation);

	Mat4f applyAbsoluteTransform(Mat4d mtx, RvConfigurationManager referenceProperty, boolean bFireEvent,
			boolean bLightOperation);

	boolean setCenter_raw(float x, float y, float z, boolean bInformWorld);

	/**
	 * Sets the translation of the matrix, which must exist.
	 */
	default boolean setCenter_raw(double x, double y, double z, boolean bInformWorld) {
		Mat4f mtx = getTransformationMatrix();
		if (mtx == null)
			return false;
		RvMatrixTransformation.setTranslation(mtx, (float) x, (float) y, (float) z);
		setTransformationMatrix_DUM(mtx);
		return true;
	}

	default boolean setCenter_raw(Point3 pt, boolean bInformWorld) {
		return setCenter_raw(pt.xd(), pt.yd(), pt.zd(), bInformWorld);
	}

	Point3f getCenter();

	RvPivot getStructurePivot(int i);

	RvPivot getUserDefinedPivot(int i);

	int nbStructurePivots();

	int nbUserDefinedPivots();

	boolean hasPivots();

	void updatePivotWith(int i, @NotNull RvPivot thisPivot);

	boolean setSelectedPivotIndex(int s);

	int selectedPivotIndex();

	/**
	 * The origin of the inner system
	 */
	default RvPivot getDefaultPivot() {
		return RvPivot.getDefaultPivot();
	}

	/**
	 * Pivots are indexed globally: the default pivot (0), then the structure pivots, then the
	 * user-defined ones.
	 */
	default int nbPivots() {
		return 1 + nbStructurePivots() + nbUserDefinedPivots();
	}

	/**
	 * @return the pivot of that global index, null if there is none
	 */
	default RvPivot getPivot(int i) {
		if (i < 0 || i >= nbPivots())
			return null;
		if (i == 0)
			return getDefaultPivot();
		i--;
		if (i < nbStructurePivots())
			return getStructurePivot(i);
		return getUserDefinedPivot(i - nbStructurePivots());
	}

	default List<RvPivot> getPivots() {
		List<RvPivot> pivots = new ArrayList<>(nbPivots());
		for (int i = 0; i < nbPivots(); i++)
			pivots.add(getPivot(i));
		return pivots;
	}

	/**
	 * @return the selected pivot, null if none is selected
	 */
	default RvPivot getSelectedPivot() {
		return getPivot(selectedPivotIndex());
	}

	/**
	 * @return the global index of the pivot of that index among the pivots of its type
	 */
	default int getGlobalPivotIndex(int index, RvPivot.TypePivot type) {
		switch (type) {
		case DEFAULT:
			return 0;
		case USER_DEFINED:
			return 1 + nbStructurePivots() + index;
		default:
			return 1 + index;
		}
	}

	/**
	 * @return the reference matrix ("MATRIX") moved by mtx, in the inner system (reference * mtx)
	 *         or in the data system (mtx * reference); null if mtx or the reference is missing
	 */
	static Mat4f getRelativeTransformForAnimation(Mat4d mtx, RvConfigurationManager reference, boolean isInnerSystem) {
		if (mtx == null || reference == null || !(reference.getConfigurationItem("MATRIX") instanceof Mat4f))
			return null;
		Mat4f refMtx = (Mat4f) reference.getConfigurationItem("MATRIX");
		Mat4f move = new Mat4f(mtx);
		return isInnerSystem ? RvMatrixTransformation.prod(refMtx, move) : RvMatrixTransformation.prod(move, refMtx);
	}

	/**
	 * @return mtx as the new local to world matrix, null if there is none
	 */
	static Mat4f getAbsoluteTransformForAnimation(Mat4d mtx, RvConfigurationManager reference) {
		return mtx != null ? new Mat4f(mtx) : null;
	}

	/**
	 * Matrix that brings the pivot (data system) onto the target point, turning the current
	 * orientation into the target one and scaling by scaleToMeters around the target.
	 */
	static Mat4d getMatDataToUser(@NotNull Point3d pivotInDataSys, Mat3d currentOrientation,
			@NotNull Point3d targetPoint, Mat3d targetOrientation, double scaleToMeters) {
		Mat3d rotation = new Mat3d(targetOrientation);
		Mat3d currentInv = new Mat3d(currentOrientation);
		currentInv.invert();
		rotation.mul(currentInv);
		rotation.mul(scaleToMeters);
		Mat4d mtx = new Mat4d();
		mtx.setIdentity();
		mtx.setRotationScale(rotation);
		Point3d p = new Point3d(pivotInDataSys);
		mtx.transform(p);
		RvMatrixTransformation.setTranslation(mtx, targetPoint.x - p.x, targetPoint.y - p.y, targetPoint.z - p.z);
		return mtx;
	}
}
