package beltatra;

import algo.IRvElement4D;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import demolition.RvDemoManager;

import cysabex.DF_3DView;

import event.RvContextMenuEvent;
import inout.ImportImagePano;

import io.LocSourceType;
import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javafx.stage.FileChooser;

import main.MySurveyAppState;
import main.MySurvey_Core;

import object.misc.RvSnapshotItem;
import object.obj3d.volumes.RvGenericBoxItem;

import octree.RvOctreeContext;
import octree.RvPointCloudOctreeNode;

import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.my4DElement.animatedObject.RvMy4DAnimatedObjectHelper;
import pov.RvLocator;
import pov.panoramic.ErrorCodes;
import preferences.DemoPatternDialog;

import resource.RvDepthBuffer;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;

import tuples.Matrices;
import tuples.Points;
import util.IFileChooser;
import util.RvTranslation;
import util.browser.JFXFileChooser;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvMenuItem;
import util.components.popup.RvMenuTitleItem;
import util.components.popup.Separator;
import util.components.popup.Toggle;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.RvUtilClipboard;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.opencv.RvPathline;
import util.orga.Feature;
import util.picking.RvPickPointInfo;

import view.gen.RvCanvas3D;
import view.pov.RvPanelPointOfView;
import view.threed.RvPanel3D;

/**
 *
 * A class with popup menu management capacity.
 *
 */

public class ContextualMenuManager extends RvContextualMenuManager {
    /**
     * Shows the picked record's coordinates, plus the octree node's id and depth when the record's
     * user data is a point cloud node; a null pick gives the "no point" message.
     */
    protected String createHoveredCloudPointMenuMessage(RvPickPointInfo pi) {
        StringBuilder msg = new StringBuilder("");
        if (pi != null) {
            msg.append("Point trouvé :\n");
            msg.append("coordonnées motor: ").append(pi.getRecord().getXD()).append(" " + pi.getRecord().getYD() + " ");
            msg.append(pi.getRecord().getZD() + "\n");
            Object userData;
            if (pi.getRecord().getUserData() != null && ((userData = pi.getRecord().getUserData()) instanceof RvPointCloudOctreeNode)) {
                RvPointCloudOctreeNode hHoveredNode = (RvPointCloudOctreeNode) userData;
                msg.append("node id: " + hHoveredNode.getNodeIntegerGlobalId() + "\n");
                msg.append("node depth: " + hHoveredNode.getDepth());
            }
        } else {
            msg.append("Aucun point trouvé");
        }
        return msg.toString();
    }

    /**
     * Menu d'ajout pour la POC
     */
    private void addEntryPathLine(List<IRvMenuItem> subMenuItems){
        RvTranslation tr = new RvTranslation("Create pathline");
        subMenuItems.add(new RvMenuItem(tr, false, "icons/toolbar/POC.png", RvPathline::importFromMeshroom));
    }

    /**
     * Adds the demolition entries only when demolition editing is available and the demolition
     * manager frame is visible, and only for a point of view that has a locator. The export entry
     * appears only when preparing the demolition on that locator returns SUCCESS.
     */
    private void createDemolRefreshEntry(List<IRvMenuItem> contextualMenuItems, RvPanelPointOfView pov) {
        if(!Feature.DEMOL_EDIT.isAvailable() || !getCore().isDemoManFrameVisible())
            return;
        RvLocator loc = pov.locator();
        if (loc == null) return;
        addRefreshDemoView(contextualMenuItems, pov, loc);
        if (loc.prepareDemo() == ErrorCodes.SUCCESS)
            addExportStationMenu(contextualMenuItems, loc);
        // The separator is added only after at least the refresh entry, so an early return leaves
        // no separator behind.
        contextualMenuItems.add(new Separator());
    }

    @Reflect
    public List<IRvMenuItem> getContextualMenuItemsOrthoView(@NotNull RvContextMenuEvent e) {
        return getContextualMenuItemsOrthoView(e, null);
    }
    
