package beltatra;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvEditableSiteStructureNode;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;

import clash.ClashDEElement;
import clash.RvClashManager;

import demolition.ClippingContainer;
import demolition.RvClippingManager;
import demolition.RvDemoCampaign;
import demolition.RvDemoManager;

import event.RvContextMenuEvent;
import io.project.IRvProject;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import main.MySurvey_Core;

import notifications.IRvNotifProgress;
import notifications.RvNotificationsManager;
import object.obj3d.lines.RvLineItem;

import octree.RvOctreeContext;
import pov.RvLocator;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;

import tasks.RvTask;

import trajectories.TrajectoryBrowser;
import util.RvDebug;
import util.RvNonTranslation;
import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvMenuItem;
import util.components.popup.RvMenuTitleItem;
import util.components.popup.RvPopupMenuHelper;
import util.components.popup.Separator;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.opencv.RvUtilOCR;
import util.orga.Feature;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.pov.RvPanelPointOfView;

import lorranix.RegionContainer;

public class ContextualMenuManager extends RvContextualMenuManager {


    //------------------------------------------------------------------------------------------------------------------
    private void demoMenuEntry(RvDEItem item, List<IRvMenuItem> contextualMenuItems, Object fromThisComponent) {

        if(!this.getCore().isDemoManFrameVisible()  || !Feature.DEMOL_EDIT.isAvailable()){
            return;
        }
        if(!item.canDemolish() && !item.canConstruct()){
            return;
        }
        // TODO-demo Hack for clipping status for containers : do not show demolish entry if something is selected and clipped
        else if (item.canClip()) {
            RvClippingManager manClipping = RvOctreeContext.getDefaultClippingMan();
            RegionContainer cont = manClipping.getFirstContainer(item);
            boolean isInClippingList = cont instanceof ClippingContainer;
            if (isInClippingList) return;
        }

        RvDemoManager hDemoMan  = RvDemoManager.getInstance();
        // The participation state is read when the menu is built and captured by the action, so
        // the label and the toggle direction stay consistent even if the state changes before the
        // click.
        boolean isDemolished    = hDemoMan.isParticipating(item);
        String demoText, demoIcon;
        if(item.canConstruct()){
            demoText = isDemolished ? "ContextualMenuManager.ttc.deconstructInStation" : "ContextualMenuManager.ttc.constructInStation";
        } else {
            demoText = isDemolished ? "ContextualMenuManager.ttc.undemolishInStation" : "ContextualMenuManager.ttc.demolishInStation";
        }
        demoIcon = isDemolished ? "icons/contextmenu/undemolition_16x16.png" : "icons/contextmenu/demolition_16x16.png";
        RvDemoCampaign camp = hDemoMan.getActiveCampaign();
        boolean bFromCanvas = fromThisComponent instanceof RvCanvas3D;
        Runnable rDemo = () -> {
            item.setDrawnOnPovView(isDemolished, true);
            RvSelectionManager.getCurrent().deselectElement(item);

            // The auto-preview state is captured before the dialog may switch it on, so the
            // finally block can put back the user's own setting.
            boolean bAuto = hDemoMan.isAutoPreview();
            // The refresh prompt is shown only when demolishing from a 3D canvas with auto preview
            // off; answering yes turns auto preview on for the duration of this action.
            if(bFromCanvas && !isDemolished) {
                if (!bAuto) {
                    int res = JOptionPane.showConfirmDialog(
                            this.getAppState().getApplicationFrame(),
                            RvTranslation.getString("ContextualMenuManager.ttc.refreshDemoView"),
                            RvTranslation.getString("ContextualMenuManager.ttc.refreshDemoView.title"),
                            JOptionPane.YES_NO_OPTION);
                    if (res == JOptionPane.YES_OPTION) {
                        hDemoMan.setAutoPreview(true);
                    }
                }
            }
            if(bFromCanvas){
                RvPanel panel = ((RvCanvas3D)fromThisComponent).panel();
                // Only a point-of-view panel narrows the demolition update to that view; other
                // canvases leave it unrestricted.
                if(panel instanceof RvPanelPointOfView pov){
                    hDemoMan.restrictTo(pov);
                }
            }
            try{
                // Un-demolishing resets the global status to NONE; otherwise the item takes the
                // active campaign's current status. A false result is reported as a
                // missing-locator failure through a notification rather than an exception.
                if (!camp.setGlobalStatus(item, item.getRelatedProject(), isDemolished ? RvDemoManager.DEMO_STATUS.NONE : camp.getStatus(), true)) {
                    String sError  = RvTranslation.getString("RvLocatorDemolitionInfo.noLocators");
                    Rvlog.logger.warn(sError);
                    IRvNotifProgress notif = hDemoMan.createDemoProgressNotif("Error");
                    notif.fail(sError);
                }
            }
            catch(Exception e){
                Rvlog.logger.error(Rvlog.toString(e));
            }
            finally{
                hDemoMan.setAutoPreview(bAuto);
                hDemoMan.restrictTo(null);
            }
        };

        RvMenuItem menuDemo = new RvMenuItem(demoText, demoIcon, rDemo);
        contextualMenuItems.add(menuDemo);
        contextualMenuItems.add(new Separator());
    }


