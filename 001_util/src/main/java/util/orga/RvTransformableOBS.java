/*
 * Gives a placement-only object the IRvTransformable contract, with a 4x4 float matrix as its
 * whole transform. Center setters write into that matrix through RvMatrixTransformation and first
 * create an identity matrix if none exists. Relative and absolute transforms throw
 * UnsupportedOperationException. The pivot methods report none. Group, structure node and full
 * name are held as plain references beside the matrix.
 */
package util.orga;

import algo.IRvTransformable;

import app.deitem.RvDEItemGroup;
import app.deitem.RvPivot;
import app.group.RvGroupStructureNode;

import rv3D.NotNull;

import tuples.Matrices;
import tuples.Points;

import util.geom.RvMatrixTransformation;

public class RvTransformableOBS extends RvBaseOBS implements IRvTransformable {

	protected Matrices.Mat4f m_mat;
	protected RvDEItemGroup m_group;
	protected RvGroupStructureNode m_nodeStruct;
	protected String m_sNameFull;

	@Override
	public String printHash() {
		return super.printHash() + "\n\tMatrix = " + RvMatrixTransformation.toString(m_mat);
	}

	@Override
	public Matrices.Mat4f getTransformationMatrix() {
		return m_mat;
	}

	@Override
	public void setTransformationMatrix_DUM(Matrices.Mat4f mtxInnerToProject) {
		// Stores the caller's matrix object itself, so later changes to it by the caller show
		// through getTransformationMatrix.
		m_mat = mtxInnerToProject;
	}

	/** As setTransformationMatrix_DUM: an OBS has no world to inform */
	public void setTransformationMatrix(Matrices.Mat4f mtx) {
		setTransformationMatrix_DUM(mtx);
	}

	@Override
	public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld) {
		createIdentityIfNull();
		RvMatrixTransformation.setTranslation(m_mat, x, y, z);
		return true;
	}

	@Override
	public Points.Point3f getCenter() {
		// With no matrix yet, returns a new default Point3f without creating the matrix.
		if (m_mat == null)
			return new Points.Point3f();
		return RvMatrixTransformation.getTranslation(m_mat);
	}

	@Override
	public Matrices.Mat4f applyRelativeTransform(Matrices.Mat4d mtx, RvConfigurationManager property, boolean isInnerSystem,
			boolean bFireEvent, boolean bLightOperation) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Matrices.Mat4f applyAbsoluteTransform(Matrices.Mat4d mtx, RvConfigurationManager referenceProperty, boolean bFireEvent,
			boolean bLightOperation) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean setCenter_raw(double x, double y, double z, boolean bInformWorld) {
		// The matrix is made non-null before the interface default runs.
		createIdentityIfNull();
		return IRvTransformable.super.setCenter_raw(x, y, z, bInformWorld);
	}

	private void createIdentityIfNull() {
		if (m_mat == null)
			m_mat = RvMatrixTransformation.getIdentity4f();
	}

	public void setGroupStructure(RvGroupStructureNode nodeStruct) {
		this.m_nodeStruct = nodeStruct;
	}

	public void setFullName(String sNameFull) {
		m_sNameFull = sNameFull;
	}

	public void setGroup(RvDEItemGroup group) {
		m_group = group;
	}

	public String getFullName() {
		return m_sNameFull;
	}

	/**
	 * Resolves through the structure node, so setGroupStructure must have been called first or
	 * this throws NullPointerException.
	 */
	public RvDEItemGroup getGroup() {
		return getGroupStructure().getItemGroup();
	}

	public RvGroupStructureNode getGroupStructure() {
		return m_nodeStruct;
	}

	/**
	 * Pivot queries report that no pivots exist. Updates do nothing, and selection always fails.
	 */
	@Override
	public RvPivot getStructurePivot(int i) {
		return null;
	}

	@Override
	public RvPivot getUserDefinedPivot(int i) {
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
	public void updatePivotWith(int i, @NotNull RvPivot thisPivot) {
	}

	@Override
	public boolean setSelectedPivotIndex(int s) {
		return false;
	}

	@Override
	public int selectedPivotIndex() {
		return 0;
	}

}
