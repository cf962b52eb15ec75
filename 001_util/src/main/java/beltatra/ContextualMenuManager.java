package beltatra;
import algo.IRvRegion;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.appstate.RvUtilApp;
import app.de.RvDE;
import app.de.RvDEElement;
import app.de.RvTransientData;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupBrowser;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import database.RvDatabaseHelper;
import demolition.RvDemoCampaign;
import demolition.RvDemoManager;

import event.RvContextMenuEvent;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import main.MySurveyAppState;
import main.MySurvey_Core;

import preferences.DemoCampaignDialog;
import preferences.Translation;

import rv3D.NotNull;
import rv3D.Reflect;
import util.RvDebug;
import util.RvSystemDef;
import util.RvTranslation;
import util.browser.RvTreeBrowser;
import util.components.popup.ContextualMenuHelper;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvMenuItem;
import util.components.popup.RvMenuItemGroup;
import util.components.popup.RvPopupMenuHelper;
import util.components.popup.Separator;
import util.logging.Rvlog;
import view.pov.IRvMenuProvider;
import lorranix.RvDemoCampaignStructureNode;
import lorranix.RvDemoRegionStructureNode;
import lorranix.RvRegionStructureNode;
import lorranix.RvStructureNode;

public class ContextualMenuManager extends RvContextualMenuManager {
    public static final String ICON_LOCK_PNG = "icons/contextmenu/padlock-black.png";
    public static final String ICON_UNLOCK_PNG = "icons/contextmenu/padlock-open-white.png";
    public static final String ICON_MS_PNG = "icons/contextmenu/poc.png";
    public static final String ICON_POC_PNG = "icons/toolbar/POC.png";
    public static final String ICON_POV = "icons/contextmenu/view_on.png";
    public static final String ICON_3D = "icons/contextmenu/vue3D_on.png";
    private static final String ICON_LINK = "icons/properties/link_green.png";

    @NotNull
    public MySurveyAppState getAppStateMS() {
        return (MySurveyAppState) getAppState();
    }

    public MySurvey_Core getCore() {
        return getAppStateMS().getCore();
    }

    /** Creates a new instance of ContextualMenuManager. */
    public ContextualMenuManager(@NotNull MySurveyAppState appState) {
        super(appState);

        // Static callbacks are used, so the structure nodes build their menus through the most
        // recently constructed manager.
        RvDemoCampaignStructureNode.setCallBack(
            this::getContextualMenuEntries_RvDemoCampaignStructureNode);
        RvDemoRegionStructureNode.setCallBack(this::getContextualMenuItems_RegionStructureNode);
    }

    /** Create context menu entries for {@link RvDemoCampaignStructureNode}. */
    public List<IRvMenuItem> getContextualMenuEntries_RvDemoCampaignStructureNode(
        RvContextMenuEvent e) {
        List<IRvMenuItem> contextualMenuItems = new ArrayList<>();
        RvTreeBrowser browser = (RvTreeBrowser)e.component();

        int iRow = browser.getSelectedRow();
        // The selected row of the campaign browser is used directly as the campaign index, so rows
        // must stay in the same order as the campaign manager's list.
        int iCamp = iRow;

        Window window = SwingUtilities.getWindowAncestor(browser);
        getDemoCampaignMenuEntries(contextualMenuItems, iCamp, window);

        return contextualMenuItems;
    }

