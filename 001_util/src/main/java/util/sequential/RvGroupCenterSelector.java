/*
 * Runs a two-stage interactive selection: first a group, then a picked point, moving the group
 * live so its bounding-box center follows the point under the pointer. start() records the group,
 * its starting positions and the pivot. Each hover builds a pivot-to-target translation and
 * applies it, a click records the point, compileResult() commits the move and abort() reverts it.
 */
package util.sequential;

import app.appstate.ISelectable;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItemGroup;

import io.project.IRvProject;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javax.swing.JToolBar;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import ui.edition.RvManipulatorManager;

import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.gen.RvUtilFrom;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.picking.RvPickPointInfo;

public class RvGroupCenterSelector extends RvSequentialSelector {

	/**
	 * Returned by startMoveLive; each hover overwrites its matrix with the current translation
	 * before passing it back to moveLive.
	 */
	private RvManipulatorManager.RvManipulatorParams m_originalPositions;
	/**
	 * Captured once in start, so every hover offset is measured from the original center rather
	 * than accumulated: pivot (1,2,0) and target (4,2,0) always give (3,0,0).
	 */
	private Points.Point3f m_pivot;
	private @Nullable RvDEItemGroup m_group;

	public RvGroupCenterSelector() {}

	public RvGroupCenterSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize) {
		super(contextualMenuItems, iIconSize);
	}

	public RvGroupCenterSelector(JToolBar toolbar, int iIconSize) {
		super(toolbar, iIconSize);
	}

	@Override
	public List<RvSelectionStage> createStages() {
		return RvUtil.listOf(
				new RvSelectionStage(RvDEItemGroup.class, new RvTranslation("Sequential.ttc.selectGroup"), "cursorSelect"),
				new RvSelectionStage(RvPickPointInfo.class, new RvTranslation("Sequential.ttc.selectPoint"), "cursorSelect")
		);
	}

	@Override
	protected boolean listenToPicking() {
		return true;
	}

	@Override public RvTranslation getMenuCaption() { return new RvTranslation("ContextualMenuManager.createLineOnePoint"); }
	@Override public String getMenuIcon() { return "icons/toolbar/sequential/1point.png"; }

	@Override public ISelectable getPreItem() { return null; }

	@Override
	protected SequenceResult selectResult(final Object result)
	{
		// sélection du groupe
		final RvSelectionManager manSel = RvSelectionManager.getCurrent();
		manSel.selectElement(m_group);

		return SequenceResult.SUCCESS;
	}

	/** Get the second selected point */
	public @Nullable Points.Point3d getPoint() {
		// Index 1 holds the point from the second stage; until it is clicked only the group is
		// stored, so this returns null.
		if(m_vSelectedItems.size() < 2 ) return null;
		final ISelectable pt = m_vSelectedItems.get(1);
		return RvUtilFrom.toPoint3d(pt);
	}
	
	@Override
	public void start(final Object itemFirst, final Function<Object, SequenceResult> callback) {
		super.start(itemFirst, callback);
		// Throws NullPointerException before any live move starts if the first selected item is
		// not an RvDEItemGroup.
		m_group = Objects.requireNonNull(getGroupFromFirst());
		m_originalPositions = m_group.startMoveLive();
		m_pivot = m_group.getCenterBB();
	}

	public @NotNull RvDEItemGroup getGroup() {
		// Holds the group only after start has run.
		return m_group;
	}

	private @Nullable RvDEItemGroup getGroupFromFirst() {
		final ISelectable o = m_vSelectedItems.get(0);
		if(o instanceof RvDEItemGroup g) {
			return g;
		}
		return null;
	}

	@Override protected boolean onHoveredPointCloud(final RvPickPointInfo ptInfo) {
		Points.Point3d pt = ptInfo.getPoint();
		if(pt == null) {
			// False when the pick carries no point, leaving the group where it is.
			return false;
		}
		// Converts the picked point into the group project's data coordinates so it can be
		// subtracted from the pivot.
		final var targetInData = IRvProject.common2Data(pt, getGroup().getRelatedProject());
		final Vectors.Vector3d vDelta = RvUtilGeom.vecteur(m_pivot, targetInData);
		final Matrices.Mat4d mtxDelta = RvMatrixTransformation.createIdentityMatrix();
		mtxDelta.setTranslation(vDelta);

		m_originalPositions.setMatrix(mtxDelta);
		getGroup().moveLive(m_originalPositions, mtxDelta);

		return true;
	}

	@Override
	protected boolean onClickedPointCloud(final RvPickPointInfo ptInfo) {
		addSelectedItem(ptInfo);
		return true;
	}

	@Override
	public Object compileResult() {
		// Commits the live translation applied by the last hover.
		getGroup().finishMatrixModified();
		return true;
	}

	@Override public synchronized boolean abort(final boolean bVerbose) {
		final boolean bRes = super.abort(bVerbose);
		// The group is null when abort runs before start, so there is no live move to undo.
		if(m_group != null) {
			m_group.abortMoveLive();
		}
		return bRes;
	}
}
