/*
 * Builds a two-stage selection, a sphere and then a planar line item, and cuts the sphere with
 * that plane into two spherical caps. The caps are placed in the sphere's project, added to the
 * active group, and handed to the base class for selection. compileResult reads the selected items
 * by index, so it depends on the stage order set in createStages. canAddItem adds a planarity
 * check that applies only to the second stage.
 */
package util.sequential;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.project.RvProject;
import app.project.RvProjectManager;

import java.util.List;

import javax.swing.JToolBar;

import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.RvPortionSphereItem;
import object.obj3d.volumes.RvSphereItem;

import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;

public class RvSphere2PlaneSelector extends RvSequentialSelector {

    public RvSphere2PlaneSelector(final List<IRvMenuItem> contextualMenuItems, int iIconSize) {
        super(contextualMenuItems, iIconSize);
    }

    public RvSphere2PlaneSelector(final JToolBar toolbar, int iIconSize) {
        super(toolbar, iIconSize);
    }

    public RvSphere2PlaneSelector(int currentIconSize, List<ButtonFeatures> vEntries) {
        super(currentIconSize, vEntries);
    }

    @Override
    public List<RvSelectionStage> createStages() {
        return RvUtil.listOf(
                new RvSelectionStage(RvSphereItem.class, new RvTranslation("Sequential.ttc.selectSphere"), "cursorSelect"),
                new RvSelectionStage(RvLineItem.class, new RvTranslation("Sequential.ttc.selectPlane"), "cursorSelect"));
    }

    @SuppressWarnings("nls")
    public RvTranslation getMenuCaption() {
        return new RvTranslation("ContextualMenuManager.createPortionSpheresFromSpherePlane");
    }

    @Override
    public String getMenuIcon() {
        return "icons/toolbar/sequential/Fr-circle-plane-sphere.png";
    }

    @Override
    public boolean canAddItem(final Object item) {
        if (!super.canAddItem(item)) return false;
        // At stage 1, super.canAddItem has already matched the item against the second stage's
        // class, which this cast relies on. A non-planar line is refused there, before it can
        // reach compileResult.
        if (m_iStage == 1) // Second selection
        {
            if (!((RvLineItem) item).isSurface()) {
                Rvlog.logger.error("Cannot select lineitem because it is not planar!");
                return false;
            }
        }

        return true;
    }

    @Override
    public Object compileResult() {
        // Index 0 is the sphere and index 1 is the plane, following the order of the stages.
        final RvSphereItem itemSphere = (RvSphereItem) m_vSelectedItems.get(0);
        final RvLineItem itemPlane = (RvLineItem) m_vSelectedItems.get(1);
        RvPortionSphereItem[] vPortionSpheres = intersectionSphere2Plane(itemSphere, itemPlane);
        // Null comes back only when the plane is not a surface. The base selectResult then reports
        // FAILED.
        if (vPortionSpheres == null) return null;

        for (final RvPortionSphereItem itemSphereCap : vPortionSpheres) {
            // Each cap joins the not-locked active group under the source sphere's site structure
            // node path.
            itemSphereCap.introduceToDE(RvDE.getNotLockedCurrentProjectActiveGroup(), itemSphere.siteStructureNodePath());
            itemSphereCap.doneCreating_DUM();
        }
        return vPortionSpheres;
    }

    public static RvPortionSphereItem[] intersectionSphere2Plane(final RvSphereItem itemSphere, final RvLineItem itemPlane) {
        if (!itemPlane.isSurface()) {
            Rvlog.logger.error("Line item must be planar!");
            return null;
        }

        RvPortionSphereItem[] vPortionSpheres = new RvPortionSphereItem[2];
        // Radius, height, cap radius and center are all read and written in local units.
        boolean bInLocal = true;
        final RvProject projDest = itemSphere.getRelatedProject();
        vPortionSpheres[0] = new RvPortionSphereItem(RvAppState.getCurrent(), projDest);
        vPortionSpheres[1] = new RvPortionSphereItem(RvAppState.getCurrent(), projDest);

        final double dRadius = itemSphere.getRadius(bInLocal);

        // The plane's center and normal are converted into the sphere's project, so both shapes
        // share one frame.
        final Points.Point3d pPlanePoint = RvProjectManager.getPoint(new Points.Point3d(itemPlane.getCenter()), itemPlane.getRelatedProject(), projDest);
        final Vectors.Vector3d n = RvProjectManager.getVector(itemPlane.getNormal(), itemPlane.getRelatedProject(), projDest);

        final Points.Point3f cf = itemSphere.getCenter();
        final Points.Point3d c = new Points.Point3d(cf);
        final Points.Point3d p = new Points.Point3d();
        // The code uses the returned d as the signed distance from the sphere center to the plane
        // along n.
        final double d = RvUtilGeom.intersectionDroitePlan(pPlanePoint.x, pPlanePoint.y, pPlanePoint.z, n.x, n.y, n.z, c.x, c.y, c.z, n.x, n.y, n.z, p);

        // A plane that only touches or misses the sphere produces an empty array rather than null,
        // so no caps are created.
        if (Math.abs(d) >= dRadius) return new RvPortionSphereItem[0];

        // Example: radius 5 and d 3 give a cap radius of sqrt(25 - 9) = 4. The heights are then 8
        // for the first cap and 2 for the second.
        final double dRadiusCap = Math.sqrt(dRadius * dRadius - d * d);

        float fDir = 1; // Go in both directions
        for (int i = 0; i < 2; i++) {
            vPortionSpheres[i].setHeight((float) (dRadius + d * fDir), bInLocal);
            vPortionSpheres[i].setRadiusCap((float) dRadiusCap, bInLocal);
            vPortionSpheres[i].setRadiusSphere((float) dRadius, bInLocal);
            vPortionSpheres[i].name("Intersection" + (i + 1) + " " + itemSphere.getName() + " + " + itemPlane.getName(), false);
            final Points.Point3f cfi = new Points.Point3f(cf);
            final Vectors.Vector3f nf = new Vectors.Vector3f(n);
            // The cap center is the sphere center moved by d along n on the first pass and by -d
            // on the second.
            cfi.add(RvUtilGeom.scale(nf, ((float) d) * fDir));
            vPortionSpheres[i].setCenter_raw(cfi, true);
            // n is negated in place on each pass, so the first cap gets -n and the second gets +n.
            // After both passes n points in its original direction again.
            n.scale(-1);
            vPortionSpheres[i].setNormalAxis_DUM(n);
            fDir *= -1;
        }
        return vPortionSpheres;
    }

    @Override
    protected SequenceResult selectResult(Object result)
    {
        final RvSphereItem itemSphere = (RvSphereItem) m_vSelectedItems.get(0);
        // When caps were created, the source sphere is hidden before they are selected, so the caps
        // are visible in the view.
        if (itemSphere != null && result instanceof RvPortionSphereItem[] && ((RvPortionSphereItem[]) result).length > 0) itemSphere.setDrawnAll(false, true);
        return super.selectResult(result);
    }
}