    /** Init the list of contextual menu items for demo campaigns. */
    private void getDemoCampaignMenuEntries(
        List<IRvMenuItem> contextualMenuItems,
        int iCamp,
        Window window) {
        RvDemoManager hDemoMan = RvDemoManager.getInstance();
        RvDemoCampaign camp = hDemoMan.getCampaign(iCamp);

        RvTranslation trAdd =
            new RvTranslation("ContextualMenuManager.addNew",
                new RvTranslation("ContextualMenuManager.campaign"));

        IRvMenuItem menuItem = new RvMenuItem(trAdd, "DAC/contextmenu/attach_front.png", () -> {
            hDemoMan.addCampaign(-1, null);
        });
        contextualMenuItems.add(menuItem);

        RvTranslation trMain =
            new RvTranslation("ContextualMenuManager.duplicate",
                camp.getName(),
                new RvTranslation("ContextualMenuManager.campaign"));

        menuItem = new RvMenuItem(trMain, "DAC/contextmenu/attach_front.png", () -> {
            hDemoMan.duplicateCampaign(iCamp);
        });
        contextualMenuItems.add(menuItem);

        // Separation
        contextualMenuItems.add(new Separator());

        // Deletion is offered only when at least one other campaign would remain and the campaign
        // is not the active one, so the active campaign can never be removed from this menu.
        if (hDemoMan.getCampaigns().size() > 1 && camp != hDemoMan.getActiveCampaign()) {
            RvTranslation trDelete =
                new RvTranslation("ContextualMenuManager.delete",
                    camp.getName(),
                    new RvTranslation("ContextualMenuManager.campaign"));

            menuItem = new RvMenuItem(trDelete, "DAC/contextmenu/attach_front.png", () -> {
                hDemoMan.removeCampaign(iCamp);
            });
            contextualMenuItems.add(menuItem);

            // Separation
            contextualMenuItems.add(new Separator());
        }

        // Setting a campaign active is offered only when it is not already the active one.
        if (hDemoMan.getActiveCampaignIndex() != iCamp) {
            RvTranslation trActive =
                new RvTranslation("ContextualMenuManager.setActive",
                    camp.getName(),
                    new RvTranslation("ContextualMenuManager.campaign"));

            menuItem = new RvMenuItem(trActive, "DAC/contextmenu/attach_front.png", () -> {
                hDemoMan.setActiveCampaign(iCamp, true, true);
            });
            contextualMenuItems.add(menuItem);
        }

        RvTranslation trProp =
            new RvTranslation("ContextualMenuManager.properties",
                camp.getName());

        menuItem = new RvMenuItem(trProp, "DAC/contextmenu/attach_front.png", () -> {
            showCampProp(window, camp);
        });
        contextualMenuItems.add(menuItem);

        // Separation
        contextualMenuItems.add(new Separator());
    }

    /**
     * Show the properties of the given {@link RvDemoCampaign}.
     *
     * @param winParent the parent window
     * @param camp      the {@link RvDemoCampaign}
     */
    private void showCampProp(Window winParent, RvDemoCampaign camp) {
        DemoCampaignDialog dlgDemo = new DemoCampaignDialog(winParent, camp);
        // Listeners are notified only when the dialog is confirmed; a cancelled dialog fires no
        // modification event.
        if (dlgDemo.doModal()) {
            RvDemoManager.getInstance()
                .fireEventCampaignsModified(Arrays.asList(camp), true);
        }
    }

    public List<IRvMenuItem> getContextualMenuItems_RegionStructureNode(RvContextMenuEvent e) {
        List<IRvMenuItem> contextualMenuItems = new ArrayList<>();
        RvStructureNode node = (RvStructureNode)e.prov();
        RvTreeBrowser browserTree = (RvTreeBrowser)e.component();
        IRvRegion region = ((RvRegionStructureNode)node).getRegion();

        RvDemoManager hDemoMan = RvDemoManager.getInstance();

        int iColumn = browserTree.getSelectedColumn();

        // First column: entries of the region item itself
        iColumn = browserTree.convertColumnIndexToModel(iColumn);
        if (iColumn <= 0) {
            if (region instanceof RvDEItem item) {
                return item.getContextualMenuItems(e.with(item));
            }
            return contextualMenuItems;
        }

        if (node instanceof RvDemoRegionStructureNode) {
            // Model column 0 holds the region item itself, so campaign columns start at model
            // column 1, and campaign index = column - 1. For example, model column 3 maps to
            // campaign 2.
            int iCamp = iColumn - 1;
            RvDemoCampaign camp = hDemoMan.getCampaign(iCamp);
            if (camp == null) {
                Rvlog.logger.error(
                    Translation.getString("ContextualMenuManager.cannotFindCamapignIndex") + iCamp);
            } else {
                // Add entries for region association
                hDemoMan.addToContextMenu(contextualMenuItems, region, camp);

                // Add entries concerning the campaign
                Window window = SwingUtilities.getWindowAncestor(browserTree);
                getDemoCampaignMenuEntries(contextualMenuItems, iCamp, window);
            }
        }

        return contextualMenuItems;
    }

