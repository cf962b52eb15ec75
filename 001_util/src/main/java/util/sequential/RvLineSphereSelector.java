/*
 * Lets the user pick a segment line and then a sphere, and creates a point item for each place
 * where the line crosses the sphere. canAddItem gates the picks, and compileResult reads them from
 * m_vSelectedItems in stage order and calls intersectionLineSphere. Each point is then placed in
 * the current project's active group under the line's site structure node path. The returned array
 * holds only the points created, so it may be empty.
 */
package util.sequential;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.project.RvProject;
import app.project.RvProjectManager;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JToolBar;

import object.obj3d.lines.RvLineItem;
import object.obj3d.points.RvPointItem;
import object.obj3d.volumes.RvSphereItem;

import tuples.Points;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;

public class RvLineSphereSelector extends RvSequentialSelector
{
	public RvLineSphereSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize)
	{
		super(contextualMenuItems, iIconSize);
	}
	public RvLineSphereSelector(JToolBar toolbar, int iIconSize)
	{
		super(toolbar, iIconSize);
	}

	public RvLineSphereSelector(int currentIconSize, List<ButtonFeatures> vEntries) {
		super(currentIconSize, vEntries);
	}

	@Override
	public List<RvSelectionStage> createStages()
	{
		return RvUtil.listOf
				(
						new RvSelectionStage(RvLineItem.class, new RvTranslation	("Sequential.ttc.selectLine"),
																			"cursorSelect"),
						new RvSelectionStage(RvSphereItem.class, new RvTranslation	("Sequential.ttc.selectSphere"),
																			"cursorSelect")
				);
	}

	@Override
	public RvTranslation getMenuCaption()
	{
		return new RvTranslation("ContextualMenuManager.createPointsFromLineSphere");
	}
	
	@Override
	public String getMenuIcon()
	{
		return "icons/toolbar/sequential/Fr-point-sphere.png";
	}
	
	@Override
	public boolean canAddItem(Object item)
	{
		if (!super.canAddItem(item))
		{
			return false;
		}
		// The short-circuit lets any stage-1 pick through without casting it, while at stage 0
		// only segments are accepted.
		if (m_iStage == 1 ||  ((RvLineItem)item).isSegment())
		{
			return true;
		}
		return false;
	}

	@Override
	public Object compileResult()
	{
		RvLineItem			itemSegment = (RvLineItem)m_vSelectedItems.get(0);
		RvSphereItem		itemRound = (RvSphereItem)m_vSelectedItems.get(1);
		RvPointItem[]		vItemPoints;
		List<RvPointItem>	list = new ArrayList<RvPointItem>();

		vItemPoints = intersectionLineSphere(itemSegment, itemRound);
		
		// Null slots are skipped as a guard, although intersectionLineSphere fills every slot it
		// allocates.
		for	(int i = 0; i < vItemPoints.length; i++)
		{
			RvPointItem itemPoint = vItemPoints[i];
			if (itemPoint != null)
			{
				itemPoint.introduceToDE(RvDE.getNotLockedCurrentProjectActiveGroup(), itemSegment.siteStructureNodePath());
				list.add(itemPoint);
			}
		}
		return list.toArray(new RvPointItem[0]);
	}
	
	/**
	 * Works in the line's project, so only the sphere's center is converted. The line is described
	 * by the center of its bounding box and its direction vector. One named point is made per
	 * helper result, numbered from 1.
	 */
	protected RvPointItem[] intersectionLineSphere
					(RvLineItem itemLine, RvSphereItem itemSphere)
	{
		Points.Point3d[]				points; // result points
		RvProject				projDest = itemLine.getRelatedProject();
		RvPointItem[]	vItemPoints;
		Points.Point3f 				ptCenter = itemSphere.getCenter();

		ptCenter = RvProjectManager.getPoint(ptCenter, itemSphere.getRelatedProject(), projDest);
		points = RvUtilGeom.intersectionLineSphere(
							itemLine.getBoundingBox().getCenter(),
							itemLine.getDirectionVector(),
							ptCenter,
							itemSphere.getRadius(false));
		vItemPoints = new RvPointItem[points.length];

		for (int i = 0; i < points.length; i++)
		{
			vItemPoints[i] = new RvPointItem(RvAppState.getCurrent(), projDest);
			vItemPoints[i].setCenter_raw(points[i], false);
			vItemPoints[i].name("Intersection " 
					+ itemLine.getName() + " + " 
					+ itemSphere.getName() + " "
					+ (i+1), false);
			vItemPoints[i].doneCreating_DUM();
		}

		return vItemPoints;
	}
}