    //------------------------------------------------------------------------------------------------------------------
    void clashMenuEntry(RvDEElement elem, List<IRvMenuItem> items) {
        if(this.getAppState().createMode()) return;
        if(!Feature.COLLISION.isAvailable() || elem == null)
            return;

        // Locked groups, the default group and locked items are excluded from clash registration.
        if (elem instanceof RvDEItemGroup group) {
            if (group.isLocked() || group.isDefaultGroup()) return;
        }
        if (elem instanceof RvDEItem item) {
            if (item.isLocked()) return;
        }
        if(!elem.canBeUsedInClashDetection()) return;

        RvConfigurationManager params = new RvConfigurationManager();
        params.setConfigurationItem("ELEM", elem);

        RvClashManager clashManager         = RvClashManager.getInstance();
        // Elements covered by a registered clash element higher up get no entry, since toggling
        // them on their own would conflict with that registration.
        boolean belongsToRegisteredElement  = clashManager.belongsToRegisteredClashElement(elem, false);
        if(belongsToRegisteredElement)
            return;

        boolean bIsDirectlyRegistered   = clashManager.isElementInList(elem);
        String itemText                 = bIsDirectlyRegistered ? "ContextualMenuManager.ttc.removeClashElement" : "ContextualMenuManager.ttc.addClashElement";
        RvTranslation translation       = new RvTranslation(itemText);
        Runnable r                      = clashDetectionRunnable(elem, params, bIsDirectlyRegistered, translation);
        RvMenuItem menuItem             = new RvMenuItem(translation, "icons/contextmenu/cloudClash.png", r);

        RvPopupMenuHelper.addSection(items, menuItem.advanced());
    }

    /**
     * Builds the click action: a group with registered children asks to unregister them first;
     * otherwise the element's own registration is toggled by the clash detection run.
     */
    private Runnable clashDetectionRunnable(RvDEElement elem, RvConfigurationManager params, boolean bIsDirectlyRegistered, RvTranslation translation) {
        return () -> {
            RvAppState appState = this.getAppState();
            RvClashManager clashManager = RvClashManager.getInstance();

            List<ClashDEElement> registeredChildren = null;
            if (elem instanceof RvDEItemGroup group) {
                registeredChildren = clashManager.getRegisteredChildren(group);
            }

            boolean bDoClashDetection = false;

            if (!RvUtil.isNullOrEmpty(registeredChildren)) { // group bringing only some specific children into the collision part
                bDoClashDetection = handleRegisteredChildren(translation, clashManager, registeredChildren, bDoClashDetection);
            }
            else {
                bDoClashDetection = handleElemAlreadyInList(elem, bIsDirectlyRegistered);
            }

            // Clash detection runs with the ELEM parameter, and it is that run which adds or
            // removes the element; declining the children dialog leaves everything unchanged.
            if (bDoClashDetection) {
                appState.doClashDetection(params);
            }
        };
    }

