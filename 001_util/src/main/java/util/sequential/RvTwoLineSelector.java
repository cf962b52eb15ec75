/*
 * Builds a point where two selected line segments cross, using a two-stage sequential selection.
 * createStages defines two stages that each accept an RvLineItem, and canAddItem further limits
 * both stages to segments. Once both are chosen, compileResult reads them in selection order and
 * computes the intersection in the first line's project. It then introduces the new point into the
 * current project's active group under the first line's site structure node. A null result means
 * no point was built.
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
import util.logging.Rvlog;

public class RvTwoLineSelector extends RvSequentialSelector
{
  public RvTwoLineSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize)
  {
    super(contextualMenuItems, iIconSize);
  }

  public RvTwoLineSelector(JToolBar toolbar, int iIconSize)
  {
    super(toolbar, iIconSize);
  }

  public RvTwoLineSelector(int currentIconSize, List<ButtonFeatures> vEntries)
  {
    super(currentIconSize, vEntries);
  }

  /**
   * Stage order matters: compileResult reads indices 0 and 1 of the selected items in the order
   * these stages are filled.
   */
  @Override
  public List<RvSelectionStage> createStages()
  {
    return RvUtil.listOf(
      // select first line
      new RvSelectionStage(RvLineItem.class, new RvTranslation("Sequential.ttc.selectLine"), "cursorSelect"),
      // select second line
      new RvSelectionStage(RvLineItem.class, new RvTranslation("Sequential.ttc.selectLine2"), "cursorSelect")
      );
  }

  @Override
  public RvTranslation getMenuCaption()
  {
    return new RvTranslation("ContextualMenuManager.createPointFromTwoLines");
  }

  @Override
  public String getMenuIcon()
  {
    return "icons/toolbar/sequential/Fr-point-two-lines.png";
  }

  @Override
  public boolean canAddItem(Object item)
  {
    // A rejection by the base class returns before the segment test and its cast run.
    if (!super.canAddItem(item))
    {
      return false;
    }
    // only the two line stages accept items, and only segments
    if ((m_iStage != 0 && m_iStage != 1)
      || !((RvLineItem) item).isSegment())
    {
      return false;
    }
    return true;
  }

  @Override
  public Object compileResult()
  {
    // Two items are expected here, and the first line fixes both the destination project and the
    // tree location of the new point.
    RvLineItem itemLine1 = (RvLineItem) m_vSelectedItems.get(0);
    RvLineItem itemLine2 = (RvLineItem) m_vSelectedItems.get(1);

    RvPointItem itemPoint = intersectionLineLine(itemLine1, itemLine2);
    // Null comes back when either item is not a segment, and in that case nothing is introduced
    // into the DE.
    if (itemPoint == null)
    {
      return null;
    }

    itemPoint.introduceToDE(RvDE.getNotLockedCurrentProjectActiveGroup(), itemLine1.siteStructureNodePath());

    return itemPoint;
  }

  /**
   * Each segment is reduced to one vertex plus its direction, so intersectionDroiteDroite treats
   * them as unbounded lines. The second vertex and both directions are expressed in the first
   * line's project so all inputs share one coordinate frame.
   */
  private static RvPointItem intersectionLineLine(RvLineItem itemLine1, RvLineItem itemLine2)
  {
    if (!(itemLine1.isSegment() && itemLine2.isSegment()))
    {
      Rvlog.logger.error("Lines must both be segments!");
      return null;
    }
    RvProject projDest = itemLine1.getRelatedProject();

    Points.Point3d ptLine1 = new Points.Point3d(itemLine1.getCopyCalculatedVertex(0, false));
    Points.Point3d ptLine2 = new Points.Point3d(itemLine2.getCopyCalculatedVertex(0, false));
    // If the two lines belong to different projects, skipping this conversion would mix
    // coordinates from two frames.
    ptLine2 = RvProjectManager.getPoint(ptLine2, itemLine2.getRelatedProject(), projDest);

    Vectors.Vector3d line1 = itemLine1.getDirectionVector(projDest);
    Vectors.Vector3d line2 = itemLine2.getDirectionVector(projDest);

    // pt d'intersection
    Points.Point3d ptRes = RvUtilGeom.intersectionDroiteDroite(
      ptLine1, line1,
      ptLine2, line2,
      false
      );

    // nouveau point
    RvPointItem itemPoint = new RvPointItem(RvAppState.getCurrent(), projDest);
    // Center and name are set before doneCreating_DUM is called.
    itemPoint.setCenter_raw(ptRes, false);
    itemPoint.name("Intersection " + itemLine1.getName() + " + " + itemLine2.getName(), false);
    itemPoint.doneCreating_DUM();
    
    return itemPoint;
  }

}
