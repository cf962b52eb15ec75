package beltatra;
import algo.detection.RvAlgoCylinderDetection;
import algo.segmentation.RvVoxelGrid;

import app.appstate.RvAppState;
import app.appstate.RvFunctionPOC;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.de.RvTransientDataManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import deviation.RvDeviationAnalysisConfig;
import deviation.RvDeviationAnalysisHelper;
import java.util.ArrayList;
import java.util.List;

import notifications.IRvNotifProgress;
import notifications.RvNotificationsManager;
import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericTubeItem;
import gallerix.mesh.MeshAnalyzer;
import gallerix.snake.Snake;

import properties.PM_Helper;

import rv3D.NotNull;

import tag.object.RvClippingItem;
import tag.object.RvSegmentationItem;
import tag.object.RvSegmentationItemHelper;

import tasks.RvTask;
import tuples.Points;
import util.RvSystemDef;
import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvMenuItem;
import util.components.popup.RvMenuItemGroup;
import util.components.popup.RvPopupMenuHelper;
import util.components.popup.Separator;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.orga.Feature;
import view.gen.RvPanel;
import view.pov.RvPanelPointOfView;
import view.threed.RvPanel3D;

/**
 * @brief Management of the various kinds of contextual menus
 *
 */
public class ContextualMenuManager extends RvContextualMenuManager {

    /**
     * Returns null in site mode, so callers must handle a missing group. element must not be
     * empty: only its first entry is used for every sub-entry.
     */
    public static RvMenuItemGroup createEntriesCalcBestVisLoc(List<RvDEElement> element, Object fromThisComponent) {

        if (RvProjectManager.getCurrent().isModeSite()) {
            return null;
        }

        String iconPath = "icons/contextmenu/localize_optimize.png";
        RvMenuItemGroup mgLocalize = RvPopupMenuHelper.createGroup(
                new RvTranslation("ContextualMenuManager.ttc.bestLocator_Optimize"), iconPath);

        List<IRvMenuItem> subMenuItems = new ArrayList<>();
        // calc in default displays
        boolean isdefaultMenu = !(getSourcePanel(fromThisComponent) instanceof RvPanelPointOfView);
        boolean bforced = false;
        IRvMenuItem mi = menuCalculateBestLocator(element.get(0), bforced, isdefaultMenu);
        if (mi != null) {
            subMenuItems.add(mi);
        }
        // force calc in all views
        bforced = true;
        mi = menuCalculateBestLocator(element.get(0), bforced, false);
        if (mi != null) {
            subMenuItems.add(mi);
        }
        // clear best locator
        mi = menuClearBestLocator(element.get(0));
        if (mi != null) {
            subMenuItems.add(mi);
        }
        // assign best locator
        mi = menuAssignBestLocator(element.get(0), fromThisComponent);
        if (mi != null) {
            subMenuItems.add(mi);
        }
        mgLocalize.add(subMenuItems);
 
        return mgLocalize;
    }

    
   
    /**
     * Does nothing for locked elements and for protected system groups; otherwise it adds a group
     * or item delete entry depending on the runtime type.
     */
    private void createDeleteMenuEntry(@NotNull RvDEElement element, 
            List<IRvMenuItem> contextualMenuItems, boolean permanentDeletion) {

        // Java binds && tighter than ||, so this returns either for a locked element outside the
        // recycle bin that is not under ImportedFiles (depth < 0), or for any element nested
        // deeper than one level under ImportedFiles, whatever its lock state.
        if (element.isLocked() && !element.isInRecycleBin()
                && element.systemGroupDepth(RvSystemDef.SystemGroup.ImportedFiles) < 0
                || element.systemGroupDepth(RvSystemDef.SystemGroup.ImportedFiles) > 1) {

            return;

        } else if (element instanceof RvDEItemGroup group) {

            // The AutoloadFiles system group itself, and any group at depth greater than zero
            // beneath it, never get a delete entry.
            if (group.getSystemGroupId() == RvSystemDef.SystemGroup.AutoloadFiles.id()
                    || group.systemGroupDepth(RvSystemDef.SystemGroup.AutoloadFiles) > 0) {
                return;
            }

            createDeleteSingleGroupSelectionMenuEntry(group, contextualMenuItems, permanentDeletion);

        } else if (element instanceof RvDEItem it) {

            // Items get the lock check again on their own: the first condition only rejects locked
            // items outside ImportedFiles, so a locked item directly inside ImportedFiles reaches
            // this point and is stopped here.
            if (element.isLocked() && !element.isInRecycleBin()) {
                return;
            }

            createDeleteSingleItemSelectionMenuEntry(it, contextualMenuItems, permanentDeletion);

        }

    }
    
