/*
 * Collects a single position, either a clicked point-cloud pick or a site structure point of view,
 * and returns it as an RvPickPointInfo. Clicks arrive through onClickedPointCloud because
 * listenToPicking returns true. A point of view is turned into a pick at its center by
 * convertItem. compileResult then returns the first selected item if it is a pick.
 */
package util.sequential;

import app.appstate.ISelectable;
import app.site.RvSiteStructurePov;

import java.util.List;

import rv3D.Nullable;

import tuples.Points;

import util.RvTranslation;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.picking.RvPickPointInfo;

public class RvPositionSelector extends RvSequentialSelector
{
    @Override
    public List<RvSelectionStage> createStages()
    {
        // One stage with no cursor, whose instruction text reuses the menu caption.
        return RvUtil.listOf(new RvSelectionStage(RvPickPointInfo.class, getMenuCaption(), null));
    }

    @Override
    public RvTranslation getMenuCaption()
    {
        return new RvTranslation("Sequential.ttc.selectPoint");
    }

    @Override
    public String getMenuIcon()
    {
        return "";
    }

    @Override
    public boolean canAddItem(Object object)
    {
        // This override does not call the parent check; it accepts points of view and picks that
        // hit a record, and refuses everything else.
        if (object instanceof RvSiteStructurePov)
        {
            return true;
        }
        else if (object instanceof RvPickPointInfo)
        {
            if (((RvPickPointInfo) object).getRecord() != null) // no record if clicked on nothing
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        { // unknown item to select
            return false;
        }
    }

    @Override
    protected boolean listenToPicking()
    {
        return true;
    }

    @Override
    protected boolean onClickedPointCloud(RvPickPointInfo pRes_info)
    {
        try
        {
            // Errors from addSelectedItem are logged, not rethrown, and the click is still
            // reported as handled by returning true.
            addSelectedItem(pRes_info);
        }
        catch (Exception e1)
        {
            Rvlog.logger.error(Rvlog.toString(e1));
        }
        return true;
    }

    @Nullable
    public RvPickPointInfo getPointMotorCommon()
    {
        // Returns null when nothing is selected or the first selected item is not a pick.
        if (!m_vSelectedItems.isEmpty())
        {
            ISelectable sel = m_vSelectedItems.get(0);
            if (sel instanceof RvPickPointInfo)
            {
                return (RvPickPointInfo) sel;
            }
        }
        return null;
    }


    @Override
    public Object compileResult()
    {
        RvPickPointInfo pMotor = getPointMotorCommon();
        if (pMotor != null)
        {
            Rvlog.logger.debug("Point selected: " + pMotor);
        }
        return pMotor;
    }

    @Override
    public ISelectable convertItem(Object o)
    {
        if (o instanceof RvSiteStructurePov)
        {
            // The center is converted with getCopyDataToCommon of the point of view's own project
            // before being wrapped as a mouse-click pick.
            Points.Point3d ptMotorData = ((RvSiteStructurePov) o).getCenter().toPoint3d();
            Points.Point3d ptMotorCommon = ((RvSiteStructurePov) o).getRelatedProject().getCopyDataToCommon(ptMotorData, false);
            return new RvPickPointInfo(ptMotorCommon, RvPickPointInfo.PickTypes.MOUSE_CLICK);
        }
        return super.convertItem(o);
    }
}