    /**
     * When the element is already registered, its trajectory browser and trajectory data are
     * dropped before it is removed, so none refer to an element that is leaving the list. The
     * result is always true.
     */
    private boolean handleElemAlreadyInList(RvDEElement elem, boolean bIsDirectlyRegistered) {
        if(bIsDirectlyRegistered) { // elem already in clash list : close trajectory frame and associated any TrajectoryData
            TrajectoryBrowser trajectoryBrowser = TrajectoryBrowser.getCurrent();
            trajectoryBrowser.closeTrajectoryBrowserIfNeeded(elem);
            trajectoryBrowser.removeTrajectoryDataIfExists(elem);
        }

        boolean bDoClashDetection = true;
        return bDoClashDetection;
    }

    /**
     * Lists the registered children in a confirmation dialog. On yes, each child is unregistered,
     * its trajectory data is dropped and its contributor flag is cleared; the passed flag is
     * returned unchanged on no.
     */
    private boolean handleRegisteredChildren(RvTranslation translation, RvClashManager clashManager, List<ClashDEElement> registeredChildren, boolean bDoClashDetection) {
        StringBuilder msg = new StringBuilder(RvTranslation.getString("MySurvey_Core.ttc.moduleClash.alreadyInList"));

        for (ClashDEElement clashElem : registeredChildren) {
            msg.append(System.lineSeparator()).append("- ").append(clashElem.getName());
        }
        msg.append(System.lineSeparator());
        msg.append(RvTranslation.getString("MySurvey_Core.ttc.moduleClash.confirmDialog"));

        int result = JOptionPane.showConfirmDialog(
                RvAppState.getCurrent().getApplicationFrame(),
                msg,
                translation.toString(),
                JOptionPane.YES_NO_OPTION);
        if (result == JOptionPane.YES_OPTION) {
            for (ClashDEElement clashElem : registeredChildren) {
                clashManager.removeClashElement(clashElem.getElement(),true);
                TrajectoryBrowser.getCurrent().removeTrajectoryDataIfExists(clashElem.getElement());
                if (clashElem.getElement() instanceof RvDEItem item) {
                    item.setIsClashContributor(false);
                }
            }
            bDoClashDetection = true;
        }
        return bDoClashDetection;
    }

    //------------------------------------------------------------------------------------------------------------------
    void clashMenuEntry_LEGACY(RvDEItem item, List<IRvMenuItem> contextualMenuItems){
        if(!Feature.COLLISION.isAvailable()
                || item == null
                || !item.canBeUsedInClashDetection())
            return;

        RvAppState appState         = this.getAppState();
        RvConfigurationManager params  = new RvConfigurationManager();
        params.setConfigurationItem("ITEM", item);

        RvClashManager clashManager = RvClashManager.getInstance();

        String itemText = clashManager.isParticipating(item) ? "ContextualMenuManager.ttc.removeClashElement" : "ContextualMenuManager.ttc.addClashElement";
        Runnable r = () -> {
            appState.doClashDetection(params);
        };
        RvMenuItem menuItem = new RvMenuItem(new RvTranslation(itemText), "icons/contextmenu/cloudClash.png", r);
        contextualMenuItems.add(menuItem);
        contextualMenuItems.add(new Separator());
    }

    /**
     * Adds an entry to extrude the line item.
     * @param configMgr The configuration manager.
     */
    public void addContextualMenuItems_RvLineItem(RvConfigurationManager configMgr){
        RvLineItem          item                        = (RvLineItem)configMgr.getConfigurationItem("ITEM");
        ArrayList<IRvMenuItem> contextualMenuItems      = (ArrayList<IRvMenuItem>)configMgr.getConfigurationItem("CONTEXTUAL MENU ITEMS");
        Component fromThisComponent                     = (Component)configMgr.getConfigurationItem("COMPONENT");

        Runnable r = () -> extrudeItem(item, fromThisComponent);

        RvMenuItem menuItem = new RvMenuItem("ContextualMenuManager.ttc.extrudeLine", "icons/contextmenu/fullfold.png", r);
        contextualMenuItems.add(menuItem);
    }



    //------------------------------------------------------------------------------------------------------------------
    public void addContextualMenuItems_RvGenericSegmentItem(RvConfigurationManager configMgr){
        this.addContextualMenuItems_RvLineItem(configMgr);
    }


    //------------------------------------------------------------------------------------------------------------------
    public void addContextualMenuItems_RvGenericPolygonItem(RvConfigurationManager configMgr){
        this.addContextualMenuItems_RvLineItem(configMgr);
    }