    /**
     * Will retrieve the menu entry to delete a group and it's children (or entire hierarchy)
     *
     * @param group the group to delete
     * @param contextualMenuItems the menu in which the delete group is added as a menu entry
     * @param permanentDeletion if true, no entry to delete only the group content is added
     */
    private static void createDeleteSingleGroupSelectionMenuEntry(@NotNull RvDEItemGroup group, 
            List<IRvMenuItem> contextualMenuItems, boolean permanentDeletion) {

        // A default group with no children and no related items gets no entries at all, so the
        // menu may come back unchanged.
        if (group.isDefaultGroup() && !group.hasChildren() && !group.hasRelatedItems()) {
            return; // empty default groups are not deleted
        }
        // The list is built once, when the menu opens, and the lambda captures it; deletion runs
        // on this snapshot, not on the group's state at click time.
        List<RvDEItemGroup> groupsToDelete = new ArrayList<>();
        groupsToDelete.add(group);
        RvMenuItem menuItem = new RvMenuItem(new RvTranslation("ContextualMenuManager.ttc.deleteGroup"), false,
                "icons/contextmenu/pouby.png", () -> PM_Helper.deleteLockedElements(
                        groupsToDelete, new ArrayList<>()));
        contextualMenuItems.add(menuItem);

        // ************************************** Delete Group content
        if ((group.hasChildren() || group.hasRelatedItems()) && !permanentDeletion) {

            List<RvDEItemGroup> groupsContentToDelete = new ArrayList<>();
            // Children are collected now, when the menu is built, so children added after the menu
            // opens are not part of the deletion.
            group.forAllChildren(child -> groupsContentToDelete.add(child));
            menuItem = new RvMenuItem(new RvTranslation("ContextualMenuManager.ttc.deleteGroupContent"), false,
                    "icons/contextmenu/pouby.png", () -> PM_Helper.deleteLockedElements(
                            groupsContentToDelete, group.safeItemList()));
            contextualMenuItems.add(menuItem);
        }

    }
    
    /**
     * Will retrieve the menu entry to delete an item, or its selected vertex
     *
     * @param item the item to delete
     * @param contextualMenuItems the menu in which the delete entry is added
     * @param isDeletion if true, the item is deleted directly instead of being moved to the trash
     */
    private static void createDeleteSingleItemSelectionMenuEntry(
            @NotNull RvDEItem item, List<IRvMenuItem> contextualMenuItems, boolean isDeletion) {

        String iconPath = "icons/contextmenu/pouby.png";
        String itemText;
        boolean isDeleteVertex = false;
        // -1 means no vertex is selected; the item must also allow vertex removal, otherwise the
        // entry falls back to deleting the whole item.
        if (item.selectedVertexIndex() != -1 && item.allowsVertexInsertionOrDeletion()
                && item.canDeleteVertex()) {
            itemText = "ContextualMenuManager.ttc.deleteVertex";
            isDeleteVertex = true;  // means a vertex is selected
        } else {
            itemText = "ContextualMenuManager.ttc.delete";
        }
        
        // Vertex deletion and clipping items skip the trash and are deleted directly, even when
        // isDeletion is false.
        boolean canDeleteDirectely = isDeletion || isDeleteVertex || item instanceof RvClippingItem;
        Runnable r = canDeleteDirectely ? () -> RvAppState.getCurrent().deleteItemSelection(item)
                : () -> RvAppState.getCurrent().moveItemToTrash(item);
        RvMenuItem menuItem = new RvMenuItem(itemText, iconPath, r);
        RvPopupMenuHelper.addSection(contextualMenuItems, menuItem);

    }
    
    private IRvMenuItem createDisplaceMenuEntry(RvDEItem item) {
        
        // Offered only for items RvSegmentationItem accepts and never while in create mode;
        // returns null otherwise.
        if(!RvSegmentationItem.accepts(item) || getAppState().createMode()) {
            return null;
        }
        
        RvTranslation rvText = new RvTranslation("PM_RvDEItem.ttc.pointcloudDisplace");
        
        // creates a copy of the item and adds it to the DE
        Runnable r = () -> {
            // notification
            RvNotificationsManager notifManager = getAppState().getNotificationManager();
            // The notification starts at 0% and is set to 100% whether or not the copy succeeded;
            // the text is what tells failure from success.
            IRvNotifProgress notif = (IRvNotifProgress) notifManager.createAndAddNotification(
                    RvTranslation.getString("RvAppState.ttc.inProgress"), 0);
            notif.setTitle(RvTranslation.getString("RvSegmentationItem.ttc.create.title"));
            
            RvSegmentationItem itemNew = RvSegmentationItemHelper.copyAndCreateFromAndAddToDEAndSelect(item);
            
            // notification
            String text = itemNew == null ? RvTranslation.getString("RvSegmentationItem.ttc.failed")
                    : RvTranslation.getString("RvSegmentationItem.ttc.success", itemNew.name());
            notif.setText(text);
            notif.setPercent(100f);
        };
    
        return  new RvMenuItem(rvText, 
                "icons/contextmenu/cloud.png", r).advanced();
        
    }
    