    /**
     * This method provides the default contextual menu entries associated to the given group.
     *
     * @param e the contextual menu event
     * @return a {@link List} of {@link IRvMenuItem}
     */
    @Reflect
    @SuppressWarnings("java:S138") // nb of statement greater than limit (50)
    public List<IRvMenuItem> getContextualMenuItems_RvGroupStructureNode(RvContextMenuEvent e) {
        // Group Structure Node
        RvGroupStructureNode gsnode = null;
        IRvMenuProvider provider;

        // Recover group structure node from event. They can provide this information or group
        // provider and from group recover structure node
        if ((provider = e.prov()) instanceof RvGroupStructureNode gsn) {
            gsnode = gsn;
        } else if ((provider = e.prov()) instanceof RvDEItemGroup g) {
            gsnode = g.getGroupStructureNode();
        }

        if (gsnode == null) {
            return null;
        }

        // App State
        MySurveyAppState appState = getAppStateMS();
        // Project providing the group
        RvProject project = gsnode.getRelatedProject();
        // Group Structure associated to the group
        RvGroupStructure groupStructure = project.getGroupStructure();
        // DE Item Group associated to structure
        RvDEItemGroup group = gsnode.getItemGroup();
        // A node without an item group gets the project menu in site mode, and null otherwise.
        if (group == null) {
            if (RvProjectManager.getCurrent().isModeSite()) {
                return project.getProjectContextualMenu(true, null);
            } else {
                return null;
            }
        }

        List<IRvMenuItem> contextualMenuItems = createRecycleBinMenus(group);

        // A null list means the group lies more than one level inside the recycle bin and gets no
        // menu at all; a non-empty list means the group is the bin or a direct child of it, and
        // only the bin entries are shown. Only an empty list falls through to the full group menu.
        if (contextualMenuItems == null || contextualMenuItems.size() > 0) {
            return contextualMenuItems;
        }

        RvDEItemGroup currentActiveGroup = RvSelectionManager.getActiveGroup(true);
        RvDEItemGroup current_root_group_MY_OBJECTS = RvSelectionManager.getDefaultGroup();

        RvTranslation itemText = null;

        ContextualMenuHelper.addTitleEntry(group, contextualMenuItems);

        // An invalid or restricted project ends the menu after the title with a single disabled
        // notice, so no action can be run on its groups.
        boolean validAccess = project.isValid();
        boolean restrictedAccess = project.isRestrictedAccess();

        if (!validAccess) {
            IRvMenuItem menuItem =
                new RvMenuItem("ContextualMenuManager.accessImpossible", null);

            menuItem.disable();
            contextualMenuItems.add(menuItem);
            return contextualMenuItems;
        } else if (restrictedAccess) {
            IRvMenuItem menuItem =
                new RvMenuItem("ContextualMenuManager.accessIsRestricted", null);

            menuItem.disable();
            contextualMenuItems.add(menuItem);
            return contextualMenuItems;
        } else {
            contextualMenuItems.add(new Separator());
        }

        // Set Active Group
        final RvGroupStructureNode gsnodeFinal = gsnode;
        // An entry is offered only for groups that may become active and are not already the
        // active group.
        if (group.canBeSetAsActiveGroup() && (currentActiveGroup == null
            || group != currentActiveGroup)) {
            itemText = new RvTranslation("ContextualMenuManager.ttc.setActive");
            RvProjectManager projectManager = RvProjectManager.getCurrent();
            IRvMenuItem menuItem =
                new RvMenuItem(itemText, true, "icons/contextmenu/check.png", () -> {
                    projectManager.setActiveProjectAndGroup(gsnodeFinal, null, 0, true);
                });
            contextualMenuItems.add(menuItem);
        }

        // Create New Group
        if (!group.isOrBelongsToAssembly() && group.allowsOperation(4)) {
            itemText = new RvTranslation("ContextualMenuManager.ttc.newGroup");
            Runnable r = () -> {
                String groupPrefix = Translation.getString("DF_TreeGroupView.ttc.0");
                RvDE concernedDE = project != null ? project.getDE() : null;
                if (concernedDE == null) {
                    return;
                }
                // The new name is the localized prefix followed by the last user group id plus
                // one. For example, a last id of 7 gives the prefix followed by 8. The name is
                // computed when the entry runs, not when the menu is built.
                String groupName = groupPrefix + (concernedDE.getDBGroupLastId_forUserPurpose() + 1);
                group.getRelatedGroupStructure()
                    .createGroupStructureNode(groupName, 0, group.id(), null);
            };
            IRvMenuItem menuItem = new RvMenuItem(itemText, false, "icons/contextmenu/group_add.png", r);
            contextualMenuItems.add(menuItem);
        }

        // Fold Parent
        RvGroupBrowser browser = appState.groupBrowser();

        RvGroupStructureNode parentNode = gsnode.parent();
        String path = parentNode.pathRelativeToOperationalRoot();
        String path2 = parentNode.pathRelativeTo(parentNode.parent());
        // The menu offers folding only when the parent's path from the operational root differs
        // from its path relative to its own parent, so no fold entry is shown for a parent sitting
        // directly under the operational root.
        if (!path.equals(path2) && browser != null && parentNode != null) {
            itemText = new RvTranslation("ContextualMenuManager.ttc.foldparent");
            Runnable r = () -> {
                browser.collapse(parentNode);
            };
            IRvMenuItem menuItem = new RvMenuItem(itemText, false, "icons/contextmenu/fullfold.png", r);
            contextualMenuItems.add(menuItem);

            contextualMenuItems.add(new Separator());
        }

        List<RvDEElement> elements = new ArrayList<>();
        elements.add(group);

        // Views
        RvElemViewEvent.addEntriesViews(contextualMenuItems, elements, e, getCore());

        // Batch
        if (getAppState().getEditorMode()) {
            addEntriesGroupBatch(contextualMenuItems, group);
        }

        // Clash
        clashMenuEntry(group, contextualMenuItems);

        // Launch PivotManager
        addMenuEntryLaunchPivotManager(appState, group, contextualMenuItems);

        appState.getPluginManager().appendContextualMenu(gsnode, contextualMenuItems);

        // Reload transients
        addEntryReloadTransients(project, contextualMenuItems, group);

        // Copy and save in database
        if (!group.isSystemGroup() && (group != current_root_group_MY_OBJECTS)
            && RvDatabaseHelper.isSaveInDatabaseEnabled()) {
            if (RvDE.isTransient(group)) {
                addEntryCopyTransientToDB(appState, groupStructure, contextualMenuItems, group);
            } else {
                addEntryCopyToDB(gsnode, groupStructure, contextualMenuItems, group,
                    current_root_group_MY_OBJECTS);
            }
        }

        // Reload Transient
        addEntryReloadTransient(project, contextualMenuItems, group);

        // Lock group
        addLockGroupEntry(gsnode, contextualMenuItems, group, parentNode);

        // Transform
        boolean enabled = group.canLock() && !group.containsLockedElements();
        itemText = new RvTranslation("ContextualMenuManager.ttc.transform");

        Runnable r = enabled ? () -> launchTransformEditor(group, group.getRelatedProject()) : RvDebug::doNothing;

        IRvMenuItem menuItem =
            new RvMenuItem(itemText, "icons/toolbar/translation.png", r)
                .setEnabled(enabled)
                .advanced();

        contextualMenuItems.add(menuItem);

        // Link
        createLinkViewerEntry(group, contextualMenuItems);

        // Assemble
        addEntryAssemble(group, current_root_group_MY_OBJECTS, contextualMenuItems);

        // Delete Group
        createDeleteMenuEntry(group, contextualMenuItems,
                group.relatedTransientData() != null);

        ////////////////////////////
        //
        //// Create Menu Copy To
        //
        ///////////////////////////
        if (group.getParent() != null) {
            createCoppyMenu(group, contextualMenuItems);
        }

        // Copy Items
        addCopyEntries(gsnode, appState, contextualMenuItems, group, current_root_group_MY_OBJECTS,
            parentNode);

        createManagerMenuEntries(gsnode, contextualMenuItems);

        // Add POC Menu Entries
        contextualMenuItems.add(createPOCMenuEntries(gsnode));

        contextualMenuItems.add(new Separator());

        return contextualMenuItems;
    }

