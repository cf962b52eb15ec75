package algo;

import app.deitem.RvPivot;

import rv3D.NotNull;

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