    // ======================================================================
    // =========================== GSN =====================================
    // ======================================================================
    private void createManagerMenuEntries(RvDEItem item, List<IRvMenuItem> contextualMenuItems) {
        createPublishSS3dEntry(item, contextualMenuItems);
    }
    /**
     * Nothing is published for a missing group, outside editor mode, or for default and system
     * groups.
     */
    private void createManagerMenuEntries(RvGroupStructureNode gsnode, List<IRvMenuItem> contextualMenuItems) {
        RvDEItemGroup group = gsnode.getItemGroup();
        if (group == null || !getAppState().getEditorMode() || group.isDefaultGroup()
                || group.isSystemGroup()) {
            return;
        }
        createPublishSS3dEntry(group, contextualMenuItems);
    }
    private void createPublishSS3dEntry(RvDEElement el, List<IRvMenuItem> contextualMenuItems) {
        // The separator is added together with the entry, so the menu only gets it when the
        // publish entry is present.
        if (el == null || !getAppState().getEditorMode()) {
            return;
        }
        RvTranslation tr = new RvTranslation("ContextualMenuManager.ttc.pubAutoload");
        Runnable r = () -> {
            RvProject proj = el.getRelatedProject();
            if (proj == null) {
                return;
            }
            RvTransientDataManager man = proj.getTransientDataManager();

            IRvNotifProgress notif = (IRvNotifProgress) getAppState().getNotificationManager().createAndAddNotification(
                    RvTranslation.getString("RvAppState.ttc.inProgress"), 0);
            notif.setTitle(tr.toString());
            // finish() and the structure-modified event run even when publishing fails; only a
            // success leads to the offer to delete the source element.
            boolean bSuccess = man.publishTo3dSiteStructure(el, notif);
            notif.finish();
            proj.getRelatedSiteStructure().fireEventStructureModified();

            if (bSuccess) {
                getAppState().askToDeleteElement(el);
            }
        };
        IRvMenuItem menuItem = new RvMenuItem(tr, r);
        contextualMenuItems.add(menuItem);
        contextualMenuItems.add(new Separator(true));
    }

    
    // ======================================================================
    // =========================== MESH =====================================
    // ======================================================================

