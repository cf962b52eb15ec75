/*
 * Builds the clipping entries of the context menus, along two paths. createMenuClipping fills a
 * submenu for a view panel: an intersection-mode toggle, a planar clip at the hovered point, a
 * half-space cut for 3D panels, and a reset. clippingMenuEntry adds isolate and exclude toggles
 * for a data-explorer item, plus a mode switch, all marked advanced. Every action is a Runnable
 * that runs only when its entry is chosen and works on the default clipping manager from
 * RvOctreeContext. Labels and target states are read when the menu is built, so each entry
 * reflects the clipping state at that moment.
 */
package beltatra;

import algo.IRvRegion;

import app.de.RvDE;
import app.deitem.RvDEItem;
import app.project.RvProject;
import app.project.RvProjectManager;

import demolition.ClippingContainer;
import demolition.RvClippingManager;

import io.project.IRvProject;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import object.obj3d.regions.RvHalfSpace;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;

import preferences.Translation;

import resource.RvDepthBuffer;

import rv3D.NotNull;

import tag.object.RvClippingItem;

import tuples.Points;
import tuples.Vectors;

import util.RvNonTranslation;
import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvMenuItem;
import util.components.popup.RvMenuItemGroup;
import util.components.popup.RvPopupMenuHelper;
import util.components.popup.Separator;
import util.components.popup.Toggle;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.orga.Feature;
import util.picking.RvPickPointInfo;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.threed.RvPanel3D;

import lorranix.RegionContainer;

/**
 * This class is used to generate the contextual menu items related to the clipping.
 * It is used to generate the contextual menu items on selected items, or on a 3D view.
 *
 */
public class ContextualMenuSegmentation {


    /**
     * Returns without adding anything when the project has no DE, no main campaign octree, or an
     * invalid octree bounding box. The box is fetched once here and captured by the planar-clip
     * action.
     */
    public static void createMenuClipping(@NotNull RvProject activeProject, RvPanel panel, Point pt, List<IRvMenuItem> contextualMenuItems, JFrame topFrame) {


       RvDE relatedDE = activeProject.getDE();
        if (relatedDE == null)
        {
            return ;
        }
        RvPointCloudOctree octree = activeProject.getMainCampaignOctree();
        if (octree == null)
            return ;

        final RvBoundingBox octreeBB = octree.getOctreeBoundingBox(true);
        if (!RvBoundingBox.isValid(octreeBB))
            return ;

        // The submenu order is: mode toggle, optional planar clip, separator, half-space entry (3D
        // panels only), separator, reset.
        List<IRvMenuItem> subMenuItems  = new ArrayList<>();
        toggleModeClipping(subMenuItems);
        // An explicit pt takes priority over the live mouse position. If both are null, no hovered
        // point is picked and the planar-clip entry is left out.
        Point mousePos = pt!=null ? pt : panel.getMousePosition();

        // The pick returns a point in the common coordinate system, or null when no cloud point
        // lies under the cursor.
        RvPickPointInfo recordHoveredInCommonSystem = mousePos == null ? null : panel.getHoveredPointOfTheCloud(mousePos.x, mousePos.y,
                RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, false, 0, true);
        var pointHoveredInCommonSystem = (recordHoveredInCommonSystem != null ? recordHoveredInCommonSystem.getPoint() : null);

        if (pointHoveredInCommonSystem != null) {
            // runPlanarClipping takes its pivot in the data system, so the hovered point is
            // converted with the active project before the lambda captures it.
            Points.Point3d pivotInDataSys = IRvProject.common2Data(pointHoveredInCommonSystem, activeProject);


            // This is a fixed value captured by the lambda below and passed to runPlanarClipping
            // along with the pivot.
            double clippingHalfThickness = 0.2;


            // The clip is computed only when the entry is chosen. An informational dialog appears
            // only when topFrame is non-null and the returned item is null or not valid; otherwise
            // a failure shows nothing.
            Runnable r = () -> {
                final RvClippingItem clippingItem = RvOctreeContext.runPlanarClipping(activeProject, octreeBB,  pivotInDataSys, clippingHalfThickness);
                if (topFrame != null && (clippingItem == null || !clippingItem.isValid())) {
                    JOptionPane.showMessageDialog(topFrame, "Clipping plan", "Aucun plan trouv\u00e9 \u00e0 cet endroit !", JOptionPane.INFORMATION_MESSAGE);
                }
            };
            subMenuItems.add(new RvMenuItem(new RvTranslation("Clipping plan"), "icons/toolbar/POC.png", r));

        }


        subMenuItems.add(new Separator());



        // The half-space entry is offered only for 3D panels. It is built with the main project
        // from RvProjectManager, not with activeProject.
        if (panel instanceof RvPanel3D panel3D) {
            createHalfSpace(panel3D, subMenuItems, RvProjectManager.getCurrent().getMainProject());
        }

        subMenuItems.add(new Separator());


        resetClipping(subMenuItems);

        if (RvUtil.isNullOrEmpty(subMenuItems)) {
            return;
        }

        // The whole submenu is wrapped in one group, and a separator follows it in the caller's
        // list.
        RvMenuItemGroup pocMenuGroup = RvPopupMenuHelper.createGroup(new RvTranslation("ContextualMenuManager.segmentation-clipping"), "icons/toolbar/POC.png");
        pocMenuGroup.add(subMenuItems);
        contextualMenuItems.add(pocMenuGroup);
        contextualMenuItems.add(new Separator());
    }

