/*
 * Builds a new point from a point pick followed by a pick of a line item that is a surface, and
 * adds it to the data environment. The two stages declared in createStages fix that order, and
 * canAddItem applies the surface condition at the second stage. compileResult passes both picks to
 * projectionPointOntoPlane. That method is public and static, so it can be called without a
 * selector.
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

import rv3D.NotNull;

import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;

/**
 * create a point which is inside a plane.
 * for point creation. One click for point, another for a plane
 */
public class RvPointPlaneSelector extends RvSequentialSelector
{
    public RvPointPlaneSelector()
    {
        super();
    }

    public RvPointPlaneSelector(List<IRvMenuItem> vEntries, int iCurrentName_PcPose)
    {
        super(vEntries, iCurrentName_PcPose);
    }

    public RvPointPlaneSelector(JToolBar object, int iCurrentName_PcPose)
    {
        super(object, iCurrentName_PcPose);
    }

    public RvPointPlaneSelector(int name_pcPose, List<ButtonFeatures> vButtons)
    {
        super(name_pcPose, vButtons);
    }

    @Override
    public List<RvSelectionStage> createStages()
    {
        // The plane stage still picks RvLineItem objects; canAddItem narrows them to those whose
        // isSurface returns true.
        return RvUtil.listOf(new RvSelectionStage(RvPointItem.class, new RvTranslation("Sequential.ttc.selectPoint"), "cursorSelect"),
                new RvSelectionStage(RvLineItem.class, new RvTranslation("Sequential.ttc.selectPlane"), "cursorSelect"));
    }

    @Override
    public RvTranslation getMenuCaption()
    {
        return new RvTranslation("ContextualMenuManager.createPointFromPlane");
    }

    @Override
    public String getMenuIcon()
    {
        return "icons/toolbar/sequential/Fr-point-plane.png";
    }

    @Override
    public boolean canAddItem(Object object)
    {
        if (!super.canAddItem(object))
        {
            return false;
        }
        // Past stage 0 the object is cast to RvLineItem and accepted only if isSurface is true;
        // unlike the point-line selector, a refusal here is not logged.
        if ((m_iStage == 0) || ((RvLineItem) object).isSurface())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public Object compileResult()
    {
        RvPointItem p = (RvPointItem) m_vSelectedItems.get(0);
        RvLineItem plane = (RvLineItem) m_vSelectedItems.get(1);

        RvPointItem p2 = projectionPointOntoPlane(p, plane);

        if (p2 == null)
        {
            return null; // not able to generate point
        }

        // The result is filed under the picked point's site structure path, not the plane's.
        p2.introduceToDE(RvDE.getNotLockedCurrentProjectActiveGroup(), p.siteStructureNodePath());

        return p2;
    }

    /**
     * compute the projection of p on plan, and return it as a new RvPointItem, within the same project as p.
     */
    @NotNull
    public static RvPointItem projectionPointOntoPlane(final RvPointItem p, final RvLineItem plane)
    {
        // projDest is the point's project; the plane's first vertex and its normal are converted
        // into it so the projection works in one frame, and the new point is created there.
        final RvProject projDest = p.getRelatedProject();
        Points.Point3f pt = p.getCenter();
        Points.Point3d ptPlane = new Points.Point3d(plane.getCopyCalculatedVertex(0, false));
        ptPlane = RvProjectManager.getPoint(ptPlane, plane.getRelatedProject(), projDest);
        Vectors.Vector3d vNormalPlane = plane.getNormal();
        vNormalPlane = RvProjectManager.getVector(vNormalPlane, plane.getRelatedProject(), projDest);
        Points.Point3d ptProjected = RvUtilGeom.projectionSurPlan(pt, ptPlane, vNormalPlane, false);
        RvPointItem rvPointItem = new RvPointItem(RvAppState.getCurrent(), projDest);
        rvPointItem.setCenter_raw(ptProjected, false);
        // Name example: a point named "A" gives "A Intersection".
        rvPointItem.name(p.getName() + " Intersection", false);
        rvPointItem.doneCreating_DUM();
        return rvPointItem;
    }
}