    private void createCoppyMenu(RvDEElement element, List<IRvMenuItem> contextualMenuItems) {
        RvDEItemGroup activeGroup = RvSelectionManager.getActiveGroup();
        // The copy and move submenus both target the active group, so they are dropped entirely
        // when that group is a system group, an assembly or transient, or does not allow operation
        // 4.
        if (activeGroup.isSystemGroup() || activeGroup.isAssembly() || RvDE.isTransient(activeGroup)
            || !activeGroup.allowsOperation(4)) {
            return;
        }

        // Create sub contextual menu for copy To operation
        RvMenuItemGroup copyToItemMenu =
            RvPopupMenuHelper.createGroup(new RvTranslation("DF_Search.ttc.CopyTo"),
                "icons/contextmenu/import.png");
        copyToItemMenu.add(subMenuItems(true, element));
        copyToItemMenu.setAdvanced(true);
        contextualMenuItems.add(copyToItemMenu);

        ////////////////////////////
        //
        //// Create Menu Move To
        //
        ///////////////////////////
        if (canElementsMove(element) && elementsDeleteable(element)) {
            // Create sub contextual menu for move To operation
            RvMenuItemGroup moveToItemMenu =
                RvPopupMenuHelper.createGroup(new RvTranslation("DF_Search.ttc.MoveTo"),
                    "icons/contextmenu/import.png");
            moveToItemMenu.add(subMenuItems(false, element));
            moveToItemMenu.setAdvanced(true);
            contextualMenuItems.add(moveToItemMenu);
        }
    }