    public List<IRvMenuItem> getContextualMenuItemsOrthoView(@NotNull RvContextMenuEvent e, @Nullable List<IRvMenuItem> contMenuItem) {
        // When no list is given, a new empty list is returned; nothing is added here.
        List<IRvMenuItem> contextualMenuItems = (contMenuItem != null) ? contMenuItem : new ArrayList<>();

        return contextualMenuItems;
    }

    protected void addExportStationMenu(List<IRvMenuItem> contextualMenuItems, RvLocator loc) {
        RvTranslation trText = new RvTranslation("RvDemoManager.exportLocator");
        Runnable r = RvDemoManager.getInstance().getRunnableDemoExport(loc, MySurveyAppState.getCurrent().getApplicationFrame());
        RvMenuItem menuitem = new RvMenuItem(trText,"Demolition/show_demolition", r);
        contextualMenuItems.add(menuitem);
    }

    protected void addRefreshDemoView(List<IRvMenuItem> contextualMenuItems, RvPanelPointOfView pov, RvLocator loc) {
        RvDemoManager hDemoMan = RvDemoManager.getInstance();
        boolean bDirty = loc.isDirtyDemo();
        RvTranslation trText = new RvTranslation("RvDemoManager.refreshPOV");
        Runnable r = createRefreshDemoViewRunnable(pov, hDemoMan);
        RvMenuItem menuitem = new RvMenuItem(trText,"Demolition/show_demolition", r);
        // The entry stays listed but is greyed out unless the locator's demolition view is dirty,
        // since then there is nothing to refresh.
        menuitem.setEnabled(bDirty);
        contextualMenuItems.add(menuitem);
    }

    /**
     * Turns auto preview on just for this one panel update so the refresh happens even when the
     * user switched it off. The earlier setting is put back afterwards so the user's choice is
     * kept.
     */
    protected Runnable createRefreshDemoViewRunnable(RvPanelPointOfView pov, RvDemoManager hDemoMan) {
        return () -> {
            boolean bBefore = hDemoMan.isAutoPreview();
            hDemoMan.setAutoPreview(true);
            hDemoMan.onUpdatePanel(pov, false);
            hDemoMan.setAutoPreview(bBefore);
        };
    }

    @Override
    public List<IRvMenuItem> getContextualMenuItems_RvPanel3D(@NotNull RvContextMenuEvent e) {
        return getContextualMenuItems_RvPanel3D(e, new ArrayList<IRvMenuItem>());
    }
    
    /**
     * Entries are appended to the list the caller passes in, in this order, and that same list is
     * returned.
     */
    public List<IRvMenuItem> getContextualMenuItems_RvPanel3D(@NotNull RvContextMenuEvent e, List<IRvMenuItem> contextualMenuItems) {
        RvProject activeProject = RvSelectionManager.getActiveProject();
        RvAppState appState = getAppState();
        RvPanel3D panel3D = (RvPanel3D) ((RvCanvas3D) e.component()).panel();
        Point mousePositionOnClick = e.mousePos();
        
        addView3DMenu(contextualMenuItems);
        
        // With no project open, only the display settings entry follows the title; all
        // project-based entries are skipped.
        if (appState.isNoProject()) {
            addDisplaySettingsMenu(contextualMenuItems);
        } else {
            addLocateIn2DViewMenu(contextualMenuItems);
            
            // The 360 locate entry is offered only when the project has at least one locator,
            // since otherwise no station could be chosen.
            if (!RvProjectManager.getCurrent().getAllLocatorsFlatList(true).isEmpty())
                addLocateIn360viewMenu(appState, panel3D, mousePositionOnClick, contextualMenuItems);
            
            addToogleCloudMenu(panel3D, contextualMenuItems);
            getContextualMenuItems_RvPanel(activeProject, e, contextualMenuItems);

            addLocatorFromPointCloudMenu(e, panel3D, contextualMenuItems);
            
            addAnimatedObjectsMenu(activeProject, panel3D, contextualMenuItems);
            addInfoScenegraphMenu(appState, panel3D, contextualMenuItems);

        }
        
        return contextualMenuItems;
    }

