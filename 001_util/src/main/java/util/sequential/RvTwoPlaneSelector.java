/*
 * Builds a line along the intersection of two selected planar items, using a two-stage sequential
 * selection. Both stages accept RvLineItem objects, and canAddItem keeps only those whose
 * isSurface is true. compileResult reads the two picks in selection order, computes the
 * intersection in the first plane's project and introduces it under the first plane's site
 * structure node. The unbounded intersection is cut down to a two-vertex segment spanning the
 * combined bounding box of both planes. When no line can be built, compileResult returns an empty
 * RvLineItem array instead of null.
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
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;

public class RvTwoPlaneSelector extends RvSequentialSelector
{
  public RvTwoPlaneSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize)
  {
    super(contextualMenuItems, iIconSize);
  }

  public RvTwoPlaneSelector(JToolBar toolbar, int iIconSize)
  {
    super(toolbar, iIconSize);
  }

  public RvTwoPlaneSelector(int currentIconSize, List<ButtonFeatures> vEntries)
  {
    super(currentIconSize, vEntries);
  }

  /**
   * Planes are held as RvLineItem instances, so both stages filter by that class, and the surface
   * test in canAddItem narrows them further.
   */
  @Override
  public List<RvSelectionStage> createStages()
  {
    return RvUtil.listOf(
      // select first plane
      new RvSelectionStage(RvLineItem.class, new RvTranslation("Sequential.ttc.selectPlane"), "cursorSelect"),
      // select second plane
      new RvSelectionStage(RvLineItem.class, new RvTranslation("Sequential.ttc.selectPlane2"), "cursorSelect")
      );

  }

  @Override
  public RvTranslation getMenuCaption()
  {
    return new RvTranslation("ContextualMenuManager.createLineFromPlanes");
  }

  @Override
  public String getMenuIcon()
  {
    return "icons/toolbar/sequential/Fr-line-two-planes.png";
  }

  @Override
  public boolean canAddItem(Object item)
  {
    if (!super.canAddItem(item))
    {
      return false;
    }
    // Only surface items pass; any other line item is refused even after the base class accepted
    // it.
    if (((RvLineItem) item).isSurface())
    {
      return true;
    }
    return false;
  }

  @Override
  public Object compileResult()
  {
    RvLineItem itemPlane1 = (RvLineItem) m_vSelectedItems.get(0);
    RvLineItem itemPlane2 = (RvLineItem) m_vSelectedItems.get(1);

    // -- create line
    RvLineItem itemLine = intersectionPlanePlane(itemPlane1, itemPlane2);
    if (itemLine == null)
    {
      // Failure is reported as an empty array, and nothing is introduced into the DE.
      return new RvLineItem[0];
    }

    itemLine.introduceToDE(RvDE.getNotLockedCurrentProjectActiveGroup(), itemPlane1.siteStructureNodePath());

    return itemLine;
  }

  /**
   * Converts the second plane's normal, vertex and bounding box into the first plane's project, so
   * the resulting line lives in projDest. Returns null if either item is not a surface or if the
   * line's extent cannot be found.
   */
  public static RvLineItem intersectionPlanePlane(RvLineItem itemPlane1, RvLineItem itemPlane2)
  {
    if (!(itemPlane1.isSurface() && itemPlane2.isSurface()))
    {
      Rvlog.logger.error("Both lines items must be planar!");
      return null;
    }
    RvProject projDest = itemPlane1.getRelatedProject();

    Vectors.Vector3d n1 = itemPlane1.getNormal();
    Vectors.Vector3d n2 = itemPlane2.getNormal();
    n2 = RvProjectManager.getVector(n2, itemPlane2.getRelatedProject(), projDest);

    Points.Point3d p1 = new Points.Point3d(itemPlane1.getCopyCalculatedVertex(0, false));
    Points.Point3d p2 = new Points.Point3d(itemPlane2.getCopyCalculatedVertex(0, false));
    p2 = RvProjectManager.getPoint(p2, itemPlane2.getRelatedProject(), projDest);

    Vectors.Vector3d vL = new Vectors.Vector3d();
    // vL is filled with the line direction and the returned point lies on the line; together they
    // describe the unbounded intersection.
    Points.Point3d ptOnLine = RvUtilGeom.intersectionPlanePlane(p1, n1, p2, n2, vL);

    // determine extent of line from the bounding boxes of both planes
    RvBoundingBox bb1 = itemPlane1.getBoundingBox();
    RvBoundingBox bb2 = itemPlane2.getBoundingBox();
    // The transition matrix brings the second box into projDest so it can be merged with bb1 in
    // one frame.
    bb2 = bb2.getTransformedBoundingBox(RvProjectManager.getTransitionMatrix(itemPlane2.getRelatedProject(), projDest));
    RvBoundingBox bbBoth = new RvBoundingBox(bb1); // enclose both BBs
    bbBoth.add(bb2);

    // The union box limits how far the line is drawn in each direction.
    PM_Helper.PropertyList<Points.Point3f> list = extendWithinBB(vL, ptOnLine, bbBoth);
    if (RvUtil.isNullOrEmpty(list))
    {
      return null;
    }

    // new line
    RvLineItem itemLine = new RvLineItem(RvAppState.getCurrent(), projDest);
    itemLine.setValue(RvLineItem.LineProperty.VERTEX_TABLE, list, true);
    itemLine.name("Intersection " + itemPlane1.getName() + " + " + itemPlane2.getName(), false);
    itemLine.doneCreating_DUM();

    return itemLine;
  }

  /**
   * Builds a frame with its origin at ptOnLine and its vertical axis along vL, so a point's local
   * z is its position along the line. Projecting the eight box corners and keeping the smallest
   * and largest z gives the span. For example, corners with local z from -3 to 5 yield endpoints
   * at local (0,0,-3) and (0,0,5), which are then mapped back to global coordinates.
   */
  private static PM_Helper.PropertyList<Points.Point3f> extendWithinBB(Vectors.Vector3d vL, Points.Point3d ptOnLine, RvBoundingBox bb)
  {
    // place in cartesian at ptOnLine
    RvCartesianSystem cartesian = new RvCartesianSystem();
    cartesian.setOrigin(ptOnLine);
    cartesian.setVerticalAxis(vL, false);

    // trouver zmin et zmax
    // trouver sa position globale
    // insérer dans liste

    double zmin = Double.POSITIVE_INFINITY;
    double zmax = Double.NEGATIVE_INFINITY;

    for (int i = 0; i < 8; i++)
    {
      Points.Point3d cornerInCartesian = cartesian.globalToLocal(bb.corner(i));
      if (cornerInCartesian.z < zmin)
      {
        zmin = cornerInCartesian.z;
      }
      if (cornerInCartesian.z > zmax)
      {
        zmax = cornerInCartesian.z;
      }
    }

    // The loop visits eight corners, so the bounds stay infinite only if no comparison succeeds,
    // which happens when every projected z is NaN.
    if ((zmin == Double.POSITIVE_INFINITY)
      || (zmax == Double.NEGATIVE_INFINITY))
    {
      Rvlog.logger.error("Unable to determine extent of BB.");
      return null;
    }

    // Local x and y are zero, so both endpoints lie on the line; z is narrowed to float to match
    // the Point3f vertex table.
    Points.Point3f pt1 = cartesian.localToGlobal(0.0F, 0.0F, (float) zmin);
    Points.Point3f pt2 = cartesian.localToGlobal(0.0F, 0.0F, (float) zmax);

    PM_Helper.PropertyList<Points.Point3f> list = new PM_Helper.PropertyList<>();
    list.add(pt1);
    list.add(pt2);

    return list;
  }
}
