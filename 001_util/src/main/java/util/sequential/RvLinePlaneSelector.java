/*
 * Lets the user pick a segment line and then a surface line, and creates a new two-vertex line
 * that is the segment projected onto the plane. canAddItem enforces the segment-then-surface
 * order, and compileResult hands both picks to the static projectionLinePlane. The new line is
 * placed in the current project's active group under the segment's site structure node path. A
 * null from the projection makes compileResult return null with nothing added.
 */
package util.sequential;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.project.RvProject;
import app.project.RvProjectManager;

import java.util.List;

import javax.swing.JToolBar;

import object.obj3d.lines.RvLineItem;

import properties.PM_Helper;

import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;

public class RvLinePlaneSelector extends RvSequentialSelector
{
	public RvLinePlaneSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize)
	{
		super(contextualMenuItems, iIconSize);
	}
	public RvLinePlaneSelector(JToolBar toolbar, int iIconSize)
	{
		super(toolbar, iIconSize);
	}
	public RvLinePlaneSelector(int currentIconSize, List<ButtonFeatures> vEntries) {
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
		return new RvTranslation("ContextualMenuManager.createLineFromLinePlaneProj");
	}
	@Override
	public String getMenuIcon()
	{
		return "icons/toolbar/sequential/Fr-line-line-plane.png";
	}
	@Override
	public boolean canAddItem(Object item)
	{
		if (!super.canAddItem(item))
		{
			return false;
		}
		// Stage 0 takes only segments and stage 1 only surfaces, and any other stage refuses the
		// item.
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
		RvLineItem			itemProjSegment = projectionLinePlane(itemSegment, itemPlane);

		if (itemProjSegment == null)
		{
			return null;
		}

		itemProjSegment.introduceToDE(RvDE.getNotLockedCurrentProjectActiveGroup(), itemSegment.siteStructureNodePath());
		return itemProjSegment;
	}

	public static RvLineItem projectionLinePlane
			(RvLineItem itemSegment, RvLineItem itemPlane)
	{
		// The type check is repeated here because this static method can be called without
		// canAddItem having run. On a mismatch it logs an error and returns null.
		if (!itemSegment.isSegment() || !itemPlane.isSurface())
		{
			Rvlog.logger.error("Requires a segment and a plane!");
			return null;
		}
		else
		{
			// The result lives in the segment's project, so the plane's normal and vertex 0 are
			// converted into it, while the segment's endpoints are used as they are.
			RvProject projDest = itemSegment.getRelatedProject();                            
			Vectors.Vector3f n = new Vectors.Vector3f
					(itemPlane.getNormal());
			n = RvProjectManager.getVector(n, itemPlane.getRelatedProject(), projDest);
			
			Points.Point3f c = itemPlane.getCopyCalculatedVertex(0, false);
			c = RvProjectManager.getPoint(c, itemPlane.getRelatedProject(), projDest);

			Points.Point3f pt1 = itemSegment.getCopyCalculatedVertex(0, false);
			Points.Point3f pt2 = itemSegment.getCopyCalculatedVertex(1, false);
			// Each endpoint is projected separately onto the plane through c with normal n, and
			// the new line keeps the segment's endpoint order.
			pt1 = RvUtilGeom.projectionSurPlan(pt1, c, n, false);
			pt2 = RvUtilGeom.projectionSurPlan(pt2, c, n, false);
			PM_Helper.PropertyList<Points.Point3f> list = new PM_Helper.PropertyList<Points.Point3f>();
			list.add(pt1);
			list.add(pt2);

			RvLineItem itemLine = new RvLineItem(RvAppState.getCurrent(), projDest);
			itemLine.setValue(RvLineItem.LineProperty.VERTEX_TABLE, list, true);
			itemLine.name("Projection " + itemSegment.getName() + " + " + itemPlane.getName(), false);
			itemLine.doneCreating_DUM();
			
			return itemLine;
        }
	}
}