    //------------------------------------------------------------------------------------------------------------------
    public void addContextualMenuItems_RvGenericRectangleItem(RvConfigurationManager configMgr){
        this.addContextualMenuItems_RvLineItem(configMgr);
    }




    //------------------------------------------------------------------------------------------------------------------
    /**
     * @param e Context menu event providing the site structure node.
     * @return List of contextual menu items to display for RvSiteStructureNode objects.
     */
    @Reflect
    public List<IRvMenuItem> getContextualMenuItems_RvSiteStructureNode(@NotNull RvContextMenuEvent e){
        List<IRvMenuItem> contextualMenuItems           = new ArrayList<>();
        RvAppState appState                             = this.getAppState();
        RvSiteStructureNode siteNode                    = (RvSiteStructureNode)e.prov();
        boolean canCollapseParent                       = true;
        // The root node has no parent that can be folded, so its collapse entry is suppressed.
        String parentName                               = siteNode.parentname();
        if("[ROOT]".equals(parentName)){
            canCollapseParent = false;
        }
        addEntriesNode(contextualMenuItems, appState, siteNode, canCollapseParent);
        return contextualMenuItems;
    }

    @Reflect
    public List<IRvMenuItem> getContextualMenuItems_RvAcquisitionCampaign(@NotNull RvContextMenuEvent e) {
        List<IRvMenuItem> contextualMenuItems = new ArrayList<>();
        return contextualMenuItems;
    }


    //------------------------------------------------------------------------------------------------------------------
    protected void addEntriesNode(List<IRvMenuItem> vEntries, RvAppState appState, RvSiteStructureNode siteNode, boolean canCollapseParent){
        if(appState.siteBrowser() == null)
            return;

        IRvProject project = RvProjectManager.getRelatedProject(siteNode);
        String itemText = siteNode.name();
        IRvMenuItem menuItem = new RvMenuTitleItem(new RvNonTranslation(itemText), "icons/treetable/pastille.png");
        vEntries.add(menuItem);
        vEntries.add(new Separator());

        if(!project.isValid()){
            IRvMenuItem menuItem1 = new RvMenuItem("ContextualMenuManager.accessImpossible", null);
            menuItem1.disable();
            vEntries.add(menuItem1);
        }
        else{
            if(project.isRestrictedAccess()){
                IRvMenuItem menuItem1 = new RvMenuItem("ContextualMenuManager.accessIsRestricted", null);
                menuItem1.disable();
                vEntries.add(menuItem1);
            }
            else{
                addNodeEntries(vEntries, siteNode);
                addCollapseEntry(vEntries, appState, siteNode, canCollapseParent);
                addPointCloudEntry(vEntries, siteNode);
                addEntryOCRBatch(vEntries, siteNode);
            }
        }
    }


    //------------------------------------------------------------------------------------------------------------------
    protected void addNodeEntries(List<IRvMenuItem> vEntries, RvSiteStructureNode siteNode){
        // iNum records the list size so that a separator is appended only when this method
        // actually added entries; for a project node the project entries bring their own layout,
        // so the count is reset after them.
        int iNum = vEntries.size();
        if(siteNode instanceof  RvEditableSiteStructureNode editable) {
            boolean isProject = editable.isProject();
            RvProject project = editable.getRelatedProject();

            if(isProject){
                List<IRvMenuItem> vProjectEntries = project.getProjectContextualMenu(false, siteNode);
                vEntries.addAll(vProjectEntries);
                // Update the current number of entries
                iNum = vEntries.size();
            }
            else{
                RvProject.addImportMultiplePOIEntry(vEntries, siteNode);
                RvProject.addNewLevelEntry(vEntries, editable);
                this.addNodePOVEntry(vEntries, editable);
                this.createConvertLevelEntry(vEntries, editable);
                createDeleteNodeEntry(vEntries, editable);

                if(iNum != vEntries.size()){
                    vEntries.add(new Separator());
                    iNum = vEntries.size();
                }
            }
        }
        createEntryExportPovCSV(vEntries, siteNode);
        if(iNum != vEntries.size()){
            vEntries.add(new Separator());
        }
    }