    private void addDisplaySettingsMenu(List<IRvMenuItem> contextualMenuItems) {
        DF_3DView[] df3DView = MySurveyAppState.getCurrent().getCore().getViews3D();
        // With no 3D view there is nothing to set up, so a warning is logged and no entry is
        // added. The settings dialog is always opened on the first view.
        if (RvUtil.isNullOrEmpty(df3DView)) {
            Rvlog.warnf("No 3D View available.");
            return;
        }

        RvTranslation itemText = new RvTranslation("DF_3DView.ttc.8");
        String iconPath = "icons/menus/params.png";
        Runnable r = df3DView[0]::openParamaterDialog;
        RvMenuItem menuItem = new RvMenuItem(itemText, iconPath, r);
        contextualMenuItems.add(menuItem);
    }

    protected void addInfoScenegraphMenu(RvAppState appState, RvPanel3D panel3D, List<IRvMenuItem> contextualMenuItems) {
        if (Feature.DebugMode.isAvailable()) {
            Runnable r = () -> appState.displayScenegraphDetails(panel3D);
            IRvMenuItem menuItem = new RvMenuItem(new RvTranslation("ContextualMenuManager.infoScenegraph"), r);
            contextualMenuItems.add(menuItem);
        }
    }

    protected void addToogleCloudMenu(RvPanel3D panel3D, List<IRvMenuItem> contextualMenuItems) {
        if (RvProjectManager.getCurrent().isVisitingModeAvailable()) {
            Consumer<Boolean> whatToDoWhenToggled = b -> panel3D.doDisplayMainCampaignPointClouds(b);
            java.util.function.Supplier<Boolean> howToGetCurrentStatus = panel3D::isSomeMainCampaignPointCloudsDisplayed;
            Toggle toggleDisplayOctree = Toggle.createToggle(new RvTranslation("RvActionPanel.ttc.toggleCloudOff"), new RvTranslation("RvActionPanel.ttc.toggleCloudOn"), whatToDoWhenToggled, howToGetCurrentStatus);
            contextualMenuItems.add(toggleDisplayOctree);
            contextualMenuItems.add(new Separator());
        }
    }

    protected void addLocatorFromPointCloudMenu(RvContextMenuEvent e, RvPanel3D panel3D, List<IRvMenuItem> contextualMenuItems) {
        if (Feature.DebugMode.isAvailable() || Feature.POCFeatures.isAvailable()) {
            RvTranslation itemText = new RvTranslation("BASE.PLEASE_WAIT");
            String iconPath = "icons/contextmenu/localize.png";
            String[] ptr = new String[1];

            // Reads ptr when clicked, not when built, so it copies whatever the background pick
            // stored last; before the pick ends, or on a miss, it copies "".
            Runnable whenClicked = () -> RvUtilClipboard.setClipboardContents(RvUtil.defaultIfNull(ptr[0], ""));
            RvMenuItem menuItem = new RvMenuItem(itemText, iconPath, whenClicked);
            
            offThreadPicking(panel3D, ptr, menuItem);
            
            // The item is added in its advanced form and followed by a separator that takes the
            // same flag.
            contextualMenuItems.add(menuItem.advanced());
            contextualMenuItems.add(new Separator(true));
        }
    }

