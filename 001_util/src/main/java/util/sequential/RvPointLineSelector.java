/*
 * Builds a new point from two picks in order, first a point and then a line item that must be a
 * segment, and adds it to the data environment. createStages fixes that order. canAddItem gates
 * each pick by the current stage index. compileResult reads the picks back at positions 0 and 1
 * and passes them to projectionPointLine, which creates the point in the picked point's own
 * project.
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

public class RvPointLineSelector extends RvSequentialSelector
{
    public RvPointLineSelector(List<IRvMenuItem> vEntries, int iCurrentName_PcPose)
    {
        super(vEntries, iCurrentName_PcPose);
    }

    public RvPointLineSelector(JToolBar object, int iCurrentName_PcPose)
    {
        super(object, iCurrentName_PcPose);
    }

    public RvPointLineSelector(int name_pcPose, List<ButtonFeatures> vButtons)
    {
        super(name_pcPose, vButtons);
    }

    @Override
    public List<RvSelectionStage> createStages()
    {
        // Stage order matters because compileResult casts item 0 to RvPointItem and item 1 to
        // RvLineItem.
        return RvUtil.listOf(new RvSelectionStage(RvPointItem.class, new RvTranslation("Sequential.ttc.selectPoint"), "cursorSelect"),
                new RvSelectionStage(RvLineItem.class, new RvTranslation("Sequential.ttc.selectLine"), "cursorSelect"));
    }

    @Override
    public RvTranslation getMenuCaption()
    {
        return new RvTranslation("ContextualMenuManager.createPointFromPointLine");
    }

    @Override
    public String getMenuIcon()
    {
        return "icons/toolbar/sequential/Fr-point-point-plane.png";
    }

    @Override
    public boolean canAddItem(Object object)
    {
        if (!super.canAddItem(object))
        {
            return false;
        }
        // At stage 0 any item the parent accepted passes; at stage 1 the line item must also be a
        // segment, otherwise the pick is logged as an error and refused.
        if ((m_iStage == 0) || ((m_iStage == 1) && (((RvLineItem) object).isSegment())))
        {
            return true;
        }
        else
        {
            Rvlog.logger.error("Cannot select lineitem because it is not segment!");
            return false;
        }
    }

    @Override
    public Object compileResult()
    {
        RvPointItem p = (RvPointItem) m_vSelectedItems.get(0);
        RvLineItem segment = (RvLineItem) m_vSelectedItems.get(1);
        RvPointItem p2 = projectionPointLine(p, segment);
        if (p2 == null)
        {
            return null; // not able to generate point
        }
        // The new point is filed under the segment's site structure path, in the group returned by
        // getNotLockedCurrentProjectActiveGroup.
        p2.introduceToDE(RvDE.getNotLockedCurrentProjectActiveGroup(), segment.siteStructureNodePath());
        return p2;
    }

    private RvPointItem projectionPointLine(final RvPointItem p, final RvLineItem segment)
    {
        // Repeats the segment check from canAddItem, so a non-segment yields null and
        // compileResult returns null without touching the data environment.
        if (!segment.isSegment())
        {
            Rvlog.logger.error("Line must be a segment!");
            return null;
        }
        final RvProject projDest = p.getRelatedProject();
        // point1
        Points.Point3d pt = new Points.Point3d(p.getCenter());
        // point2
        Points.Point3d ptLine = new Points.Point3d(segment.getCopyCalculatedVertex(0, false));
        // The segment's first vertex and its direction are converted from the segment's project
        // into projDest, the point's project, so all inputs share one frame.
        ptLine = RvProjectManager.getPoint(ptLine, segment.getRelatedProject(), projDest);
        Vectors.Vector3d line = segment.getDirectionVector();
        line = RvProjectManager.getVector(line, segment.getRelatedProject(), projDest);
        Points.Point3d ptRes = new Points.Point3d();
        RvUtilGeom.projectionSurDroite(pt, ptLine, line, ptRes);
        RvPointItem rvPointItem = new RvPointItem(RvAppState.getCurrent(), projDest);
        rvPointItem.setCenter_raw(ptRes, false);
        // Name example: a point named "A" and a segment named "S" give "Projection A + S".
        rvPointItem.name("Projection " + p.getName() + " + " + segment.getName(), false);
        rvPointItem.doneCreating_DUM();
        return rvPointItem;
    }
}
