package util.sequential;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.project.RvProject;
import app.project.RvProjectManager;

import java.util.List;

import javax.swing.JToolBar;

import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.RvEllipseItem;
import object.obj3d.volumes.RvGenericCylinderItem;

import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;

/**
 * Sequential selector creating an {@link RvEllipseItem}
 * from the intersection of a cylinder and a plane.
 * 
 * <p>
 * Takes as input a {@link RvGenericCylinderItem} and then a planar {@link RvLineItem}.
 * </p>
 * 
 * <p>
 * A single {@link RvEllipseItem} is generated and added to the open {@link app.project.RvProject}.
 * </p>
 * 
 */
public class RvCylinderPlaneSelector extends RvSequentialSelector
{
	/**
	 * Stage order fixes the item indices: index 0 is the cylinder and index 1 is the plane, as
	 * read by compileResult.
	 */
	@Override public List<RvSelectionStage> createStages(){	return RvUtil.listOf(
				new RvSelectionStage(RvGenericCylinderItem.class, new RvTranslation("Sequential.ttc.selectCylinder"),      "cursorSelect"),
				new RvSelectionStage(RvLineItem.class,     new RvTranslation("Sequential.ttc.selectPlane"),      "cursorSelect")
			);}

	public RvCylinderPlaneSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize) {
		super(contextualMenuItems, iIconSize);
	}

	public RvCylinderPlaneSelector(JToolBar toolbar, int iIconSize) {
		super(toolbar, iIconSize);
	}
	
	public RvCylinderPlaneSelector(int currentIconSize, List<ButtonFeatures> vEntries) {
		super(currentIconSize, vEntries);
	}
	
	@Override public RvTranslation getMenuCaption() { return new RvTranslation("ContextualMenuManager.createEllipseFromCylinderPlane"); }
	@Override public String getMenuIcon() { return "icons/toolbar/sequential/Fr-ellipse-plane-cylinder.png"; }
	
	@Override public boolean canAddItem(Object item)
	{
		if(!super.canAddItem(item))
			return false;
		
		//
		// Special conditions
		//
		if(m_iStage == 1)
		{
			// Check if it is a planar line
			final RvLineItem itemLine = (RvLineItem) item;
			// Only a planar line defines a plane with a normal, which the intersection needs.
			if(!itemLine.isSurface())
			{
				Rvlog.logger.error("Cannot select lineitem because it is not planar!");
				return false;
			}
		}

		return true;
	}


	/**
	 * @return the created {@link RvEllipseItem}, or an empty {@link RvEllipseItem} array if there is no intersection.
	 *@see RvEllipseItem
	 *@see #intersectionCylinderPlane(RvGenericCylinderItem, RvLineItem) 

	 */
	@Override public Object compileResult()
	{
		final RvGenericCylinderItem itemCyl = (RvGenericCylinderItem)m_vSelectedItems.get(0);
		final RvLineItem itemPlane = (RvLineItem)m_vSelectedItems.get(1);

		final RvEllipseItem itemEllipse = intersectionCylinderPlane(itemCyl, itemPlane);
		// No intersection is reported as an empty array rather than null, so callers must check
		// the type of the result.
		if(itemEllipse == null)
		{
			return new RvEllipseItem[0];
		}

		// ajout dans le DE
		itemEllipse.introduceToDE(RvDE.getNotLockedCurrentProjectActiveGroup(), itemCyl.siteStructureNodePath());
		return itemEllipse;
	}

	/**
	 * calcul de l'ellipse à partir de l'intersection d'un cylindre avec un plan
	 * 
	 * @param itemCyl
	 *            Cylinder
	 * @param itemPlane
	 *            Plane
	 * @return The intersection ellipse, or null if the plane is not planar or does not cut the cylinder
	 */
	public static RvEllipseItem intersectionCylinderPlane(final RvGenericCylinderItem itemCyl, final RvLineItem itemPlane)
	{
		if(!itemPlane.isSurface())
		{
			Rvlog.logger.error("Line item must be planar!");
			return null;
		}
		
		final RvProject projDest = itemCyl.getRelatedProject();
		
		// All cylinder values below are read in the global system, so that they match the plane
		// data converted into the cylinder's project.
		final boolean bInLocalSystem = false;

		// Get a coordinate on the plane, which here we will call "P0"
		Points.Point3d p0 = new Points.Point3d(itemPlane.getCenter());
		// Change coordinate system
		p0 = RvProjectManager.getPoint(p0, itemPlane.getRelatedProject(), projDest);
		// Get unit normal vector to the plane
		Vectors.Vector3d n = itemPlane.getNormal();
		// Change coordinate system
		n = RvProjectManager.getVector(n, itemPlane.getRelatedProject(), projDest);

		// Get the cylinder axis in the cylinder coordinate system
		final Vectors.Vector3d L = itemCyl.getAxis_double(bInLocalSystem);
		// Get the central axis position in the cylinder coordinate system
		final Points.Point3d L0 = itemCyl.getCenter_double(0 /* no move allowed */, bInLocalSystem);
		// Get the cylinder height
		final double h = itemCyl.getHeight(bInLocalSystem);

		final Points.Point3d p = new Points.Point3d();
		// Compute intersection
		final double d = RvUtilGeom.intersectionDroitePlan(p0.x, p0.y, p0.z, n.x, n.y, n.z, L0.x, L0.y, L0.z, L.x, L.y, L.z, p);
		// d is taken as the distance from the cylinder center along the axis; the plane must cut
		// the axis within [0, h], otherwise there is no ellipse.
		if(d < 0. || d > h)
		{
			return null;
		}

		// Angle between cylinder axis and plane inclination
		final double theta = Math.acos(RvUtilGeom.produitScalaire(n, L));
		// Get cylinder radius
		final double r = itemCyl.getDiameter(bInLocalSystem) / 2.F;
		// Compute ellipse major axis
		final double r2 = r / Math.cos(theta);

		// Finally, build all geometries, attributes, etc. of the ellipse
		final RvEllipseItem itemEllipse = new RvEllipseItem(RvAppState.getCurrent(), itemCyl.getRelatedProject());
		itemEllipse.setCenter(p, projDest /*data of the item*/, false);
		itemEllipse.setRadius(r2, false);
		itemEllipse.setRadiusV(r, false);
		// Get the "Z" axis of the ellipse
		final Vectors.Vector3d zAxis = RvUtilGeom.produitVectoriel(n, L);
		zAxis.normalize();
		// Get the "X" axis of the ellipse
		final Vectors.Vector3d xAxis = RvUtilGeom.produitVectoriel(n, zAxis);
		xAxis.normalize(); // just for prudence
		// Set orientation
		itemEllipse.setUNAxis_DUM(xAxis.x, xAxis.y, xAxis.z, n.x, n.y, n.z);
		itemEllipse.name("Intersection " + itemCyl.getName() + " + " + itemPlane.getName(), false);
		// Must come after the geometry and name are set, since it closes creation of the item.
		itemEllipse.doneCreating_DUM();

		return itemEllipse;
	}

}