    /**
     * Runs on a pool thread, so the menu is built and shown before the pick finishes; the item
     * starts with the "please wait" title and gets renamed when the pick completes. The result is
     * handed back through ptr, a one-element array, because the lambda cannot assign a captured
     * local.
     */
    protected void offThreadPicking(RvPanel3D panel3D, String[] ptr, RvMenuItem menuItem) {        
        CompletableFuture.runAsync(() -> {
                // Reads the current mouse position at the time the task runs, not the click
                // position, so a pointer that has left the panel can give a different point or
                // none.
                Point mousePos = panel3D.getMousePosition();
                RvPickPointInfo recordHoveredInCommonSystem = panel3D.getHoveredPointOfTheCloud(mousePos.x, mousePos.y, RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, false, 0, true);
                IRvSpatialIndexingRecord spatialIndexingRecord = RvUtil.defaultIfNull(recordHoveredInCommonSystem, RvPickPointInfo::getRecord, null);
                Object userData = RvUtil.defaultIfNull(recordHoveredInCommonSystem, RvPickPointInfo::getUserData, null);
                // -1 marks "no record under the cursor"; it is also the id shown in the "none"
                // title in that case.
                int locatorId = RvUtil.defaultIfNull(spatialIndexingRecord, IRvSpatialIndexingRecord::getId, -1);
                RvLocator locatorById = null;
                // A locator is looked up only when the picked point carries an octree context,
                // since only that context leads to a project and its site structure.
                if (spatialIndexingRecord != null && userData instanceof RvOctreeContext context) {
                    RvProject project = context.getProject();
                    RvSiteStructure siteStructure = project.getSiteStructure();
                    if (siteStructure != null) {
                        locatorById = siteStructure.getLocatorById(locatorId);
                    }
                }
                // ptr is reset to null on a miss so that clicking the item copies an empty string
                // instead of a name from an earlier pick.
                if (locatorById == null) {
                    menuItem.setTitle("ContextualMenuManager.pickedLocator.none", locatorId);
                    ptr[0] = null;
                } else {
                    menuItem.setTitle("ContextualMenuManager.pickedLocator", locatorById.name());
                    ptr[0] = locatorById.name();
                }
            });
    }


    protected void addLocateIn360viewMenu(RvAppState appState, RvPanel3D panel3D, Point mousePositionOnClick, List<IRvMenuItem> contextualMenuItems) {
        RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.localize3DInPOV");
        String iconPath = "icons/contextmenu/localize.png";

        Runnable r = createLocateIn360ViewRunnable(appState, panel3D, mousePositionOnClick);
        RvMenuItem menuItem = new RvMenuItem(itemText, iconPath, r);
        contextualMenuItems.add(menuItem);
    }

    /**
     * When no click position was kept, the mouse position at run time is used instead.
     */
    protected Runnable createLocateIn360ViewRunnable(RvAppState appState, RvPanel3D panel3D, Point mousePositionOnClick) {
        return () -> {
            Point mousePos = (mousePositionOnClick != null) ? mousePositionOnClick : panel3D.getMousePosition();
            RvPickPointInfo recordHoveredInCommonSystem = panel3D.getHoveredPointOfTheCloud(mousePos.x, mousePos.y, RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, false, 0, true);
            Points.Point3d pointHoveredInCommonSystem = (recordHoveredInCommonSystem != null) ? recordHoveredInCommonSystem.getPoint() : null;
            // Nothing happens when no cloud point lies under the cursor or no site structure is
            // active.
            if(pointHoveredInCommonSystem == null) return;
            RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
            if(siteStructure == null) return;
            RvProject project = siteStructure.getProject();

            // The picked point is in the common system; it is converted into the project's own
            // system before building the box, while the original common-system point is what
            // centerViewInStation gets.
            Points.Point3d pointHovered = RvProjectManager.getPoint(pointHoveredInCommonSystem, null, project);
            RvBoundingBox bb = new RvBoundingBox();
            bb.add(pointHovered);
            // Grows the one-point box by 0.15 so it has a volume for the visibility test on each
            // side of the picked point.
            bb.enhance(0.15);
            RvGenericBoxItem box = new RvGenericBoxItem(RvAppState.getCurrent(),
                    project, bb);
            // The box has to be finished before it can rank locators by visibility.
            box.doneCreating_DUM();
            RvLocator bestVisibleLocator = box.getBestVisibleLocator(true, true, false);
            if (bestVisibleLocator != null) {
                centerViewInStation(appState, bestVisibleLocator, pointHoveredInCommonSystem, appState.panels());
            }
        };
    }