    private IRvMenuItem createPOCMenuEntries(RvDEItem item) {
        // The whole POC group is hidden unless either POC features or debug mode is available;
        // returns null otherwise.
        if (!Feature.POCFeatures.isAvailable() && !Feature.DebugMode.isAvailable()) {
            return null;
        }

        List<IRvMenuItem> subMenuItems = new ArrayList<>();

        // ******************************
        // Locate in secondary view item
        // ******************************
        if (getAppState().canDisplay3DPanel()) {

            // TODO: Make panel key static somewhere (try not to hardcode this)
            String view3D_key_second = "SECONDARY_3D_VIEW";
            RvPanel panelSecond = getAppState().getPanelByCustomKey(view3D_key_second);

            if (panelSecond != null) { // Has secondary view

                String itemText = "Localiser dans la vue 3D secondaire";
                String iconPath = "icons/contextmenu/locate_3D.png";
                Runnable r = () -> {
                    // The cast assumes the panel registered under this key is a 3D panel; any
                    // other panel type throws at click time.
                    RvPanel3D panel3D = (RvPanel3D) panelSecond;
                    getAppState().locateItemOn3DView(item, panel3D, null);
                };
                RvMenuItem menuItem = new RvMenuItem(itemText, iconPath, r);
                subMenuItems.add(menuItem);
            }

            // The separator is added whenever a 3D panel can be shown, even if no secondary view
            // exists and so no locate entry comes before it.
            subMenuItems.add(new Separator());
        }

        float overridenTransparency = item.overridenTransparency();
        // -1 means no transparency override. The entry toggles: from -1 it sets 0.3
        // (semi-transparent), otherwise it sets -1 to restore the solid rendering.
        String itemText = overridenTransparency == -1 ? 
            RvTranslation.getString("ContextualMenuManager.renduSemiTransparent") 
            : RvTranslation.getString("ContextualMenuManager.renduPlein");
        float newOverridenTransparency = overridenTransparency == -1 ? 0.3f : -1f;
        Runnable r = () -> item.setTransparency(newOverridenTransparency, true);

        RvMenuItem menuitem = createPopuMenuItem(itemText, "noicon.png", true, false, r);
        subMenuItems.add(menuitem);

        RvTranslation tr = !item.isDistanceAutoCheck() ? 
                new RvTranslation("ContextualMenuManager.activerControleDeDistances") 
                : new RvTranslation("ContextualMenuManager.desactiverControleDeDistances");
        Runnable r1 = () -> item.setDistanceAutoCheck_DUM(!item.isDistanceAutoCheck());
        RvMenuItem menuitem1 = createPopuMenuItem(tr, "noicon.png", true, false, r1);
        subMenuItems.add(menuitem1);

        // ======================================================================
        // ======================= transformations globales =====================
        // ======================================================================        
        if (!item.isLocked()) {

            String itemText1 = "ContextualMenuManager.ttc.transform";
            Runnable r2 = () -> launchTransformEditor(item, item.getRelatedProject());
            RvMenuItem menuitem2 = new RvMenuItem(itemText1,
                    "icons/toolbar/translation.png", r2);
            subMenuItems.add(menuitem2);
        }

        // ======================================================================
        // ========================= mesh texture/maillage ======================
        // ======================================================================        
        if (!item.isPointLike()) {

            RvTranslation itemText1 = new RvTranslation("ContextualMenuManager.ttc.createTexturedMesh");
            Runnable r2 = () -> RvFunctionPOC.createTexturedMesh(item);
            RvMenuItem menuitem2 = new RvMenuItem(itemText1, "icons/toolbar/POC.png",
                    r2);
            subMenuItems.add(menuitem2);
        }

        // ======================================================================
        // =================================== voxelisation =====================
        // ======================================================================        
        if (!item.isPointLike()) {

            RvTranslation itemText1 = new RvTranslation("ContextualMenuManager.ttc.voxellizeMe");
            Runnable r2 = () -> {
                // create grid voxel
                double voxelSize = 0.05;
                RvVoxelGrid voxelGrid = item.getVoxelGrid(voxelSize);
                if (voxelGrid != null) {
                    RvDEItem voxelGridRep = voxelGrid.getRepresentation(null);
                    // The representation gets the item's name plus "_Voxels" and the same 3D, POV
                    // and top view visibility as the source item.
                    voxelGridRep.name(item.name() + "_Voxels", false);
                    voxelGridRep.introduceToDE(item.getRelatedDE().getActiveGroup(true), null, item.isDrawnOn3DView(), item.isDrawnOnPovView(), item.isDrawnOnTopView(), true);
                }
            };
            RvMenuItem menuitem2 = new RvMenuItem(itemText1, "icons/toolbar/POC.png",
                    r2);
            subMenuItems.add(menuitem2);
        }

        // ======================================================================
        // ============================ deviation =============================
        // ======================================================================    
        if (!item.isPointLike() && !item.isDeviationAnalysisResult()) {

            RvTranslation itemText1 = new RvTranslation("ContextualMenuManager.ttc.doDeviationAnalysis");
            Runnable r2 = () -> {
                RvTask task = RvDeviationAnalysisHelper.createDeviationAnalysisTask(item,
                        RvDeviationAnalysisConfig.precision,
                        RvDeviationAnalysisConfig.deviationTolerance,
                        RvDeviationAnalysisConfig.deviationLimit);
                if (task != null) {
                    task.execute();
                }
            };
            RvMenuItem menuitem2 = new RvMenuItem(itemText1, "icons/toolbar/POC.png",
                    r2);
            subMenuItems.add(menuitem2);
        }

        // ======================================================================
        // ============================ bounding box ============================
        // ======================================================================        
        RvTranslation itemText1 = new RvTranslation("ContextualMenuManager.ttc.createBox");
        Runnable r2 = () -> {
            RvCartesianSystem cart = RvSelectionManager.getCartesianFromCurrentSystemToData(item.getRelatedProject());
            // The box is expressed in the current system converted to data coordinates, so its
            // orientation follows the active frame.
            RvGenericBoxItem box = item.getBox(cart);
            box.name("box_" + item.name(), false);
            box.introduceToDE(item.getRelatedDE().getActiveGroup(true), null, item.isDrawnOn3DView(), item.isDrawnOnPovView(), item.isDrawnOnTopView(), true);
        };
        RvMenuItem menuitem2 = new RvMenuItem(itemText1, "icons/toolbar/POC.png",
                r2);
        subMenuItems.add(menuitem2);

        // ======================================================================
        // ===== créer une courbe à partir d'un tuyau
        // ======================================================================        
        if (item instanceof RvGenericTubeItem tube) {

            if (!tube.getWithElbows()) {

                // Distance tolerance 0.03, which is 3 cm when the unit is metres. The curve
                // analysis is offered only for tubes without elbows.
                double toleranceEcartDistance = 0.03; // 3 cm

                RvTranslation itemText2 = new RvTranslation("ContextualMenuManager.ttc.analyzeCurveOnTube");
                Runnable r3 = () -> Snake.POC_ANALYZE_CURVE((RvGenericTubeItem) item, toleranceEcartDistance);
                RvMenuItem menuitem3 = new RvMenuItem(itemText2, "icons/toolbar/POC.png",
                        r3);
                subMenuItems.add(menuitem3);
            }

            // simplification du tube
            if (!item.isLocked()) {

                RvTranslation itemText2 = new RvTranslation("ContextualMenuManager.ttc.simplifyTube");
                Runnable r3 = () -> {
                    // The tolerance is relative to the tube radius: with a 0.1 radius, 0.2 gives a
                    // 0.02 distance tolerance.
                    double distanceToleranceRatioWrtRadius = 0.2;  // 20% du rayon
                    tube.simplify(distanceToleranceRatioWrtRadius, true);
                };
                RvMenuItem menuitem3 = new RvMenuItem(itemText2, "icons/toolbar/POC.png",
                        r3);
                subMenuItems.add(menuitem3);
            }

        }

        // ======================================================================
        // ====================== conversion d'un cylindre en tuyau =============
        // ======================================================================
        if (item instanceof RvGenericCylinderItem cyl && !item.isLocked()) {

            RvTranslation itemText2 = new RvTranslation("ContextualMenuManager.ttc.transform_to_pipe");
            Runnable r3 = () -> {
                // crée un tube à partir du cylindre cyl et le remplace dans la DE
                RvGenericTubeItem pipe = new RvGenericTubeItem(null, item.getRelatedProject());
                List<Points.Point3f> vertices = new ArrayList<>();
                vertices.add(cyl.getCenter(0, false));
                vertices.add(cyl.getCenter(1, false));
                pipe.setGeometry_DUM(vertices, cyl.getRadius(false));
                pipe.doneCreating_DUM();
                RvLineItem.replaceWith(cyl, pipe, true, true);
            };
            RvMenuItem menuitem3 = new RvMenuItem(itemText2, "noicon.png",
                    r3);
            subMenuItems.add(menuitem3);
        }

        // ======================================================================
        // ====================== detection de tuyaux ===========================
        // ======================================================================
        if (item.isPointLike()) {

            String iconPath = "icons/contextmenu/piping_detect.png";
            RvProject project = item.getRelatedProject();
            String itemTextkey = "ContextualMenuManager.pipingDetect";
            // Detection starts from the centre of the point-like item with propagation, on-the-fly
            // DE updates and verbose output turned on; a null result adds no entry.
            RvMenuItem menuItem = detectionMenuItem(1,
                    new RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters()
                            .tryToPropagate(true).updateDEOnTheFly(true)
                            .verbose(true), itemTextkey, iconPath, new Points.Point3d(item.getCenter()),
                    null, null, null, project);
            if (menuItem != null) {
                subMenuItems.add(menuItem);
            }
        }

        // ======================================================================
        // ====================== analyse du mesh ===============================
        List<IRvMenuItem> meshAnalyzeMenuItems = MeshAnalyzer.createMenu(item, getCore().getFrame());
        if (!RvUtil.isNullOrEmpty(meshAnalyzeMenuItems)) {
            subMenuItems.addAll(meshAnalyzeMenuItems);
        }

        // ======================== create group
        RvMenuItemGroup mgPOC = RvPopupMenuHelper.createGroup(
                new RvTranslation("ContextualMenuManager.pocFeatures"), "icons/toolbar/POC.png");

        // The 4D entry is appended after all other entries, so it sits last in the group.
        add4DModuleEntry(getAppStateMS(), item, subMenuItems);

        mgPOC.add(subMenuItems);
        // The group is always returned, even when it only contains the bounding box entry, and it
        // is flagged advanced.
        return mgPOC.advanced();
    }
    

}
