package app.appstate;
import algo.detection.RvDetectionListener;
import app.RvGenericEvent;
import app.de.RvDE;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectListener;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;
import calibration.RvImagePanelListener;

import clash.ClashContainer;
import clash.RvClashManager;
import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.JOptionPane;

import notifications.IRvNotifProgress;
import notifications.RvNotificationsManager;

import object.misc.RvPovItem;

import orys.object.RvElementGCItem;
import properties.PM_Helper;

import rv3D.NotNull;
import rv3D.Nullable;
import tag.object.RvRFItem;
import tag.object.RvSegmentationItem;

import tasks.RvTask;

import ui.edition.RvEditMode;
import ui.edition.RvManipulator;
import ui.edition.RvManipulatorManager;
import util.RvSystemDef;
import util.RvTranslation;
import util.components.popup.RvContextualMenuManager;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMethodHandler;
import view.gen.RvPanel;
import view.gen.RvPanelListener;
import view.keyplan.RvPanelKeyPlan;
import view.ortho.RvPanelOrtho;
import view.pov.RvPanelPointOfView;
import view.sitelevel.RvSiteNodeContainer;

public abstract class RvAppState implements RvPanelListener, RvImagePanelListener, RvProjectListener,
        RvDetectionListener {
    protected RvManipulator m_currentManipulator = null;
    private HashMap<app.appstate.RvAppState.FrameType, RvConfigurationManager> m_keyEventManagerHM = new HashMap<>();
    private RvConfigurationManager m_popupEventManager = new RvConfigurationManager();
    private RvDEItem m_itemCreateModeClass = null;
    private final Set<RvPanel> m_panels = new HashSet<>();
    @Nullable
    private RvSiteNodeContainer m_contSiteNode = null;
    private static volatile int[] $SWITCH_TABLE$ui$edition$RvEditMode$ActionType;

    public enum FrameType {
        POV, TOP_VIEW, VIEW3D, GROUP_BROWSER, ALL, EXPLORE, UNKNOWN
    }

    public abstract void configureKeyEvents();

    @Nullable
    public RvPanel activePanel() {
        return RvFocusManager.getCurrent().activePanel();
    }

    @Nullable
    public Component activeComponent() {
        return RvFocusManager.getCurrent().activeComponent();
    }

    public abstract boolean isReady();

    public abstract RvContextualMenuManager contextualMenuManager();

    public RvMethodHandler getPopupEventHookedMethodHandler(String key) {
        if (!m_popupEventManager.containsConfigurationItem(key)) {
            return null;
        }
        Object args = m_popupEventManager.getConfigurationItemArguments(key);
        RvMethodHandler methodHandler = null;
        if (args != null) {
            methodHandler = new RvMethodHandler((String) m_popupEventManager.getConfigurationItem(key), args);
        } else {
            methodHandler = new RvMethodHandler((String) m_popupEventManager.getConfigurationItem(key));
        }
        return methodHandler;
    }

    public RvMethodHandler getKeyEventHookedMethodHandler(int keyCode, app.appstate.RvAppState.FrameType type) {
        if (!m_keyEventManagerHM.containsKey(type)) {
            return null;
        }
        RvConfigurationManager manager = m_keyEventManagerHM.get(type);
        if (!manager.containsConfigurationItem(keyCode)) {
            return null;
        }
        String methodName = (String) manager.getConfigurationItem(Integer.valueOf(keyCode));
        if (methodName == null || methodName.equals("")) {
            return null;
        }
        Object args = manager.getConfigurationItemArguments(keyCode);
        RvMethodHandler methodHandler = null;
        if (args != null) {
            methodHandler = new RvMethodHandler(methodName, args);
        } else {
            methodHandler = new RvMethodHandler(methodName);
        }
        return methodHandler;
    }

    public void setCurrentActionType(RvEditMode.ActionType val) {
        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        // The context is written only on change; the manipulator below is reassigned regardless.
        if (editContextManager.actionType != val) {
            editContextManager.actionType = val;
        }
        // The switch table maps each ActionType ordinal to a case number, so case 1 and case 2
        // correspond to the first two constants in table order, not to raw ordinals; any other
        // action clears the manipulator.
        switch ($SWITCH_TABLE$ui$edition$RvEditMode$ActionType()[val.ordinal()]) {
            case 1:
                m_currentManipulator = RvManipulatorManager.manipulatorTranslate;
                // Picking translate or rotate leaves creation mode, so a manipulator and a pending
                // item template are never active together.
                abortCreateMode();
                break;
            case 2:
                m_currentManipulator = RvManipulatorManager.manipulatorRotate;
                abortCreateMode();
                break;
            default:
                m_currentManipulator = null;
        }
        // Runs even when the action type did not change, so panels always resync their manipulator
        // with the current selection.
        onManipulatorModified();
    }

    public void onManipulatorModified() {
        for (RvPanel panel : m_panels) {
            if (panel.canvas() != null) {
                panel.canvas().updateManipulatorWithCurrentSelection();
                if (panel instanceof RvPanelPointOfView) {
                    RvPanelKeyPlan plan = ((RvPanelPointOfView) panel).keyplan();
                    // A point-of-view panel's key plan can host its own ortho canvas that is not
                    // registered in m_panels, so it needs its own refresh.
                    if (plan != null && plan.siteLevelPanel() instanceof RvPanelOrtho) {
                        plan.siteLevelPanel().canvas().updateManipulatorWithCurrentSelection();
                    }
                }
            }
        }
        // The site-level ortho panel is held by the site node container rather than in m_panels,
        // so it is refreshed separately; the instanceof test also rejects null.
        RvPanelOrtho sitelevel = m_contSiteNode != null ? m_contSiteNode.panelOrtho() : null;
        if (sitelevel instanceof RvPanelOrtho) {
            sitelevel.canvas().updateManipulatorWithCurrentSelection();
        }
    }

    public void onCurrentCoordinateSystemChanged() {
        onCurrentPickingChanged();
        refreshAllPanels();
    }

    public void setItemCreateModeClass(RvDEItem itemType, RvDEItem concernedItem, boolean bAutodetect) {
        m_itemCreateModeClass = itemType;
        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        editContextManager.setCreateModeIsOn(true);
        editContextManager.setAutodetectModeIsOn(bAutodetect);
        editContextManager.setTemplateItem(m_itemCreateModeClass);
        RvConfigurationManager mgr = new RvConfigurationManager();
        mgr.setConfigurationItem("EDIT CONTEXT MANAGER", editContextManager);
        new RvGenericEvent(mgr);
    }

    public void doClashDetection(RvConfigurationManager mgr) {
        RvDEElement elem = (RvDEElement) mgr.getConfigurationItem("ELEM");
        if (elem == null) {
            return;
        }
        RvClashManager clashManager = RvClashManager.getInstance();
        // Toggles membership: an element not yet in the clash list is prepared and added, one
        // already present is removed and its contributor flag cleared.
        if (!clashManager.isElementInList(elem)) {
            // A non-assembly group is assembled first so that the clash manager receives it as one
            // unit; assemblies are added as they are.
            if (elem instanceof RvDEItemGroup && !((RvDEItemGroup) elem).isAssembly()) {
                RvDEItemGroup group = (RvDEItemGroup) elem;
                group.assemble(true, true);
            } else if (elem instanceof RvDEItem) {
                RvDEItem item = (RvDEItem) elem;
                item.setIsClashContributor(true);
            }
            clashManager.addClashElement(elem, true);
        } else {
            clashManager.removeClashElement(elem, true);
            if (elem instanceof RvDEItem) {
                RvDEItem item = (RvDEItem) elem;
                item.setIsClashContributor(false);
            }
        }
        // Membership is read again after the toggle, so the 3D view only zooms to elements that
        // were just added, never to ones just removed.
        boolean inList = clashManager.isElementInList(elem);
        if (inList) {
            // Offset ratio passed to the 3D locate call; 2.0 widens the framing around the
            // element.
            double ratioOffset = 2.0;
            locateItemOn3DView(elem, ratioOffset, getMainPanel3D(), null);
        }
    }

    public void doClashDetection_LEGACY(RvConfigurationManager mgr) {
        RvClashManager clashManager = RvClashManager.getInstance();
        RvDEItem item = (RvDEItem) mgr.getConfigurationItem("ITEM");
        if (item == null || !item.canBeUsedInClashDetection()) {
            return;
        }
        ClashContainer cont = new ClashContainer(item, item.getRelatedProject());
        clashManager.toggleInList(cont, false);
        boolean inList = clashManager.isInList(cont);
        if (inList) {
            double ratioOffset = 2.0;
            locateItemOn3DView(item, ratioOffset, getMainPanel3D(), null);
        }
    }

    public boolean callItemGroupDeletion(@NotNull RvDEItemGroup group, boolean bForceDeletion,
            boolean bAlsoDeleteMeIfPossible) {
        RvGroupStructureNode gsnode = group.getGroupStructureNode();
        if (gsnode == null) {
            return false;
        }
        RvConfigurationManager mgr = new RvConfigurationManager();
        mgr.setConfigurationItem("GROUP NODE", gsnode);
        mgr.setConfigurationItem("FORCE DELETION", bForceDeletion);
        mgr.setConfigurationItem("DELETE ME IF POSSIBLE", bAlsoDeleteMeIfPossible);
        // Two-phase deletion: the BEFORE_ operation returns whether the user or rules allow it,
        // and only a true result triggers the actual DELETE_ operation; a null result would fail
        // on unboxing.
        boolean bConfirm = (boolean) this.processChangeInApplication(RvAppState.OperationType.BEFORE_DELETE_ITEM_GROUP,
                mgr);
        if (bConfirm) {
            this.processChangeInApplication(RvAppState.OperationType.DELETE_ITEM_GROUP, mgr);
        }
        // True only means a group structure node existed, not that the group was deleted or that
        // deletion was confirmed.
        return true;
    }

    public void callLocatorDeletion(RvSiteStructurePov povNode) {
        if (povNode == null) {
            return;
        }
        boolean bConfirm = (boolean) this.processChangeInApplication(RvAppState.OperationType.BEFORE_DELETE_LOCATOR,
                povNode);
        if (bConfirm) {
            this.processChangeInApplication(RvAppState.OperationType.DELETE_LOCATOR, povNode);
        }
    }

    public void callSiteStructureNodeDeletion(RvSiteStructureNode node) {
        if (node == null) {
            return;
        }
        boolean bConfirm = (boolean) this.processChangeInApplication(RvAppState.OperationType.BEFORE_DELETE_NODE, node);
        if (bConfirm) {
            this.processChangeInApplication(RvAppState.OperationType.DELETE_NODE, node);
        }
    }

    /**
     * Runs the deletion itself with no confirmation step; returns null when the node, group,
     * project or data environment is missing, otherwise the same mgr, with "GROUPS_DELETED" added
     * only when something was removed.
     */
    public RvConfigurationManager deleteGroupImmediate(RvConfigurationManager mgr,
            @NotNull IRvNotifProgress notif) {
        RvGroupStructureNode groupNode = (RvGroupStructureNode) mgr.getConfigurationItem("GROUP NODE");
        if (groupNode == null) {
            return null;
        }
        RvDEItemGroup thisGroup = groupNode.getItemGroup();
        if (thisGroup == null) {
            return null;
        }
        RvDE concernedDE = thisGroup.getRelatedProject() != null ? thisGroup.getRelatedProject().getDE() : null;
        if (concernedDE == null) {
            return null;
        }
        List<RvDEItemGroup> groupsDeleted = concernedDE.deleteGroup(groupNode,
                mgr.getBoolean("FORCE DELETION", false), mgr.getBoolean("DELETE ME IF POSSIBLE", true), notif);
        if (!RvUtil.isNullOrEmpty(groupsDeleted)) {
            mgr.setConfigurationItem("GROUPS_DELETED", groupsDeleted);
        }
        return mgr;
    }

    /**
     * Reads "GROUP", not "GROUP NODE", from mgr; a missing group fails on gp.name() before any
     * task starts.
     */
    private boolean deleteItemGroupAsync(RvConfigurationManager mgr) {
        final RvDEItemGroup gp = mgr.get("GROUP", RvDEItemGroup.class);
        StringBuilder sb = new StringBuilder(RvTranslation.getString("RvAppState.ttc.deleteProgress"));
        sb.append("\n").append(RvTranslation.getString("RvAppState.ttc.deleteGroupInfo")).append(": ")
                .append(gp.name());
        RvTask task = new RvTask() {

            @Override
            public Integer doInBackground() {
                // The base call is kept first so the task's own setup runs before the deletion
                // uses getNotif().
                super.doInBackground();
                RvConfigurationManager ret = RvAppState.this.deleteGroupImmediate(mgr, getNotif());
                // The after-action receives ret, which is null whenever deleteGroupImmediate
                // bailed out early.
                RvAppState.this.performAfterAction(RvAppState.OperationType.AFTER_DELETE_ITEM_GROUP, ret);
                return 1;
            }
        };
        IRvNotifProgress notif = (IRvNotifProgress) RvNotificationsManager.createNotif(sb.toString(),
                "Delete item group " + gp.name(), 0.0f);
        task.setNotif(notif);
        // The notification is attached before execute so the background work can report progress
        // from the start.
        task.execute();
        return true;
    }

    /**
     * Items are batched per project because each project's data environment deletes only its own
     * items; items with no project are silently dropped.
     */
    public void deleteItemsImmediate(RvConfigurationManager mgr) {
        List<RvDEItem> allItems = mgr.getAsList("ITEMS", RvDEItem.class);
        if (RvUtil.isNullOrEmpty(allItems)) {
            return;
        }
        boolean bForceDeletion = mgr.getBoolean("FORCE DELETION", false);
        Map<RvProject, List<RvDEItem>> itemsPerProject = new HashMap<>();
        for (RvDEItem item : allItems) {
            RvProject project = item.getRelatedProject();
            if (project != null) {
                List<RvDEItem> itemsThisProject = itemsPerProject.get(project);
                if (itemsThisProject == null) {
                    itemsThisProject = new ArrayList<>();
                    itemsPerProject.put(project, itemsThisProject);
                }
                itemsThisProject.add(item);
            }
        }
        List<RvDEItem> itemsDeleted = new ArrayList<>();
        for (Map.Entry<RvProject, List<RvDEItem>> entry : itemsPerProject.entrySet()) {
            RvProject project = entry.getKey();
            List<RvDEItem> itemsThisProject = entry.getValue();
            if (project == null || itemsThisProject == null) {
                continue;
            }
            // Only the items the data environment reports as removed are collected, so "ITEMS
            // DELETED" can be shorter than "ITEMS"; it is always set, possibly to an empty list.
            List<RvDEItem> itemsReallyDeleted = project.getDE().deleteItems(itemsThisProject, bForceDeletion);
            if (itemsReallyDeleted == null) {
                continue;
            }
            itemsDeleted.addAll(itemsReallyDeleted);
        }
        mgr.setConfigurationItem("ITEMS DELETED", itemsDeleted);
    }

    public void activateInsertVertexMode() {
        RvDEItem selectedItem = RvSelectionManager.getSelectedItem();
        if (selectedItem == null) {
            return;
        }
        selectedItem.setInsertVertexMode(true);
    }

    public void askToDeleteItem(RvDEItem item) {
        if (item == null) {
            return;
        }
        long groupid = item.getItemGroupId();
        // An item group id of -1 marks an item outside any group, and such an item is not offered
        // for deletion.
        if (groupid == -1L) {
            return;
        }
        List<RvDEItem> itemsToDelete = new ArrayList<>();
        itemsToDelete.add(item);
        // Deletion of a single item goes through the same BEFORE_DELETE_ITEMS confirmation as
        // batch deletion.
        boolean bMustDelete = (boolean) this.processChangeInApplication(RvAppState.OperationType.BEFORE_DELETE_ITEMS,
                itemsToDelete);
        if (bMustDelete) {
            this.deleteItemForced(item);
        }
    }

    /**
     * Skips confirmation but still passes FORCE DELETION false, so the data environment may still
     * refuse locked items.
     */
    public void deleteItemForced(@NotNull RvDEItem item) {
        List<RvDEItem> itemsToDelete = new ArrayList<>();
        itemsToDelete.add(item);
        RvConfigurationManager param = new RvConfigurationManager();
        param.setConfigurationItem("ITEMS", itemsToDelete);
        param.setConfigurationItem("FORCE DELETION", false);
        this.deleteItemsImmediate(param);
    }

    public void askToDeleteElement(@NotNull RvDEElement el) {
        if (el instanceof RvDEItemGroup) {
            this.callItemGroupDeletion((RvDEItemGroup) el, false, true);
        } else if (el instanceof RvDEItem) {
            this.askToDeleteItem((RvDEItem) el);
        } else {
            Rvlog.logger.error("Cannot delete element: " + el);
        }
    }

    /**
     * Deletion is ignored while creation mode is on, so the key cannot remove the item being
     * built.
     */
    public void deleteWhateverIsSelected() {
        if (this.createMode()) {
            return;
        }
        List<RvDEElement> selectedElements = RvSelectionManager.getCurrent().getSelectedElements();
        if (selectedElements == null) {
            selectedElements = new ArrayList<>();
        }
        // With no multi-selection, falls back to the selected group, then the selected item
        // promoted to its assembly root so part of an assembly is never deleted alone.
        if (selectedElements.isEmpty()) {
            RvDEElement element = RvSelectionManager.getSelectedGroup();
            if (element == null) {
                element = RvSelectionManager.getSelectedItem();
                if (element != null && element.isOrBelongsToAssembly()) {
                    element = (RvDEElement) element.getAssemblyRoot();
                }
            }
            // A depth of 0 or more means the element sits inside the AutoloadFiles system group;
            // those are never deleted from here.
            if (element == null || element.systemGroupDepth(RvSystemDef.SystemGroup.AutoloadFiles) >= 0) {
                return;
            }
            if (element instanceof RvDEItemGroup) {
                RvDEItemGroup group = (RvDEItemGroup) element;
                // A group at depth 2 or more inside the recycle bin is nested within a trashed
                // tree and is not deleted on its own.
                if (group.systemGroupDepth(RvSystemDef.SystemGroup.RecycleBin) >= 2) {
                    return;
                }
                selectedElements.add(element);
            } else {
                app.appstate.RvAppState.ElementDeletionRights myRights = new app.appstate.RvAppState.ElementDeletionRights(
                        element);
                RvDEElement concernedElemForDeletion = myRights.getConcernedElementForDeletion();
                if (concernedElemForDeletion == null) {
                    // A null concerned element means the rights check refused deletion; the user
                    // is shown its reason and nothing is deleted.
                    JOptionPane.showMessageDialog(this.getOnTop(), myRights.m_cannotDeleteSMS,
                            RvTranslation.getString("MySurveyAppState.ttc.deleteInfoTitle"), 1);
                    return;
                }
                // A point-of-view item is removed through its locator node in the site structure
                // rather than as a data element.
                if (concernedElemForDeletion instanceof RvPovItem) {
                    RvPovItem pov = (RvPovItem) concernedElemForDeletion;
                    RvSiteStructurePov siteStructurePOV = pov.getRelatedSiteStructure().getPovNodeByLocator(pov.locator());
                    this.callLocatorDeletion(siteStructurePOV);
                } else {
                    selectedElements.add(concernedElemForDeletion);
                }
            }
        }
        if (!selectedElements.isEmpty()) {
            List<RvDEItem> selectedItems = new ArrayList<>();
            List<RvDEItemGroup> selectedGroups = new ArrayList<>();
            for (RvDEElement element : selectedElements) {
                if (element instanceof RvDEItem) {
                    RvDEItem item = (RvDEItem) element;
                    selectedItems.add(item);
                } else {
                    if (!(element instanceof RvDEItemGroup)) {
                        continue;
                    }
                    RvDEItemGroup group = (RvDEItemGroup) element;
                    selectedGroups.add(group);
                }
            }
            // Elements that are neither items nor groups are ignored; locked groups and items are
            // handled by the helper.
            PM_Helper.deleteLockedElements(selectedGroups, selectedItems);
        }
    }

    public void restoreItemAndUpdatePM(RvDEItem item) {
        this.restoreItem(item);
        // Selection is cleared only when the group browser has no selected row left, so an
        // existing browser selection is kept.
        if (this.groupBrowser().getSelectedRows().length == 0) {
            RvSelectionManager.getCurrent().selectElement(null);
        }
    }

    public void restoreItem(RvDEItem item) {
        RvDEItemGroup destinationGroup = this.getRestoreDestination(item);
        if (destinationGroup != null) {
            this.moveItem(item, destinationGroup);
            // The trash event fires only after a successful move, so listeners see the item in its
            // restored group.
            item.fireEvent(RvDEItemEvent.Type.ITEM_MOVED_TO_OR_FROM_TRASH, true);
            if (item instanceof RvSegmentationItem) {
                RvSegmentationItem segItem = (RvSegmentationItem) item;
                // Segmentation items re-apply their current source-point visibility after leaving
                // the trash.
                segItem.acknowledgeSourcePointsDisplaySituation(segItem.isSourcePointsHidden());
            }
        }
    }

    public boolean restoreGroupAndUpdatePM(RvDEItemGroup group) {
        if (this.restoreGroup(group)) {
            RvSelectionManager.getCurrent().selectElement(null);
            return true;
        }
        return false;
    }

    public boolean restoreGroup(RvDEItemGroup group) {
        RvDEItemGroup destinationGroup = this.getRestoreDestination(group);
        if (destinationGroup != null && this.moveGroup(group, destinationGroup)) {
            group.forAllItemsRecursive(item -> {
                item.fireEvent(RvDEItemEvent.Type.ITEM_MOVED_TO_OR_FROM_TRASH, true);
                if (item instanceof RvSegmentationItem) {
                    RvSegmentationItem segItem = (RvSegmentationItem) item;
                    segItem.acknowledgeSourcePointsDisplaySituation(segItem.isSourcePointsHidden());
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Restores to the previous parent when it is still valid, otherwise to a fallback; returns
     * null, with an error logged, when no group can be found.
     */
    private RvDEItemGroup getRestoreDestination(RvDEElement element) {
        RvDEItemGroup destinationGroup = element.getOldParent();
        RvProject relatedProject = element.getRelatedProject();
        if (relatedProject == null) {
            return null;
        }
        RvDE de = relatedProject.getDE();
        if (de == null) {
            return null;
        }
        // Data-acquisition items, or groups whose first item is one, must return under the
        // DacElements root; the root group itself is replaced by a fresh lookup rather than reused
        // directly.
        if (element instanceof RvElementGCItem || element instanceof RvDEItemGroup
                && ((RvDEItemGroup) element).getFirstFoundItemRecursive() instanceof RvElementGCItem) {
            if (!this.isParentInTheRightRootType(destinationGroup, RvSystemDef.SystemGroup.DacElements)
                    || destinationGroup.getSystemGroupId() == RvSystemDef.SystemGroup.DacElements.id()) {
                destinationGroup = de.getSystemGroup_createIfNeeded(RvSystemDef.SystemGroup.DacElements);
            }
        } else if (element instanceof RvRFItem || element instanceof RvDEItemGroup
                && ((RvDEItemGroup) element).getFirstFoundItemRecursive() instanceof RvRFItem) {
            if (!this.isParentInTheRightRootType(destinationGroup, RvSystemDef.SystemGroup.TagElements)
                    || destinationGroup.getSystemGroupId() == RvSystemDef.SystemGroup.TagElements.id()) {
                destinationGroup = de.getSystemGroup_createIfNeeded(RvSystemDef.SystemGroup.TagElements);
            }
        } else if (!this.destinationIsNormalGroupAndExists(destinationGroup, relatedProject)) {
            destinationGroup = de.getDefaultGroup();
        }
        if (destinationGroup == null) {
            Rvlog.logger.error("Error while restoring from Recycle Bin: unable to retrieve destination group");
        }
        return destinationGroup;
    }

    private boolean isParentInTheRightRootType(RvDEItemGroup parent, RvSystemDef.SystemGroup systemType) {
        while (parent != null) {
            int systemID = parent.getSystemGroupId();
            // A system id of 0 marks an ordinary group, so it never matches a system type.
            if (systemID != 0 && systemID == systemType.id()) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    private boolean destinationIsNormalGroupAndExists(RvDEItemGroup parent, RvProject relatedProject) {
        while (parent != null) {
            // True as soon as any ancestor, starting from the group itself, is still registered in
            // the project and lies outside the recycle bin.
            if (relatedProject.getGroupStructure().getItemGroupById(parent.id()) != null
                    && parent.systemGroupDepth(RvSystemDef.SystemGroup.RecycleBin) < 0) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

}