    protected void addLocateIn2DViewMenu(List<IRvMenuItem> contextualMenuItems) {
        RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.localize3DOnLayout");
        String iconPath = "icons/contextmenu/localize.png";

        Runnable r = getAppState()::locateCamera3DOnKeyPlan;
        RvMenuItem menuItem = new RvMenuItem(itemText, iconPath, r);
        contextualMenuItems.add(menuItem);
    }

    protected void addView3DMenu(List<IRvMenuItem> contextualMenuItems) {
        String iconPath = "icons/contextmenu/vue3D_on.png";
        IRvMenuItem menuItem = new RvMenuTitleItem(new RvTranslation("MySurvey_Core.ttc.view3D"), iconPath);
        contextualMenuItems.add(menuItem);
    }

    private void addAnimatedObjectsMenu(RvProject activeProject, RvPanel3D panel3D, List<IRvMenuItem> contextualMenuItems) {
        // Shown only when planning and extended 4D are both enabled and a 4D module is loaded.
        if (Feature.PLANNING.isAvailable() && Feature.MY4D_EXTENDED.isAvailable() && getAppStateMS().getMy4DModule() != null) {
            RvMy4DModule my4dModule = getAppStateMS().getMy4DModule();
            boolean isContributor4D = getAppState().isContributor4D(panel3D);

            // The label switches between add and remove depending on whether the panel already
            // contributes to 4D, but the action always calls addAnimatedObject.
            RvTranslation itemText = !isContributor4D ?
                    new RvTranslation("ContextualMenuManager.ajouterALaListeObjetsAnimes") :
                    new RvTranslation("ContextualMenuManager.retirerDeLaListeObjetsAnimes");
            Runnable r = () -> RvMy4DAnimatedObjectHelper.addAnimatedObject(my4dModule.getMy4DPlanning(), panel3D);
            RvMenuItem menuitem = createPopuMenuItem(itemText, "", true, false, r);
            contextualMenuItems.add(menuitem);

            RvTranslation itemText1 = new RvTranslation("ContextualMenuManager.creerNouvelleCamera");
            Runnable r1 = () -> RvMy4DAnimatedObjectHelper.createNewCamera(my4dModule, panel3D, activeProject);
            RvMenuItem menuitem1 = createPopuMenuItem(itemText1, "", true, false, r1);
            contextualMenuItems.add(menuitem1);
        }
    }

    protected void addCreateNewCameraMenu(RvProject activeProject, RvPanel3D panel3D, List<IRvMenuItem> contextualMenuItems, RvMy4DModule my4dModule) {
        RvTranslation itemText = new RvTranslation("ContextualMenuManager.creerNouvelleCamera");
        Runnable r = () -> RvMy4DAnimatedObjectHelper.createNewCamera(my4dModule, panel3D, activeProject);
        RvMenuItem menuitem = createPopuMenuItem(itemText, "", true, false, r);
        contextualMenuItems.add(menuitem);
    }

    protected void addOrRemoveAnimatedObjectMenu(@NotNull IRvElement4D animatedObject, List<IRvMenuItem> contextualMenuItems, RvMy4DModule my4dModule) {
        // With no module or no planning the entry is left out entirely.
        RvMy4DPlanning myPlanning4D = (my4dModule != null) ? my4dModule.getMy4DPlanning() : null;
        if(myPlanning4D == null) return;

        RvTranslation itemText;
        Runnable r;
        // Offers removal for an object already in the animated list and addition otherwise, so the
        // label and the action always match.
        if (getAppState().isContributor4D(animatedObject)) {
            itemText = new RvTranslation("ContextualMenuManager.retirerDeLaListeObjetsAnimes");
            r = () -> RvMy4DAnimatedObjectHelper.removeAnimatedObject(myPlanning4D, animatedObject);
        } else {
            itemText = new RvTranslation("ContextualMenuManager.ajouterALaListeObjetsAnimes");
            r = () -> RvMy4DAnimatedObjectHelper.addAnimatedObject(myPlanning4D, animatedObject);
        }
        RvMenuItem menuitem = createPopuMenuItem(itemText, "", true, false, r);
        contextualMenuItems.add(menuitem);
    }