    /**
     * Handles visibility management/clipping features for a generic item managed in a DE (data explorer view).
     *
     * @param item
     * @param contextualMenuItems
     * @return true if section "clipping" created in the menu.
     */
    public static boolean clippingMenuEntry(@NotNull RvDEItem item, List<IRvMenuItem> contextualMenuItems) {

        // Returns false, adding nothing, when the item cannot be clipped or the current project
        // has no point-cloud octrees.
        if (!item.canClip()
            || !RvProjectManager.getCurrent().hasPointCloudOctrees(true))
            return false;

        final RvClippingManager manClipping = RvOctreeContext.getDefaultClippingMan();

        // Only the item's first container is examined. Clipping is offered when that container is
        // a ClippingContainer or when there is none; any other RegionContainer type makes the
        // method return false.
        final RegionContainer cont = manClipping.getFirstContainer(item);
        boolean isClipping = (cont instanceof ClippingContainer);

        boolean bAllowClipping = (isClipping || cont == null);
        if (!bAllowClipping)
            return false;

        // A null contClip means no container; both helpers treat it as state NONE.
        final ClippingContainer contClip = isClipping ? (ClippingContainer) cont : null;

        final List<IRvMenuItem> advancedEntries = new ArrayList<>();

        addEntryIsolatePointCloud(item, advancedEntries, manClipping, contClip);

        addEntryExcludePointCloud(item, advancedEntries, manClipping, contClip);


        // The intersection-mode switch is offered only when the item already has a clipping
        // container.
        if (isClipping) {
            addEntryClippingIntersect(advancedEntries, manClipping);
        }

        if (advancedEntries.isEmpty()) {
            return false;
        }

        // Every entry is flagged advanced before the list is added to the menu as one section.
        for (var advancedEntry : advancedEntries) {
            advancedEntry.setAdvanced(true);
        }

        RvPopupMenuHelper.addSection(contextualMenuItems, advancedEntries);
        return true;
    }

