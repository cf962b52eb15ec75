/*
 * Collects two picked points in sequence and returns the vector from the first to the second. Its
 * stages accept RvPickPointInfo objects, listenToPicking opts into picking, and getPreItem
 * supplies the record under the last click. canAddItem refuses a second point equal to the first.
 * compileResult converts both selections through getPoint, and selectResult reports the outcome as
 * SILENT.
 */
package util.sequential;

import app.appstate.ISelectable;
import app.appstate.RvSelectionManager;

import java.util.List;

import javax.swing.JToolBar;

import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.gen.RvUtilFrom;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.picking.RvPickPointInfo;

public class RvTwoPointSelector extends RvSequentialSelector
{
  public RvTwoPointSelector()
  {
  }
  
  public RvTwoPointSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize)
  {
    super(contextualMenuItems, iIconSize);
  }

  public RvTwoPointSelector(JToolBar toolbar, int iIconSize)
  {
    super(toolbar, iIconSize);
  }

  @Override
  public List<RvSelectionStage> createStages()
  {
    return RvUtil.listOf(
      // select first point
      new RvSelectionStage(RvPickPointInfo.class, new RvTranslation("Sequential.ttc.selectPoint"), "cursorSelect"),
      // select second point
      new RvSelectionStage(RvPickPointInfo.class, new RvTranslation("Sequential.ttc.selectPoint2"), "cursorSelect")
      );
  }

  @Override
  protected boolean listenToPicking()
  {
    return true;
  }

  @Override
  public RvTranslation getMenuCaption()
  {
    return new RvTranslation("ContextualMenuManager.createLineTwoPoints");
  }

  @Override
  public String getMenuIcon()
  {
    return "icons/toolbar/sequential/2points.png";
  }

  @Override
  public ISelectable getPreItem()
  {
    return RvSelectionManager.getCurrent().getRecordUnderLastClick();
  }

  @Override
  public boolean canAddItem(Object obj)
  {
    if (!super.canAddItem(obj))
    {
      return false;
    }

    // -- second point, same as first?
    if (!(m_iStage == 1))
    {
      return true;
    }
    // Equality is tested on converted Point3d values, so a second pick at the same coordinates is
    // refused and the vector is not built from two equal points.
    if (!(getPoint(0).equals(RvUtilFrom.toPoint3d(obj))))
    {
      return true;
    }
    Rvlog.logger.error("Cannot select 2nd point because it's identical to the first!");
    return false;
  }

  @Override
  public Object compileResult()
  {
    // The direction runs from point 0 to point 1; swapping the indices would reverse it.
    return new Vectors.Vector3d(RvUtilGeom.vecteur(getPoint(0), getPoint(1)));
  }

  @Override
  protected SequenceResult selectResult(Object result)
  {
    return SequenceResult.SILENT;
  }

  /**
   * The index follows selection order: 0 is the first stage and 1 the second.
   */
  public Points.Point3d getPoint(int i)
  {
    ISelectable pt = m_vSelectedItems.get(i);
    return RvUtilFrom.toPoint3d(pt);
  }
}