    private void createDeleteNodeEntry(List<IRvMenuItem> vEntries, RvSiteStructureNode siteNode) {
        if(!siteNode.allowsDelete()) return;

        // The delete entry is always preceded by its own separator to keep it apart from the other
        // entries.
        vEntries.add(new Separator());

        RvTranslation tText = new RvTranslation("ContextualMenuManager.ttc.handlerDeleteLevel");
        String itemIcon = "icons/contextmenu/delete.png";
        Runnable r      = () -> this.getAppState().callSiteStructureNodeDeletion(siteNode);
        RvMenuItem menuItem = new RvMenuItem(tText, itemIcon, r);
        vEntries.add(menuItem);
    }


    //------------------------------------------------------------------------------------------------------------------
    protected void addCollapseEntry(List<IRvMenuItem> contextualMenuItems, RvAppState appState, RvSiteStructureNode siteNode, boolean canCollapseParent){

        if(canCollapseParent && siteNode.parent() != null){
            RvTranslation tr = new RvTranslation("ContextualMenuManager.ttc.foldparent");
            Runnable r = () -> appState.siteBrowser().collapse(siteNode.parent());

            RvMenuItem menuItem = new RvMenuItem(tr, "icons/contextmenu/fullfold.png", r);
            contextualMenuItems.add(menuItem);
        }

    }


    //------------------------------------------------------------------------------------------------------------------
    protected void addPointCloudEntry(List<IRvMenuItem> contextualMenuItems, RvSiteStructureNode siteNode){
        if(Feature.POINT_CLOUD.isAvailable() && (Feature.POCFeatures.isAvailable() || RvDebug.isDevelopmentEnvironment())){
            RvBoundingBox bb                = siteNode.getBoundingBox();

            RvClippingManager manClipping= RvOctreeContext.getDefaultClippingMan();
            RegionContainer cont         = manClipping.getFirstContainer(bb);
            // An existing container over the bounding box means the node is isolated, so the entry
            // stops isolation; otherwise a new container is prepared and toggling it isolates the
            // node.
            boolean bIsIso                  = cont != null;
            if(!bIsIso) {
                cont = new ClippingContainer(bb, siteNode.getRelatedProject());
            }

            RvTranslation trPrefix = new RvTranslation(bIsIso ? "ContextualMenuManager.stopIsolating" : "ContextualMenuManager.isolate");
            RvTranslation trPointCloud = new RvTranslation("ContextualMenuManager.inPointCloud",trPrefix);
            // The cast throws if the found container is a region container other than a clipping
            // container.
            ClippingContainer ev = (ClippingContainer)cont;
            Runnable rIso        = () -> manClipping.toggleInList(ev, false);
            RvMenuItem menuIso     = new RvMenuItem(trPointCloud, "icons/treetable/cloudviolet.png", rIso);

            contextualMenuItems.add(menuIso);
            contextualMenuItems.add(new Separator());
        }

    }


    //------------------------------------------------------------------------------------------------------------------
    protected void addEntryOCRBatch(@NotNull List<IRvMenuItem> subMenuItems, @NotNull RvSiteStructureNode siteNode){

        if(!Feature.OCR.isAvailable())
            return;

        // A SwingWorker can run only once, so this worker is shared by the single click of the
        // menu built here.
        SwingWorker<Boolean, Boolean> worker = new SwingWorker<Boolean, Boolean>() {

            @Override
            protected Boolean doInBackground() {
                IRvNotifProgress notif = RvDemoManager.getInstance()
                        .createDemoProgressNotif(RvTranslation.getString("ContextualMenuManager.ttc.ocrBatch"));
                notif.setText(RvTranslation.getString("ContextualMenuManager.ttc.ocrWait"));

                // Progress is computed against the number of nodes under siteNode, counted once
                // before the walk starts.
                int num = siteNode.getNumNodesRecursive();
                AtomicInteger i = new AtomicInteger(0);
                AtomicInteger numFailed = new AtomicInteger(0);

                // Each locator is processed one after another on the worker thread; a failure is
                // counted and the walk carries on.
                siteNode.forAllChildrenRecursive(node -> {
                    for(RvLocator loc : node.locators()){
                        if(!RvUtilOCR.run(loc, notif)){
                            numFailed.incrementAndGet();
                        }
                        // The percentage divides by the recursive node count while the counter
                        // advances once per locator, so with more locators than nodes the value
                        // can pass 100; with num of 0 the float division yields infinity or NaN
                        // rather than throwing.
                        notif.setPercent(Float.valueOf(100f * i.getAndIncrement()/num));
                    }
                    return true;
                });

                if(numFailed.get() > 0){
                    notif.addInfo(numFailed.get() + " station(s) failed.");
                }else{
                    notif.addInfo("All stations succeeded.");
                }
                notif.finish();

                return true;
            }
        };

        RvTranslation tr    = new RvTranslation("ContextualMenuManager.ttc.ocrBatch");
        IRvMenuItem entry   = new RvMenuItem(tr, "DAC/contextmenu/attach_front.png", worker::execute);
        // The OCR batch entry is always added disabled.
        entry.disable();
        subMenuItems.add(entry);
        // The list always holds the entry just added, so the separator is always appended.
        if(!RvUtil.isNullOrEmpty(subMenuItems)){
            subMenuItems.add(new Separator());
        }
    }