    /**
     * Adds entry for PC clipping type. Applied both for elements in 3D view and elements in project tree (DE).
     * @param item
     * @param contextualMenuItems
     * @param clippingMan
     * @param clippingContainer
     */
    private static void addEntryIsolatePointCloud(RvDEItem item, List<IRvMenuItem> contextualMenuItems,
            RvClippingManager clippingMan, ClippingContainer clippingContainer) {


        //NB: item may be a RvClippingItem with state EXCLUDE, avoid menu to propose isolate in that case.

        if (item instanceof RvClippingItem clipItem
            && clipItem.getStateSource() == RvClippingManager.ClippingState.EXCLUDE
        )
            return;

        // The toggle works on the stored state. NONE or EXCLUDE leads to ISOLATE, and ISOLATE
        // leads to NONE. For example, a container in EXCLUDE gets the isolate caption, and
        // choosing it sets ISOLATE.
        RvClippingManager.ClippingState eStateOld = (clippingContainer == null ? RvClippingManager.ClippingState.NONE : clippingContainer.getClipping());
        RvClippingManager.ClippingState eStateNew = (eStateOld != RvClippingManager.ClippingState.ISOLATE) ? RvClippingManager.ClippingState.ISOLATE : RvClippingManager.ClippingState.NONE;

        Translation.getString("DF_TreeGroupView.ttc.0");
        RvTranslation strCaption = new RvTranslation((eStateOld != RvClippingManager.ClippingState.ISOLATE)
                ? "ContextualMenuManager.ttc.clippingIsolate" : "ContextualMenuManager.ttc.clippingStopIsolate");

        String strIcon = (eStateOld != RvClippingManager.ClippingState.ISOLATE)
            ? "icons/contextmenu/cloudIsolate.png"
            : "icons/contextmenu/cloudIsolate.png";

        // eStateNew is fixed when the menu is built, so the action applies that state even if
        // clipping changed before the click.
        Runnable runIsolate = () -> RvOctreeContext.setClipping(item, eStateNew);

        IRvMenuItem menuItemIsolate = new RvMenuItem(strCaption, strIcon, runIsolate);
        contextualMenuItems.add(menuItemIsolate);
    }


    /**
     * Adds entry menu for PC exclude type clipping. Applied both for elements in 3D view and elements in project tree (DE).
     * @param item
     * @param contextualMenuItems
     * @param clipManager
     * @param clipContainer
     */
    private static void addEntryExcludePointCloud(RvDEItem item, List<IRvMenuItem> contextualMenuItems,
        RvClippingManager clipManager, ClippingContainer clipContainer)
    {

        //NB: item may be a RvClippingItem with state ISOLATE, avoid menu to propose exclude in that case.
        if (item instanceof RvClippingItem clipItem
            && clipItem.getStateSource() == RvClippingManager.ClippingState.ISOLATE
        )
            return;

        // Mirrors the isolate logic. NONE or ISOLATE leads to EXCLUDE, and EXCLUDE leads to NONE;
        // the caption switches to the stop-exclude text when the state is already EXCLUDE.
        RvClippingManager.ClippingState eStateOld = (clipContainer == null ? RvClippingManager.ClippingState.NONE : clipContainer.getClipping());
        RvClippingManager.ClippingState eStateNew = (eStateOld != RvClippingManager.ClippingState.EXCLUDE)
                ? RvClippingManager.ClippingState.EXCLUDE : RvClippingManager.ClippingState.NONE;

        RvTranslation strCaption = new RvTranslation((eStateOld != RvClippingManager.ClippingState.EXCLUDE)
                ? "ContextualMenuManager.ttc.clippingExclude" : "ContextualMenuManager.ttc.clippingStopExclude");

        String strIcon = (eStateOld != RvClippingManager.ClippingState.EXCLUDE)
                ? "icons/contextmenu/cloudExclude.png"
                : "icons/contextmenu/cloudExclude.png";


        // Like the isolate action, this applies the state captured at build time through
        // RvOctreeContext.setClipping.
        Runnable runExclude = () -> {
            RvOctreeContext.setClipping(item, eStateNew);
        };

        IRvMenuItem menuItemExclude = new RvMenuItem(strCaption, strIcon, runExclude);
        contextualMenuItems.add(menuItemExclude);
    }


    /**
     * The toggle's boolean maps true to UNION and false to INTERSECTION. Its current value is read
     * from the manager by the supplier whenever the Toggle asks, not when the menu is built.
     */
    private static void toggleModeClipping(List<IRvMenuItem> subMenuItems) {
        final RvClippingManager manClipping = RvOctreeContext.getDefaultClippingMan();
        Consumer<Boolean> toggleAction = newMode -> manClipping.setIntersectionMode(
                Boolean.TRUE.equals(newMode) ? IRvRegion.IntersectMode.UNION : IRvRegion.IntersectMode.INTERSECTION);
        Supplier<Boolean> currentValue = () -> manClipping.getIntersectionMode() == IRvRegion.IntersectMode.UNION;
        // Both labels are assembled from translated fragments and the mode names, and wrapped in
        // RvNonTranslation so they are not translated again.
        Toggle toggleIntersectMode = Toggle.createToggle(new RvNonTranslation(RvTranslation.getString("ContextualMenuManager.pocMode") + IRvRegion.IntersectMode.UNION + Translation.getString("ContextualMenuManager.passerA") + IRvRegion.IntersectMode.INTERSECTION),
                new RvNonTranslation(RvTranslation.getString("ContextualMenuManager.pocMode") + IRvRegion.IntersectMode.INTERSECTION + Translation.getString("ContextualMenuManager.passerA") + IRvRegion.IntersectMode.UNION),
                toggleAction, currentValue);

        subMenuItems.add(toggleIntersectMode.setCheckType(Toggle.Types.NONE));
    }

