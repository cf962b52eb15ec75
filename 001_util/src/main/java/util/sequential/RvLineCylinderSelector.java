/*
 * Lets the user pick a segment line and then a generic cylinder, and turns their crossings into
 * new point items. canAddItem gates each pick by stage, and compileResult reads the two picks from
 * m_vSelectedItems in stage order. intersectionLineSphere does the geometry in the cylinder's
 * inner frame and maps each hit back into the cylinder's project. Empty slots are dropped, and the
 * remaining points are placed in the current project's active group under the line's site
 * structure node path.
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
import object.obj3d.volumes.RvGenericCylinderItem;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;

public class RvLineCylinderSelector extends RvSequentialSelector
{

	public RvLineCylinderSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize)
	{
		super(contextualMenuItems, iIconSize);
	}
	public RvLineCylinderSelector(JToolBar toolbar, int iIconSize)
	{
		super(toolbar, iIconSize);
	}

	public RvLineCylinderSelector(int currentIconSize, List<ButtonFeatures> vEntries) {
		super(currentIconSize, vEntries);
	}

	@Override
	public List<RvSelectionStage> createStages()
	{
		return RvUtil.listOf
				(
					new RvSelectionStage(RvLineItem.class, new RvTranslation	("Sequential.ttc.selectLine"),
																				"cursorSelect"),
					new RvSelectionStage(RvGenericCylinderItem.class, new RvTranslation	("Sequential.ttc.selectCylinder"),
																				"cursorSelect")
				);
	}

	@Override
	public RvTranslation getMenuCaption()
	{
		return new RvTranslation("ContextualMenuManager.createPointsFromLineCylinder");
	}
	
	@Override
	public String getMenuIcon()
	{
		return "icons/toolbar/sequential/Fr-point-cylinder.png";
	}
	
	@Override
	public boolean canAddItem(Object item)
	{
		if (!super.canAddItem(item))
		{
			return false;
		}
		// At stage 1 the short-circuit accepts the pick without casting it to RvLineItem. At stage
		// 0 only segment lines pass, so other kinds of line are refused.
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
		RvGenericCylinderItem		itemRound = (RvGenericCylinderItem)m_vSelectedItems.get(1);
		RvPointItem[]		vItemPoints;
		List<RvPointItem>	list = new ArrayList<RvPointItem>();

		vItemPoints = intersectionLineSphere(itemSegment, itemRound);
		
		// A slot is null when the geometry gives no hit for it, so the returned array can be
		// shorter than the computed one, or empty when the line misses.
		for	(int i = 0; i < vItemPoints.length; i++)
		{
			RvPointItem itemPoint = vItemPoints[i];
			if (itemPoint != null)
			{
				list.add(itemPoint);
				itemPoint.introduceToDE(RvDE.getNotLockedCurrentProjectActiveGroup(), itemSegment.siteStructureNodePath());
			}
		}
		return list.toArray(new RvPointItem[0]);
	}
	
	/**
	 * The line's vertex 1 and direction are first moved into the cylinder's project, then into its
	 * inner frame by the inverse transform. The helper therefore receives only the half-height and
	 * radius, with no placement. Result slots match the helper's array one to one and stay null
	 * wherever it returned null.
	 */
	protected RvPointItem[] intersectionLineSphere
					(RvLineItem itemLine, RvGenericCylinderItem itemCyl)
	{
		RvProject	projDest = itemCyl.getRelatedProject();
		boolean		bInLocalSystem = false;
		Points.Point3f 	ptLine = itemLine.getCopyCalculatedVertex(1, bInLocalSystem);
		ptLine = RvProjectManager.getPoint(ptLine, itemLine.getRelatedProject(), projDest);
		Vectors.Vector3f 	vLine = new Vectors.Vector3f (itemLine.getDirectionVector(projDest));
		
		// go into inner system
		Matrices.Mat4f mtxProjToInner =itemCyl.getTransformationMatrixInverse();
		mtxProjToInner.transform(ptLine);
		mtxProjToInner.transform(vLine);

		// The sizes are halved: a cylinder with height 10 and diameter 4 is passed as 5 and 2.
		Points.Point3f[] points = RvUtilGeom.intersectionLineCylinder
					(	ptLine, vLine,
						itemCyl.getHeight(bInLocalSystem) /2,
						itemCyl.getDiameter(bInLocalSystem) /2);
		RvPointItem[] vItemPoints = new RvPointItem[points.length];

		Matrices.Mat4f mtxInnerToProj = itemCyl.getTransformationMatrix();
		for (int i = 0; i < points.length; i++)
		{
			if (points[i] != null)
			{
				mtxInnerToProj.transform(points[i]);
				vItemPoints[i] = new RvPointItem(RvAppState.getCurrent(), projDest);
				vItemPoints[i].setCenter_raw(points[i], false);
				// Names use the slot number i+1, so if slot 0 is null the only point created is
				// still named with 2.
				vItemPoints[i].name("Intersection " 
						+ itemLine.getName() + " + " 
						+ itemCyl.getName() + " "
						+ (i+1), false);
				vItemPoints[i].doneCreating_DUM();
			}
		}

		return vItemPoints;
	}
}