    /**
     * Return true if object can be deleted.
     *
     * @param element the target object
     * @return true if object can be deleted.
     */
    private boolean elementsDeleteable(RvDEElement element) {
        if ((element instanceof RvDEItem item && item.allowsOperation((byte) 4)) || (element instanceof RvDEItemGroup group
            && group.enableDelete())) {
            return true;
        }

        return false;
    }

    /**
     * Return true if the target object can be moved.
     *
     * @param element the target object
     * @return true if the target object can be moved
     */
    private boolean canElementsMove(RvDEElement element) {
        // Items without a parent, or whose parent group is transient, stay where they are.
        if (element instanceof RvDEItem item && (item.getParent() == null ||
            ((RvDEItemGroup)item.getParent()).relatedTransientData() != null)) {
            return false;
        }
        if (element instanceof RvDEItemGroup group) {
            if (group.relatedTransientData() != null) {
                return false;
            }

            // The ancestors of the active group are walked so that a group is never moved into
            // itself or into one of its descendants. Moving into a transient or system branch is
            // refused as well.
            RvDEItemGroup nodePPD = RvSelectionManager.getActiveGroup();
            while (nodePPD != null) {
                if (nodePPD == group || nodePPD.relatedTransientData() != null || nodePPD
                    .isSystemGroup()) {
                    return false;
                } else {
                    nodePPD = nodePPD.getParent();
                }
            }
        }
        return true;
    }

    /**
     * Return a list of contextual menu items for the sub menu entries used to for copy or move
     * operation.
     *
     * @param copyOrMove true if copy operation, false if move operation
     * @return a list of contextual menu items for the sub menu entries used to for copy or move
     * operation
     */
    private List<IRvMenuItem> subMenuItems(boolean copyOrMove, RvDEElement element) {
        List<IRvMenuItem> subMenuItems = new ArrayList<>();

        // The move action is queued with invokeLater, so the name prompt opens after the popup
        // menu has closed; the copy action runs directly.
        Runnable rNewGroup =
            copyOrMove ? () -> copyToNewGroup(element)
                : () -> SwingUtilities.invokeLater(() -> moveToNewGroup(element));

        RvMenuItem newGroupItem =
            new RvMenuItem(new RvTranslation("DF_Search.ttc.NewGroup"), true,
                "icons/contextmenu/import.png",
                rNewGroup);

        RvDEItemGroup activeGroup = RvSelectionManager.getActiveGroup();
        subMenuItems.add(newGroupItem);
        // The active-group target is left out when the element is the active group itself, since
        // copying or moving a group into itself is meaningless.
        if (!(element instanceof RvDEItemGroup group && group == activeGroup)) {
            Runnable rActiveGroup =
                copyOrMove ? () -> element.copyTo(activeGroup) : () -> element.moveTo(activeGroup);
            RvMenuItem existedGroupItem =
                new RvMenuItem(new RvTranslation("DF_Search.ttc.ActiveGroup", activeGroup.name()),
                    false,
                    "icons/contextmenu/import.png", rActiveGroup);
            subMenuItems.add(existedGroupItem);
        }
        return subMenuItems;
    }

    /**
     * Ask for a new group name through a popup centered on the screen.
     *
     * @return the new destination group
     */
    private RvDEItemGroup getDestination() {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // The prompt is anchored at the centre of the primary screen, not near the menu.
        Point centerPoint = new Point(screenSize.width / 2, screenSize.height / 2);
        return RvUtilApp.createNewParentGroup(new JTextField(20), centerPoint);
    }