    //------------------------------------------------------------------------------------------------------------------
    private void createConvertLevelEntry(List<IRvMenuItem> contextualMenuItems, RvSiteStructureNode nodeLevel) {
        // Available only in editor mode. The conversion runs on a new thread per menu build, and
        // that thread can be started only once.
        if(nodeLevel == null || !this.getAppState().getEditorMode()) return;

        RvTranslation tText = new RvTranslation("ContextualMenuManager.ttc.handlerConvertLevel");
        String itemIcon = "icons/toolbar/managerSave.png";

        Runnable r      = () -> {
            RvTask task = new RvTask();
            IRvNotifProgress notif = (IRvNotifProgress) RvNotificationsManager.createNotif("", RvTranslation.getString("RvLocatorDemolitionInfo.newStation", "Batch"), Float.valueOf(0f));
            task.setNotif(notif);

            RvSiteStructure ss = nodeLevel.getRelatedSiteStructure();
            // With no related site structure the conversion counts as failed, and nothing is
            // saved.
            boolean bSuccess = ss != null && ss.batchConvertNodes(nodeLevel, true, task);
            if(bSuccess){
                // The site structure file is saved only after a successful conversion; the
                // notification is finished in every case.
                RvProjectManager.getCurrent().saveSiteStructureFile(nodeLevel.getRelatedProject(), true, notif);
                RvSelectionManager.getCurrent().refreshPM();
            }
            notif.finish();
        };
        Thread t = new Thread(r);

        RvMenuItem menuItem = new RvMenuItem(tText, itemIcon, t::start);
        contextualMenuItems.add(menuItem);
    }

    //------------------------------------------------------------------------------------------------------------------
    // TODO Rewrite
    private void addNodePOVEntry(List<IRvMenuItem> contextualMenuItems, @Nullable RvSiteStructureNode nodeLevel) {

        if(!this.getAppState().getEditorMode()) return;

        RvTranslation tr    = new RvTranslation("ContextualMenuManager.ttc.handlerEmptyPOV");
        // nodeLevel is dereferenced when the method reference is created, so a null node throws
        // here despite the Nullable annotation.
        IRvMenuItem menuItem  = new RvMenuItem(tr, false, "icons/contextmenu/loadProject", nodeLevel::addLocatorIncomplete);
        contextualMenuItems.add(menuItem);

        tr  = new RvTranslation("ContextualMenuManager.ttc.handlerAddPOV");
        MySurvey_Core core = this.getCore();
        menuItem  = new RvMenuItem(tr, false, "icons/contextmenu/loadProject", () -> core.openImportPanoDlg(nodeLevel));
        contextualMenuItems.add(menuItem);

        // The import label changes depending on whether MSCREATOR_SCAN scanning is available.
        String title = Feature.MSCREATOR_SCAN.isAvailable() ? "ContextualMenuManager.ttc.handlerImportPOV" : "ContextualMenuManager.ttc.handlerImportPOV.UHDOnly";

        tr  = new RvTranslation(title);
        menuItem  = new RvMenuItem(tr, false, "icons/contextmenu/loadProject", () -> {
                        IRvNotifProgress notif = core.importLocatorsExternal(nodeLevel);
                        notif.finish();});
        contextualMenuItems.add(menuItem);
    }




}