    private static void createHalfSpace(RvPanel3D panel3D, List<IRvMenuItem> subMenuItems, IRvProject project) {
        RvMenuItem halfSpaceMenuItem = halfSpaceMenuEntry(panel3D, project);
        subMenuItems.add(halfSpaceMenuItem);
    }

    //reset clipping
    private static void resetClipping(List<IRvMenuItem> subMenuItems) {

        // Reset clears every region in the default clipping manager, not only the regions tied to
        // this panel or project.
        RvTranslation tr = new RvTranslation("ContextualMenuManager.resetClipping");
        Runnable r = () -> RvOctreeContext.getDefaultClippingMan().removeAll();

        subMenuItems.add(new RvMenuItem(tr, false, "icons/toolbar/POC.png", r));
    }

    /**
     * Returns null when the CloudSegmentation feature is unavailable. Otherwise it returns an
     * entry whose action creates a half-space from the current camera.
     */
    private static RvMenuItem halfSpaceMenuEntry(RvPanel3D currentPanel, IRvProject project) {
        if (!Feature.CloudSegmentation.isAvailable())
            return null;
        final RvClippingManager manClipping = RvOctreeContext.getDefaultClippingMan();
        final Runnable rHalfSpace = () -> {
            try {
                var direction = new Vectors.Vector3d();
                var eye = new Points.Point3d();
                Vectors.Vector3d up = null;
                RvCanvas3D canvas = currentPanel.canvas();
                // getLookAtParameters fills direction and eye in place; up is passed as null.
                canvas.getLookAtParameters(direction, eye, up, project);
                // RvUtilGeom.additionne combines eye, direction and 10.0 into the half-space
                // origin. It must run before the negation so that the origin uses the unreversed
                // view direction.
                var origin = RvUtilGeom.additionne(eye, direction, 10.0);
                direction.negate();
                // The half-space is built from that origin and the reversed view direction, then
                // registered with the manager as a new clipping container of the project.
                RvHalfSpace hs = new RvHalfSpace(origin, direction);

                manClipping.add(new ClippingContainer(hs, project));

            } catch (final Exception e) {
                Rvlog.logger.error(Rvlog.toString(e));
                Rvlog.logger.error("error in activate");
            }
        };
        return new RvMenuItem(new RvTranslation("ContextualMenuManager.createHalfSpace"), "icons/toolbar/POC.png", rHalfSpace);
    }

    /**
     * Create clipping intersect type.
     * @param tabMenu
     * @param clipMan
     */
    private static void addEntryClippingIntersect(List<IRvMenuItem> tabMenu, RvClippingManager clipMan) {

        // Offers a switch to the opposite mode: INTERSECTION leads to UNION, and any other mode
        // leads to INTERSECTION. The caption is built from both mode names around a translated
        // word, and the entry has an empty icon path.
        IRvRegion.IntersectMode mode = clipMan.getIntersectionMode();
        final IRvRegion.IntersectMode newMode = (mode == IRvRegion.IntersectMode.INTERSECTION ? IRvRegion.IntersectMode.UNION : IRvRegion.IntersectMode.INTERSECTION);

        final String strSwitch = mode + Translation.getString("ContextualMenuManager.switchTo") + newMode;

        Runnable runSwitch = () -> clipMan.setIntersectionMode(newMode);

        RvMenuItem menuItemSwitch = new RvMenuItem(new RvTranslation(strSwitch), "", runSwitch);
        tabMenu.add(menuItemSwitch);
    }
}