    /**
     * Move the target element to the new destination.
     *
     * @param element the target element
     */
    private void moveToNewGroup(RvDEElement element) {
        // Move failures are reported through the boolean result, while copy failures are caught as
        // exceptions and logged.
        if (!element.moveTo(getDestination())) {
            Rvlog.logger.error("Error while moving element %s ", element.name());
        }
    }

    /**
     * Copy the target element to the new destination.
     *
     * @param element the target element
     */
    private void copyToNewGroup(RvDEElement element) {
        try {
            element.copyTo(getDestination());
        } catch (Exception e) {
            Rvlog.logger.error("Error while copying element: %s %s", element.name(), e.getMessage());
        }
    }

    /**
     * Return a list of contextual menu items for the recycle bin. Related logic handles deletion of
     * items.
     *
     * @param group the target group
     * @return a list of contextual menu items for the recycle bin
     */
    private List<IRvMenuItem> createRecycleBinMenus(RvDEItemGroup group) {
        List<IRvMenuItem> contextualMenuItems = new ArrayList<>();
        RvDEItemGroup recycleBin =
            RvSelectionManager.getActiveProject().getDE()
                .getExistingItemGroup(RvSystemDef.SystemGroup.RecycleBin);

        if (recycleBin != null) {
            if (group == recycleBin) {

                // Delete whole group
                if (recycleBin.hasChildren() || recycleBin.hasRelatedItems()) {
                    contextualMenuItems.add(
                        new RvMenuItem(
                            new RvTranslation("ContextualMenuManager.ttc.emptyTheTrash"), false,
                            "icons/contextmenu/pouby.png", () -> RvAppState.getCurrent()
                                .callItemGroupDeletion(group, false, false)));
                    contextualMenuItems.add(
                        new RvMenuItem(
                            new RvTranslation("ContextualMenuManager.ttc.restorAllElements"), false,
                            "icons/contextmenu/restore.png", () -> RvAppState.getCurrent()
                                .restoreAllElements(recycleBin)));
                } else {
                    contextualMenuItems.add(
                        new RvMenuItem(
                            new RvTranslation("ContextualMenuManager.ttc.deleteGroup"), false,
                            "icons/contextmenu/pouby.png", () -> RvAppState.getCurrent()
                                .callItemGroupDeletion(group, false, true)));
                }

            }
            // Delete only one subgroup
            else if (group.systemGroupDepth(RvSystemDef.SystemGroup.RecycleBin) == 1) {
                createDeleteMenuEntry(group, contextualMenuItems, true);
                // Restore only one subgroup
                contextualMenuItems.add(new RvMenuItem(
                    new RvTranslation("ContextualMenuManager.ttc.restorElement"), false,
                    "icons/contextmenu/restore.png",
                    () -> RvAppState.getCurrent().restoreGroupAndUpdatePM(group)));
            } else if (group.systemGroupDepth(RvSystemDef.SystemGroup.RecycleBin) > 1) {
                return null;
            }
        }
        return contextualMenuItems;
    }

    /**
     * Create a new child group under the given group, named after the prefix and the next group id.
     *
     * @param groupPrefix the group name prefix
     * @param group       the parent group
     */
    public static void createChildGroup(String groupPrefix, @NotNull RvDEItemGroup group) {

        RvProject project = group.getRelatedProject();
        RvDE concernedDE = project != null ? project.getDE() : null;
        if (concernedDE == null) {
            return;
        }
        // The same naming rule applies here as in the menu's new-group action: the prefix followed
        // by the last id plus one.
        int currMaxId = concernedDE.getDBGroupLastId_forUserPurpose();
        String groupName = groupPrefix + (currMaxId + 1);
        group.getRelatedGroupStructure()
            .createGroupStructureNode(groupName, 0, group.id(), null);
    }

    /**
     * Add the entry to reload transient associated to the group.
     *
     * @param project             the associated project
     * @param contextualMenuItems the list of contextual menu items to complete with the current
     *                            entry
     * @param group               the group
     */
    private void addEntryReloadTransient(
        @NotNull RvProject project,
        @NotNull List<IRvMenuItem> contextualMenuItems,
        @NotNull RvDEItemGroup group) {
        // Reloading is offered only for groups inside the autoload or subscriptions system groups.
        if (!RvSystemDef.SystemGroup.AutoloadFiles.contains(group, true) && !RvSystemDef.SystemGroup.Subscriptions
            .contains(group, true)) {
            return;
        }

        RvTransientData data = group.relatedTransientData();
        data.addEntryReloadTransient(contextualMenuItems, project);
    }
}
