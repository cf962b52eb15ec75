/*
 * Lets the user pick one surface line and creates a vector item for its normal. canAddItem accepts
 * only a surface at stage 0, and compileResult passes it to the static createFromPlane. The new
 * vector is placed in the current project's active group under the plane's site structure node
 * path.
 */
package util.sequential;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.deitem.RvDEItem;

import java.util.List;

import javax.swing.JToolBar;

import object.obj3d.lines.RvLineItem;
import object.obj3d.points.RvVectorItem;

import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.logging.Rvlog;

public class RvPlaneSelector extends RvSequentialSelector
{
	public RvPlaneSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize)
	{
		super(contextualMenuItems, iIconSize);
	}
	public RvPlaneSelector(JToolBar toolbar, int iIconSize)
	{
		super(toolbar, iIconSize);
	}
	public RvPlaneSelector(int currentIconSize, List<ButtonFeatures> vEntries) {
		super(currentIconSize, vEntries);
	}
	@Override
	public List<RvSelectionStage> createStages()
	{
		return RvUtil.listOf(new RvSelectionStage(RvLineItem.class, new RvTranslation   ("Sequential.ttc.selectPlane"),
																	"cursorSelect")
				);
	}
	@Override
	public RvTranslation getMenuCaption()
	{
		return new RvTranslation("ContextualMenuManager.createVectorFromPlane");
	}
	@Override
	public String getMenuIcon()
	{
		return "icons/toolbar/sequential/Fr-line-normal-plane.png";
	}
	@Override
	public boolean canAddItem(Object item)
	{
		if (!super.canAddItem(item))
		{
			return false;
		}
		// Any stage other than 0 is refused, matching the single stage built by createStages.
		if (m_iStage == 0 && ((RvLineItem)item).isSurface())
		{
			return true;
		}
		return false;
	}

	@Override
	public Object compileResult()
	{
		RvLineItem			itemPlane = (RvLineItem)m_vSelectedItems.get(0);
		RvVectorItem itemPointNew = createFromPlane(itemPlane);

		if (itemPointNew == null)
		{
			return null;
		}

		itemPointNew.introduceToDE(RvDE.getNotLockedCurrentProjectActiveGroup(), itemPlane.siteStructureNodePath());
		return itemPointNew;
	}


	/**
	 * Builds the vector in the plane's own project, anchored at the center of the plane's bounding
	 * box and pointing along a copy of its normal. It is named "Normal of" plus the plane's name.
	 * A non-surface item logs an error and yields null, which compileResult passes on as a null
	 * result.
	 */
	public static RvVectorItem createFromPlane(RvLineItem item)
	{
		if (!item.isSurface())
		{
			Rvlog.logger.error("Line item must be rectangle!");
			return null;
		}
		RvVectorItem itemVector = new RvVectorItem(RvAppState.getCurrent(), item.getRelatedProject());
		itemVector.name("Normal of " + item.getName(), false);
		Points.Point3f ptCenter = item.getBoundingBox().getCenter();		
		itemVector.setValue(RvDEItem.ItemProperty.CENTER, ptCenter, false);
		itemVector.setDirection(new Vectors.Vector3f(item.getNormal()));
		itemVector.doneCreating_DUM();

		return itemVector;
	}
}