    private void createVirtualHere(Matrices.Mat4d matFrustumToCommon, List<IRvMenuItem> contextualMenuItems, RvSnapshotItem snapshotItem) {
        RvTranslation tr = new RvTranslation("ContextualMenuManager.createPOIHere");
        Runnable r = createSnapshotRunnable(matFrustumToCommon, snapshotItem);
        contextualMenuItems.add(new RvMenuItem(tr, false, "icons/toolbar/POC.png", r));
    }

    protected Runnable createSnapshotRunnable(Matrices.Mat4d matFrustumToCommon, RvSnapshotItem snapshotItem) {
        return () -> {
            if(getAppState() == null) return;

            MySurvey_Core core = getCore();

            // Only one import dialog is open at a time: while the current one is visible the click
            // is ignored, otherwise a new dialog replaces the stored reference.
            if (core.m_importImPanoDialog != null && core.m_importImPanoDialog.isVisible()) {
                return;
            }

            core.m_importImPanoDialog = new ImportImagePano(getAppState().getApplicationFrame(), matFrustumToCommon, snapshotItem);
        };
    }

    private void createVirtualHere(Matrices.Mat4d matFrustumToCommon, List<IRvMenuItem> subMenuItems, String sNamePreferred, LocSourceType type) {
        RvTranslation tr = new RvTranslation("ContextualMenuManager.createVirtualStationHere");
        Runnable r = createPOIRunnable(matFrustumToCommon, sNamePreferred, type);
        subMenuItems.add(new RvMenuItem(tr, false, "icons/toolbar/POC.png", r));
    }

    protected Runnable createPOIRunnable(Matrices.Mat4d matFrustumToCommon, String sNamePreferred, LocSourceType type) {
        return () -> {
            if(getAppState() == null) return;
            
            MySurvey_Core core = getAppStateMS().getCore();
            
            // Same single-dialog rule as for snapshots; a hidden earlier dialog is replaced.
            if (core.m_importImPanoDialog != null && core.m_importImPanoDialog.isVisible()) {
                return;
            }
            
            core.m_importImPanoDialog = new ImportImagePano(getAppState().getApplicationFrame(), matFrustumToCommon, type, sNamePreferred);
        };
    }
    
    /**
     * Shared across instances so the file chooser opens at the last batch file picked; it changes
     * only after a valid selection.
     */
    public static File s_fileVirtualBatch = null;
    private void batchVirtual(List<IRvMenuItem> subMenuItems, @Nullable RvSiteStructure siteStructure) {
        RvTranslation tr = new RvTranslation("RvDemoCampaign.batchVirtual");
        Runnable r = createBatchVirtualRunnable(siteStructure);
        subMenuItems.add(new RvMenuItem(tr, false, "icons/toolbar/POC.png", r));
    }

    protected Runnable createBatchVirtualRunnable(RvSiteStructure siteStructure) {
        return () -> {
            List<FileChooser.ExtensionFilter> filters = new ArrayList<>();
            filters.add(new FileChooser.ExtensionFilter("Text files (*.txt)", "*.txt"));
            IFileChooser.FileSelectionResult result = JFXFileChooser.showFileChooser(IFileChooser.SelectMode.OPEN_ONE, s_fileVirtualBatch, filters);
            // A cancelled choice, or declining the pattern dialog, ends the batch without starting
            // it. The chosen file is still remembered when only the pattern dialog is declined.
            if (!result.isValid()) return;
            s_fileVirtualBatch = result.getFile();
            String sCreator = getCore().get_MySurvey_Configuration().get_USER_NAME();
            if (!DemoPatternDialog.showModal(getAppState().getApplicationFrame(), RvDemoManager.OctreeProjectionType.VIRTUAL, false)) return;
            
            RvDemoManager.getInstance().batchVirtualStations(s_fileVirtualBatch, sCreator, siteStructure);
        };
    }
    
}
