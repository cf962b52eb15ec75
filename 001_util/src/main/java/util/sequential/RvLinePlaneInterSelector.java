/*
 * Lets the user pick a segment line and then a surface line, and creates a point where the
 * segment's line meets the plane. canAddItem checks each pick against its stage, and compileResult
 * reads the picks in that order. The static intersectionLinePlane does the computation in the
 * segment's project, so it can also be called outside a selection sequence. When there is no
 * usable intersection, compileResult returns an empty point array instead of a point.
 */
package util.sequential;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.project.RvProject;
import app.project.RvProjectManager;

import java.util.List;

import javax.swing.JToolBar;

import object.obj3d.lines.RvLineItem;
import object.obj3d.points.RvPointItem;

import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;

public class RvLinePlaneInterSelector extends RvSequentialSelector
{
	public RvLinePlaneInterSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize)
	{
		super(contextualMenuItems, iIconSize);
	}
	public RvLinePlaneInterSelector(JToolBar toolbar, int iIconSize)
	{
		super(toolbar, iIconSize);
	}
	public RvLinePlaneInterSelector(int currentIconSize, List<ButtonFeatures> vEntries) {
		super(currentIconSize, vEntries);
	}
	@Override
	public List<RvSelectionStage> createStages()
	{
		return RvUtil.listOf(new RvSelectionStage(RvLineItem.class, new RvTranslation   ("Sequential.ttc.selectLine"),
																"cursorSelect"),
					new RvSelectionStage(RvLineItem.class, new RvTranslation	("Sequential.ttc.selectPlane"),
																"cursorSelect")
				);
	}

	@Override
	public RvTranslation getMenuCaption()
	{
		return new RvTranslation("ContextualMenuManager.createLineFromLinePlane");
	}
	@Override
	public String getMenuIcon()
	{
		return "icons/toolbar/sequential/Fr-point-line-plane.png";
	}
	@Override
	public boolean canAddItem(Object item)
	{
		if (!super.canAddItem(item))
		{
			return false;
		}
		// Stage 0 accepts only segments and stage 1 only surfaces, and any other stage value is
		// refused.
		if 
			(   (m_iStage == 0 && ((RvLineItem)item).isSegment())
			 ||
				(m_iStage == 1 && ((RvLineItem)item).isSurface())
			)
		{
			return true;
		}
		return false;
	}
	@Override
	public Object compileResult()
	{
		RvLineItem			itemSegment = (RvLineItem) m_vSelectedItems.get(0);
		RvLineItem			itemPlane = (RvLineItem) m_vSelectedItems.get(1);
		RvPointItem itemPointNew = intersectionLinePlane(itemSegment, itemPlane);

		// The return type differs by case: an empty RvPointItem array when nothing was found,
		// otherwise a single RvPointItem that is not wrapped in an array.
		if (itemPointNew == null)
		{
			return new RvPointItem[0];
		}

		itemPointNew.introduceToDE(RvDE.getNotLockedCurrentProjectActiveGroup(), itemSegment.siteStructureNodePath());
		return itemPointNew;
	}

	public static RvPointItem intersectionLinePlane
			(RvLineItem itemSegment, RvLineItem itemPlane)
	{
		// The plane's vertex 0 and normal are converted from the plane's project into the
		// segment's. The segment's two vertices are used as they are because they already belong
		// to that project. The direction is the unit vector from vertex 0 to vertex 1.
		RvProject projDest = itemSegment.getRelatedProject();

		Points.Point3d ptPlane = new Points.Point3d
				(itemPlane.getCopyCalculatedVertex(0, false));
		ptPlane = RvProjectManager.getPoint(ptPlane, itemPlane.getRelatedProject(), projDest);
		Vectors.Vector3d n = itemPlane.getNormal();
		n = RvProjectManager.getVector(n, itemPlane.getRelatedProject(), projDest);
		Points.Point3d ptLine = new Points.Point3d
				(itemSegment.getCopyCalculatedVertex(0, false));
		Points.Point3d ptLine2 = new Points.Point3d
				(itemSegment.getCopyCalculatedVertex(1, false));

		Vectors.Vector3d line = RvUtilGeom.vecteurUnitaire(ptLine, ptLine2);

		Points.Point3d ptInter = 
			RvUtilGeom.intersectionDroitePlan(ptPlane, n, ptLine, line);

		// Any result other than (0,0,0) becomes a new named point in the segment's project, and an
		// all-zero result gives null.
		if (ptInter.x != 0 || ptInter.y != 0 || ptInter.z != 0)
		{
			RvPointItem itemPointNew = new RvPointItem(RvAppState.getCurrent(), itemSegment.getRelatedProject());
			itemPointNew.setCenter_raw(ptInter, false);
			itemPointNew.name("Intersection " + itemSegment.getName() + " + " + itemPlane.getName(), false);
			itemPointNew.doneCreating_DUM();

			return itemPointNew;
		}
		else
		{
			return null;
		}
	}
}
