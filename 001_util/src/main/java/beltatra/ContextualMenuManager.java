/*
 * Builds the right-click menus of the application. Each public entry point, most of them reached
 * by reflection or registered as callbacks, receives a context-menu event, works out what was
 * clicked (a demolition campaign or region cell, a group node, a single item, a 360 view, a 3D
 * view or a site-structure node) and returns a list of menu items. A chain of small helpers
 * assembles that list, each appending zero or more entries behind feature, edit-mode, create-mode,
 * lock and access checks, so the menu reflects the state read at the moment it is built. Every
 * entry carries a Runnable that does the real work only when clicked. Values captured while
 * building (active group, active campaign, mouse position, picked point) are the ones used at
 * click time. Proof-of-concept and debug actions are gathered into advanced submenus, and a few
 * actions keep state in a field of the core object or in a static file field.
 */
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
import algo.detection.RvDetectionFactory;
import algo.segmentation.RvPanoramicSegmentationHelper;
import app.de.RvTransientDataManager;
import io.files.RvImportOperation;
import io.project.IRvProject;
import java.awt.Component;
import java.util.Collections;
import notifications.IRvNotifProgress;
import object.misc.RvSnapshotItem;
import object.obj3d.points.RvPhotoItem;
import object.obj3d.volumes.RvGenericTubeItem;
import pov.BestVisibleLocatorHelper;
import pov.RvLocator;
import resource.RvDepthBuffer;
import rv3D.Nullable;
import tasks.RvTask;
import tuples.Points;
import tuples.Vectors;
import util.RvNonTranslation;
import util.components.popup.RvMenuTitleItem;
import util.gen.RvTriplet;
import util.gen.RvUtil;
import util.orga.Feature;
import util.picking.RvPickPointInfo;
import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.gen.RvPickRayParam;
import view.ortho.RvPanelOrtho;
import view.pov.RvPanelPointOfView;
import view.threed.RvPanel3D;
import io.LocSourceType;
import javax.swing.JOptionPane;
import license.LicenseManager;
import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.IRvExtremeCircleItem;
import object.obj3d.volumes.RvCircleItem;
import object.obj3d.volumes.RvGenericConeItem;
import planning.ContextualMenu4D;
import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.my4DElement.remoteControlObject.RvMy4DRemoteControlObjectHelper;
import settings.RvAlgoSettings;
import system.MySurveyConfiguration;
import tuples.Matrices;
import util.ConeTemplateBuilder;
import util.RvBox;
import util.components.dialogs.RvConeCreationDialog;
import util.components.dialogs.RvFloatFieldDialog;
import util.config.ConeTemplateConfig;
import util.config.ConeTemplatesConfig;
import util.geom.RvMatrixTransformation;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;
import algo.detection.RvAlgoCylinderDetection;
import algo.segmentation.RvVoxelGrid;
import app.appstate.RvFunctionPOC;
import deviation.RvDeviationAnalysisConfig;
import deviation.RvDeviationAnalysisHelper;
import notifications.RvNotificationsManager;
import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import gallerix.mesh.MeshAnalyzer;
import gallerix.snake.Snake;
import properties.PM_Helper;
import tag.object.RvClippingItem;
import tag.object.RvSegmentationItem;
import tag.object.RvSegmentationItemHelper;
import util.geom.RvCartesianSystem;
import app.deitem.RvDEItemEvent;
import demolition.ClippingContainer;
import java.io.File;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import notifications.NullNotification;
import object.obj3d.volumes.RvMeshItem;
import octree.RvOctreeContext;
import octree.RvPointCloudOctree;
import org.jogamp.vecmath.AxisAngle4d;
import gallerix.epr2.FerraillageModule;
import ui.edition.RvManipulator;
import util.RvMutable;
import util.RvUtilFile;
import util.config.RvConfiguration;
import util.gen.RvBoundingBox;
import util.geom.RvUtilGeom;
import util.model.primitives.RvPrimIndexedMesh;
import util.model.primitives.RvPrimitive;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import lorranix.RegionContainer;
import algo.IRvElement4D;
import java.awt.image.BufferedImage;
import java.nio.file.Paths;
import object.misc.RvTrihedronItem;
import object.obj3d.points.RvPointItem;
import object.obj3d.volumes.RvEllipseItem;
import tools.Dialog_Transformation;
import util.HyperPath;
import util.geom.IRvCoordinateSystem;
import util.geom.RvCoordinateSystem;
import util.images.RvUtilImage;
import util.sequential.RvCylinderPlaneSelector;
import util.sequential.RvLineCylinderSelector;
import util.sequential.RvLinePlaneInterSelector;
import util.sequential.RvLinePlaneSelector;
import util.sequential.RvLineSphereSelector;
import util.sequential.RvPlaneSelector;
import util.sequential.RvPointLineSelector;
import util.sequential.RvPointPlaneSelector;
import util.sequential.RvSphere2PlaneSelector;
import util.sequential.RvSphere4PointsSelector;
import util.sequential.RvSpherePlaneSelector;
import util.sequential.RvThreePlaneSelector;
import util.sequential.RvTwoLineSelector;
import util.sequential.RvTwoPlaneSelector;
import app.site.RvEditableSiteStructureNode;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import clash.ClashDEElement;
import clash.RvClashManager;
import demolition.RvClippingManager;
import java.util.concurrent.atomic.AtomicInteger;
import javax.swing.SwingWorker;
import trajectories.TrajectoryBrowser;
import util.opencv.RvUtilOCR;
import algo.octree.RvModel3DOctree;
import app.site.RvSiteStructurePov;
import inout.Export_import_Objects;
import io.files.GroupFileFormat;
import java.io.IOException;
import java.io.PrintWriter;
import octree.RvOctreeNode;
import octree.RvPointCloudOctreeNode;
import util.indexation.IRvSpatialIndexingRecord;
import dockingframes.DF_3DView;
import inout.ImportImagePano;
import java.util.concurrent.CompletableFuture;
import javafx.stage.FileChooser;
import planning.my4DElement.animatedObject.RvMy4DAnimatedObjectHelper;
import pov.panoramic.ErrorCodes;
import preferences.DemoPatternDialog;
import util.IFileChooser;
import util.browser.JFXFileChooser;
import util.components.popup.Toggle;
import util.gen.RvUtilClipboard;
import util.opencv.RvPathline;
import algo.detection.RvDetectionTask;
import io.files.FileFormatStyle;
import pov.RvPov;
import resource.RvUtilDepthBufferPano;
import util.components.RvProgressBar;
import util.indexation.RvOctreeSerializer;
import util.picking.RvUtilPicking;

/** 
 * Le gestionnaire de menus contextuels de MySurvey.
 *
 * @brief Management of the various kinds of contextual menus
 *
 *
 * Context-menu entries for groups in the structure tree; this part builds the proof-of-concept
 * submenu.
 *
 * The ContextualMenuManager class builds the entries of the contextual menu shown for RvDE items.
 *
 * <br> Methods here are very diverse and deal with more specifical subjects:
 * <ul>
 *     <li> construction of all kinds of objects </li>
 *     <li> autodetection of objects </li>
 *     <li> segmentation tools </li>
 *     <li> ...</li>
 * </ul>
 *
 *
 * A class with popup menu management capacity.
 *
 */
public class ContextualMenuManager extends RvContextualMenuManager {
    /**
     * Icon resource paths exposed to other classes. Most builders below spell the same paths
     * inline (for example the padlock icons in addLockGroupEntry and the link icon in
     * createLinkViewerEntry), so changing one of these constants does not change those entries.
     */
    public static final String ICON_LOCK_PNG = "icons/contextmenu/padlock-black.png";
    public static final String ICON_UNLOCK_PNG = "icons/contextmenu/padlock-open-white.png";
    public static final String ICON_MS_PNG = "icons/contextmenu/poc.png";
    public static final String ICON_POC_PNG = "icons/toolbar/POC.png";
    public static final String ICON_POV = "icons/contextmenu/view_on.png";
    public static final String ICON_3D = "icons/contextmenu/vue3D_on.png";
    private static final String ICON_LINK = "icons/properties/link_green.png";

    /**
     * Narrows the base-class application state to the subtype that this manager receives in its
     * constructor, so callers can reach the core object and the 4D module without casting.
     */
    @NotNull
    public MySurveyAppState getAppStateMS() {
        return (MySurveyAppState) getAppState();
    }

    /**
     * Shortcut to the core object that owns frames, dialogs, cone templates and the import dialog
     * field that several runnables below read and write.
     */
    public MySurvey_Core getCore() {
        return getAppStateMS().getCore();
    }

    /** Creates a new instance of ContextualMenuManager. */
    public ContextualMenuManager(@NotNull MySurveyAppState appState) {
        super(appState);

        // Hooks the two demolition tree node types to this instance: campaign nodes ask
        // getContextualMenuEntries_RvDemoCampaignStructureNode for their menu and region nodes ask
        // getContextualMenuItems_RegionStructureNode. The registration happens through static
        // setters, so it is tied to the classes, not to any one node.
        RvDemoCampaignStructureNode.setCallBack(
            this::getContextualMenuEntries_RvDemoCampaignStructureNode);
        RvDemoRegionStructureNode.setCallBack(this::getContextualMenuItems_RegionStructureNode);
    }

    /** Create context menu entries for {@link RvDemoCampaignStructureNode}. */
    public List<IRvMenuItem> getContextualMenuEntries_RvDemoCampaignStructureNode(
        RvContextMenuEvent e) {
        // Entries are appended to a fresh list, so the returned list holds only campaign entries
        // for the clicked row.
        List<IRvMenuItem> contextualMenuItems = new ArrayList<>();
        RvTreeBrowser browser = (RvTreeBrowser)e.component();

        // The selected row is used as the campaign index with no translation, so this menu relies
        // on the campaign tree listing exactly one row per campaign in the demolition manager's
        // order.
        int iRow = browser.getSelectedRow();
        int iCamp = iRow;

        // The window that contains the tree becomes the parent of the properties dialog that the
        // last entry can open.
        Window window = SwingUtilities.getWindowAncestor(browser);
        getDemoCampaignMenuEntries(contextualMenuItems, iCamp, window);

        return contextualMenuItems;
    }

    /** Init the list of contextual menu items for demo campaigns. */
    private void getDemoCampaignMenuEntries(
        List<IRvMenuItem> contextualMenuItems,
        int iCamp,
        Window window) {
        // Entries are always built in the same order: add, duplicate, separator, then the optional
        // delete entry with its separator, the optional set-active entry, properties and a closing
        // separator. The campaign is fetched once and its name is read right away, so iCamp must
        // name an existing campaign; the region caller checks for null before calling.
        RvDemoManager hDemoMan = RvDemoManager.getInstance();
        RvDemoCampaign camp = hDemoMan.getCampaign(iCamp);

        RvTranslation trAdd =
            new RvTranslation("ContextualMenuManager.addNew",
                new RvTranslation("ContextualMenuManager.campaign"));

        // The add entry does not depend on the clicked campaign, only on the manager, so it is
        // offered for every campaign row.
        IRvMenuItem menuItem = new RvMenuItem(trAdd, "DAC/contextmenu/attach_front.png", () -> {
            hDemoMan.addCampaign(-1, null);
        });
        contextualMenuItems.add(menuItem);

        RvTranslation trMain =
            new RvTranslation("ContextualMenuManager.duplicate",
                camp.getName(),
                new RvTranslation("ContextualMenuManager.campaign"));

        // Duplication captures the index, not the campaign object, so it acts on whatever campaign
        // sits at that index when the entry is clicked.
        menuItem = new RvMenuItem(trMain, "DAC/contextmenu/attach_front.png", () -> {
            hDemoMan.duplicateCampaign(iCamp);
        });
        contextualMenuItems.add(menuItem);

        // Separation
        contextualMenuItems.add(new Separator());

        // Deletion is offered only when at least two campaigns exist and the clicked one is not
        // the active campaign, so from this menu the last remaining campaign and the active one
        // can never be removed.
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

        // The set-active entry is hidden when the clicked campaign is already active; when shown,
        // it passes true for both flags of setActiveCampaign.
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

        // The properties dialog is opened with the campaign object captured when the menu was
        // built, not with a fresh lookup by index.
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
        // The dialog is modal; only a confirmed dialog (doModal returning true) fires the
        // campaigns-modified event for this single campaign, so a cancelled dialog notifies
        // nothing.
        DemoCampaignDialog dlgDemo = new DemoCampaignDialog(winParent, camp);
        if (dlgDemo.doModal()) {
            RvDemoManager.getInstance()
                .fireEventCampaignsModified(Arrays.asList(camp), true);
        }
    }

    /**
     * Menu for a cell of the region table. Model column 0 shows the region's own item menu; any
     * other model column k is read as campaign k - 1. For example a right-click in model column 3
     * targets campaign index 2 and yields the region-association entries followed by the usual
     * campaign entries.
     */
    public List<IRvMenuItem> getContextualMenuItems_RegionStructureNode(RvContextMenuEvent e) {
        List<IRvMenuItem> contextualMenuItems = new ArrayList<>();
        RvStructureNode node = (RvStructureNode)e.prov();
        RvTreeBrowser browserTree = (RvTreeBrowser)e.component();
        // The cast assumes every provider sent here is a region structure node; the callback
        // registration in the constructor is what routes only such nodes to this method.
        IRvRegion region = ((RvRegionStructureNode)node).getRegion();

        RvDemoManager hDemoMan = RvDemoManager.getInstance();

        int iColumn = browserTree.getSelectedColumn();

        // First column: entries of the region item itself
        iColumn = browserTree.convertColumnIndexToModel(iColumn);
        // A zero or negative column means the first column or no column at all. A region that is
        // itself a DE item then supplies its own menu through a copied event whose provider is
        // that item; any other region gets an empty list.
        if (iColumn <= 0) {
            if (region instanceof RvDEItem item) {
                return item.getContextualMenuItems(e.with(item));
            }
            return contextualMenuItems;
        }

        // Only demolition region nodes get campaign entries; other region node types fall through
        // and return the empty list for columns after the first.
        if (node instanceof RvDemoRegionStructureNode) {
            int iCamp = iColumn - 1;
            RvDemoCampaign camp = hDemoMan.getCampaign(iCamp);
            // A column with no matching campaign is only logged; the menu then stays empty rather
            // than failing.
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
        // Group-node menu. The flow is: find the node, handle the missing-group and recycle-bin
        // cases, add a title, stop with a single disabled entry when access is invalid or
        // restricted, then append sections in a fixed order (activation, new group, fold, views,
        // batch, clash, pivot manager, plugins, transient reload, database copy, lock, transform,
        // link, assemble, delete, copy/move, structure copy, publish, proof of concept).
        IRvMenuProvider provider;

        // Recover group structure node from event. They can provide this information or group
        // provider and from group recover structure node
        if ((provider = e.prov()) instanceof RvGroupStructureNode gsn) {
            gsnode = gsn;
        } else if ((provider = e.prov()) instanceof RvDEItemGroup g) {
            gsnode = g.getGroupStructureNode();
        }

        // Null, not an empty list, is returned when the event carries neither a structure node nor
        // an item group that leads to one.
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
        // A node without an item group only gets a menu in site mode, where the project's own
        // contextual menu is used instead; otherwise null is returned.
        if (group == null) {
            if (RvProjectManager.getCurrent().isModeSite()) {
                return project.getProjectContextualMenu(true, null);
            } else {
                return null;
            }
        }

        // createRecycleBinMenus has three outcomes: null for groups nested deeper than one level
        // inside the bin, a non-empty list of bin-only actions, or an empty list meaning the
        // ordinary menu should be built into that same list.
        List<IRvMenuItem> contextualMenuItems = createRecycleBinMenus(group);

        if (contextualMenuItems == null || contextualMenuItems.size() > 0) {
            return contextualMenuItems;
        }

        // The active group is read with the true flag and the default group is the root of the
        // user's objects; both are compared against the clicked group in several of the conditions
        // below.
        RvDEItemGroup currentActiveGroup = RvSelectionManager.getActiveGroup(true);
        RvDEItemGroup current_root_group_MY_OBJECTS = RvSelectionManager.getDefaultGroup();

        RvTranslation itemText = null;

        // The title entry is added before the access checks, so even an inaccessible group shows
        // its title above the disabled notice.
        ContextualMenuHelper.addTitleEntry(group, contextualMenuItems);

        // An invalid project returns right after a disabled "access impossible" entry and a
        // restricted project after a disabled "access restricted" entry; only fully accessible
        // projects reach the separator and the rest of the menu.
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
        // Activation is offered only when the group allows it and is not already the active group;
        // a null active group counts as different.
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
            // The new group's name is computed at click time as a translated prefix plus the DE's
            // last user-facing group id plus one; for example a last id of 41 gives the prefix
            // followed by 42. The node is created directly under the clicked group with the same
            // arguments createChildGroup uses.
            itemText = new RvTranslation("ContextualMenuManager.ttc.newGroup");
            Runnable r = () -> {
                String groupPrefix = Translation.getString("DF_TreeGroupView.ttc.0");
                RvDE concernedDE = project != null ? project.getDE() : null;
                if (concernedDE == null) {
                    return;
                }
                String groupName = groupPrefix + (concernedDE.getDBGroupLastId_forUserPurpose() + 1);
                group.getRelatedGroupStructure()
                    .createGroupStructureNode(groupName, 0, group.id(), null);
            };
            IRvMenuItem menuItem = new RvMenuItem(itemText, false, "icons/contextmenu/group_add.png", r);
            contextualMenuItems.add(menuItem);
        }

        // Fold Parent
        RvGroupBrowser browser = appState.groupBrowser();

        // The fold entry compares two paths of the parent node: relative to the operational root
        // and relative to the parent's own parent. When they are equal the entry is skipped; when
        // they differ and a group browser exists, clicking collapses the parent node.
        RvGroupStructureNode parentNode = gsnode.parent();
        String path = parentNode.pathRelativeToOperationalRoot();
        String path2 = parentNode.pathRelativeTo(parentNode.parent());
        if (!path.equals(path2) && browser != null && parentNode != null) {
            itemText = new RvTranslation("ContextualMenuManager.ttc.foldparent");
            Runnable r = () -> {
                browser.collapse(parentNode);
            };
            IRvMenuItem menuItem = new RvMenuItem(itemText, false, "icons/contextmenu/fullfold.png", r);
            contextualMenuItems.add(menuItem);

            contextualMenuItems.add(new Separator());
        }

        // The view entries work on a list of elements, here holding only this group.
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

        // Plugin entries are appended after the pivot-manager entry and before the transient
        // reload entries, so a plugin sees the menu built up to that point.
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
            // Groups without a parent get no copy-to or move-to submenus.
            createCoppyMenu(group, contextualMenuItems);
        }

        // Copy Items
        addCopyEntries(gsnode, appState, contextualMenuItems, group, current_root_group_MY_OBJECTS,
            parentNode);

        // Publication entries are added only in editor mode and never for the default group or
        // system groups, as checked in the node overload of createManagerMenuEntries.
        createManagerMenuEntries(gsnode, contextualMenuItems);

        // Add POC Menu Entries
        contextualMenuItems.add(createPOCMenuEntries(gsnode));

        contextualMenuItems.add(new Separator());

        return contextualMenuItems;
    }

    /**
     * Copy-to and move-to both target the active group, so neither submenu is built when that
     * group is a system group, an assembly, transient, or does not allow operation 4.
     */
    private void createCoppyMenu(RvDEElement element, List<IRvMenuItem> contextualMenuItems) {
        RvDEItemGroup activeGroup = RvSelectionManager.getActiveGroup();
        if (activeGroup.isSystemGroup() || activeGroup.isAssembly() || RvDE.isTransient(activeGroup)
            || !activeGroup.allowsOperation(4)) {
            return;
        }

        // Create sub contextual menu for copy To operation
        RvMenuItemGroup copyToItemMenu =
            RvPopupMenuHelper.createGroup(new RvTranslation("DF_Search.ttc.CopyTo"),
                "icons/contextmenu/import.png");
        // The copy submenu is always added once the active-group checks pass; the move submenu
        // also requires the element to be movable and deletable.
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
        // Items need operation 4 to be allowed and groups need enableDelete; any other element
        // type is never deletable here.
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
        // An item without a parent, or whose parent group is tied to transient data, cannot be
        // moved.
        if (element instanceof RvDEItem item && (item.getParent() == null ||
            ((RvDEItemGroup)item.getParent()).relatedTransientData() != null)) {
            return false;
        }
        if (element instanceof RvDEItemGroup group) {
            if (group.relatedTransientData() != null) {
                return false;
            }

            // The walk goes from the active group up through its ancestors. Meeting the clicked
            // group on that chain means the active group is the group or lies inside it, so a move
            // would put the group into itself; a transient or system ancestor also blocks the
            // move.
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
        // Element types that are neither items nor groups pass every check and are reported as
        // movable.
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

        // Copying to a new group runs at once, while moving to a new group is posted to the Swing
        // event queue with invokeLater and runs after the current event finishes.
        Runnable rNewGroup =
            copyOrMove ? () -> copyToNewGroup(element)
                : () -> SwingUtilities.invokeLater(() -> moveToNewGroup(element));

        RvMenuItem newGroupItem =
            new RvMenuItem(new RvTranslation("DF_Search.ttc.NewGroup"), true,
                "icons/contextmenu/import.png",
                rNewGroup);

        RvDEItemGroup activeGroup = RvSelectionManager.getActiveGroup();
        subMenuItems.add(newGroupItem);
        // The active-group entry is skipped when the element is that group itself. The group is
        // read once here, so the label and the action both use the active group as it was when the
        // menu was built.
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
        // The name prompt is anchored at the centre of the screen; a 1920 by 1080 screen gives the
        // point (960, 540). The text field is sized to 20 columns.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Point centerPoint = new Point(screenSize.width / 2, screenSize.height / 2);
        return RvUtilApp.createNewParentGroup(new JTextField(20), centerPoint);
    }

    /**
     * Move the target element to the new destination.
     *
     * @param element the target element
     */
    private void moveToNewGroup(RvDEElement element) {
        // moveTo returning false is only logged; the user gets no dialog.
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
        // Any exception from copying is caught and logged with the element name, so a failed copy
        // does not escape the menu action.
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
        // The bin is looked up in the active project, not in the group's own project. The bin
        // itself gets emptying or deletion entries, a direct child of the bin gets delete and
        // restore, a deeper descendant yields null, and any other group yields an empty list.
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
                // Direct children of the bin get the permanent-deletion entry, so no "delete
                // content" entry is added beside "restore".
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

        // A group without a project, or whose project has no DE, gets no child. Otherwise the name
        // is the prefix plus the DE's last user-facing group id plus one, so a prefix "Group " and
        // a last id of 7 give "Group 8".
        RvProject project = group.getRelatedProject();
        RvDE concernedDE = project != null ? project.getDE() : null;
        if (concernedDE == null) {
            return;
        }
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
        // Only groups found in the autoload-files or subscriptions system groups (contains with
        // true) get this entry; the transient data is then asked to add its own reload entry, so
        // the group must have transient data.
        if (!RvSystemDef.SystemGroup.AutoloadFiles.contains(group, true) && !RvSystemDef.SystemGroup.Subscriptions
            .contains(group, true)) {
            return;
        }

        RvTransientData data = group.relatedTransientData();
        data.addEntryReloadTransient(contextualMenuItems, project);
    }

	private void addEntryReloadTransients(RvProject project, List<IRvMenuItem> contextualMenuItems, RvDEItemGroup group)
	{
		// By operator precedence this returns unless the group is exactly the autoload-files or
		// the subscriptions system group and also has children.
		if (!RvSystemDef.SystemGroup.AutoloadFiles.is(group) && !RvSystemDef.SystemGroup.Subscriptions.is(group)
				|| !group.hasChildren())
			return;
		
		RvTranslation translation = new RvTranslation("ContextualMenuManager.ttc.reloadTransients");
		Runnable methodToCall = () -> {
			// The list is collected at click time, one entry per child visited by forAllChildren,
			// and the whole batch is reloaded through the project's transient data manager with a
			// progress notification that starts at 0.
			List<RvTransientData> transientDataList = new ArrayList<>();
			group.forAllChildren(child -> transientDataList.add(child.relatedTransientData()));
			IRvNotifProgress notif = (IRvNotifProgress) RvAppState.getCurrent().getNotificationManager()
					.createAndAddNotification(RvTranslation.getString("RvAppState.ttc.inProgress"), 0);
			RvTransientDataManager man = project.getTransientDataManager();
			man.reloadAll(transientDataList, notif);
		};
		RvMenuItem menuItem = new RvMenuItem(translation, false, "icons/contextmenu/refresh.png", methodToCall);
		contextualMenuItems.add(menuItem);
	}
	
	private void addCopyEntries(RvGroupStructureNode gsnode, MySurveyAppState appState, List<IRvMenuItem> items,
			RvDEItemGroup group, RvDEItemGroup current_root_group_MY_OBJECTS, RvGroupStructureNode parentNode)
	{
		// Structure replication needs a non-system, non-default, non-transient group whose parent
		// has an item group that allows operation 4. The copy goes into that parent with "
		// (struct)" appended, so "Pumps" becomes "Pumps (struct)".
		if (!group.isSystemGroup() && group != current_root_group_MY_OBJECTS && !RvDE.isTransient(group)
				&& parentNode != null && parentNode.getItemGroup() != null
				&& parentNode.getItemGroup().allowsOperation(4))
		{
			RvGroupStructureNode destgsnode = parentNode;
			RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.replicatestructure");
			Runnable r = () -> appState.copyGroup(gsnode, destgsnode, false, group.name() + " (struct)", true, null);
			IRvMenuItem menuItem = new RvMenuItem(itemText, false, "icons/contextmenu/import.png", r);
			menuItem = new RvMenuItem(itemText, false, "icons/contextmenu/import.png", r);
			items.add(menuItem.advanced());
		}
	}
	
	private void addEntryCopyTransientToDB(MySurveyAppState appState, RvGroupStructure groupStructure,
			List<IRvMenuItem> items, RvDEItemGroup group)
	{
		// Only the root group of writable transient data gets this entry, and only when the
		// transient file is allowed into the user database; the target is the default group of the
		// transient root's project.
		if (group.relatedTransientData() == null)
			return;
		
		RvTransientData data = group.relatedTransientData();
		if (!data.bReadOnly && data.rootGroupId == (int) group.id())
		{
			if (!RvImportOperation.allowStorageInUserDB(data.getPathFull().toFile()))
				return;
			
			RvGroupStructureNode transientRootGroup = groupStructure.getGroupNodeById(data.rootGroupId);
			RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.copyIntoDatabase");
			Runnable r = () -> appState.putTransientGroupInUserDatabase(transientRootGroup,
					transientRootGroup.getRelatedProject().getDE().getDefaultGroup());
			IRvMenuItem menuItem = new RvMenuItem(itemText, false, "icons/contextmenu/import.png", r);
			items.add(menuItem.advanced());
		}
	}
	
	private void addEntryCopyToDB(RvGroupStructureNode gsnode, RvGroupStructure groupStructure, List<IRvMenuItem> items,
			RvDEItemGroup group, RvDEItemGroup current_root_group_MY_OBJECTS)
	{
		// Only direct children of the imported-files system node qualify. The action moves the
		// node under the default group's node rather than copying it.
		RvGroupStructureNode gsnodeImport = groupStructure.getFirstGroupNodeBySystemId(RvSystemDef.SystemGroup.ImportedFiles);
		if (gsnodeImport != null && group.getParent() == gsnodeImport.getItemGroup())
		{
			RvGroupStructureNode destgsnode = current_root_group_MY_OBJECTS.getGroupStructureNode();
			RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.copyIntoDatabase");
			Runnable r = () -> groupStructure.moveGroupNode(gsnode, destgsnode, true);
			IRvMenuItem menuItem = new RvMenuItem(itemText, false, "icons/contextmenu/import.png", r);
			items.add(menuItem.advanced());
		}
	}
	
	private static RvMenuItem menuCalculateBestLocator(@NotNull RvDEElement element, boolean bForceCalculation,
			boolean isdefault)
	{
		// Cases: locked elements get nothing. Unforced with info already present gives nothing. An
		// item without info gets nothing unforced and "Calculate" when forced. Any other forced
		// case gives "Recalculate", and an unforced non-item without info gives "Calculate
		// missing".
		if (element.isLocked())
			return null;
		if (!bForceCalculation && element.hasBestVisibleLocatorInfo())
			return null;
		
		String str = bForceCalculation ? "ContextualMenuManager.ttc.bestLocator_Recalculate"
				: "ContextualMenuManager.ttc.bestLocator_CalculateMissing";
		if (element instanceof RvDEItem && !element.hasBestVisibleLocatorInfo())
		{
			if (!bForceCalculation)
				return null;
			str = "ContextualMenuManager.ttc.bestLocator_Calculate";
		}
		RvTranslation itemText = new RvTranslation(str);
		// The task is created only at click time and may come back null, in which case nothing
		// runs; otherwise a notification titled with the entry text is attached before execution.
		Runnable r = () -> {
			RvTask task = BestVisibleLocatorHelper.createBestVisibleLocatorTask(element, bForceCalculation, false);
			if (task == null)
				return;
			task.createNotif("", itemText.toString());
			task.execute();
		};
		return new RvMenuItem(itemText, isdefault, "noicon.png", r);
	}
	
	private static RvMenuItem menuClearBestLocator(@NotNull RvDEElement element)
	{
		// Locked elements and items without best-locator info get no clear entry; other elements
		// always do, whether or not they hold info.
		if (element.isLocked())
			return null;
		if (element instanceof RvDEItem && !element.hasBestVisibleLocatorInfo())
			return null;
		
		RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.bestLocator_Clear");
		Runnable r = () -> {
			RvTask task = BestVisibleLocatorHelper.createClearBestVisibleLocatorTask(element,
					RvAppState.getCurrent().mainProgressBar());
			if (task != null)
				task.execute();
		};
		return new RvMenuItem(itemText, "noicon.png", r);
	}
	
	private static RvMenuItem menuAssignBestLocator(@NotNull RvDEElement element, Object fromThisComponent)
	{
		if (element.isLocked())
			return null;
		
		// Assignment needs the menu to come from a 360 view panel with a current locator; the
		// locators to assign are computed once at build time.
		RvPanel srcPanel = getSourcePanel(fromThisComponent);
		if (!(srcPanel instanceof RvPanelPointOfView))
			return null;
		
		RvLocator srcLoc = ((RvPanelPointOfView) srcPanel).getCurrentLocator();
		RvLocator[] assignmentLocatorInfo = srcLoc != null ? getAssignmentLocatorInfo(srcLoc, element) : null;
		if (assignmentLocatorInfo == null)
			return null;
		
		RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.localizeWithLocator");
		RvLocator[] locators = assignmentLocatorInfo;
		Runnable r = () -> element.assignBestVisibleLocators(locators, true);
		return new RvMenuItem(itemText, true, "noicon.png", r);
	}
	
	private static RvLocator[] getAssignmentLocatorInfo(@NotNull RvLocator srcLoc, @NotNull RvDEElement elem)
	{
		// A UHD locator on an element that can show UHD gives [standard version, UHD locator]; a
		// UHD locator on any other element gives null, so no entry. A standard locator gives
		// [locator, null].
		RvLocator[] assignmentLocatorInfo = null;
		if (srcLoc.isUHD())
		{
			if (elem.isDisplayableInUHD())
			{
				assignmentLocatorInfo = new RvLocator[2];
				assignmentLocatorInfo[0] = srcLoc.getStandardVersion();
				assignmentLocatorInfo[1] = srcLoc;
			}
		}
		else
		{
			assignmentLocatorInfo = new RvLocator[2];
			assignmentLocatorInfo[0] = srcLoc;
			assignmentLocatorInfo[1] = null;
		}
		return assignmentLocatorInfo;
	}
	
	private void addEntriesGroupBatch(@NotNull List<IRvMenuItem> contextualMenuItems, @NotNull RvDEItemGroup group)
	{
		// The action is a reference to the group's batch POI conversion, bound to the group
		// captured at build time.
		RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.batchPOI");
		Runnable r = group::batchConvertPOI;
		IRvMenuItem menuItem = new RvMenuItem(itemText, false, "icons/toolbar/poi_O.png", r);
		contextualMenuItems.add(menuItem);
		contextualMenuItems.add(new Separator());
	}
	
	private void addLockGroupEntry(RvGroupStructureNode gsnode, List<IRvMenuItem> contextualMenuItems,
			RvDEItemGroup group, RvGroupStructureNode parentNode)
	{
		// Groups that cannot be locked get neither entry; otherwise the entry toggles, showing
		// unlock for a locked group and lock for an unlocked one.
		if (!group.canLock())
			return;
		
		RvTranslation itemText = null;
		Runnable r;
		String iconPath;
		if (group.isLocked())
		{
			// a group inside a locked parent cannot be unlocked on its own
			if (parentNode.getItemGroup() == null || parentNode.getItemGroup().isLocked())
				return;
			itemText = new RvTranslation("ContextualMenuManager.ttc.unlock");
			r = gsnode::unlock;
			iconPath = "icons/contextmenu/padlock-open-white.png";
		}
		else
		{
			itemText = new RvTranslation("ContextualMenuManager.ttc.lock");
			r = gsnode::lock;
			iconPath = "icons/contextmenu/padlock-black.png";
		}
		IRvMenuItem menuItem = new RvMenuItem(itemText, false, iconPath, r);
		contextualMenuItems.add(menuItem);
	}
	
	//--------------------------------------------------------------------------
	
	@Override
	@Reflect
	@Nullable
	public List<IRvMenuItem> getContextualMenuItemsRvDEItem(@NotNull RvContextMenuEvent e) 
	{
		// Item menu. After the null and recycle-bin checks it adds a title; items inside an
		// assembly get the assembly root's group menu instead of their own entries; other items
		// get sections in a fixed order ending with the panel-specific entries of the view that
		// was clicked.
		MySurveyAppState appState = getAppStateMS();
		RvDEItem item = (RvDEItem) e.prov();
		Component fromThisComponent = e.component();

		
		// A null provider gives an empty, immutable list rather than null.
		if (item == null)
			return Collections.emptyList();
		
		boolean bBelongsToAssembly = item.isOrBelongsToAssembly();
		// For an item inside an assembly, the assembly root's structure node is resolved here and
		// later replaces the whole item-specific part of the menu.
		RvDEElement assemblyGroup = bBelongsToAssembly ? item.getAssemblyRoot() : null;
		RvGroupStructureNode assemblyGroupNode = assemblyGroup instanceof RvDEItemGroup grp ? grp.getGroupStructureNode() : null;
		
		// The mouse position is read only when the click came from a 3D canvas with a panel; it
		// can be null when the pointer is outside the panel, and the pipe-division check then
		// offers nothing.
		RvCanvas3D canvas = fromThisComponent instanceof RvCanvas3D canvas3D ? canvas3D : null;
		RvPanel panel = canvas != null ? canvas.panel() : null;
		Point mousePos = panel != null ? panel.getMousePosition() : null;
		
		List<IRvMenuItem> contextualMenuItems = createRecycleBinMenus(item);
		
		// Null from the bin helper means the item sits deeper than one level inside the bin, and
		// the caller then shows no menu at all.
		if (contextualMenuItems == null) 	
			return null;
	
		if (contextualMenuItems.size() > 0)
			return contextualMenuItems;
		
		// Proof-of-concept entries are also enabled in debug mode; the flag gates the clipping
		// entry and the detection submenu's extra entries.
		boolean isPocAvailable = Feature.POCFeatures.isAvailable() || Feature.DebugMode.isAvailable();
		
		RvMenuTitleItem title = new RvMenuTitleItem(new RvNonTranslation(RvTranslation.getString("MySurvey_Core.ttc.Item")), ContextualMenuHelper.getItemIcon(item));
		contextualMenuItems.add(title);
		
		RvGroupStructureNode groupnode = item.getGroup() != null ? item.getGroup().getGroupStructureNode() : null;
		
		ContextualMenuHelper.addTitleEntry(item, contextualMenuItems);
																
		if (assemblyGroupNode != null) {
			
			// A new event targets the assembly root node with the same component and mouse
			// position, and the group menu it produces is appended after the item title; if that
			// menu is null or empty, only the titles remain.
			RvContextMenuEvent eAssempbly = new RvContextMenuEvent(fromThisComponent, assemblyGroupNode,e.mousePos());
			List<IRvMenuItem> contextualMenuItemsAssembly = getContextualMenuItems_RvGroupStructureNode(eAssempbly);
			if (!RvUtil.isNullOrEmpty(contextualMenuItemsAssembly)) {
				contextualMenuItems.addAll(contextualMenuItemsAssembly);
			}
			
			return contextualMenuItems;
		}
		
		// The fold entry appears only when the menu came from the group browser and the item's
		// group has a structure node.
		addEntryCollapseNode(appState, fromThisComponent, contextualMenuItems, groupnode);
		
		contextualMenuItems.add(new Separator());
		
		// Snapshot items get entries to open them in the 360 view or in 3D and to create a station
		// at their position.
		if (item instanceof RvSnapshotItem snapshotItem)
			addEntriesSnapshot(appState, snapshotItem, contextualMenuItems);
		
		List<RvDEElement> elements = new ArrayList<>();
		
		elements.add(item);
					
		RvElemViewEvent.addEntriesViews(contextualMenuItems, elements, e, getCore());
		
		addMenuEntryLaunchPivotManager(appState, item, contextualMenuItems);
		
		addEntryInsertVertex(item, contextualMenuItems);
		
		addEntryAbortCreateMode(appState, fromThisComponent, contextualMenuItems);
		addMenuEntryExtrude(appState, item, fromThisComponent, contextualMenuItems);
		
		addEntryDividePipe(item, fromThisComponent, mousePos, contextualMenuItems);
		
		createSeqSelMenuEntries(item, fromThisComponent, contextualMenuItems);
		
		demoMenuEntry(item, contextualMenuItems, fromThisComponent);
		
		// The clipping entry is limited to proof-of-concept or debug mode; clippingMenuEntry
		// applies further checks.
		if (isPocAvailable) // only for POC
			clippingMenuEntry(item, contextualMenuItems);
			
		clashMenuEntry(item, contextualMenuItems);
		
		// The displacement entry can be null for items that are not segmentation candidates or
		// while in create mode; it goes through addSection like the other optional sections.
		RvPopupMenuHelper.addSection(contextualMenuItems, createDisplaceMenuEntry(item));
	
		createDetectMenuFromItem(item, contextualMenuItems, fromThisComponent, isPocAvailable);
		
		// False here means a click moves the item to the trash, unless a vertex is selected or the
		// item is a clipping item.
		createDeleteMenuEntry(item, contextualMenuItems, false);
		createCoppyMenu(item, contextualMenuItems);
		
		createManagerMenuEntries(item, contextualMenuItems);
		
		RvPopupMenuHelper.addSection(contextualMenuItems, createPOCMenuEntries(item));
		
		// Entries that depend on the clicked panel type come last, after the item's own entries.
		addMenuPanelEntry(e, contextualMenuItems);
    	
    	return contextualMenuItems;
    }
	
    private void createPhotoViewerEntry(@NotNull RvDEItem item, @NotNull List<IRvMenuItem> contextualMenuItems)
    {
    	// Only photo items get the viewer entry, which shows the photo panel window for that
    	// photo.
    	if (item instanceof RvPhotoItem photo)
    	{
			contextualMenuItems.add(new RvMenuItem(new RvTranslation("RvPhotoPanel.visionneuse1", "..."), false,
					"icons/dialogues/camerab.png", () -> RvAppState.getCurrent().getPhotoPanel().showWindow(photo)));
    	}
    }
    
    private List<IRvMenuItem> createRecycleBinMenus(@NotNull final RvDEItem item)
    {
    	List<IRvMenuItem> contextualMenuItems = new ArrayList<>();
    	
		// Same three outcomes as the group version: depth 1 in the bin gives permanent delete and
		// restore, a deeper level gives null, and any other depth gives an empty list.
		if (item.systemGroupDepth(RvSystemDef.SystemGroup.RecycleBin) == 1)
		{
			createDeleteMenuEntry(item, contextualMenuItems, true);
			contextualMenuItems.add(new RvMenuItem(new RvTranslation("ContextualMenuManager.ttc.restorElement"), false, "icons/contextmenu/restore.png", 
					() -> RvAppState.getCurrent().restoreItemAndUpdatePM(item)));
		}
		else if (item.systemGroupDepth(RvSystemDef.SystemGroup.RecycleBin) > 1)
			return null;
		return contextualMenuItems;
    }

	protected void addMenuPanelEntry(@NotNull RvContextMenuEvent e, @NotNull List<IRvMenuItem> contextualMenuItems) {
		Component component;
		// Dispatch is by panel type: a 360 view panel adds a title and its point-of-view entries,
		// a 3D panel its 3D entries, and an ortho panel goes through
		// getContextualMenuItemsOrthoView, which adds no entries.
		if ((component = e.component()) instanceof RvCanvas3D) {
			RvCanvas3D canvas = (RvCanvas3D) component;
			RvPanel panel = canvas.panel();
			if (panel instanceof RvPanelPointOfView) {
				String name = RvTranslation.getString("MySurvey_Core.ttc.view360");
				RvMenuTitleItem title = new RvMenuTitleItem(new RvNonTranslation(name), "icons/contextmenu/view_on.png");
				contextualMenuItems.add(title);
				getContextualMenuItems_RvPanelPointOfView(e, contextualMenuItems);				
			} else if (panel instanceof RvPanel3D) {
				getContextualMenuItems_RvPanel3D(e, contextualMenuItems);
			} else if (panel instanceof RvPanelOrtho) {
				getContextualMenuItemsOrthoView(e, contextualMenuItems);				
			}
		}
	}
	
    //--------Section : sub branches available on tube-like objects

	/**
	 * @param mousePositionOnClick The mouse position of the click in the canvas (not global)
	 */
	private boolean isPipeFeatureAllowedOnTubeItem(@NotNull RvDEItem item, Component fromThisComponent, Point mousePositionOnClick)
	{
		// Pipe features need the piping feature, a click from a 3D canvas that has a panel, an
		// item with a project, a known mouse position, and a tube item that allows operation 2.
		final boolean bAllowToUsePipeDetection = Feature.Piping.isAvailable() &&
			((fromThisComponent instanceof RvCanvas3D cnv) && (cnv.panel() != null));
				
		if (!bAllowToUsePipeDetection)
			return false;
		
		RvProject refProject = item.getRelatedProject();
				
		if ((refProject == null) || (mousePositionOnClick == null))
			return false;
		if ((item instanceof RvGenericTubeItem) && (item.allowsOperation((byte) 2)))
			return true;

		return false;
	}
	
	protected void addEntryPipeExtendOnGivenPoint(@NotNull RvDEItem item, Component fromThisComponent, Point mousePositionOnClick, 
			@NotNull List<IRvMenuItem> contextualMenuItems)
	{
		// Propagation needs a cloud point under the stored mouse position; the point is picked
		// once while the menu is built and converted from the common system to the tube project's
		// data system.
		if (isPipeFeatureAllowedOnTubeItem(item, fromThisComponent, mousePositionOnClick)) {
		
			RvGenericTubeItem tubeItem = (RvGenericTubeItem) item;
			RvCanvas3D canvas = (RvCanvas3D) fromThisComponent;
			
			final String iconPath = "icons/contextmenu/piping_propag.png";
			RvPanel panel = (canvas != null) ? canvas.panel() : null; 
			RvPickPointInfo pivotRec = null;
			
			// The picking call asks for standard-quality points, uses the application-wide octree
			// segmentation setting, and filters on the possible-cylinder field of panoramic
			// segmentation.
			if ((mousePositionOnClick != null) && (panel != null))
				pivotRec = panel.getHoveredPointOfTheCloud(mousePositionOnClick.x, mousePositionOnClick.y,
						RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, RvAppState.POC_SETTING_USE_OCTREE_SEGMENTATION, 
						RvPanoramicSegmentationHelper.FIELD_isPossibleCylinder, true);
			Points.Point3d pivot = (pivotRec != null) ? pivotRec.getPoint() : null;
			
			if (pivot != null)
			{
				Points.Point3d pivotInDataSys = IRvProject.common2Data(pivot, tubeItem.getRelatedProject());
				
				Runnable r = () -> {
					// The job-queue check happens at click time, so a detection started after the
					// menu opened still blocks propagation and shows the "cannot launch" dialog.
					if (RvDetectionFactory.isJobWaitingOrRunning())
					{
						RvAppState.getCurrent().showCannotLaunchDetectionDialog();
						return;
					}
					
					tubeItem.launchPropagationTask(pivotInDataSys);
				};
				
				RvMenuItem menuItem = new RvMenuItem(new RvTranslation("ContextualMenuManager.pipingPropagate"), iconPath, r);
				contextualMenuItems.add(menuItem);
			}			
		}
	}
	
	protected void addEntryDividePipe(@NotNull RvDEItem item, Component fromThisComponent, Point mousePositionOnClick, 
			@NotNull List<IRvMenuItem> contextualMenuItems)
	{
		// Division is not offered in create mode, even when the tube qualifies for pipe features.
		if (getAppState().createMode()) return;

		if (isPipeFeatureAllowedOnTubeItem(item, fromThisComponent, mousePositionOnClick)) {
		
			RvGenericTubeItem tubeItem = (RvGenericTubeItem) item;
			RvProject refProject = tubeItem.getRelatedProject();
			RvCanvas3D canvas = (RvCanvas3D) fromThisComponent;
			// The click is turned into a pick ray in the project's data system (eye plus clicked
			// direction), and a null direction ends the search with no entry.
			Points.Point2d mousePosition = new Points.Point2d(mousePositionOnClick.x, mousePositionOnClick.y);
			RvPickRayParam pickRay = new RvPickRayParam(canvas, mousePosition, mousePosition, refProject);
			Points.Point3d eyeInDataSystem = pickRay.eye;
			Vectors.Vector3d clickedDirectionInDataSystem = pickRay.clickedDirection;
			
			if (clickedDirectionInDataSystem == null)
				return;
					
			// The triplet returned by the tube holds an index, a tube part and a point; a null
			// point means the ray passed too far from the tube, and all three values are passed to
			// split when the entry is clicked.
			RvTriplet<Integer, RvGenericTubeItem.Part, Points.Point3d> pickInfo = tubeItem.getPickInfoApprox_raw(eyeInDataSystem, clickedDirectionInDataSystem);
			if (pickInfo.getThird() == null) // mouse point far from items
				return;
			
			String iconPath = "icons/contextmenu/piping_cut.png";
			
			Runnable r = () -> tubeItem.split(pickInfo.getFirst(), pickInfo.getSecond(), pickInfo.getThird());
			RvMenuItem menuItem = new RvMenuItem(new RvTranslation("ContextualMenuManager.pipingDivide"), iconPath, r);
			contextualMenuItems.add(menuItem);
			
		}
	}


    /**
     * Ajoute une entrée "fin création" au menu contextuel.
     */
    protected void addEntryAbortCreateMode(MySurveyAppState appState, Component fromThisComponent, List<IRvMenuItem> contextualMenuItems) {
        // The end-of-creation entry appears only in create mode and runs the same handler as the
        // panic key for the component that was clicked.
        if (appState.createMode()) {
            String iconPath = "icons/contextmenu/nosign.png";
            Runnable r = () -> appState.processPanicKey(fromThisComponent);
            RvMenuItem menuItem = new RvMenuItem(new RvTranslation("ContextualMenuManager.ttc.end"), iconPath, r);//fin de saisie
            contextualMenuItems.add(menuItem);
        }
    }

    /**
     * Ajoute une entre "insérer point" au menu contextuel.
     */
    protected void addEntryInsertVertex(RvDEItem item, List<IRvMenuItem> contextualMenuItems) {
        // -1 means no vertex is selected. Insertion also needs the item to allow vertex insertion
        // or deletion; the action switches the whole application into insert-vertex mode.
        if (item.selectedVertexIndex() != -1) {
            if (item.allowsVertexInsertionOrDeletion()) {
                String iconPath = "icons/contextmenu/pick_o.png";
                Runnable r = RvAppState.getCurrent()::activateInsertVertexMode;
                RvMenuItem menuItem = new RvMenuItem(new RvTranslation("ContextualMenuManager.ttc.insert"), iconPath, r);//ajout d'un point
                contextualMenuItems.add(menuItem);
            }
        }
    }

    ////////////////////////////////////////////////////////////
    // fonctionnalité d'animation : menu contextuel associé :
    ////////////////////////////////////////////////////////////
    // ajout menu entry : ajouter - retirer des objets aux objets animés
    protected void add4DModuleEntry(MySurveyAppState appState, RvDEItem item, List<IRvMenuItem> contextualMenuItems) {
        //initialisations
        LicenseManager licenseManager = MySurveyConfiguration.getcurrent().getLicenseManager();
        // 4D entries require a license manager reporting the DISTRIB version, the planning
        // feature, a loaded 4D module, a non-snapshot item and an item belonging to the active
        // project; any failed check returns without adding a separator.
        if (licenseManager == null || licenseManager.getLicenseVersion() != LicenceVersion.DISTRIB) {
            return;
        }
        boolean bAllowedToHandle4DEntry = Feature.PLANNING.isAvailable() && appState.getMy4DModule() != null && (!(item instanceof RvSnapshotItem));
        if (!bAllowedToHandle4DEntry) {
            return;
        }
        //item doit être dans le projet actif (principal)
        IRvProject activeProject = RvSelectionManager.getActiveProject();
        if (item.getRelatedProject() != activeProject) {
            return;
        }
        //initialisations
        RvMy4DModule my4dModule = appState.getMy4DModule();
        RvMy4DPlanning my4dPlanning = my4dModule != null ? my4dModule.getMy4DPlanning() : null;
        if (my4dPlanning == null) {
            return;
        }
        // Items that have no planning volume get the animated-object entries; those already
        // contributing to 4D also get a locate entry and, with the extended feature, the
        // piloted-object entry.
        if (my4dPlanning.getVolume(item) == null) {// si item ne possède pas de volume
            addEntryAddOrRemoveAnimatedObject(item, contextualMenuItems, my4dModule);
            // si l'objet est source et cible de l'onglet objets animés on peut naviguer dedans
            // et ajouter l'objet à la liste des objets pilotés.
            if (appState.isContributor4D(item)) {
                addEntryLocateInAnimatedObjectBrowser(item, contextualMenuItems, my4dModule);
                if (Feature.MY4D_EXTENDED.isAvailable()) {
                    addEntryAddPilotedObject(item, contextualMenuItems, my4dModule);
                }
            }
        }
        // ajout d'un menu contextuel sur la gestion des activités (items)
        // permettant de l'ajouter ou retirer du gestionnaire du planning
        if (RvFunctionManager.isSetMy4DStatic()) {
            if (item.getMetadata("LINKED_ACTIVITIES") != null) {
                addEntryLocateInVolumeBrowser(item, contextualMenuItems, my4dModule);
            }
            // activités
            if (item.getMetadata("LINKED_ACTIVITIES") == null) {
                addEntryAddVolume4D(item, contextualMenuItems, my4dModule);
            }
            if (item.getMetadata("LINKED_ACTIVITIES") != null) {
                addEntryManageActivity(item, contextualMenuItems, my4dModule, my4dPlanning);
            }
        }
        contextualMenuItems.add(new Separator());
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////// 4D : contextual menus in 4D objects //////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Reflect
    @Nullable
    public List<IRvMenuItem> getContextualMenuItems_My4DynKinematic(@NotNull RvContextMenuEvent e) {
        return ContextualMenu4D.getContextualMenuItems_My4DynKinematic(e, getAppStateMS());
    }


    /**
     * This and the neighbouring 4D builders only forward the event and the application state to
     * the static 4D menu helper, which does all of the building.
     */
    @Reflect
    @Nullable
    public List<IRvMenuItem> getContextualMenuItems_My4DynElement(@NotNull RvContextMenuEvent e) {
        return ContextualMenu4D.getContextualMenuItems_My4DynElement(e, getAppStateMS());
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    ////// 4D scenario elements : manage activities and volumes : addVolume creation  ///////
    /////////////////////////////////////////////////////////////////////////////////////////
    @Reflect
    @Nullable
    public List<IRvMenuItem> getContextualMenuItems_My4DynScenarioElement(@NotNull RvContextMenuEvent e) {
        return ContextualMenu4D.getContextualMenuItems_My4DynScenarioElement(e, getAppStateMS());
    }


    @Reflect
    @Nullable
    public List<IRvMenuItem> getContextualMenuItems_My4DynScenario(@NotNull RvContextMenuEvent e) {
        return ContextualMenu4D.getContextualMenuItems_My4DynScenario(e, getAppStateMS());
    }


    @Reflect
    @Nullable
    public List<IRvMenuItem> getContextualMenuItems_My4DTask(@NotNull RvContextMenuEvent e) {
        return ContextualMenu4D.getContextualMenuItems_My4DTask(e, getAppStateMS());
    }

    ////////////////////////////////////////////////////////////////
    // méthodes uniquement contextualmenu
    /////////////////////////////////////////////////////////////////
    // animation
    protected void addEntryAddOrRemoveAnimatedObject(RvDEItem item, List<IRvMenuItem> contextualMenuItems, RvMy4DModule my4dModule) {
        // Thin wrapper that gives the 4D entry point its own name, so an override can change it
        // without touching the shared add-or-remove helper.
        addOrRemoveAnimatedObjectMenu(item, contextualMenuItems, my4dModule);
    }

    //////////////////////////////////////////////////////////////////////////
    // animation : ajout pour navigation dans onglet objets animés
    // l'objet doit être source et cible de l'onglet objets animés
    //////////////////////////////////////////////////////////////////////////
    protected void addEntryLocateInAnimatedObjectBrowser(RvDEItem item, List<IRvMenuItem> contextualMenuItems, RvMy4DModule my4dModule) {
        // affiche "localiser dans onglet objets animes_"
        RvTranslation itemText = new RvTranslation("ContextualMenuManager.localiserDansOngletObjetsAnimes");
        // The locate action runs in the animated-object browser of the module captured when the
        // menu was built.
        Runnable r = () -> my4dModule.getAnimatedObjectBrowser().locateAnimatedObjectInAnimatedObjectTab(my4dModule, item);
        RvMenuItem menuitem = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, r);
        contextualMenuItems.add(menuitem);
    }

    /**
     * Ajoute une entrée "Ajouter à la liste des objets pilotés" au menu contextuel
     * des items (objets animés), si l'item n'est pas déjà piloté.
     */
    protected void addEntryAddPilotedObject(RvDEItem item, List<IRvMenuItem> contextualMenuItems, RvMy4DModule my4dModule) {
        // A non-null KEY_REMOTE_CONTROL_OBJECT value marks the item as already piloted, and the
        // add entry is then omitted; the value is cast to String, so other types would fail here.
        String remoteControlObjectIds = (String) item.getMetadata("KEY_REMOTE_CONTROL_OBJECT");
        if (remoteControlObjectIds == null) {
            RvTranslation itemText = new RvTranslation("ContextualMenuManager.ajouterALaListeObjetsPilotes");
            Runnable r = () -> RvMy4DRemoteControlObjectHelper.addRemoteControlObject(my4dModule, item);
            RvMenuItem menuitem = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, r);
            contextualMenuItems.add(menuitem);
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    // Gestion des activités
    ////////////////////////////////////////////////////////////////////////////
    protected void addEntryManageActivity(RvDEItem item, List<IRvMenuItem> contextualMenuItems, RvMy4DModule my4dModule, RvMy4DPlanning my4dPlanning) {
        RvTranslation itemText = new RvTranslation("ContextualMenuManager.gestionActivite");
        // Both the volume browser and the planning are captured at build time and linked at click
        // time.
        Runnable r = () -> my4dModule.getVolumeBrowser().linkVolumnToActivity(my4dPlanning, item);
        RvMenuItem menuItem = new RvMenuItem(itemText, "", r);
        contextualMenuItems.add(menuItem);
    }

    protected void addEntryAddVolume4D(RvDEItem item, List<IRvMenuItem> contextualMenuItems, RvMy4DModule my4dModule) {
        RvTranslation itemText = new RvTranslation("ContextualMenuManager.ajouterALaListeVolumes4D");
        // The planning is fetched from the module at click time, not at build time, unlike
        // addEntryManageActivity.
        Runnable r = () -> my4dModule.getMy4DPlanning().addVolume4D(item);
        RvMenuItem menuItem = new RvMenuItem(itemText, "", r);
        contextualMenuItems.add(menuItem);
    }

    protected void addEntryLocateInVolumeBrowser(RvDEItem item, List<IRvMenuItem> contextualMenuItems, RvMy4DModule my4dModule) {
        RvTranslation itemText = new RvTranslation("ContextualMenuManager.localiserDansOngletVolume");
        Runnable r = () -> my4dModule.getVolumeBrowser().locateVolumeInVolumeTab(my4dModule, item);

        RvMenuItem menuItem = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, r);
        contextualMenuItems.add(menuItem);
    }

    private void addEntryCollapseNode(MySurveyAppState appState, Object fromThisComponent, List<IRvMenuItem> contextualMenuItems, RvGroupStructureNode groupnode) {
        //utilisateur a activé le browser
        if (groupnode == null) {
            // The fold entry needs a group node and a click from the group browser itself; clicks
            // from views do not get it.
            return;
        }
        if (fromThisComponent != appState.groupBrowser()) {
            return;
        }
        //action à lancer
        Runnable r = () -> appState.groupBrowser().collapse(groupnode);
        //crée un menuitem
        RvTranslation tr = new RvTranslation("ContextualMenuManager.ttc.foldparent");
        RvMenuItem menuItem = new RvMenuItem(tr, "icons/contextmenu/fullfold.png", r);
        contextualMenuItems.add(menuItem);
    }

    private void addEntriesSnapshot(MySurveyAppState appState, RvSnapshotItem snapshotItem, List<IRvMenuItem> contextualMenuItems) {
        // Snapshots available in the 360 view get an open-in-view entry marked as default; the 3D
        // entry becomes the default only when the 360 entry is absent.
        boolean view3DAllowed = Feature.view3D.isAvailable();
        List<IRvMenuItem> entries = new ArrayList<>();
        // lancer le panoramique à partir du tableau / entré de l'arborescence
        boolean isPov = snapshotItem.isAvailableInPOV();
        if (isPov) {
            RvTranslation itemText = new RvTranslation("PM_RvSnapshotItem.ttc.openLoc", snapshotItem.sourceLocatorName());
            Runnable r = () -> appState.setPanoramicSettingInPOV(snapshotItem.getHookedLocator(), new Points.Point3d(snapshotItem.getPointInSight(false)), snapshotItem.getRelatedProject(), snapshotItem.fieldOfView());
            RvMenuItem menuItem = new RvMenuItem(itemText, isPov, "icons/contextmenu/localize.png", r);
            menuItem.setEnabled(true);
            entries.add(menuItem);
        }
        // lancer le panoramique dans 3D
        if (view3DAllowed) {
            RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.openSnapshot_3D");
            // pas de cône associé ?
            Runnable r = () -> appState.setPanoramicSettingIn3D(new Points.Point3d(snapshotItem.getCenter()), new Points.Point3d(snapshotItem.getPointInSight(false)), null, snapshotItem.getRelatedProject());
            RvMenuItem menuItem = new RvMenuItem(itemText, !isPov, "icons/contextmenu/localize.png", r);
            menuItem.setEnabled(true);
            entries.add(menuItem);
        }
        // menu créer une station
        if (view3DAllowed && !snapshotItem.isAvailableInPOV()) {
            RvMenuItemGroup mgCreateStation = RvPopupMenuHelper.createGroup(new RvTranslation("ContextualMenuManager.createStationHere"), "icons/toolbar/poicercle.png");
            List<IRvMenuItem> subMenuEntries = new ArrayList<>();
            // évaluer les coordonnées en common
            Matrices.Mat4d matDataToCommon = snapshotItem.getRelatedProject().getMatDataToCommon(false);
            // The frustum matrix in the common system is the product of the project's
            // data-to-common matrix and the snapshot's own transform, in that order.
            Matrices.Mat4d matInCommon = RvMatrixTransformation.prod(new Matrices.Mat4d[]{matDataToCommon, snapshotItem.getTransformMatrix_4d()});
            // createVirtualHere
            createVirtualHere(matInCommon, subMenuEntries, snapshotItem);
            // créer une station virtuelle
            if (RvProjectManager.getCurrent().isVisitingModeAvailable()) {
                createVirtualHere(matInCommon, subMenuEntries, snapshotItem.name(), LocSourceType.VIRTUAL);
            }
            mgCreateStation.add(subMenuEntries);
            // The POI entry is always added first by createVirtualHere, so index 0 exists here and
            // that entry becomes the submenu default.
            IRvMenuItem entryFirst = subMenuEntries.get(0);
            entryFirst.setDefault(true);
            if (!entries.isEmpty()) {
                entries.add(new Separator());
            }
            entries.add(mgCreateStation);
        }
        // Nothing, not even a separator, is added when neither view entry nor station entry
        // applies.
        if (!entries.isEmpty()) {
            entries.add(new Separator());
            contextualMenuItems.addAll(entries);
        }
    }

    private void addMenuEntryExtrude(RvAppState appState, RvDEItem item, Component fromThisComponent, List<IRvMenuItem> contextualMenuItems) {
        // Extrusion is not offered in create mode or for items that cannot be extruded. Surface
        // lines and circles extrude to a height and open lines to a diameter; other types get no
        // entry.
        if (appState.createMode()) {
            return;
        }
        String iconPath = "";
        if (!item.canBeExtruded()) {
            return;
        }
        RvTranslation itemText;
        if (item instanceof RvLineItem asLine) {
            if (asLine.isSurface()) {
                iconPath = "icons/contextmenu/extrude.png";
                itemText = new RvTranslation("ContextualMenuManager.ttc.extrudeSurface");
            } else {
                iconPath = "icons/contextmenu/cylindre.png";
                itemText = new RvTranslation("ContextualMenuManager.ttc.extrudeLine");
            }

        } else if (item instanceof RvCircleItem) {

            iconPath = "icons/contextmenu/cylindre.png";
            itemText = new RvTranslation("ContextualMenuManager.ttc.extrudeSurface");

        } else {
            return;
        }

        Runnable r = () -> this.extrudeItem(item, fromThisComponent);
        RvMenuItem menuItem = new RvMenuItem(itemText, iconPath, r);
        contextualMenuItems.add(menuItem);

    }

    private void addMenuEntryLaunchPivotManager(RvAppState appState, RvDEElement elem, List<IRvMenuItem> contextualMenuItems) {
        // The pivot-manager entry is hidden in create mode. At click time items open the item
        // pivot manager and groups the group pivot manager; other element types do nothing.
        if (appState.createMode()) {
            return;
        }
        //texte de  l'entrée
        RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.showPivotManager");
        //icône
        String iconPath = "icons/treetable/pastille.png";
        //action
        Runnable r = () -> {
            if (elem instanceof RvDEItem item) {
                MySurveyAppState.getCurrent().launchPivotManager(item, MySurveyAppState.getCurrent().getApplicationFrame());
            } else if (elem instanceof RvDEItemGroup group) {
                MySurveyAppState.getCurrent().launchGroupPivotManager(group, MySurveyAppState.getCurrent().getApplicationFrame());
            }
        };
        //menuitem
        RvMenuItem menuItem = new RvMenuItem(itemText, iconPath, r);
        menuItem.setAdvanced(true);
        //ajout
        contextualMenuItems.add(menuItem);
    }

    /**
     * Extrudes a volumic item, after asking the user for the height or diameter.
     *
     * @param item volumic item : either instance of RvCircleItem or
     *             RvLineItem
     */
    private RvDEItem extrudeItem(@NotNull RvDEItem item, Component parentComponent) {
        //configurer dialog de saisie du décalage
        String labelType = "";
        // The dialog label matches the extrusion: a height for circles and surface lines, a
        // diameter for open lines. Any other item type keeps an empty key.
        if (item instanceof RvCircleItem) {
            labelType = "RvLineItem.ttc.extrudeDialogHeight";
        } else if (item instanceof RvLineItem line) {
            if (line.isSurface()) {//surface :
                labelType = "RvLineItem.ttc.extrudeDialogHeight";
            } else {
                labelType = "RvLineItem.ttc.extrudeDialogDiameter";
            }
        }
        //titres et labels
        RvTranslation label = new RvTranslation(labelType);
        RvTranslation title = new RvTranslation("RvLineItem.ttc.extrudeDialog.title");
        Component parent = parentComponent;
        //controle dialog de saisie de décalage/hauteur
        RvFloatFieldDialog dialog = new RvFloatFieldDialog(getAppState().getApplicationFrame(), title, label, 1.0f);
        dialog.create(parent);
        dialog.setVisible(true);
        //si dialog annulé
        if (!dialog.statusIsOk()) {
            return null;
        }
        //si valeurs des radios incohérentes
        if (!dialog.isValueAdmissible()) {
            JOptionPane.showMessageDialog(getAppState().getApplicationFrame(), RvTranslation.getString("RvLineItem.ttc.extrudeDialog.invalid"));
            return null;
        }
        //valeur acceptable
        float dialogvalue = dialog.getValue();
        // Only an exact zero is rejected here; other values, negative ones included, go to the
        // item's extrude method, whose result is returned.
        if (dialogvalue == 0) {
            JOptionPane.showMessageDialog(getAppState().getApplicationFrame(), RvTranslation.getString("RvLineItem.ttc.extrudeDialog.zero"));
            return null;
        }
        //création de géométrie dans item
        return item.extrude(dialogvalue);
    }

    private RvDEElement extrudeToConeItem(@NotNull RvDEItem itemWithCircle, Component parent) {
        //données à calculer : vont concerner le pied du cône
        boolean canCreateCone = false;
        Points.Point3d circlePivot = null;// pivot du cercle
        Vectors.Vector3f circleNormal = null;// vecteur normal
        float circleRadius = 0;// rayon du grand cercle
        //analyse des paramètres de l'item avec circle
        if (itemWithCircle instanceof RvCircleItem circle) {
            circlePivot = new Points.Point3d(circle.getCenter_double());
            circleRadius = circle.getRadius(false);
            circleNormal = new Vectors.Vector3f(circle.getNormal());
            //drapeaux
            canCreateCone = true;
        } //il s'agit d'un élément qui contient un circle...
        else if (itemWithCircle instanceof IRvExtremeCircleItem extremeCircleItem) {
            circlePivot = new Points.Point3d();//initialisé plus loin
            circleNormal = new Vectors.Vector3f();
            // The radius comes back through an empty box filled by getExtremeCircle, and take
            // reads it out, since the pivot and normal are filled in place.
            RvBox<Float> oCircleRadius = RvBox.empty();//passed as pointer
            //cercle extrême sélectionné
            int side = extremeCircleItem.getSideSelected();
            // No selected side (-1) falls back to side 0.
            if (side == -1) {
                side = 0;
            }
            //calcul des vecteurs et valeurs
            extremeCircleItem.getExtremeCircle(side, circlePivot, circleNormal, oCircleRadius);
            circleRadius = oCircleRadius.take();
            canCreateCone = true;
        }
        //interruption de itemwithcircle ne correspond pas
        if (!canCreateCone) {
            return null;
        }
        //configurer dialog de saisie du décalage
        ConeTemplatesConfig coneTemplateConfig = getCore().getConeTemplateConfig();

        //titres et labels
        RvTranslation title = new RvTranslation("RvGenericConeItem.ttc.extrudeDialog.title");
        //controle dialog de saisie de décalage/hauteur
        RvConeCreationDialog dialog = new RvConeCreationDialog(getAppState().getApplicationFrame(), title, coneTemplateConfig, circleRadius * 2f);
        dialog.create(parent);
        dialog.setVisible(true);
        //si dialog annulé
        if (!dialog.statusIsOk()) {
            return null;
        }
        //si valeurs des radios incohérentes
        if (!dialog.isValueAdmissible()) {
            JOptionPane.showMessageDialog(getAppState().getApplicationFrame(), RvTranslation.getString("RvGenericConeItem.ttc.extrudeDialog.invalid"));
            return null;
        }

        //enrichissement
        ConeTemplateConfig selectedConeTemplateConfig = dialog.getSelectedConeTemplateConfig();
        // A named template builds a whole set of items in a new assembled group; with no template,
        // a single cone is built from half-angle, height and diameter.
        if (selectedConeTemplateConfig != null && selectedConeTemplateConfig.getName() != null && !selectedConeTemplateConfig.getName().isEmpty()) {
            //création de géométrie pour le cône
            float dialogDiameterValue = dialog.getValueDiameter();

            // The build name joins the item name, the template name and a translated type name
            // with hyphens; a null item list from the builder is reported with the same zero-value
            // message as invalid manual input.
            ConeTemplateBuilder coneTemplateBuilder = new ConeTemplateBuilder(selectedConeTemplateConfig, circlePivot, circleNormal, dialogDiameterValue / 2.0f, itemWithCircle.getName() + "-" + selectedConeTemplateConfig.getName() + "-" + RvGenericConeItem.getTranslatedNameForID(3413));
            List<RvDEItem> items = coneTemplateBuilder.build();
            if (items == null) {
                JOptionPane.showMessageDialog(getAppState().getApplicationFrame(), RvTranslation.getString("RvGenericConeItem.ttc.extrudeDialog.zero"));
                return null;
            }

            //Création du groupe/simple item et assemblage dans le DE
            RvDEItemGroup father = RvDE.getNotLockedCurrentProjectActiveGroup();
            // The result group is created under the unlocked active group of the current project,
            // then closed with static geometry and assembled before the template items are
            // introduced into it.
            RvDEItemGroup grp = father.getRelatedGroupStructure().createGroupStructureNode(itemWithCircle.getName() + "-" + selectedConeTemplateConfig.getName(), 0, father.id(), null).getItemGroup();

            //finalisation
            grp.setStaticGeometryAndCloseGroup(true, true);

            //et l'assembler
            grp.assemble(true, true);
            //et l'introduire également
            for (RvDEItem item : items) {
                item.introduceToDE(grp, itemWithCircle.siteStructureNodePath());
            }
            return grp;
        } else {
            //valeur acceptable
            float dialogHalfAngleValue = dialog.getValueHalfAngle();
            float dialogHeightValue = dialog.getValueHeight();
            float dialogDiameterValue = dialog.getValueDiameter();
            //erreur :
            if (dialogHalfAngleValue <= 0 || dialogHeightValue <= 0 || dialogDiameterValue < 0 || dialogHalfAngleValue >= Math.PI / 2 - RvAlgoSettings.angleRadianEpsilon) {
                JOptionPane.showMessageDialog(getAppState().getApplicationFrame(), RvTranslation.getString("RvGenericConeItem.ttc.extrudeDialog.zero"));
                return null;
            }

            //création de géométrie pour le cône
            RvGenericConeItem newItemCone = null;
            if (canCreateCone) {
                // canCreateCone is always true at this point, because the method returned earlier
                // otherwise; the small base circle uses half the dialog diameter as its radius.
                newItemCone = RvGenericConeItem.createFromSmallBaseCircle(
                    circlePivot,//center evaluated
                    circleNormal,
                    dialogDiameterValue / 2.0f,
                    dialogHalfAngleValue,
                    dialogHeightValue,
                    itemWithCircle.getName() + " " + RvGenericConeItem.getTranslatedNameForID(3413));

            } // result

            //Création du groupe/simple item et assemblage dans le DE
            RvDEItemGroup grp = RvDE.getNotLockedCurrentProjectActiveGroup();
            newItemCone.introduceToDE(grp, itemWithCircle.siteStructureNodePath());
            return newItemCone;
        }

    }


    public static RvMenuItemGroup createEntriesCalcBestVisLoc(List<RvDEElement> element, Object fromThisComponent) {

        // Site mode gets no best-locator submenu. Only the first element of the list is
        // considered.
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

    
   
    private void createDeleteMenuEntry(@NotNull RvDEElement element, 
            List<IRvMenuItem> contextualMenuItems, boolean permanentDeletion) {

        // By operator precedence, no delete entry is added when the element is locked, outside the
        // bin and not under imported files, or when it sits more than one level below the
        // imported-files group.
        if (element.isLocked() && !element.isInRecycleBin()
                && element.systemGroupDepth(RvSystemDef.SystemGroup.ImportedFiles) < 0
                || element.systemGroupDepth(RvSystemDef.SystemGroup.ImportedFiles) > 1) {

            return;

        } else if (element instanceof RvDEItemGroup group) {

            // The autoload-files group and anything below it never get a delete entry here.
            if (group.getSystemGroupId() == RvSystemDef.SystemGroup.AutoloadFiles.id()
                    || group.systemGroupDepth(RvSystemDef.SystemGroup.AutoloadFiles) > 0) {
                return;
            }

            createDeleteSingleGroupSelectionMenuEntry(group, contextualMenuItems, permanentDeletion);

        } else if (element instanceof RvDEItem it) {

            // Items apply the lock rule again without the imported-files exception, so a locked
            // imported item outside the bin gets no delete entry either.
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

        // An empty default group gets no delete entry; a default group with children or items
        // does.
        if (group.isDefaultGroup() && !group.hasChildren() && !group.hasRelatedItems()) {
            return; // empty default groups are not deleted
        }
        List<RvDEItemGroup> groupsToDelete = new ArrayList<>();
        groupsToDelete.add(group);
        RvMenuItem menuItem = new RvMenuItem(new RvTranslation("ContextualMenuManager.ttc.deleteGroup"), false,
                "icons/contextmenu/pouby.png", () -> PM_Helper.deleteLockedElements(
                        groupsToDelete, new ArrayList<>()));
        contextualMenuItems.add(menuItem);

        // ************************************** Delete Group content
        if ((group.hasChildren() || group.hasRelatedItems()) && !permanentDeletion) {

            List<RvDEItemGroup> groupsContentToDelete = new ArrayList<>();
            // The lists of child groups to delete are captured when the menu is built; the group's
            // items are read through safeItemList only when the entry is clicked.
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
        // A selected vertex switches the entry to vertex deletion, but only if the item allows
        // vertex insertion or deletion and can delete that vertex.
        if (item.selectedVertexIndex() != -1 && item.allowsVertexInsertionOrDeletion()
                && item.canDeleteVertex()) {
            itemText = "ContextualMenuManager.ttc.deleteVertex";
            isDeleteVertex = true;  // means a vertex is selected
        } else {
            itemText = "ContextualMenuManager.ttc.delete";
        }
        
        // Permanent deletion, vertex deletion and clipping items are deleted directly; every other
        // item is moved to the trash.
        boolean canDeleteDirectely = isDeletion || isDeleteVertex || item instanceof RvClippingItem;
        Runnable r = canDeleteDirectely ? () -> RvAppState.getCurrent().deleteItemSelection(item)
                : () -> RvAppState.getCurrent().moveItemToTrash(item);
        RvMenuItem menuItem = new RvMenuItem(itemText, iconPath, r);
        RvPopupMenuHelper.addSection(contextualMenuItems, menuItem);

    }
    
    private IRvMenuItem createDisplaceMenuEntry(RvDEItem item) {
        
        // Displacement needs an item that segmentation accepts and is never offered in create
        // mode.
        if(!RvSegmentationItem.accepts(item) || getAppState().createMode()) {
            return null;
        }
        
        RvTranslation rvText = new RvTranslation("PM_RvDEItem.ttc.pointcloudDisplace");
        
        // creates a copy of the item and adds it to the DE
        Runnable r = () -> {
            // notification
            RvNotificationsManager notifManager = getAppState().getNotificationManager();
            // The progress notification is created before the copy runs and set to 100 percent
            // afterwards, with a success text naming the new item or a failure text when the copy
            // returns null.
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
     * Publication is not offered for groups missing from the node, outside editor mode, or for the
     * default and system groups.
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
        // Items and groups share this entry. The project is resolved at click time, and an element
        // without a project makes the click do nothing.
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
            // The site structure is refreshed whether or not publication succeeded; only success
            // leads to the prompt asking whether to delete the original element.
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
        // Item proof-of-concept submenu, built only when proof-of-concept or debug mode is on; it
        // is returned as an advanced group.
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
            // The locate entry appears only when a panel is registered under that custom key, and
            // it is cast to a 3D panel when clicked.
            RvPanel panelSecond = getAppState().getPanelByCustomKey(view3D_key_second);

            if (panelSecond != null) { // Has secondary view

                String itemText = "Localiser dans la vue 3D secondaire";
                String iconPath = "icons/contextmenu/locate_3D.png";
                Runnable r = () -> {
                    RvPanel3D panel3D = (RvPanel3D) panelSecond;
                    getAppState().locateItemOn3DView(item, panel3D, null);
                };
                RvMenuItem menuItem = new RvMenuItem(itemText, iconPath, r);
                subMenuItems.add(menuItem);
            }

            subMenuItems.add(new Separator());
        }

        // -1 means no transparency override. The entry sets 0.3 when there is none and removes the
        // override otherwise, and its label follows the same state.
        float overridenTransparency = item.overridenTransparency();
        String itemText = overridenTransparency == -1 ? 
            RvTranslation.getString("ContextualMenuManager.renduSemiTransparent") 
            : RvTranslation.getString("ContextualMenuManager.renduPlein");
        float newOverridenTransparency = overridenTransparency == -1 ? 0.3f : -1f;
        Runnable r = () -> item.setTransparency(newOverridenTransparency, true);

        RvMenuItem menuitem = createPopuMenuItem(itemText, "noicon.png", true, false, r);
        subMenuItems.add(menuitem);

        // The label and the toggle both read the current distance-check flag; clicking sets its
        // opposite.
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
                // The deviation task reads precision, tolerance and limit from the shared analysis
                // configuration at click time; a null task is skipped.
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
            // The box is expressed in the Cartesian system going from the current coordinate
            // system to the item's data, so it follows the user's current system rather than the
            // item's own axes.
            RvCartesianSystem cart = RvSelectionManager.getCartesianFromCurrentSystemToData(item.getRelatedProject());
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

            // Curve analysis applies only to tubes without elbows and uses a fixed deviation
            // tolerance of 0.03.
            if (!tube.getWithElbows()) {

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
                    // The simplification tolerance is relative to the tube radius: a radius of 0.1
                    // gives 0.1 times 0.2, that is a distance tolerance of 0.02.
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
            // The cylinder is replaced by a two-vertex tube running between its two end centres
            // with the same radius; the tube is finished before replaceWith puts it in the
            // cylinder's place.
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

            // Point-like items can seed a pipe detection at their own centre; the null arguments
            // mean no mouse position, locator or canvas.
            String iconPath = "icons/contextmenu/piping_detect.png";
            RvProject project = item.getRelatedProject();
            String itemTextkey = "ContextualMenuManager.pipingDetect";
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

        // The 4D entries are placed inside the proof-of-concept submenu, not at the top level of
        // the item menu.
        add4DModuleEntry(getAppStateMS(), item, subMenuItems);

        mgPOC.add(subMenuItems);
        return mgPOC.advanced();
    }

	@Nullable
	private IRvMenuItem createPOCMenuEntries(RvGroupStructureNode gsnode) {
		// Group proof-of-concept submenu. It returns null without the proof-of-concept or debug
		// feature, without a node or without an item group, and otherwise returns an advanced
		// group with every entry whose own conditions hold.
		if(!Feature.POCFeatures.isAvailable() && !Feature.DebugMode.isAvailable()) {
			return null;
		}
		if(gsnode == null)
			return null;
		RvDEItemGroup group = gsnode.getItemGroup();
		if(group == null) {
			return null;
		}
		RvProject project = group.getRelatedProject();
		RvDEItemGroup current_root_group_MY_OBJECTS = RvSelectionManager.getDefaultGroup();
		RvAppState appState = getAppState();

		List<IRvMenuItem> subMenuItems = new ArrayList<>();
		// Merging into a fused mesh needs a non-system, non-default, non-transient group that
		// contains no locked elements; the single-group flag is fixed to true.
		if (!group.isSystemGroup() && group != current_root_group_MY_OBJECTS && !RvDE.isTransient(group) && !group.containsLockedElements()) {
			String itemText = "ContextualMenuManager.ttc.merge";
			boolean bOneSingleGroup = true;
			Runnable r = () -> {
				RvFunctionPOC.createFusionMesh(group, null, bOneSingleGroup, false);
			};
			RvMenuItem menuitem = new RvMenuItem(new RvTranslation(itemText), "icons/toolbar/POC.png", r);
			subMenuItems.add(menuitem);
		}

		// The VR preparation entry is shown for every group except the default root.
		if (group != current_root_group_MY_OBJECTS) {
			String itemText = "PreparationVR";
			Runnable r = () -> {
				group.preparationVR(appState);
			};
			RvMenuItem menuitem = new RvMenuItem(new RvTranslation(itemText), "icons/toolbar/POC.png", r);
			subMenuItems.add(menuitem);
		}

		if (!group.isSystemGroup() && group != current_root_group_MY_OBJECTS && !RvDE.isTransient(group) && !group.isLocked()) {
			String itemText = "Convertir en primitives";
			Runnable r = () -> {
				group.convertToPrimitivesWhenPossible();
			};
			RvMenuItem menuitem = new RvMenuItem(itemText, "icons/toolbar/POC.png", r);
			subMenuItems.add(menuitem);
		}

		{
			RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.doDeviationAnalysis");
			Runnable r = () -> {

				RvTask task = RvDeviationAnalysisHelper.createDeviationAnalysisTask(group, RvDeviationAnalysisConfig.precision, RvDeviationAnalysisConfig.deviationTolerance, RvDeviationAnalysisConfig.deviationLimit);
				if (task != null) {
					task.execute();
				}
			};
			RvMenuItem menuitem = new RvMenuItem(itemText, "icons/toolbar/POC.png", r);
			subMenuItems.add(menuitem);
		}

		// Flattening collapses chains of single-child groups: each item whose group has no child
		// groups and holds that one item is lifted above the highest ancestor that has exactly one
		// child. Example: G > A > B > item X, where A holds only B and B holds only X. X gets A's
		// name, moves into G, and A is removed along with B.
		if (!group.isSystemGroup() && group != current_root_group_MY_OBJECTS && !RvDE.isTransient(group) && !group.isLocked()) {
			RvTranslation itemText = new RvTranslation("Simplifier le groupe");
			Runnable r = () -> {
				List<RvDEItemGroup> groupsToRemove = new ArrayList<>();
				Map<RvDEItem, RvDEItemGroup> mapNewParents = new HashMap<>();
				Map<RvDEItem, String> mapNewNames = new HashMap<>();
				group.forAllItemsRecursive(item -> {
					RvDEItemGroup groupContainer = item.getGroup();
					// Items directly in the clicked group, in groups with child groups, or in
					// groups holding more than one item stay where they are.
					if(groupContainer == group || groupContainer.nbChildren() > 0 || groupContainer.nbRelatedItems() > 1)
						return;

					RvDEItemGroup highestLevelDeletableGroup = groupContainer;
					boolean bDone = false;
					while(bDone == false) {
						RvDEItemGroup parentGroup = highestLevelDeletableGroup.getParent();
						// The climb stops at the clicked group or at the first parent with more
						// than one child, so it never goes above the clicked group.
						if(parentGroup.nbChildren() != 1 || parentGroup == group)
						{
							bDone = true;
							break;
						}

						highestLevelDeletableGroup = parentGroup;
					}

					mapNewParents.put(item, highestLevelDeletableGroup.getParent());
					mapNewNames.put(item, highestLevelDeletableGroup.name());
					groupsToRemove.add(highestLevelDeletableGroup);
				});

				Rvlog.logger.debug("going to rename " + mapNewNames.size());
				// Renaming happens first, then re-parenting through the GROUP property, then
				// removal; groups are removed only after all their items have been moved out.
				for(Map.Entry<RvDEItem, String> entry: mapNewNames.entrySet()) {
					entry.getKey().name(entry.getValue(), true);
				}

				Rvlog.logger.debug("going to move " + mapNewParents.size() + " items");
				// attention, ici attention à apporeter les modifications de façon "brute" comme pour un move (ajout ds liste puis brute force par id).
				for(Map.Entry<RvDEItem, RvDEItemGroup> entry: mapNewParents.entrySet()) {
					RvDEItemGroup newParent = entry.getValue();
					RvDEItem item = entry.getKey();
					item.setValue(RvDEItem.ItemProperty.GROUP, newParent.id(), true);
				}

				Rvlog.logger.debug("going to remove " + groupsToRemove.size() + " groups");
				for (RvDEItemGroup grp: groupsToRemove) {
					Rvlog.logger.debug("going to remove " + grp.name());
					// Each removal uses a fresh configuration with FORCE DELETION set and a null
					// notification, so no progress is shown for the removed groups.
					RvConfigurationManager mgr = new RvConfigurationManager();
					mgr.setConfigurationItem("GROUP NODE", grp.getGroupStructureNode());
					mgr.setConfigurationItem("FORCE DELETION", true);
					appState.deleteGroupImmediate(mgr, NullNotification.NULL);
				}
			};
			RvMenuItem menuitem = new RvMenuItem(itemText, "icons/toolbar/POC.png", r);
			subMenuItems.add(menuitem);
		}
		if (!group.isSystemGroup() && group != current_root_group_MY_OBJECTS && !RvDE.isTransient(group) && !group.isLocked()) {
			RvTranslation itemText = new RvTranslation("Clean deviation analysis");
			Runnable r = () -> {
				group.forAllItemsRecursive(item -> {
					item.removeDeviationAnalysisStatus(true);
				});
				project.getGroupStructure().fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, gsnode, false, null);
			};
			RvMenuItem menuitem = new RvMenuItem(itemText, "icons/toolbar/POC.png", r);
			subMenuItems.add(menuitem);
		}

		{
			RvTranslation itemText = new RvTranslation("BEHAVIOR HOVERED ONLY");
			Runnable r = () -> {
				// Draw flags are saved, the group is hidden in the 360, top and 3D views while
				// every item's behavior type changes, and then the saved flags are restored; the
				// name and comment overlays keep their values throughout.
				Boolean drawnin360 = group.isDrawnOnPovView();
				Boolean drawn2D = group.isDrawnOnTopView();
				Boolean drawn3D = group.isDrawnOn3DView();
				Boolean displayname = group.isNameOverlayShown();
				Boolean displaycomment = group.isCommentOverlayShown();
				group.setDisplaySettings(false, false, false, displayname, displaycomment, true);

				group.forAllItemsRecursive(item -> {
					item.setGlobalBehaviorType_DUM("BEHAVIOR_HOVERED_ONLY");
				});

				group.setDisplaySettings(drawnin360, drawn2D, drawn3D, displayname, displaycomment, true);
			};
			RvMenuItem menuitem = new RvMenuItem(itemText, "icons/toolbar/POC.png", r);
			subMenuItems.add(menuitem);
		}
		{
			RvTranslation itemText1 = new RvTranslation("BEHAVIOR NOT HOVERABLE");
			Runnable r1 = () -> {
				Boolean drawnin360 = group.isDrawnOnPovView();
				Boolean drawn2D = group.isDrawnOnTopView();
				Boolean drawn3D = group.isDrawnOn3DView();
				Boolean displayname = group.isNameOverlayShown();
				Boolean displaycomment = group.isCommentOverlayShown();
				group.setDisplaySettings(false, false, false, displayname, displaycomment, true);

				group.forAllItemsRecursive(item -> {
					// The same hide, change and restore pattern applies here with the
					// not-hoverable behavior, and the next entry resets the behavior to the empty
					// string.
					item.setGlobalBehaviorType_DUM("BEHAVIOR_NOT_HOVERABLE");
				});

				group.setDisplaySettings(drawnin360, drawn2D, drawn3D, displayname, displaycomment, true);
			};
			RvMenuItem menuitem1 = new RvMenuItem(itemText1, "icons/toolbar/POC.png", r1);
			subMenuItems.add(menuitem1);

			RvTranslation itemText2 = new RvTranslation("BEHAVIOR STANDARD");
			Runnable r2 = () -> {
				Boolean drawnin360 = group.isDrawnOnPovView();
				Boolean drawn2D = group.isDrawnOnTopView();
				Boolean drawn3D = group.isDrawnOn3DView();
				Boolean displayname = group.isNameOverlayShown();
				Boolean displaycomment = group.isCommentOverlayShown();
				group.setDisplaySettings(false, false, false, displayname, displaycomment, true);

				group.forAllItemsRecursive(item -> {
					item.setGlobalBehaviorType_DUM("");
				});

				group.setDisplaySettings(drawnin360, drawn2D, drawn3D, displayname, displaycomment, true);
			};
			RvMenuItem menuitem2 = new RvMenuItem(itemText2, "icons/toolbar/POC.png", r2);
			subMenuItems.add(menuitem2);
		}

		{
			RvTranslation itemText = new RvTranslation("SWITCH PICKABLE");
			Runnable r = () -> {
				Boolean drawnin360 = group.isDrawnOnPovView();
				Boolean drawn2D = group.isDrawnOnTopView();
				Boolean drawn3D = group.isDrawnOn3DView();
				Boolean displayname = group.isNameOverlayShown();
				Boolean displaycomment = group.isCommentOverlayShown();
				group.setDisplaySettings(false, false, false, displayname, displaycomment, true);

				group.forAllItemsRecursive(item -> {
					// Pickability is flipped per item, so items that differ before the click still
					// differ afterwards.
					item.setPickable_DUM(!item.isPickable());
				});

				group.setDisplaySettings(drawnin360, drawn2D, drawn3D, displayname, displaycomment, true);
			};
			RvMenuItem menuitem = new RvMenuItem(itemText, "icons/toolbar/POC.png", r);
			subMenuItems.add(menuitem);
		}

		{
			// The three multi-detection entries share one seed-collection helper and differ only
			// in their parameters (plain, stretched, propagated) and in the name of the result
			// group; each is absent when the group holds no valid point-like seed.
			RvTranslation itemText = new RvTranslation("MULTI RING DETECTION");
			String resultGroupName = "Ring - results";
			RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters paramRing = new RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters()
					.updateDEOnTheFly(true)
					.verbose(true)
					.selectResult(true);
			RvMenuItem menuitem = multiPipeDetectionMenuItem(itemText, "noicon.png", group, resultGroupName, paramRing);
			if(menuitem != null) {
				subMenuItems.add(menuitem);
			}
		}
		{
			RvTranslation itemText = new RvTranslation("MULTI CYLINDER DETECTION");
			String resultGroupName1 = "Cylinder - results";
			RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters paramCylinder = new RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters()
					.tryToStretch(true)
					.updateDEOnTheFly(true)
					.verbose(true)
					.selectResult(true);
			RvMenuItem menuitem = multiPipeDetectionMenuItem(itemText, "noicon.png", group, resultGroupName1, paramCylinder);
			if(menuitem != null) {
				subMenuItems.add(menuitem);
			}
		}
		{
			RvTranslation itemText = new RvTranslation("MULTI PIPE DETECTION");
			String resultGroupName2 = "Pipe - results";
			RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters paramTube = new RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters()
					.tryToPropagate(true)
					.updateDEOnTheFly(true)
					.verbose(true);
			RvMenuItem menuitem = multiPipeDetectionMenuItem(itemText, "noicon.png", group, resultGroupName2, paramTube);
			if(menuitem != null) {
				subMenuItems.add(menuitem);
			}
		}

		{
			String actionName = "SIMULATE POINT CLOUD";
			RvTranslation itemText = new RvTranslation(actionName);
			Runnable r = () -> {
				// The simulation uses a voxel size of 0.005, zero coordinate precision and colour
				// output, and runs as a task on the main progress bar when an application state
				// exists.
				double voxelSize = 0.005;
				double coordPrecision = 0;
				boolean bGreyscale = false;
				RvTask task = new SimulatePointCloudTask(this, RvAppState.getCurrent() != null? RvAppState.getCurrent().mainProgressBar() : null, actionName, group, itemText, voxelSize, coordPrecision, bGreyscale);
				task.execute();
			};
			RvMenuItem menuitem = new RvMenuItem(itemText, "noicon.png", r);
			subMenuItems.add(menuitem);
		}

		{
			RvTranslation itemText = new RvTranslation("INSPECT GROUP"); Runnable r = () -> {
				RvMessageManager messageMgr = new RvMessageManager();
				RvMutable.Int nbItemsPointLike = new RvMutable.Int();
				RvMutable.Int nbItemsHugeMesh = new RvMutable.Int();
				RvMutable.Int nbItemsInvalid = new RvMutable.Int();
				RvMutable.Int nbItemsInvalidBoundingBox = new RvMutable.Int();
				RvMutable.Int nbItemsInvalidInfluence = new RvMutable.Int();
				RvMutable.Int nbItemsTinyInfluence = new RvMutable.Int();
				RvMutable.Int nbItems = new RvMutable.Int();

				// Each item increments the total count and may increment the point-like,
				// huge-mesh, invalid, invalid-box, invalid-influence and tiny-influence counters;
				// the flagged cases are also logged under one message key per category for the
				// file report.
				Consumer<RvDEItem> whatToDoForEachItem = item -> {
					String prefixStr = "id = " + item.id() + ", path =" + item.getPath(true);
					nbItems.increment();
					if(item.isPointLike()) {
						nbItemsPointLike.increment();
					}
					if(item instanceof RvMeshItem) {
						RvMeshItem mesh = (RvMeshItem) item;
						if(mesh.nbPoints3DHR() > RvMeshItem.NBPOINTS_HUGE_MESH_THRESHOLD) {
							nbItemsHugeMesh.increment();
							messageMgr.logMessage("HUGE MESHES", prefixStr + ", nb vertices = " + mesh.nbPoints3DHR());
						}
					}
					if(!item.isValid()) {
						nbItemsInvalid.increment();
						messageMgr.logMessage("INVALID ITEMS", prefixStr);
					}
					RvBoundingBox bb = item.getBoundingBox();
					if(!RvBoundingBox.isValid(bb)) {
						nbItemsInvalidBoundingBox.increment();
						messageMgr.logMessage("INVALID ITEM BOUNDING BOXES", prefixStr);
					}
					RvBoundingBox influence = item.getBoundingInfluence();
					// An influence counts as invalid when it is invalid or smaller than the
					// influence epsilon, and as tiny when it is valid but below the geometry
					// epsilon, so one item can be counted in both.
					if(!RvBoundingBox.isValid(influence) || influence.lengthMax() < RvAlgoSettings.EPSILON_INFLUENCE) {
						nbItemsInvalidInfluence.increment();
						messageMgr.logMessage("INVALID ITEM INFLUENCES", prefixStr);
					}
					if(RvBoundingBox.isValid(influence) && influence.lengthMax() < RvAlgoSettings.geometryEpsilon) {
						nbItemsTinyInfluence.increment();
						messageMgr.logMessage("TINY ITEM INFLUENCES", prefixStr + ", influence = " + influence.lengthMax());
					}
				};

				group.forAllItemsRecursive(whatToDoForEachItem);

				RvProject mainProject = (RvProject)RvProjectManager.getCurrent().getMainProject();
				RvConfiguration config = MySurveyConfiguration.getcurrent();
				// The report file goes into the main project's export folder, which is created if
				// needed, named after the group with a ".log" extension, or "noname.log" for a
				// group without a name.
				File defaultFolderfile = config.get_EXPORTFOLDER_PATH(mainProject).toFile();
				Path exportFolder = defaultFolderfile.toPath();
				RvUtilFile.ensureFolderExists(exportFolder);
				String groupName = group.name() != null? group.name(): "noname";
				Path exportPath = exportFolder.resolve(groupName + ".log");
				messageMgr.writeAllKeys(exportPath.toString());

				{
					String msg = "Inspection done for group " + groupName;
					msg += "\nnbItems\t\t\t \t\t\t= " + nbItems.get();
					msg += "\nnbItemsPointLike \t\t\t= " + nbItemsPointLike.get();
					msg += "\nnbItemsHugeMesh \t\t\t\t= " + nbItemsHugeMesh.get();
					msg += "\nnbItemsInvalid \t\t\t\t= " + nbItemsInvalid.get();
					msg += "\nnbItemsInvalidBoundingBox \t= " + nbItemsInvalidBoundingBox.get();
					msg += "\nnbItemsInvalidInfluence \t\t= " + nbItemsInvalidInfluence.get();
					msg += "\nnbItemsTinyInfluence \t\t= " + nbItemsTinyInfluence.get();
					msg += "\n\nFor details, see file " + exportPath.toString();

					JOptionPane.showMessageDialog(getCore().getFrame(), msg, "INSPECT GROUP", JOptionPane.INFORMATION_MESSAGE);
				}
			};
			RvMenuItem menuitem = new RvMenuItem(itemText, "icons/toolbar/POC.png", r);
			subMenuItems.add(menuitem);
		}

		{
			RvTranslation itemText = new RvTranslation("STORE CURRENT PROPS AS REF"); Runnable r = () -> {
				group.storeCurrentPropertiesAsReference();
			};
			RvMenuItem menuitem = new RvMenuItem(itemText, "icons/toolbar/POC.png", r);
			subMenuItems.add(menuitem);
		}

		if(RvBoundingBox.isValid(group.getBoundingBox())) {
			{
				// The test moves the group twice through the live-move path, first by +10 along x
				// and then by 90 degrees about the y axis; each step starts a live move, sets the
				// matrix, applies it and acknowledges the structure change.
				RvTranslation itemText = new RvTranslation("TEST MOVE");
				Runnable r = () -> {
					// déplacer tout en "x+10"
					List<Matrices.Mat4d> displacementsLst = new ArrayList<>();
					Matrices.Mat4d displacement = RvMatrixTransformation.createIdentityMatrix();
					displacement.setTranslation(new Vectors.Vector3d(10, 0, 0));
					displacementsLst.add(displacement);
					// faire une rotation...
					{
						AxisAngle4d axisAngle = new AxisAngle4d();
						axisAngle.set(new Vectors.Vector3d(0, 1, 0), RvUtilGeom.deg2rad(90.0F));
						displacement = RvMatrixTransformation.createIdentityMatrix();
						displacement.setRotation(axisAngle);
						displacementsLst.add(displacement);
					}

					for (Matrices.Mat4d matOffset : displacementsLst) {

						group.startMoveLive();
						group.getMoveParamsDirect().setMatrix(matOffset);
						RvManipulator.applyMatrix(group, matOffset, false);
						group.acknowledgeStructureModificationDone();
					}
				};
				RvMenuItem menuitem = new RvMenuItem(itemText, "icons/toolbar/POC.png", r);
				subMenuItems.add(menuitem);
			}
		}

		RvMenuItemGroup mgPOC = RvPopupMenuHelper.createGroup(new RvTranslation("ContextualMenuManager.pocFeatures"), "icons/toolbar/POC.png");
		// 4D entries for groups require planning and a loaded 4D module, a group in the active
		// project and either no assembly or the assembly root itself.
		if(Feature.PLANNING.isAvailable() && getAppStateMS().getMy4DModule() != null) {

			if(group.getRelatedProject() != RvSelectionManager.getActiveProject() || (group.isOrBelongsToAssembly() && group.getAssemblyRoot() != group)) {
				// refus de recursivité : si l'objet est une racine d'assemblage alors on autorise le menu, s'il s'agit d'un sous-objet de l'assemblage, alors on ne permet pas d'ajouter le sous-objet
			}
			else {
				RvMy4DModule my4dModule = getAppStateMS().getMy4DModule();
				addOrRemoveAnimatedObjectMenu(group, subMenuItems, my4dModule);
				subMenuItems.add(new Separator());

				if(appState.isContributor4D(group)) {
					RvTranslation itemText1 = new RvTranslation("ContextualMenuManager.localiserDansOngletObjetsAnimes"); Runnable r1 = () -> {
						my4dModule.getAnimatedObjectBrowser().locateAnimatedObjectInAnimatedObjectTab(my4dModule, group);
					};
					RvMenuItem menuitem1 = RvContextualMenuManager.createPopuMenuItem(itemText1, "", true, false, r1);
					subMenuItems.add(menuitem1);
					subMenuItems.add(new Separator());

					if (Feature.MY4D_EXTENDED.isAvailable()) {
						// Groups already carrying a remote-control metadata value do not get the
						// add-to-piloted entry.
						String remoteControlObjectIds = (String)(group.getMetadata("KEY_REMOTE_CONTROL_OBJECT"));
						if(remoteControlObjectIds == null) {
							itemText1 = new RvTranslation("ContextualMenuManager.ajouterALaListeObjetsPilotes");
							Runnable r1bis;
							r1bis = () -> {
								RvMy4DRemoteControlObjectHelper.addRemoteControlObject(my4dModule, group);
							};
							RvMenuItem item = RvContextualMenuManager.createPopuMenuItem(itemText1, "", true, false, r1bis);
							subMenuItems.add(item);
						}
					}
				}

			}
		}

		{
			String itemText1 = "POC - SET EXCLUSION VOLUMES"; Runnable r1 = () -> {
				RvNotificationsManager notifManager = getAppState().getNotificationManager();
				IRvNotifProgress notif = (IRvNotifProgress) notifManager.createAndAddNotification(RvTranslation.getString("RvAppState.ttc.inProgress"), 0);
				notif.setTitle(RvTranslation.getString("RvSegmentationItem.ttc.create.title"));

				List<RegionContainer> refExclusionVolumes = new ArrayList<>();
				// Every valid item in the group becomes a clipping container. The list replaces
				// the exclusion volumes of the main campaign octree's default context, and nothing
				// happens when the project has no such octree or context.
				group.forAllItemsRecursive(item -> {
					if(!item.isValid())
						return;

					refExclusionVolumes.add(new ClippingContainer(item, item.getRelatedProject()));
				});

				RvPointCloudOctree octree = project.getMainCampaignOctree();
				if(octree != null && octree.defaultContext() != null) {
					RvOctreeContext oc = octree.defaultContext();
					oc.setVolumesClipping(refExclusionVolumes);
				}
			};
			RvMenuItem menuitem1 = new RvMenuItem(itemText1, "icons/toolbar/POC.png", r1);
			subMenuItems.add(menuitem1);
		}

		{
			String itemText1 = "IDENTIFY PRIMITIVES IN MESHES"; Runnable r1 = () -> {
				// The result path is always null here, so the folder preparation is skipped and
				// primitive identification gets no result folder.
				Path algoresultPath = null;	// store result in a dedicated folder ?
				if(algoresultPath != null) {
					RvUtilFile.ensureFolderExists(algoresultPath);
					RvUtilFile.ensureEmptyDirectory(algoresultPath, false);
				}

				RvDE theDE = group.getRelatedProject().getDE();
				String rootGroupName = "PRIMITIVES_IN_" + group.name();

				// Results go under a new root group named after the source group inside the
				// default group, with one subgroup per primitive type found in each mesh; only
				// valid mesh items are analysed.
				RvGroupStructureNode parentGsNode = RvGroupStructureNode.createGroup(RvAppState.getCurrent(), rootGroupName, theDE.getDefaultGroup().getGroupStructureNode(), true, true, new Date());
				int nbItems = group.nbItemsRecursive();
				RvMutable.Int itemCtr = new RvMutable.Int();
				group.forAllItemsRecursive(item -> {
					itemCtr.increment();
					Rvlog.debugs("Processing item n\u00b0" + itemCtr.get() + " / " + nbItems);

					if(!item.isValid())
						return;

					if(!(item instanceof RvMeshItem))
						return;

					RvMeshItem mesh = (RvMeshItem)item;
					RvPrimIndexedMesh prim = mesh.getMesh();
					Map<String, List<RvPrimitive>> mapClusterPrims = prim.identifyPrimitives_SIMPLE(algoresultPath);
					if(mapClusterPrims == null)
						return;

					for(Map.Entry<String, List<RvPrimitive> > entry: mapClusterPrims.entrySet()) {
						String itemType = entry.getKey();
						List<RvPrimitive> primsThisType = entry.getValue();
						if(RvUtil.isNullOrEmpty(primsThisType))
							continue;

						RvGroupStructureNode parentGsNodeThisType = RvGroupStructureNode.createGroup(RvAppState.getCurrent(), itemType, parentGsNode, true, true, new Date());
						int ctr = 0;
						for(RvPrimitive newPrim: primsThisType) {
							ctr++;
							RvDEItem newItem = newPrim.createDEItem(true, RvAppState.getCurrent(), item.getRelatedProject(), true, false);
							if(newItem == null)
								continue;

							// Each new item is named mesh, type and counter joined by underscores;
							// for example the third primitive of type PLANE in mesh Tank becomes
							// Tank_PLANE_3, with the counter restarting for every type.
							newItem.setName(mesh.name() + "_" + itemType + "_" + ctr, false);

							newItem.introduceToDE(parentGsNodeThisType.getItemGroup(), null, true, false, false, true);
						}
					}

				});
			};
			RvMenuItem menuitem1 = new RvMenuItem(itemText1, "icons/toolbar/POC.png", r1);
			subMenuItems.add(menuitem1);
		}

		{
			String itemText1 = "FERRAILLAGE - SET REFERENCE"; Runnable r1 = () -> {
				// Stores this node as the module's reference root; the next entry clears it by
				// passing null.
				FerraillageModule.setReferenceRootNode(gsnode);
			};
			RvMenuItem menuitem1 = new RvMenuItem(itemText1, "icons/toolbar/POC.png", r1);
			subMenuItems.add(menuitem1);
		}
		{
			String itemText1 = "FERRAILLAGE - UNSET REFERENCE (inc. children)"; Runnable r1 = () -> {
				FerraillageModule.setReferenceRootNode(null);
			};
			RvMenuItem menuitem1 = new RvMenuItem(itemText1, "icons/toolbar/POC.png", r1);
			subMenuItems.add(menuitem1);
		}

		mgPOC.add(subMenuItems);
		return mgPOC.advanced();
	}


//region NORMALS / GROUPING / ALIGNEMENT
    /**
     * Add menu entry for compactage of a group.
     */
    private void addEntryAssemble(RvDEItemGroup group, RvDEItemGroup current_root_group_MY_OBJECTS, List<IRvMenuItem> items) {
        // Assembly entries need the attribute-rules feature and a group that is neither a system
        // group nor the default root.
        if (!Feature.attribute_rules_assemblies.isAvailable())
            return;

        if (group.isSystemGroup() || group == current_root_group_MY_OBJECTS)
            return;

        RvMenuItemGroup compactageGroup = RvPopupMenuHelper.createGroup(new RvTranslation("ContextualMenuManager.ttc.compaction"),"icons/contextmenu/grouppack.png");
        compactageGroup.setAdvanced(true);

        final boolean bAssembly = group.isAssembly();
        boolean bAllowUnpackSubassemblies = RvConfiguration.getcurrent().get_ALLOW_UNPACK_SUBASSEMBLY();
        // A nested assembly (one with an assembly ancestor) gets no submenu unless the
        // configuration allows unpacking subassemblies.
        if (bAssembly) {
            if ((group.hasAncestorAssembly()) && !bAllowUnpackSubassemblies)
                return;
        }

        RvMenuItem menuitem = null;
        // Assemblies offer a single-level unpack, every group offers a recursive unpack, and
        // non-assemblies also offer packing and leaf-node compaction.
        if (bAssembly) {
            RvTranslation txtUnpack1 = new RvTranslation("ContextualMenuManager.ttc.unpackgroup");
            menuitem = createPopuMenuItem(txtUnpack1,"icons/contextmenu/groupunpack.png", true,
                    false,
                    () -> group.disassemble(true, false));

            compactageGroup.add(menuitem.advanced());
        }

        // RECURSIVE UNPACK
        RvTranslation txtUnpackAll = new RvTranslation("ContextualMenuManager.ttc.unpackgrouprec");
        menuitem = createPopuMenuItem(txtUnpackAll,"icons/contextmenu/groupunpack.png", true,
                false,
                () -> group.disassemble(true, true));

        compactageGroup.add(menuitem.advanced());

        if (!bAssembly) {
            menuitem = createPopuMenuItem(new RvTranslation("ContextualMenuManager.ttc.packgroup"),"icons/contextmenu/grouppack.png", true,
                    false,
                    () -> group.assemble(true, true));
            compactageGroup.add(menuitem);

            menuitem = createPopuMenuItem(new RvTranslation("ContextualMenuManager.ttc.compactLeafNodes"),"icons/contextmenu/grouppack.png", true,
                    false,
                    () -> group.compactLeafNodes());
            compactageGroup.add(menuitem);
        }

        items.add(compactageGroup);

    }

    public void launchTransformEditor(IRvElement4D aTransformable, RvProject projSource) {
        // The transformation dialog opens in free mode with the application frame as owner;
        // setVisible is the last step, so any waiting depends on how the dialog is configured.
        Dialog_Transformation dialog = new Dialog_Transformation(getAppState().getApplicationFrame(), aTransformable, projSource, Dialog_Transformation.OpenModes.FREE);
        dialog.setVisible(true);
    }
//endregion NORMALS / GROUPING / ALIGNEMENT



//region MENU HELPERS
    /**
     * Retrieve the RvPanel that declared that it wants to display something focused by a mouse event.
     * @param fromThisObject   The object that is a component that called an event
     *                                   requesting a contextual menu
     * @return The source panel, null if none
     */
    @Nullable
    static RvPanel getSourcePanel(Object fromThisObject) {
        // Non-component objects, null included, are logged as errors and yield null; components
        // are handed to the Component overload.
        if (fromThisObject instanceof Component) {
            return getSourcePanel((Component)fromThisObject);
        }

        Rvlog.logger.error("Not a component!");
        return null;
    }

    /**
     * Retrieve the RvPanel that declared that it wants to display something focused by a mouse event.
     *
     * @param fromThisComponent   The component that called an event
     *                            requesting a contextual menu
     * @return The source panel, null if none
     */
    @Nullable
    public static RvPanel getSourcePanel(Component fromThisComponent) {
        // A panel is returned as is, a 3D canvas yields its panel, and any other component yields
        // null.
        if (fromThisComponent instanceof RvPanel) {
            return (RvPanel)fromThisComponent;
        }
        else if (fromThisComponent instanceof RvCanvas3D) {
            return ((RvCanvas3D)fromThisComponent).panel();
        }

        return null;
    }

    /**
     * Retrieve the RvAppState.FrameType that declared that it wants to display something focused by a mouse event.
     *
     * @param fromThisComponent   The component that called an event
     *                            requesting a contextual menu
     * @return The source panel type, UNKNOWN if none
     */
    @NotNull
    public static RvAppState.FrameType getSourcePanelType(@Nullable Component fromThisComponent) {
        // Clicks in the group browser map to GROUP_BROWSER, canvases take their panel's type, and
        // everything else is UNKNOWN.
        if (fromThisComponent instanceof RvGroupBrowser) {
            return RvAppState.FrameType.GROUP_BROWSER;
        }

        else if (fromThisComponent instanceof RvCanvas3D) {
            return getSourcePanelType(((RvCanvas3D)fromThisComponent).panel());
        }

        return RvAppState.FrameType.UNKNOWN;
    }

    /**
     * Retrieve the RvAppState.FrameType that display something focused by a mouse event.
     *
     * @return The source panel type, UNKNOWN if none
     */
    @NotNull
    public static RvAppState.FrameType getSourcePanelType(@Nullable RvPanel panel) {
        // The 360 view class is tested before the ortho and 3D classes, so a panel matching
        // several of them reports the first match.
        if (panel instanceof RvPanelPointOfView)         return RvAppState.FrameType.POV;
        if (panel instanceof RvPanelOrtho)               return RvAppState.FrameType.TOP_VIEW;
        if (panel instanceof RvPanel3D)                 return RvAppState.FrameType.VIEW3D;
        return RvAppState.FrameType.UNKNOWN;
    }

//endregion MENU HELPERS



    private void createDetectMenuFromItem(RvDEItem item, List<IRvMenuItem> items, Component fromThisComponent, boolean bWithPOC) {
        // Detection from a point item runs at the point's centre; a locator and canvas are passed
        // only when the menu came from a 360 view panel, otherwise both stay null.
        if (item instanceof RvPointItem && !getAppState().createMode()) {

            RvProject refProject = item.getRelatedProject();
            if (refProject == null)
                return;

            RvLocator locator = null;
            RvCanvas3D canvas = null;
            RvPanelPointOfView panelPointOfView = null;
            RvPanel srcPanel = getSourcePanel(fromThisComponent);
            if (srcPanel instanceof RvPanelPointOfView) {
                panelPointOfView = (RvPanelPointOfView) srcPanel;
                canvas = srcPanel.canvas();
            }

            if (panelPointOfView != null) {
                locator = panelPointOfView.locator();
            }

            RvMenuItemGroup detectMenuGroup = RvPopupMenuHelper.createGroup(new RvTranslation("ContextualMenuManager.FeaturesDetect"), "icons/contextmenu/poc.png");

            Points.Point3d p3f = new Points.Point3d(((RvPointItem) item).getCenter());

            detectMenuGroup.add(getDetectionMenuItems(refProject, p3f, null, locator, bWithPOC, canvas));
            // The submenu is added only when the detection helper filled it.
            if (!detectMenuGroup.isEmpty()) {
                RvPopupMenuHelper.addSection(items, detectMenuGroup.advanced());
            }
        }
    }

    private static boolean clippingMenuEntry(@NotNull RvDEItem item, List<IRvMenuItem> contextualMenuItems) {
        // Clipping needs an item that can clip, the cloud-segmentation feature and at least one
        // loaded point-cloud octree; the boolean reports whether the segmentation helper added the
        // entry.
        if (!item.canClip()) {
            return false;
        }

        // No segmentation allowed
        if (!Feature.CloudSegmentation.isAvailable()) {
            return false;
        }

        // No point clouds -- the "segmentation" tool is irrelevant here
        if (!RvProjectManager.getCurrent().hasPointCloudOctrees(true)) {
            return false;
        }

        return ContextualMenuSegmentation.clippingMenuEntry(item, contextualMenuItems);
    }

    private  boolean createDuplicateMenuEntry(RvAppState  appState,
                                              RvDEItem    item,
                                              List<IRvMenuItem> contextualMenuItems,
                                              RvGroupStructureNode groupnode) {
        // No duplication menu in "create" mode
        if (appState.createMode()) {
            // Duplication is not offered in create mode or when the item's group does not allow
            // operation 8; the boolean tells the caller whether to add a separator.
            return false;
        }

        if (!groupnode.getItemGroup().allowsOperation(8))
            return false;

        // Target node
        RvGroupStructureNode destgsnode = groupnode;
        final String itemText = "ContextualMenuManager.ttc.copyItem";
        // The copy goes into the item's own group node with " (copy)" added to the name, so
        // "Valve" becomes "Valve (copy)".
        Runnable r = () -> appState.copyItem(item, destgsnode, item.name() + " (copy)");

        RvMenuItem menuItem = new RvMenuItem(itemText, false, "icons/contextmenu/import.png", r);
        contextualMenuItems.add(menuItem);

        return true;
    }

    private void createSeqSelMenuEntries(RvDEItem item, Component fromThisComponent, List<IRvMenuItem>  contextualMenuItems) {
        // No menu if multi touch or create mode
        if (Feature.TOUCH_SCREEN.isAvailable() || getAppState().createMode()) {
            return;
        }

        // entries of the creation sub menu
        List<IRvMenuItem>  subMenuItems = new ArrayList<>();

        // First, the duplication sub menu entry if possible
        if ((item != null) && (item.getGroup() != null))
            if (createDuplicateMenuEntry(getAppState(), item, subMenuItems, item.getGroup().getGroupStructureNode()))
                subMenuItems.add(new Separator());

        if (Feature.ObjectConstruction.isAvailable()) {

            // sequential selection menu entries
            createSequentialMenuEntries(item, subMenuItems);

            createCenterPointMenuEntry(item, subMenuItems);
            createCSMenuEntry(item, subMenuItems);

            if ((item instanceof RvGenericCylinderItem) || (item instanceof RvGenericConeItem)) {
                createLineAxisMenuEntry(item, subMenuItems);
            }

            if ((item instanceof RvCircleItem) || (item instanceof RvGenericCylinderItem)) {
                createConeFromCircleMenuEntry(item, fromThisComponent, subMenuItems);
            }
            if ((item instanceof RvCircleItem) || (item instanceof IRvExtremeCircleItem)) {
                createConeFromCircleDialogMenuEntry(item, fromThisComponent, subMenuItems);
            }

            if (item instanceof RvLineItem) {
                RvLineItem itemLine = (RvLineItem) item;
                if (itemLine.isRectangle()) {
                    createCircleMenuEntry(itemLine, subMenuItems);
                    createEllipseMenuEntry(itemLine, subMenuItems);
                }
            }

        }

        // With an empty submenu the method returns here, so the photo, link and closing-separator
        // entries below are added only when the creation submenu exists.
        if (subMenuItems.isEmpty()) return;

        RvMenuItemGroup mgCreation = RvPopupMenuHelper.createGroup(
                new RvTranslation("ContextualMenuManager.createItems"),
                "icons/toolbar/trihedron.png");
        mgCreation.add(subMenuItems);
        contextualMenuItems.add(mgCreation);

        createPhotoViewerEntry(item, contextualMenuItems);
        createLinkViewerEntry(item, contextualMenuItems);

        // separator
        contextualMenuItems.add(new Separator(true));

    }

    private void createLinkViewerEntry(RvDEElement item, List<IRvMenuItem> contextualMenuItems) {
        // A hyperlink value that is not a HyperPath is replaced with an empty one, so the entry is
        // shown only for a stored, non-empty HyperPath.
        Object hyperlink = item.getValue(RvDEElement.ElementProperty.HYPERLINK);
        HyperPath hyperPath = (hyperlink instanceof HyperPath) ? (HyperPath)hyperlink : new HyperPath();
        if (!hyperPath.isEmpty()) {
            contextualMenuItems.add(new RvMenuItem(
                    new RvTranslation("PM_RvDEItem.ttc.labelLink"), false,
                    "icons/properties/link_green.png",
                    () -> item.openHyperPath()));
        }
    }

    private void createSequentialMenuEntries(RvDEItem itemFirst,
                                             List<IRvMenuItem>  subMenuItems ) {

        if (!Feature.ObjectConstruction.isAvailable())
            return;

        // Every selector receives the submenu list and an icon size of 16; the instances are not
        // kept, so whatever they contribute reaches the menu through that list.
        int iSize = 16;

        new RvSpherePlaneSelector     (subMenuItems, iSize);
        new RvSphere2PlaneSelector    (subMenuItems, iSize);
        new RvPointPlaneSelector      (subMenuItems, iSize);
        new RvPlaneSelector           (subMenuItems, iSize);
        new RvCylinderPlaneSelector   (subMenuItems, iSize);
        new RvLineSphereSelector      (subMenuItems, iSize);
        new RvLineCylinderSelector    (subMenuItems, iSize);
        new RvLinePlaneInterSelector  (subMenuItems, iSize);
        new RvLinePlaneSelector       (subMenuItems, iSize);
        new RvPointLineSelector       (subMenuItems, iSize);
        new RvThreePlaneSelector      (subMenuItems, iSize);
        new RvTwoLineSelector         (subMenuItems, iSize);
        new RvTwoPlaneSelector        (subMenuItems, iSize);
        new RvSphere4PointsSelector   (subMenuItems, iSize);
    }

    private void loadImageEntry(List<IRvMenuItem> contextualMenuItems) {

        // Loads one fixed image file and passes it to the image debug helper under the label
        // "LARGE JPG".
        Runnable rLoadImg = () -> {
            File file = Paths.get("D:\\OCLA\\DATA\\STRUCTURE\\HANGAR\\Stations\\H_1\\IMG\\H_ 1_G.jpg").toFile();
            BufferedImage img = RvUtilImage.load(file);
            RvUtilImage.debugImg(img, "LARGE JPG");
        };

        RvMenuItem menuItem = new RvMenuItem("HUGE", false, "icons/contextmenu/import.png", rLoadImg);
        contextualMenuItems.add(menuItem);
    }


    private void createCircleMenuEntry(RvLineItem itemLine, List<IRvMenuItem>  contextualMenuItems ) {

        RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.createCircle");
        String sIcon = "icons/toolbar/sphere.png";
        Runnable rCreateCS = () -> {
            // The circle is derived from the rectangle; a null result means no circle could be
            // built and nothing is introduced. A new circle goes into the unlocked active group
            // with the rectangle's site path and is then selected.
            RvCircleItem itemCircle = RvCircleItem.createFromRectangle(itemLine);
            if (itemCircle == null)
                return;

            RvDEItemGroup grp = RvDE.getNotLockedCurrentProjectActiveGroup();
            itemCircle.introduceToDE(grp, itemLine.siteStructureNodePath());
            RvSelectionManager.getCurrent().selectElement(itemCircle);
        };

        RvMenuItem menuEntry = new RvMenuItem(trCaption, sIcon, rCreateCS);
        contextualMenuItems.add(menuEntry);
    }

    private void createEllipseMenuEntry(RvLineItem itemLine, List<IRvMenuItem>  contextualMenuItems ) {

        // Only for Rectangle!

        RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.createEllipse");
        String sIcon = "icons/toolbar/sphere.png";
        Runnable rCreateCS = () -> {

            // Same flow as the circle entry, with an ellipse built from the rectangle.
            RvEllipseItem itemEllipse = RvEllipseItem.createFromRectangle(itemLine);

            if (itemEllipse == null)
                return;

            RvDEItemGroup grp = RvDE.getNotLockedCurrentProjectActiveGroup();
            itemEllipse.introduceToDE(grp, itemLine.siteStructureNodePath());
            RvSelectionManager.getCurrent().selectElement(itemEllipse);
        };

        RvMenuItem menuEntry = new RvMenuItem(trCaption, sIcon, rCreateCS);
        contextualMenuItems.add(menuEntry);
    }

    private void createLineAxisMenuEntry(RvDEItem item, List<IRvMenuItem>  contextualMenuItems ) {

        RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.createLineAxis");
        String sIcon = "icons/toolbar/segment.png";
        Runnable rCreateCS = () -> {
            RvLineItem itemLine = null;
            // The axis line comes from the cylinder or cone type checked at click time; other
            // types leave it null and nothing happens.
            if (item instanceof RvGenericCylinderItem) {
                itemLine = RvLineItem.createFromCylinderAxis((RvGenericCylinderItem) item);
            } else if (item instanceof RvGenericConeItem) {
                itemLine = RvLineItem.createFromConeAxis((RvGenericConeItem) item);

            }

            if (itemLine == null)
                return;

            RvDEItemGroup grp = RvDE.getNotLockedCurrentProjectActiveGroup();
            itemLine.introduceToDE(grp, item.siteStructureNodePath());
            RvSelectionManager.getCurrent().selectElement(itemLine);
        };

        RvMenuItem menuEntry = new RvMenuItem(trCaption, sIcon, rCreateCS);
        contextualMenuItems.add(menuEntry);
    }

    private void createConeFromCircleMenuEntry(RvDEItem itemWithCircle, Component fromThisComponent, List<IRvMenuItem>  contextualMenuItems) {

        RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.coneCreation ");
        String sIcon = "icons/treetable/cone.png";
        Runnable rCreateCone = () -> {
            RvGenericConeItem itemCone = null;

            // Cones are built directly from the circle or cylinder geometry, with no dialog,
            // unlike the dialog entry below.
            if (itemWithCircle instanceof RvCircleItem) {
                itemCone = RvGenericConeItem.createFromCircle((RvCircleItem) itemWithCircle);
            } else if (itemWithCircle instanceof RvGenericCylinderItem) {
                itemCone = RvGenericConeItem.createFromCylinder((RvGenericCylinderItem) itemWithCircle);
            }

            if (itemCone == null)
                return;

            RvDEItemGroup grp = RvDE.getNotLockedCurrentProjectActiveGroup();
            itemCone.introduceToDE(grp, itemWithCircle.siteStructureNodePath());
            RvSelectionManager.getCurrent().selectElement(itemCone);

        };

        RvMenuItem menuEntry = new RvMenuItem(trCaption, sIcon, rCreateCone);
        contextualMenuItems.add(menuEntry);
    }

    private void createConeFromCircleDialogMenuEntry(RvDEItem itemWithCircle, Component fromThisComponent, List<IRvMenuItem> contextualMenuItems) {

        RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.coneCreationDialog");
        String sIcon = "icons/treetable/cone.png";
        Runnable rCreateCone = () -> {
            // The dialog-driven cone path returns either a template group or a single cone; either
            // one is selected, and a cancel or validation failure returns null and selects
            // nothing.
            RvDEElement extrusion = extrudeToConeItem(itemWithCircle, fromThisComponent);
            if (extrusion == null) {
                return;
            }
            RvSelectionManager.getCurrent().selectElement(extrusion);
        };

        RvMenuItem menuEntry = new RvMenuItem(trCaption, sIcon, rCreateCone);
        contextualMenuItems.add(menuEntry);
    }

    private void createCenterPointMenuEntry(RvDEItem item, List<IRvMenuItem>  contextualMenuItems) {
        if (item == null) {
            return;
        }

        RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.createCenterPoint");
        String sIcon = "icons/toolbar/point.png";
        Runnable rCreateCS = () -> {
            // The centre point is derived by the item class; null means this item has none.
            RvPointItem itemPoint = RvDEItem.createPointFromItem(item);
            if (itemPoint == null)
                return;
            RvDEItemGroup grp = RvDE.getNotLockedCurrentProjectActiveGroup();
            itemPoint.introduceToDE(grp, item.siteStructureNodePath());
            RvSelectionManager.getCurrent().selectElement(itemPoint);
        };

        RvMenuItem menuEntry = new RvMenuItem(trCaption, sIcon, rCreateCS);
        contextualMenuItems.add(menuEntry);
    }

    private void createCSMenuEntry(RvDEItem item, List<IRvMenuItem> contextualMenuItems) {
        if (item == null) {
            return;
        }

        RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.createCS");
        String sIcon = "icons/toolbar/trihedron.png";
        Runnable rCreateCS = () -> {
            // The coordinate system is built from the item's vertex, named after the item with "
            // CS" added, marked as user defined and shown as a trihedron in the active group with
            // the drawn and drawn-in-3D flags set.
            RvCartesianSystem cartSys = item.createCSFromVertex();
            if (cartSys == null)
                return;

            RvGroupStructureNode activeGroupNode = RvSelectionManager.getActiveGroup().getGroupStructureNode();

            RvCoordinateSystem coordSys = new RvCoordinateSystem(
                    cartSys,
                    item.getRelatedProject(),
                    IRvCoordinateSystem.CoordinateSystemType.USER_DEFINED,
                    item.getName() + " CS",
                    null);

            RvTrihedronItem itemTH = RvTrihedronItem.createFromCS(coordSys, activeGroupNode);
            itemTH.setValue(RvDEElement.ElementProperty.DRAWN, true, true);
            itemTH.setValue(RvDEElement.ElementProperty.DRAWN_IN_3D, true, true);
        };

        RvMenuItem menuEntry = new RvMenuItem(trCaption, sIcon, rCreateCS);
        contextualMenuItems.add(menuEntry);
        contextualMenuItems.add(new Separator());
    }



    //------------------------------------------------------------------------------------------------------------------
    private void demoMenuEntry(RvDEItem item, List<IRvMenuItem> contextualMenuItems, Object fromThisComponent) {

        // Demolition entries need the demolition frame to be visible, the demolition edit feature
        // and an item that can be demolished or constructed.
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
        // Participation in demolition picks both the label and the icon: constructible items
        // toggle construct and deconstruct, others toggle demolish and undemolish.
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
        // The active campaign and the click source are captured at build time. Clicking shows the
        // item in the 360 view when undoing and hides it when demolishing, then deselects it.
        Runnable rDemo = () -> {
            item.setDrawnOnPovView(isDemolished, true);
            RvSelectionManager.getCurrent().deselectElement(item);

            boolean bAuto = hDemoMan.isAutoPreview();
            // Demolishing from a canvas with auto-preview off asks whether to turn it on; a yes
            // sets it on for this action only, since the finally block restores the saved value.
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
                if(panel instanceof RvPanelPointOfView pov){
                    hDemoMan.restrictTo(pov);
                }
            }
            try{
                // Undoing sets the NONE status; demolishing applies the campaign's current status.
                // A false result is logged as a warning and shown as a failed notification.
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
                // Auto-preview and the panel restriction are restored in finally, so an exception
                // while setting the status still leaves both as they were.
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
        // Clash entries are skipped in create mode, without the collision feature, for locked or
        // default groups, for locked items, for elements unfit for clash detection, and for
        // elements under a registered clash element.
        if(this.getAppState().createMode()) return;
        if(!Feature.COLLISION.isAvailable() || elem == null)
            return;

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
        boolean belongsToRegisteredElement  = clashManager.belongsToRegisteredClashElement(elem, false);
        if(belongsToRegisteredElement)
            return;

        boolean bIsDirectlyRegistered   = clashManager.isElementInList(elem);
        // The label says remove when the element itself is registered and add otherwise; the
        // actual work is decided when the entry is clicked.
        String itemText                 = bIsDirectlyRegistered ? "ContextualMenuManager.ttc.removeClashElement" : "ContextualMenuManager.ttc.addClashElement";
        RvTranslation translation       = new RvTranslation(itemText);
        Runnable r                      = clashDetectionRunnable(elem, params, bIsDirectlyRegistered, translation);
        RvMenuItem menuItem             = new RvMenuItem(translation, "icons/contextmenu/cloudClash.png", r);

        RvPopupMenuHelper.addSection(items, menuItem.advanced());
    }

    private Runnable clashDetectionRunnable(RvDEElement elem, RvConfigurationManager params, boolean bIsDirectlyRegistered, RvTranslation translation) {
        return () -> {
            RvAppState appState = this.getAppState();
            RvClashManager clashManager = RvClashManager.getInstance();

            List<ClashDEElement> registeredChildren = null;
            if (elem instanceof RvDEItemGroup group) {
                registeredChildren = clashManager.getRegisteredChildren(group);
            }

            boolean bDoClashDetection = false;

            // A group with registered children needs confirmation before those children are
            // unregistered. Without children, detection always runs, after closing any trajectory
            // data for an element that was already registered.
            if (!RvUtil.isNullOrEmpty(registeredChildren)) { // group bringing only some specific children into the collision part
                bDoClashDetection = handleRegisteredChildren(translation, clashManager, registeredChildren, bDoClashDetection);
            }
            else {
                bDoClashDetection = handleElemAlreadyInList(elem, bIsDirectlyRegistered);
            }

            if (bDoClashDetection) {
                appState.doClashDetection(params);
            }
        };
    }

    private boolean handleElemAlreadyInList(RvDEElement elem, boolean bIsDirectlyRegistered) {
        if(bIsDirectlyRegistered) { // elem already in clash list : close trajectory frame and associated any TrajectoryData
            TrajectoryBrowser trajectoryBrowser = TrajectoryBrowser.getCurrent();
            trajectoryBrowser.closeTrajectoryBrowserIfNeeded(elem);
            trajectoryBrowser.removeTrajectoryDataIfExists(elem);
        }

        // Always true, so detection runs even when the element was already registered.
        boolean bDoClashDetection = true;
        return bDoClashDetection;
    }

    private boolean handleRegisteredChildren(RvTranslation translation, RvClashManager clashManager, List<ClashDEElement> registeredChildren, boolean bDoClashDetection) {
        // The message lists each registered child on its own line between the two translated
        // texts; declining leaves the flag false, and no detection runs.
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
        // Simpler clash entry kept beside clashMenuEntry: it checks only feature, null and clash
        // capability, and always appends a separator after the entry.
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
        // The manager is expected to carry the item under ITEM, the menu list under CONTEXTUAL
        // MENU ITEMS (cast to ArrayList) and the source component under COMPONENT.
        RvLineItem          item                        = (RvLineItem)configMgr.getConfigurationItem("ITEM");
        ArrayList<IRvMenuItem> contextualMenuItems      = (ArrayList<IRvMenuItem>)configMgr.getConfigurationItem("CONTEXTUAL MENU ITEMS");
        Component fromThisComponent                     = (Component)configMgr.getConfigurationItem("COMPONENT");

        Runnable r = () -> extrudeItem(item, fromThisComponent);

        RvMenuItem menuItem = new RvMenuItem("ContextualMenuManager.ttc.extrudeLine", "icons/contextmenu/fullfold.png", r);
        contextualMenuItems.add(menuItem);
    }



    //------------------------------------------------------------------------------------------------------------------
    public void addContextualMenuItems_RvGenericSegmentItem(RvConfigurationManager configMgr){
        // Segments, polygons and rectangles all reuse the line-item extrusion entry.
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
        // A site node whose parent name is exactly "[ROOT]" gets no fold-parent entry.
        boolean canCollapseParent                       = true;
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
        // Nothing is added without a site browser. Otherwise a title and separator always come
        // first, followed by a disabled access notice or, for an accessible project, the node,
        // fold, point-cloud and OCR entries.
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
        // iNum holds the list size before a block, so a separator is added only when that block
        // added something.
        int iNum = vEntries.size();
        if(siteNode instanceof  RvEditableSiteStructureNode editable) {
            boolean isProject = editable.isProject();
            RvProject project = editable.getRelatedProject();

            if(isProject){
                // Project nodes take the project's own menu entries; other editable nodes get
                // import, level, point-of-view, convert and delete entries.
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
        // A deletable node gets a separator before the delete entry, which goes through the
        // application state's node deletion call.
        if(!siteNode.allowsDelete()) return;

        vEntries.add(new Separator());

        RvTranslation tText = new RvTranslation("ContextualMenuManager.ttc.handlerDeleteLevel");
        String itemIcon = "icons/contextmenu/delete.png";
        Runnable r      = () -> this.getAppState().callSiteStructureNodeDeletion(siteNode);
        RvMenuItem menuItem = new RvMenuItem(tText, itemIcon, r);
        vEntries.add(menuItem);
    }


    //------------------------------------------------------------------------------------------------------------------
    protected void addCollapseEntry(List<IRvMenuItem> contextualMenuItems, RvAppState appState, RvSiteStructureNode siteNode, boolean canCollapseParent){

        // Folding collapses the parent in the site browser and needs a parent as well as
        // permission to collapse.
        if(canCollapseParent && siteNode.parent() != null){
            RvTranslation tr = new RvTranslation("ContextualMenuManager.ttc.foldparent");
            Runnable r = () -> appState.siteBrowser().collapse(siteNode.parent());

            RvMenuItem menuItem = new RvMenuItem(tr, "icons/contextmenu/fullfold.png", r);
            contextualMenuItems.add(menuItem);
        }

    }


    //------------------------------------------------------------------------------------------------------------------
    protected void addPointCloudEntry(List<IRvMenuItem> contextualMenuItems, RvSiteStructureNode siteNode){
        // The isolate entry needs the point-cloud feature plus proof-of-concept mode or a
        // development environment. An existing clipping container for the node's box makes it a
        // stop-isolating entry; otherwise a new container is built for the toggle.
        if(Feature.POINT_CLOUD.isAvailable() && (Feature.POCFeatures.isAvailable() || RvDebug.isDevelopmentEnvironment())){
            RvBoundingBox bb                = siteNode.getBoundingBox();

            RvClippingManager manClipping= RvOctreeContext.getDefaultClippingMan();
            RegionContainer cont         = manClipping.getFirstContainer(bb);
            boolean bIsIso                  = cont != null;
            if(!bIsIso) {
                cont = new ClippingContainer(bb, siteNode.getRelatedProject());
            }

            RvTranslation trPrefix = new RvTranslation(bIsIso ? "ContextualMenuManager.stopIsolating" : "ContextualMenuManager.isolate");
            RvTranslation trPointCloud = new RvTranslation("ContextualMenuManager.inPointCloud",trPrefix);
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

        // The worker is created while the menu is built, so each menu gets its own worker; a
        // SwingWorker runs only once, and the entry calls execute on this instance.
        SwingWorker<Boolean, Boolean> worker = new SwingWorker<Boolean, Boolean>() {

            @Override
            protected Boolean doInBackground() {
                IRvNotifProgress notif = RvDemoManager.getInstance()
                        .createDemoProgressNotif(RvTranslation.getString("ContextualMenuManager.ttc.ocrBatch"));
                notif.setText(RvTranslation.getString("ContextualMenuManager.ttc.ocrWait"));

                int num = siteNode.getNumNodesRecursive();
                AtomicInteger i = new AtomicInteger(0);
                AtomicInteger numFailed = new AtomicInteger(0);

                siteNode.forAllChildrenRecursive(node -> {
                    for(RvLocator loc : node.locators()){
                        if(!RvUtilOCR.run(loc, notif)){
                            numFailed.incrementAndGet();
                        }
                        // Progress is 100 times the number of locators processed so far divided by
                        // the node count gathered before the loop; for example, 3 locators done
                        // out of 12 nodes shows 25 percent.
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
        // The OCR entry is added disabled; the separator follows because the list is never empty
        // at that point.
        IRvMenuItem entry   = new RvMenuItem(tr, "DAC/contextmenu/attach_front.png", worker::execute);
        entry.disable();
        subMenuItems.add(entry);
        if(!RvUtil.isNullOrEmpty(subMenuItems)){
            subMenuItems.add(new Separator());
        }
    }


    //------------------------------------------------------------------------------------------------------------------
    private void createConvertLevelEntry(List<IRvMenuItem> contextualMenuItems, RvSiteStructureNode nodeLevel) {
        // Level conversion is editor-only and skips a null node. It runs on a new thread created
        // while the menu is built, and the entry starts that thread.
        if(nodeLevel == null || !this.getAppState().getEditorMode()) return;

        RvTranslation tText = new RvTranslation("ContextualMenuManager.ttc.handlerConvertLevel");
        String itemIcon = "icons/toolbar/managerSave.png";

        Runnable r      = () -> {
            RvTask task = new RvTask();
            IRvNotifProgress notif = (IRvNotifProgress) RvNotificationsManager.createNotif("", RvTranslation.getString("RvLocatorDemolitionInfo.newStation", "Batch"), Float.valueOf(0f));
            task.setNotif(notif);

            RvSiteStructure ss = nodeLevel.getRelatedSiteStructure();
            // A missing site structure counts as failure. Only success saves the site structure
            // file and refreshes the properties view; the notification is finished in both cases.
            boolean bSuccess = ss != null && ss.batchConvertNodes(nodeLevel, true, task);
            if(bSuccess){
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

        // The point-of-view entries appear only in editor mode: an empty point of view, a panorama
        // import dialog and an external locator import.
        if(!this.getAppState().getEditorMode()) return;

        RvTranslation tr    = new RvTranslation("ContextualMenuManager.ttc.handlerEmptyPOV");
        IRvMenuItem menuItem  = new RvMenuItem(tr, false, "icons/contextmenu/loadProject", nodeLevel::addLocatorIncomplete);
        contextualMenuItems.add(menuItem);

        tr  = new RvTranslation("ContextualMenuManager.ttc.handlerAddPOV");
        MySurvey_Core core = this.getCore();
        menuItem  = new RvMenuItem(tr, false, "icons/contextmenu/loadProject", () -> core.openImportPanoDlg(nodeLevel));
        contextualMenuItems.add(menuItem);

        // With the scanner-creator feature the generic import label is used, otherwise the
        // UHD-only label; both run the same external import.
        String title = Feature.MSCREATOR_SCAN.isAvailable() ? "ContextualMenuManager.ttc.handlerImportPOV" : "ContextualMenuManager.ttc.handlerImportPOV.UHDOnly";

        tr  = new RvTranslation(title);
        menuItem  = new RvMenuItem(tr, false, "icons/contextmenu/loadProject", () -> {
                        IRvNotifProgress notif = core.importLocatorsExternal(nodeLevel);
                        notif.finish();});
        contextualMenuItems.add(menuItem);
    }

	private void createEntryExportPovCSV(List<IRvMenuItem> contextualMenuItems, RvSiteStructureNode nodeLevel) {
		// Touch-screen mode gets no CSV export; a null node gets nothing either.
		if (nodeLevel != null){
			{
				if (Feature.TOUCH_SCREEN.isAvailable()) return;
			}
			RvTranslation tr = new RvTranslation("ContextualMenuManager.ttc.handlerExportCSV");
			IRvMenuItem menuItem = new RvMenuItem( tr, false
			,
			                                          "icons/toolbar/managerExportCSV"
			,
			                                          () -> Export_import_Objects.exportPovsRecursively (
			GroupFileFormat.CSV, nodeLevel, tr));

			contextualMenuItems.add(menuItem);
		}
	}

	@Reflect
	public List<IRvMenuItem> getContextualMenuItems_RvSiteStructurePov(@NotNull RvContextMenuEvent e) {
		// The point-of-view structure object builds its own entries, with true as the second
		// argument.
		RvSiteStructurePov sspov = (RvSiteStructurePov) e.prov();
		List<IRvMenuItem> contextualMenuItems = new ArrayList<>();
		sspov.addPOVEntries(contextualMenuItems,true);
		return contextualMenuItems;
	}

	public void getContextualMenuItems_RvPanel(RvProject refProject, @NotNull RvContextMenuEvent e, List<IRvMenuItem> contextualMenuItems) {
		// Shared tail for 360 and 3D panels: north picking, the proof-of-concept submenu (advanced
		// when present) and detection entries, in that order.
		RvPanel panel = ((RvCanvas3D) e.component()).panel();
		createPickNorth(e, contextualMenuItems);

		RvMenuItemGroup pocEntries = createPOCMenuEntries(refProject, panel);
		if (pocEntries != null) pocEntries.setAdvanced(true);
		RvPopupMenuHelper.addSection(contextualMenuItems, pocEntries);

		createMenuDetect(refProject, panel, e, contextualMenuItems);
	}

	private void createPickNorth(@NotNull RvContextMenuEvent e, List<IRvMenuItem> contextualMenuItems) {
		// North picking needs editor mode, a 360 view provider and a UHD locator; the angle is
		// measured from the mouse when the menu is built and applied when the entry is clicked.
		if (!RvUtil.defaultIfNull(getAppState(), RvAppState::getEditorMode, false)) return;
		Object obj = e.prov();
		if (obj instanceof RvPanelPointOfView) {
			RvPanelPointOfView panelPOV = (RvPanelPointOfView) obj;
			RvLocator locator = panelPOV.locator();
			if(locator != null && locator.isUHD()) {
				double imageRotationatGivenPickedPoint = panelPOV.getNorthAngleFromMouse(locator);
				Runnable r = () -> locator.setNorthAngle(imageRotationatGivenPickedPoint);
				RvMenuItem menuItem = new RvMenuItem (
						new RvTranslation ("ContextualMenuManager.ttc.pickNorthDir"),
						"",
						r);
				contextualMenuItems.add(menuItem);
			}
		}
	}

	@Override
	public List<IRvMenuItem> getContextualMenuItems_RvPanelPointOfView(@NotNull RvContextMenuEvent e) {
		// Entry point used by the base class; it starts from an empty list.
		return getContextualMenuItems_RvPanelPointOfView(e,new ArrayList<>());
	}

	public List<IRvMenuItem> getContextualMenuItems_RvPanelPointOfView(@NotNull RvContextMenuEvent e, @NotNull List<IRvMenuItem> menuItems) {
		// Nothing is added when the 360 panel has no locator, since the locate, demolition and OCR
		// entries all need one.
		RvPanelPointOfView panelPOV = (RvPanelPointOfView) ((RvCanvas3D)  e.component()).panel();

		RvLocator locator = panelPOV.locator();
		if (locator == null) return menuItems;
		RvSiteStructurePov sspov = locator.siteStructurePov();

		RvProject refProject = locator.getRelatedProject();

		// The clicked position can be null; the locate entry then receives null for both points.
		Points.Point3d pivot = getClickedPosition(refProject, panelPOV,e,locator);

		sspov.createLocate3DEntry(locator,pivot,pivot, menuItems);

		createDemolRefreshEntry(menuItems,panelPOV);
		sspov.addEntryOCR(menuItems, panelPOV.locator());

		getContextualMenuItems_RvPanel(refProject,e,menuItems);
		return menuItems;
	}

	private RvMenuItemGroup createPOCMenuEntries(RvProject refProject, @NotNull RvPanel panel) {
		// Panel proof-of-concept submenu; it is null without proof-of-concept or debug mode, in
		// touch-screen mode, or when no entry was added.
		if (!Feature.POCFeatures.isAvailable() && !Feature.DebugMode.isAvailable()) return null;
		{
			if (Feature.TOUCH_SCREEN.isAvailable()) return null;
		}
		List<IRvMenuItem> subMenuItems = new ArrayList<>();

		RvCanvas3D canvas = panel.canvas();
		canvas.getPointOfView();

		if (Feature.PLANNING.isAvailable() && Feature.MY4D_EXTENDED.isAvailable()) {
			RvMy4DModule my4dModule = getAppStateMS().getMy4DModule();
			if (my4dModule != null) addOrRemoveAnimatedObjectMenu(panel, subMenuItems, my4dModule);
		}

		java.awt.Point mousePos = panel.getMousePosition();
		manageHoveredCloudPointMenuItem(panel, subMenuItems, mousePos);

		// Virtual stations, batch virtual creation, octree cloning and path lines need visiting
		// mode and a 3D panel.
		boolean octreeAvailable = RvProjectManager.getCurrent().isVisitingModeAvailable();

		// CREATE VIRTUAL HERE (only during interactive visit with an RvPanel3D)

		if (octreeAvailable && (panel instanceof RvPanel3D)) {
			// The panel's frustum matrix in the common system is computed once here and reused
			// when the entry is clicked.
			Matrices.Mat4d matInCommon = panel.canvas().calculateFrustumToCommon(false);

			createVirtualHere(matInCommon, subMenuItems, null, LocSourceType.VIRTUAL);
			// BATCH VIRTUAL ITEM
			batchVirtual(subMenuItems, RvSelectionManager.getActiveSiteStructure());

			subMenuItems.add(new Separator());

			addEntryClone(subMenuItems);
			addEntryPathLine(subMenuItems);
		}

		fileDialogTest(subMenuItems);
		compareDBs(subMenuItems);

		manageImmediateModeBar(panel, subMenuItems);
		managePrintModel3dOctree(subMenuItems);
		manageAnalyseModel3dOctreeDensity(subMenuItems);


		createMenuClipping(refProject, panel, mousePos, subMenuItems);


		createMenuModel3DOctreeAnalysis(refProject, panel, mousePos, subMenuItems);


		// PICK BENCH MENU
		if (panel instanceof RvPanel3D) {
			RvPanel3D panel3D = (RvPanel3D) panel;
			// The bench entries get the main campaign octree, or null when there is no project,
			// and drop the octree-based entries in that case.
			RvPointCloudOctree octree = RvUtil.defaultIfNull(refProject, IRvProject::getMainCampaignOctree, null);
			List<IRvMenuItem> pickBench = createPickBenchItems(octree, panel3D);
			RvPopupMenuHelper.addSection(subMenuItems, pickBench);
		}

		// RETURN
		if (subMenuItems.isEmpty()) return null;

		RvMenuItemGroup pocMenuGroup = RvPopupMenuHelper.createGroup(
				new RvTranslation("ContextualMenuManager.pocFeatures"),
				"icons/toolbar/POC.png");
		pocMenuGroup.add(subMenuItems);
		return pocMenuGroup;
	}

	private List<IRvMenuItem> createPickBenchItems(RvPointCloudOctree octree, RvPanel3D panel3D) {
		List<IRvMenuItem> list = new ArrayList<>();

		RvTranslation itemText = new RvTranslation ("BENCH PERF PICKING ON POINT CLOUD");
		String iconPath = "";
		Runnable r = () -> {

			// Picking is sampled on a 100-pixel grid: a 1920 by 1080 panel gives 19 by 10 steps,
			// that is 190 picks, each timed and split between found and not found.
			int steppix = 100;
			int w = panel3D.getWidth();
			int h = panel3D.getHeight();
			int nbStepX = (int) ((double) w / steppix);
			int nbStepY = (int) ((double) h / steppix);

			long totalTimeFoundPoint = 0;
			int nbFoundPoint = 0;
			long totalTimeNoMatch = 0;
			int nbNoMatch = 0;

			for (int iStepX = 0; iStepX < nbStepX; iStepX++) {
				int pixelPosX = (iStepX * steppix);
				if (pixelPosX >= 0 && pixelPosX < w) {
					Rvlog.logger.debug("processing iStepX = " + iStepX + " / " + nbStepX);

					for (int iStepY = 0; iStepY < nbStepY; iStepY++) {
						int pixelPosY = (iStepY * steppix);

						if (pixelPosY >= 0 && pixelPosY < h) {
							long timemilli = System.currentTimeMillis();
							RvPickPointInfo pickePoint = panel3D.getHoveredPointOfTheCloud(pixelPosX, pixelPosY, RvDepthBuffer.DepthBufferPointQuality.anyFilterPointQuality, true, false, 0, true);

							if (pickePoint != null) {
								totalTimeFoundPoint += (System.currentTimeMillis() - timemilli);
								nbFoundPoint ++;
							} else {
								totalTimeNoMatch += (System.currentTimeMillis() - timemilli);
								nbNoMatch ++;
							}
						}
					}
				}
			}

			String msg = "BENCH PERF PICKING ON POINT CLOUD DONE FOR PANEL " + panel3D.customName();
			msg += "\n";
			msg += "\nNumber of points found : " + nbFoundPoint;
			msg += "\nNumber of no match : " + nbNoMatch;
			// The millisecond totals are divided by 1000 as longs before rounding, so 2500 ms
			// shows as 2 s.
			msg += "\nTotal time spent when points were found : " + Math.round(totalTimeFoundPoint / 1000) + " s";
			msg += "\nTotal time spent when didn't find point : " + Math.round(totalTimeNoMatch / 1000) + " s";
			if (nbFoundPoint != 0) msg += "\nAverage unit picking time when a point is found : " + (int) (totalTimeFoundPoint / nbFoundPoint) + " millisec";
			if (nbNoMatch != 0) msg += "\nAverage unit picking time when no match         : " + (int) (totalTimeNoMatch / nbNoMatch) + " millisec";
			Rvlog.logger.debug(msg);
			JOptionPane.showMessageDialog(getCore().getFrame(), msg, "BENCH PERF PICKING ON POINT CLOUD DONE", JOptionPane.INFORMATION_MESSAGE);
		};


		RvMenuItem menuItem = new RvMenuItem(itemText, iconPath, r);
		list.add(menuItem.advanced());

		if (octree != null) {
			RvTranslation itemText1 = new RvTranslation ("READ POINT CLOUD DISPLAYED NODES");
			String iconPath1 = "";
			Runnable r1 = () -> {

				Points.Point3d accu = new Points.Point3d();
				Consumer<IRvSpatialIndexingRecord> actionOnPoint = rec -> {
				};

				// A first pass counts the nodes displayed on this canvas so the second pass can
				// log progress as "read so far / total".
				RvPointCloudOctreeNode root = octree.getRoot();
				RvMutable.Long nbDisplayedNodes = new RvMutable.Long();
				//Manage first to get the number to display;
				root.forAllNodesRecursiveIncludingMe(node-> {
					RvPointCloudOctreeNode pcnode = (RvPointCloudOctreeNode) node;
					if (!pcnode.isDisplayed(panel3D.canvas())) return;
					nbDisplayedNodes.increment();
				});



				RvMutable.Long nbPointsRead = new RvMutable.Long();
				RvMutable.Long totalTimeMilli = new RvMutable.Long();
				RvMutable.Long nbNodesReadSoFar = new RvMutable.Long();
				Consumer<RvOctreeNode> whatToDo = node -> {
					RvPointCloudOctreeNode pcnode = (RvPointCloudOctreeNode) node;
					if (!pcnode.isDisplayed(panel3D.canvas())) return;
					long timemilli = System.currentTimeMillis();
					for (IRvSpatialIndexingRecord rec : pcnode) {
						actionOnPoint.accept(rec);
					}
					totalTimeMilli.set(totalTimeMilli.get() + (System.currentTimeMillis() - timemilli));
					nbPointsRead.set(nbPointsRead.get() + pcnode.getNbEigenPoints());
					nbNodesReadSoFar.increment();
					Rvlog.logger.debug("Nodes read so far : "  + nbNodesReadSoFar.get() + " / " + nbDisplayedNodes.get());
				};
				root.forAllNodesRecursiveIncludingMe(whatToDo);

				String msg = "READ POINT CLOUD DISPLAYED NODES ON PANEL " + panel3D.customName();
				msg += "\n";
				msg += "\nNumber of points read : " + nbPointsRead.get();
				msg += "\nTotal time spent reading points : " + Math.round(totalTimeMilli.get() / 1000) + " s";
				// The average is scaled to one million points: 300 ms for 2,000,000 points gives
				// 150 ms.
				if (nbPointsRead.get() != 0) msg += "\nAverage reading time for 1 million points : " + (int) (totalTimeMilli.get() * 1000000 / nbPointsRead.get()) + " millisec";
				msg += "\naccu : " + RvUtil.getStringCoordinatesNoUnit(accu, " ");

				Rvlog.logger.debug(msg);
				JOptionPane.showMessageDialog(getCore().getFrame(), msg, "READ POINT CLOUD DISPLAYED NODES DONE", JOptionPane.INFORMATION_MESSAGE);
			};


			RvMenuItem menuItem1 = new RvMenuItem(itemText1, iconPath1, r1);
			list.add(menuItem1.advanced());
		}

		if (octree != null) {
			RvTranslation itemText1 = new RvTranslation ("PICK AT THE CENTER OF THE VIEW");
			String iconPath1 = "";
			Runnable r1 = () -> {
				// Picks once at the panel centre, for example (960, 540) on a 1920 by 1080 panel,
				// and only logs; the result is discarded.
				int w = panel3D.getWidth();
				int h = panel3D.getHeight();

				String msg = "PICK AT THE CENTER OF THE VIEW ON PANEL " + panel3D.customName();
				Rvlog.logger.debug(msg);
				panel3D.getHoveredPointOfTheCloud(w / 2, h / 2, RvDepthBuffer.DepthBufferPointQuality.anyFilterPointQuality, true, false, 0, true);
			};


			RvMenuItem menuItem1 = new RvMenuItem(itemText1, iconPath1, r1);
			list.add(menuItem1.advanced());
		}

		return list;
	}

	protected void manageAnalyseModel3dOctreeDensity(List<IRvMenuItem> subMenuItems) {
		RvTranslation itemText = new RvTranslation("ANALYSE MODEL3D OCTREE DENSITY");
		Runnable r = createAnalyseModel3DOctreeDensityRunnable();

		subMenuItems.add(new RvMenuItem (itemText,"icons/toolbar/POC.png", r));
	}

	protected Runnable createAnalyseModel3DOctreeDensityRunnable() {
		return () -> {
			// The histogram has 20 slots of 100 models each around a threshold of 1000: a node
			// with 250 models falls in slot 2 (under), one with 1500 in slot 15 (over), and one
			// with 5000 is capped at slot 19.
			RvModel3DOctree modelOctree = RvProjectManager.getCurrent().getMainProject().getGroupStructure().getModel3DOctree();
			RvOctreeNode root = modelOctree.getRoot();
			int halfNbSlots = 10;
			int nbSlots = 2 * halfNbSlots;
			double delta = 1000. / halfNbSlots;
			int[] densityHisto = new int[nbSlots];
			RvMutable.Int nbNodesUnderThreshold = new RvMutable.Int();
			RvMutable.Int nbNodesExceedingThreshold = new RvMutable.Int();
			Consumer<RvOctreeNode> whatToDo = node -> {
				int slotIndexDbl = Math.min((int) (node.nbModels() / delta), nbSlots - 1);
				densityHisto[slotIndexDbl] ++;
				if (slotIndexDbl < halfNbSlots) nbNodesUnderThreshold.increment();
				else nbNodesExceedingThreshold.increment();
			};
			root.forAllNodesRecursiveIncludingMe(whatToDo);
			String msg = createAnalyseModel3DOctreeDensityMsg(halfNbSlots, nbSlots, delta, densityHisto, nbNodesUnderThreshold, nbNodesExceedingThreshold);
			JOptionPane.showMessageDialog(getCore().getFrame(), msg, "ANALYSE MODEL3D OCTREE DENSITY", JOptionPane.INFORMATION_MESSAGE);
		};
	}

	protected String createAnalyseModel3DOctreeDensityMsg(int halfNbSlots, int nbSlots, double delta, int[] densityHisto, RvMutable.Int nbNodesUnderThreshold, RvMutable.Int nbNodesExceedingThreshold) {
		// Slots below halfNbSlots are listed as "between" ranges under the threshold. The last
		// slot is open-ended and labelled "higher than" 1900 with the default values.
		StringBuilder msg = new StringBuilder("Density threshold = 1000 models");

		msg.append("\n\nNb nodes under thresold = " + nbNodesUnderThreshold.get());
		if (nbNodesUnderThreshold.get() > 0) {
			for (int i = 0; i < halfNbSlots; i++) {
				msg.append("\n- between " + ((int) (i * delta)) + " and " + ((int) ((i + 1) * delta)) + " : " + densityHisto[i] + "\t");
			}
		}

		msg.append("\n\nNb nodes exceeding thresold = " + nbNodesExceedingThreshold.get());
		if (nbNodesExceedingThreshold.get() > 0) {
			for (int i = halfNbSlots; i < nbSlots; i++) {
				if (i < nbSlots - 1) msg.append("\n- between " + ((int) (i * delta)) + " and " + ((int) ((i + 1) * delta)) + " : " + densityHisto[i] + "\t");
				else  msg.append("\n- higher than " + ((int)  (( nbSlots - 1) * delta)) + " : " + densityHisto[i] + "\t");
			}
		}
		return msg.toString();
	}

	protected void managePrintModel3dOctree(List<IRvMenuItem> subMenuItems) {
		RvTranslation itemText = new RvTranslation("PRINT MODEL3D OCTREE");
		Runnable r = createPrintModel3dOctreeRunnable();

		subMenuItems.add(new RvMenuItem (itemText,"icons/toolbar/POC.png", r));
	}

	protected Runnable createPrintModel3dOctreeRunnable() {
		return () -> {
			try {
				// The description lines are written to "MODEL3D OCTREE.txt" in the main project's
				// DE directory; a write failure is only logged, and anything else is rethrown
				// unchanged through rethrow$.
				final String deDir = RvProjectManager.getCurrent().getMainProject().getDEDirectory();
				Path exportPath = Paths.get(deDir, "MODEL3D OCTREE.txt");
				List<String> lines = RvProjectManager.getCurrent().getMainProject().getGroupStructure().getModel3DOctree().getMyDescriptionAsList(true);
				try (PrintWriter out = new PrintWriter(exportPath.toFile())) {
					for (String line : lines) {
						out.println(line);
					}
				} catch (IOException e) {
					Rvlog.logger.error("Couldn't write file: {}", exportPath::toString);
				}
				Rvlog.logger.debug("PRINT MODEL3D OCTREE done, see file {}", exportPath::toString);
			} catch (Throwable thrown) {
				throw rethrow$(thrown);
			}
		};
	}

	protected void manageImmediateModeBar(RvPanel panel, List<IRvMenuItem> subMenuItems) {
		// IMMEDIATE MODE TOOLBAR
		if (panel.frameType() != RvAppState.FrameType.VIEW3D) {
			RvTranslation itemText = new RvTranslation("toggle imToolBar");
			Runnable r = panel::toggleIMToolBar;

			subMenuItems.add(new RvMenuItem (itemText,"icons/toolbar/POC.png", r));
		}
	}

	protected void manageHoveredCloudPointMenuItem(RvPanel panel, List<IRvMenuItem> subMenuItems, java.awt.Point mousePos) {
		// GET HOVERED CLOUD POINTS
		RvTranslation itemText = new RvTranslation("ContextualMenuManager.getHoveredCloudPoint");
		// The mouse position is captured while building, so the query runs at the point where the
		// menu was opened.
		Runnable r = createHoveredCloudPointMenuRunnable(panel, mousePos);

		RvMenuItem menuitem = RvContextualMenuManager.createPopuMenuItem
			(itemText,
             "",true,false,
             r);
		subMenuItems.add(menuitem);
		subMenuItems.add(new Separator());
	}

	protected Runnable createHoveredCloudPointMenuRunnable(RvPanel panel, java.awt.Point mousePos) {
		return () -> {
			// mousePos is captured when the menu is built and may be null if the mouse was outside
			// the panel at that moment; there is then no point to pick.
			RvPickPointInfo pi = mousePos == null ? null : panel.getHoveredPointOfTheCloud(mousePos.x, mousePos.y, RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, false, 0, true);
			String msg = createHoveredCloudPointMenuMessage(pi);
			JOptionPane.showConfirmDialog(RvAppState.getCurrent().getApplicationFrame(), msg, "Hovered point of the cloud", JOptionPane.YES_NO_OPTION);
		};
	}

    protected String createHoveredCloudPointMenuMessage(RvPickPointInfo pi) {
        StringBuilder msg = new StringBuilder("");
        // Coordinates come from the picked record; node id and depth are added only when the
        // record's user data is a point-cloud octree node.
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
        // The path-line entry calls the importer directly, with no arguments taken from the click.
        subMenuItems.add(new RvMenuItem(tr, false, "icons/toolbar/POC.png", RvPathline::importFromMeshroom));
    }

    private void createDemolRefreshEntry(List<IRvMenuItem> contextualMenuItems, RvPanelPointOfView pov) {
        // Demolition entries need the edit feature, a visible demolition frame and a locator in
        // this 360 view; export is added only when preparing the demolition returns SUCCESS.
        if(!Feature.DEMOL_EDIT.isAvailable() || !getCore().isDemoManFrameVisible())
            return;
        RvLocator loc = pov.locator();
        if (loc == null) return;
        addRefreshDemoView(contextualMenuItems, pov, loc);
        if (loc.prepareDemo() == ErrorCodes.SUCCESS)
            addExportStationMenu(contextualMenuItems, loc);
        contextualMenuItems.add(new Separator());
    }

    @Reflect
    public List<IRvMenuItem> getContextualMenuItemsOrthoView(@NotNull RvContextMenuEvent e) {
        return getContextualMenuItemsOrthoView(e, null);
    }
    
    public List<IRvMenuItem> getContextualMenuItemsOrthoView(@NotNull RvContextMenuEvent e, @Nullable List<IRvMenuItem> contMenuItem) {
        // Adds nothing: the given list, or a new empty one when none is given, is returned as is.
        List<IRvMenuItem> contextualMenuItems = (contMenuItem != null) ? contMenuItem : new ArrayList<>();

        return contextualMenuItems;
    }

    protected void addExportStationMenu(List<IRvMenuItem> contextualMenuItems, RvLocator loc) {
        RvTranslation trText = new RvTranslation("RvDemoManager.exportLocator");
        // The export runnable is fetched from the demolition manager while building, with the
        // application frame as parent.
        Runnable r = RvDemoManager.getInstance().getRunnableDemoExport(loc, MySurveyAppState.getCurrent().getApplicationFrame());
        RvMenuItem menuitem = new RvMenuItem(trText,"Demolition/show_demolition", r);
        contextualMenuItems.add(menuitem);
    }

    protected void addRefreshDemoView(List<IRvMenuItem> contextualMenuItems, RvPanelPointOfView pov, RvLocator loc) {
        RvDemoManager hDemoMan = RvDemoManager.getInstance();
        // Refresh stays listed but is enabled only when the locator's demolition state is dirty.
        boolean bDirty = loc.isDirtyDemo();
        RvTranslation trText = new RvTranslation("RvDemoManager.refreshPOV");
        Runnable r = createRefreshDemoViewRunnable(pov, hDemoMan);
        RvMenuItem menuitem = new RvMenuItem(trText,"Demolition/show_demolition", r);
        menuitem.setEnabled(bDirty);
        contextualMenuItems.add(menuitem);
    }

    protected Runnable createRefreshDemoViewRunnable(RvPanelPointOfView pov, RvDemoManager hDemoMan) {
        return () -> {
            // Auto-preview is forced on for the panel update and then set back to its previous
            // value.
            boolean bBefore = hDemoMan.isAutoPreview();
            hDemoMan.setAutoPreview(true);
            hDemoMan.onUpdatePanel(pov, false);
            hDemoMan.setAutoPreview(bBefore);
        };
    }

    @Override
    public List<IRvMenuItem> getContextualMenuItems_RvPanel3D(@NotNull RvContextMenuEvent e) {
        // Entry point used by the base class; it starts from an empty list.
        return getContextualMenuItems_RvPanel3D(e, new ArrayList<IRvMenuItem>());
    }
    
    public List<IRvMenuItem> getContextualMenuItems_RvPanel3D(@NotNull RvContextMenuEvent e, List<IRvMenuItem> contextualMenuItems) {
        // With no project only the view title and display settings appear. Otherwise the 2D
        // locate, optional 360 locate, cloud toggle, shared panel entries, locator picking, 4D and
        // scene-graph entries follow in that order.
        RvProject activeProject = RvSelectionManager.getActiveProject();
        RvAppState appState = getAppState();
        RvPanel3D panel3D = (RvPanel3D) ((RvCanvas3D) e.component()).panel();
        Point mousePositionOnClick = e.mousePos();
        
        addView3DMenu(contextualMenuItems);
        
        if (appState.isNoProject()) {
            addDisplaySettingsMenu(contextualMenuItems);
        } else {
            addLocateIn2DViewMenu(contextualMenuItems);
            
            // The 360 locate entry needs at least one locator in the current project manager's
            // flat list.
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
        // The settings entry opens the parameter dialog of the first 3D view; with no 3D view only
        // a warning is logged.
        DF_3DView[] df3DView = MySurveyAppState.getCurrent().getCore().getViews3D();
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
        // The cloud toggle reads its state from the panel when shown and calls the panel's display
        // method with the new value when toggled.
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
            // The entry starts with a "please wait" title, and the asynchronous pick replaces it.
            // The one-element array is shared between the pick and the click, so a click before
            // the pick ends copies an empty string.
            RvTranslation itemText = new RvTranslation("BASE.PLEASE_WAIT");
            String iconPath = "icons/contextmenu/localize.png";
            String[] ptr = new String[1];

            Runnable whenClicked = () -> RvUtilClipboard.setClipboardContents(RvUtil.defaultIfNull(ptr[0], ""));
            RvMenuItem menuItem = new RvMenuItem(itemText, iconPath, whenClicked);
            
            offThreadPicking(panel3D, ptr, menuItem);
            
            contextualMenuItems.add(menuItem.advanced());
            contextualMenuItems.add(new Separator(true));
        }
    }

    protected void offThreadPicking(RvPanel3D panel3D, String[] ptr, RvMenuItem menuItem) {        
        // The pick runs on the common pool of CompletableFuture, and setTitle is called from that
        // thread, not from the Swing event thread.
        CompletableFuture.runAsync(() -> {
                Point mousePos = panel3D.getMousePosition();
                RvPickPointInfo recordHoveredInCommonSystem = mousePos == null ? null : panel3D.getHoveredPointOfTheCloud(mousePos.x, mousePos.y, RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, false, 0, true);
                IRvSpatialIndexingRecord spatialIndexingRecord = RvUtil.defaultIfNull(recordHoveredInCommonSystem, RvPickPointInfo::getRecord, null);
                Object userData = RvUtil.defaultIfNull(recordHoveredInCommonSystem, RvPickPointInfo::getUserData, null);
                // With no picked record the id is -1. A locator is looked up only when the
                // record's user data is an octree context whose project has a site structure.
                int locatorId = RvUtil.defaultIfNull(spatialIndexingRecord, IRvSpatialIndexingRecord::getId, -1);
                RvLocator locatorById = null;
                if (spatialIndexingRecord != null && userData instanceof RvOctreeContext context) {
                    RvProject project = context.getProject();
                    RvSiteStructure siteStructure = project.getSiteStructure();
                    if (siteStructure != null) {
                        locatorById = siteStructure.getLocatorById(locatorId);
                    }
                }
                if (locatorById == null) {
                    menuItem.setTitle(new RvTranslation("ContextualMenuManager.pickedLocator.none", locatorId));
                    ptr[0] = null;
                } else {
                    menuItem.setTitle(new RvTranslation("ContextualMenuManager.pickedLocator", locatorById.name()));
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

    protected Runnable createLocateIn360ViewRunnable(RvAppState appState, RvPanel3D panel3D, Point mousePositionOnClick) {
        return () -> {
            // The event's mouse position is preferred and the panel's current position is the
            // fallback; with no position or no hit, nothing happens.
            Point mousePos = (mousePositionOnClick != null) ? mousePositionOnClick : panel3D.getMousePosition();
            RvPickPointInfo recordHoveredInCommonSystem = mousePos == null ? null : panel3D.getHoveredPointOfTheCloud(mousePos.x, mousePos.y, RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, false, 0, true);
            Points.Point3d pointHoveredInCommonSystem = (recordHoveredInCommonSystem != null) ? recordHoveredInCommonSystem.getPoint() : null;
            if(pointHoveredInCommonSystem == null) return;
            RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
            if(siteStructure == null) return;
            RvProject project = siteStructure.getProject();

            Points.Point3d pointHovered = RvProjectManager.getPoint(pointHoveredInCommonSystem, null, project);
            RvBoundingBox bb = new RvBoundingBox();
            bb.add(pointHovered);
            // The hovered point is wrapped in a box enlarged by 0.15 so the best-visible-locator
            // search has a volume to test instead of a single point.
            bb.enhance(0.15);
            RvGenericBoxItem box = new RvGenericBoxItem(RvAppState.getCurrent(),
                    project, bb);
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

        // The action is bound to the application state when the menu is built and centres the 3D
        // camera on the key plan.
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
        // The label and the action both depend on whether the panel already contributes to 4D, so
        // one entry either adds or removes it.
        if (Feature.PLANNING.isAvailable() && Feature.MY4D_EXTENDED.isAvailable() && getAppStateMS().getMy4DModule() != null) {
            RvMy4DModule my4dModule = getAppStateMS().getMy4DModule();
            boolean isContributor4D = getAppState().isContributor4D(panel3D);

            // The label and the action switch between add and remove depending on whether the
            // panel already contributes to 4D.
            RvTranslation itemText = !isContributor4D ?
                    new RvTranslation("ContextualMenuManager.ajouterALaListeObjetsAnimes") :
                    new RvTranslation("ContextualMenuManager.retirerDeLaListeObjetsAnimes");
            Runnable r = !isContributor4D ?
                    () -> RvMy4DAnimatedObjectHelper.addAnimatedObject(my4dModule.getMy4DPlanning(), panel3D) :
                    () -> RvMy4DAnimatedObjectHelper.removeAnimatedObject(my4dModule.getMy4DPlanning(), panel3D);
            RvMenuItem menuitem = createPopuMenuItem(itemText, "", true, false, r);
            contextualMenuItems.add(menuitem);

            RvTranslation itemText1 = new RvTranslation("ContextualMenuManager.creerNouvelleCamera");
            Runnable r1 = () -> RvMy4DAnimatedObjectHelper.createNewCamera(my4dModule, panel3D, activeProject);
            RvMenuItem menuitem1 = createPopuMenuItem(itemText1, "", true, false, r1);
            contextualMenuItems.add(menuitem1);
        }
    }

    /**
     * Adds only the new-camera entry; addAnimatedObjectsMenu builds the same entry inline.
     */
    protected void addCreateNewCameraMenu(RvProject activeProject, RvPanel3D panel3D, List<IRvMenuItem> contextualMenuItems, RvMy4DModule my4dModule) {
        RvTranslation itemText = new RvTranslation("ContextualMenuManager.creerNouvelleCamera");
        Runnable r = () -> RvMy4DAnimatedObjectHelper.createNewCamera(my4dModule, panel3D, activeProject);
        RvMenuItem menuitem = createPopuMenuItem(itemText, "", true, false, r);
        contextualMenuItems.add(menuitem);
    }

    protected void addOrRemoveAnimatedObjectMenu(@NotNull IRvElement4D animatedObject, List<IRvMenuItem> contextualMenuItems, RvMy4DModule my4dModule) {
        // A module without planning gets no entry. Contributors get remove, others get add.
        RvMy4DPlanning myPlanning4D = (my4dModule != null) ? my4dModule.getMy4DPlanning() : null;
        if(myPlanning4D == null) return;

        RvTranslation itemText;
        Runnable r;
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
        // The snapshot-based POI dialog uses the frustum matrix captured at build time.
        RvTranslation tr = new RvTranslation("ContextualMenuManager.createPOIHere");
        Runnable r = createSnapshotRunnable(matFrustumToCommon, snapshotItem);
        contextualMenuItems.add(new RvMenuItem(tr, false, "icons/toolbar/POC.png", r));
    }

    protected Runnable createSnapshotRunnable(Matrices.Mat4d matFrustumToCommon, RvSnapshotItem snapshotItem) {
        return () -> {
            // Both dialog runnables do nothing without an application state or while the core's
            // import dialog is visible, so only one such dialog is open at a time.
            if(getAppState() == null) return;

            MySurvey_Core core = getCore();

            if (core.m_importImPanoDialog != null && core.m_importImPanoDialog.isVisible()) {
                return;
            }

            core.m_importImPanoDialog = new ImportImagePano(getAppState().getApplicationFrame(), matFrustumToCommon, snapshotItem);
        };
    }

    private void createVirtualHere(Matrices.Mat4d matFrustumToCommon, List<IRvMenuItem> subMenuItems, String sNamePreferred, LocSourceType type) {
        // This overload opens the virtual-station dialog with the source type and preferred name
        // instead of a snapshot.
        RvTranslation tr = new RvTranslation("ContextualMenuManager.createVirtualStationHere");
        Runnable r = createPOIRunnable(matFrustumToCommon, sNamePreferred, type);
        subMenuItems.add(new RvMenuItem(tr, false, "icons/toolbar/POC.png", r));
    }

    protected Runnable createPOIRunnable(Matrices.Mat4d matFrustumToCommon, String sNamePreferred, LocSourceType type) {
        return () -> {
            if(getAppState() == null) return;
            
            MySurvey_Core core = getAppStateMS().getCore();
            
            if (core.m_importImPanoDialog != null && core.m_importImPanoDialog.isVisible()) {
                return;
            }
            
            core.m_importImPanoDialog = new ImportImagePano(getAppState().getApplicationFrame(), matFrustumToCommon, type, sNamePreferred);
        };
    }
    
    /**
     * Static, so the last chosen batch file is kept across menus and managers and becomes the
     * starting point of the next chooser.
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
            // Only .txt files are offered. A cancelled chooser ends the action, and a declined
            // pattern dialog ends it after the file has been remembered.
            IFileChooser.FileSelectionResult result = JFXFileChooser.showFileChooser(IFileChooser.SelectMode.OPEN_ONE, s_fileVirtualBatch, filters);
            if (!result.isValid()) return;
            s_fileVirtualBatch = result.getFile();
            String sCreator = getCore().get_MySurvey_Configuration().get_USER_NAME();
            if (!DemoPatternDialog.showModal(getAppState().getApplicationFrame(), RvDemoManager.OctreeProjectionType.VIRTUAL, false)) return;
            
            RvDemoManager.getInstance().batchVirtualStations(s_fileVirtualBatch, sCreator, siteStructure);
        };
    }


	/**
	 * Private methods related to contextual menu
	 *
	 */

    // *********************************************************************
    private void addEntryClone( List<IRvMenuItem> subMenuItems ) {
    // *********************************************************************
        final RvTranslation tr = new RvTranslation("ContextualMenuManager.CloneOctree");
        // Cloning attaches a copy to the active project's main campaign octree, passing null as
        // the second argument.
        final Runnable r = createEntryCloneRunnable();

        subMenuItems.add(new RvMenuItem(tr, false, "icons/toolbar/POC.png", r));
    }

    // *********************************************************************
    protected Runnable createEntryCloneRunnable() {
    // *********************************************************************
        return () -> {
            final RvProject proj = RvSelectionManager.getActiveProject();

            final RvPointCloudOctree octSrc = proj.getMainCampaignOctree();

            // Hack to create an Attached PC Octree
            RvOctreeSerializer.createOctreeAttachment(octSrc, null);
        };
    }

    // *********************************************************************
    protected void fileDialogTest( List<IRvMenuItem> subMenuItems ) {
    // *********************************************************************
        final RvTranslation tr = new RvNonTranslation("File Dialog test");
        // The filter list comes from the group import styles, and a .txt filter is added to it;
        // the chooser allows several files and starts at the root of drive C.
        final List<FileChooser.ExtensionFilter> filters = FileFormatStyle.GROUP.getImportFiltersFX(true, true);
        filters.add(new FileChooser.ExtensionFilter("Text files (*.txt)", "*.txt"));
        final Runnable r = createFileDialogTestRunnable(filters);
        final IRvMenuItem dialogEntry = new RvMenuItem(tr, false, "icons/toolbar/POC.png", r);
        subMenuItems.add(dialogEntry);
    }

    // *********************************************************************
    protected Runnable createFileDialogTestRunnable(
            List<FileChooser.ExtensionFilter> filters ) {
    // *********************************************************************
        return () -> {
            IFileChooser.FileSelectionResult result = JFXFileChooser.showFileChooser(
                    IFileChooser.SelectMode.OPEN_MULTIPLE,
                    new File("C:\\"), filters
            );
            if(result.isValid()) {
                Path pathOut = result.getFile().toPath();
                Rvlog.logger.debug("Selected file: {}", pathOut);
            }
        };
    }

    // *********************************************************************
    protected void compareDBs( List<IRvMenuItem> subMenuItems ) {
    // *********************************************************************
        final RvTranslation tr = new RvNonTranslation("Compare two DBs");
        // Depth comparison needs at least two 360 panels and uses the first two; any exception is
        // caught and logged.
        final Runnable r = createCompareDBsRunnable();
        final IRvMenuItem dialogEntry = new RvMenuItem(tr, false, "icons/toolbar/POC.png", r);
        subMenuItems.add(dialogEntry);
    }

    // *********************************************************************
    protected Runnable createCompareDBsRunnable() {
    // *********************************************************************
        return () -> {
            // Quick test just to compare DBs of two locator
            try {
                final List<RvPanel> vPanels = getAppState().getPanelsForType(RvAppState.FrameType.POV);

                if(vPanels.size() < 2)
                    return;

                final RvPanelPointOfView p1 = (RvPanelPointOfView) vPanels.get(0);
                final RvPanelPointOfView p2 = (RvPanelPointOfView) vPanels.get(1);
                final RvLocator loc1 = p1.locator();
                final RvLocator loc2 = p2.locator();

                Rvlog.logger.debug(() -> String.format("Comparing depths of locator %s with %s...", loc1.name(), loc2.name()));

                RvUtilDepthBufferPano.compareDepths(
                        loc1.getPack().getBestDepthBufferNow(false),
                        loc2.getPack().getBestDepthBufferNow(false)
                );
            }
            catch(Exception e) {
                Rvlog.logger.error(Rvlog.toString(e));
            }
        };
    }

    // *********************************************************************
    private void createMenuDetect(@Nullable RvProject activeProject,
                                  RvPanel panel,
                                  @NotNull RvContextMenuEvent e,
                                  @NotNull List<IRvMenuItem> contextualMenuItems) {
    // *********************************************************************
        if(activeProject == null ||
                Feature.TOUCH_SCREEN.isAvailable() ||
                getAppState().createMode())
            return;

        // Detection from a panel is skipped without a project, in touch-screen mode and in create
        // mode; the locator comes from the canvas point of view, when there is one.
        final boolean bWithPOC = Feature.POCFeatures.isAvailable() || Feature.DebugMode.isAvailable();
        final RvCanvas3D canvas = panel.canvas();
        final RvPov pov = canvas.getPointOfView();
        final RvLocator locator = pov != null ? pov.usedLocator() : null;
        final RvMenuItemGroup groupDetect = RvPopupMenuHelper.createGroup(
                new RvTranslation("ContextualMenuManager.FeaturesDetect"), "icons/contextmenu/poc.png"
        );

        // The clicked point is found only in a 360 view with a locator; in 3D panels it is null
        // and detection falls back to the event's mouse position.
        Points.Point3d pInLocatorSystem = getClickedPosition(activeProject, panel, e, locator);

        List<IRvMenuItem> detectionMenuItems = getDetectionMenuItems(
                activeProject, pInLocatorSystem, e, locator, bWithPOC, panel.canvas()
        );
        if(!RvUtil.isNullOrEmpty(detectionMenuItems))
            groupDetect.add(detectionMenuItems);

        if(!groupDetect.isEmpty()) {
            contextualMenuItems.add(groupDetect);
            contextualMenuItems.add(new Separator()); // group separator
        }

        // When a tube is selected, the pipe-extend entry is added after the detection group and
        // depends on where the menu was opened.
        RvDEItem selectedItem = RvSelectionManager.getSelectedItem();
        if(selectedItem instanceof RvGenericTubeItem) {
            final Point mousePositionOnClick = e.mousePos();
            addEntryPipeExtendOnGivenPoint(selectedItem, e.component(), mousePositionOnClick, contextualMenuItems);
        }
    }

    // *********************************************************************
    private static Points.Point3d getClickedPosition(@Nullable IRvProject activeProject,
                                               @NotNull RvPanel panel,
                                               @NotNull RvContextMenuEvent e,
                                               @Nullable RvLocator locator) {
    // *********************************************************************
        if(panel.frameType() == RvAppState.FrameType.POV && locator != null) {
            // The panel's current pointer position replaces a missing event position; if both are
            // null, no point is returned.
            Point mousePositionOnClick = e.mousePos();
            // The event may carry no mouse position, so the panel's current pointer position is
            // used instead; that can still be null, and then no position is found.
            Point mousePos = mousePositionOnClick != null? mousePositionOnClick : panel.getMousePosition();
            if (mousePos == null) return null;

            // The clicked direction is taken in the locator system and resolved against the
            // locator's point cloud at the application's requested point quality.
            Vectors.Vector3d clickedDirectionInLocatorSystem = panel.canvas().getClickedDirection(
                    mousePos.x, mousePos.y, activeProject
            );
            return RvUtilPicking.getLocatorPickedPointCloudCoordinates(
                    locator,
                    clickedDirectionInLocatorSystem,
                    RvAppState.getCurrent().getCurrentRequestedPointQuality()
            );
        }
        return null;
    }

    // *********************************************************************
    private void createMenuClipping(final RvProject activeProject,
                                    final RvPanel panel,
                                    final Point mousePositionOnClick,
                                    final List<IRvMenuItem> contextualMenuItems) {
    // *********************************************************************
        if(Feature.TOUCH_SCREEN.isAvailable())
            return;
        // Clipping and model-octree menus are limited to proof-of-concept or debug features, or a
        // debug or development build, and both skip touch-screen mode.
        boolean anyAvailable = Feature.anyAvailable(Feature.POCFeatures, Feature.DebugMode) || RvDebug.isDebugOrDev();
        if(activeProject == null || !anyAvailable)
            return;
        ContextualMenuSegmentation.createMenuClipping(
                activeProject,
                panel,
                mousePositionOnClick,
                contextualMenuItems,
                getCore().getFrame()
        );
    }

    // *********************************************************************
    private void createMenuModel3DOctreeAnalysis(final RvProject activeProject,
                                                 final RvPanel panel,
                                                 final Point mousePositionOnClick,
                                                 final List<IRvMenuItem> contextualMenuItems) {
    // *********************************************************************
        if(Feature.TOUCH_SCREEN.isAvailable())
            return;
        boolean anyAvailable = Feature.anyAvailable(Feature.POCFeatures, Feature.DebugMode) || RvDebug.isDebugOrDev();
        if(activeProject == null || !anyAvailable)
            return;
        ContextualMenuModel3DOctree.createMenuPrintModelInfluenceStatus(
                activeProject,
                panel,
                mousePositionOnClick,
                contextualMenuItems,
                getCore().getFrame()
        );
    }

    // *********************************************************************
    private List<IRvMenuItem> getDetectionMenuItems(final RvProject activeProject,
                                                          final Points.Point3d possiblePinLocatorSystem,
                                                          @Nullable final RvContextMenuEvent e, // may be null
                                                          final RvLocator possibleLocator,
                                                          boolean bWithPocs,
                                                          final RvCanvas3D canvas) {
    // *********************************************************************
        final Point possibleMousePositionOnClick = e != null? e.mousePos() : null;

        // Null is returned when there is neither a picked point nor a mouse position to detect
        // from.
        if(possiblePinLocatorSystem == null && possibleMousePositionOnClick == null)
            return null;

        // Simple detection entries come with proof-of-concept mode or with the auto-detection
        // feature; piping adds the pipe entry on its own feature.
        boolean bWithSimple = bWithPocs || Feature.AutoDetection.isAvailable();

        final Points.Point3d pPinLocatorSystem = possiblePinLocatorSystem;
        // The mouse position is only used when no picked point is available
        final Point mousePositionOnClick = pPinLocatorSystem == null? possibleMousePositionOnClick : null;
        final List<IRvMenuItem> subMenuItems = new ArrayList<>();

        if(bWithSimple) {
            subMenuItems.add(detectionMenuItem(
                    1,
                    new RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters().updateDEOnTheFly(true).verbose(true).selectResult(true),
                    "ContextualMenuManager.detecterDiam", "icons/toolbar/bague1P.png",
                    pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject)
            );
            subMenuItems.add(detectionMenuItem(
                    1,
                    new RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters().tryToStretch(true).updateDEOnTheFly(true).verbose(true).selectResult(true),
                    "ContextualMenuManager.detecterCyl", "icons/toolbar/cylindre1P.png",
                    pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject)
            );
        }

        if(Feature.Piping.isAvailable()) {
            subMenuItems.add(detectionMenuItem(
                    1,
                    new RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters().tryToPropagate(true).updateDEOnTheFly(true).verbose(true).selectResult(true),
                    "ContextualMenuManager.pipingDetect", "icons/contextmenu/piping_detect.png", pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject)
            );
        }

        if(!RvUtil.isNullOrEmpty(subMenuItems))
            subMenuItems.add(new Separator()); // group separator

        // Plane, plane-with-holes and rectangle detection come in pairs: a textured
        // proof-of-concept version marked advanced and a plain version; their parameter strings
        // differ only in the createTextures and withHoles or rectangular flags.
        if(bWithPocs)
            subMenuItems.add(detectionMenuItem(
                    2,
                    "restrictedtopivot,withHoles,updateOnTheFly,createTextures,verbose,showin3d,select",
                    "ContextualMenuManager.detectPlaneWithHolesTextured", "icons/toolbar/POC.png",
                    pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject).advanced()
            );

        if(bWithSimple)
            subMenuItems.add(detectionMenuItem(
                    2,
                    "restrictedtopivot,withHoles,updateOnTheFly,verbose,showin3d,select",
                    "ContextualMenuManager.detectPlaneWithHoles", null,
                    pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject)
            );

        if(bWithPocs)
            subMenuItems.add(detectionMenuItem(
                    2,
                    "restrictedtopivot,updateOnTheFly,verbose,showin3d,createTextures,select",
                    "ContextualMenuManager.detectPlaneTextured", "icons/toolbar/POC.png",
                    pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject).advanced()
            );

        if(bWithSimple)
            subMenuItems.add(detectionMenuItem(
                    2,
                    "restrictedtopivot,updateOnTheFly,verbose,showin3d,select",
                    "ContextualMenuManager.detectPlane", null,
                    pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject)
            );

        if(bWithPocs)
            subMenuItems.add(detectionMenuItem(
                    2,
                    "restrictedtopivot,rectangular,updateOnTheFly,verbose,showin3d,createTextures,select",
                    "ContextualMenuManager.detectRectangleTextured", "icons/toolbar/POC.png",
                    pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject).advanced()
            );

        if(bWithSimple)
            subMenuItems.add(detectionMenuItem(
                    2,
                    "restrictedtopivot,rectangular,updateOnTheFly,verbose,showin3d,select",
                    "ContextualMenuManager.detectRectangle", null,
                    pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject)
            );

        if(!RvUtil.isNullOrEmpty(subMenuItems))
            subMenuItems.add(new Separator()); // group separator

        return subMenuItems;
    }

    // detectionParams: either an argument string or a parameter object
    // detectionType: 1 = cylinder, 2 = plane, 3 = lines
    // *********************************************************************
    @NotNull
    private RvMenuItem detectionMenuItem(int detectionType,
                                         Object detectionParams,
                                         String itemTextID,
                                         String iconPath,
                                         Points.Point3d pInRefProject, Point mousePosition,
                                         RvLocator locator, RvCanvas3D canvas, RvProject refProject) {
    // *********************************************************************

        String actionDisplayName = "";
        // Type 2 yields the result name PLANE. Types 1 and 3 take a translated name, and any other
        // type leaves both names empty.
        String resultName = "";

        if(detectionType == 2) {
            actionDisplayName = RvTranslation.getString("Detection.ttc.actionDetectPlane");
            resultName = "PLANE";
        }
        else if(detectionType == 1) {
            actionDisplayName = RvTranslation.getString("Detection.ttc.actionDetect");
            switch(itemTextID) {
                case "ContextualMenuManager.detecterDiam":
                    resultName = RvDEItem.getTranslatedNameForID(3430); break;
                case "ContextualMenuManager.detecterCyl":
                    resultName = RvDEItem.getTranslatedNameForID(3430); break;
                case "ContextualMenuManager.pipingDetect":
                    resultName = RvDEItem.getTranslatedNameForID(3424); break;
                default:
                    resultName = RvDEItem.getTranslatedNameForID(3424); break;
            }
        }
        else if(detectionType == 3) {
            actionDisplayName = RvTranslation.getString("Detection.ttc.actionDetect");
            resultName = RvDEItem.getTranslatedNameForID(3408);
        }

        final String actionDisplayNameFinal = actionDisplayName;
        final String resultNameFinal = resultName;

        // The active group is read when the menu is built, so results go to the group that was
        // active then, even if the active group changes before the click.
        final RvDEItemGroup thisGroup = refProject.getDE().getActiveGroup(true);

        final Runnable r = () -> {

            // Results are written under a "detections" folder in the project's DE directory, and
            // the job-queue check at click time either launches the action or shows the "cannot
            // launch" dialog.
            final Path rootResultPath = Paths.get(refProject.getDEDirectory(), "detections");
            final RvProgressBar progressBar = RvAppState.getCurrent() != null? RvAppState.getCurrent().mainProgressBar() : null;

            if(!RvDetectionFactory.isJobWaitingOrRunning())
                RvDetectionTask.launchDetectionAction(
                        detectionType,
                        resultNameFinal,
                        canvas,
                        pInRefProject, refProject,
                        RvProjectManager.getAllLoadedSpatialIndexingHelpers(),
                        detectionParams,
                        mousePosition,
                        locator,
                        thisGroup.getGroupStructureNode(),
                        rootResultPath,
                        progressBar,
                        actionDisplayNameFinal,
                        0.0, 100.0, null);

            else
                RvAppState.getCurrent().showCannotLaunchDetectionDialog();
        };

        // A null icon falls back to the generic proof-of-concept context icon.
        if(iconPath == null)
            iconPath = "icons/contextmenu/poc.png";
        return new RvMenuItem(new RvTranslation(itemTextID), iconPath, r);
    }

    // *********************************************************************
    private RvMenuItem multiPipeDetectionMenuItem(final RvTranslation itemText,
                                                  String iconPath,
                                                  @NotNull final RvDEItemGroup groupWithSeeds,
                                         @NotNull final String resultGroupName, // name of result groups
                                         final RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters param) {
    // *********************************************************************
        final RvProject activeProject = groupWithSeeds.getRelatedProject();
        // Seed groups are found while the menu is built: any group in the tree, the clicked one
        // included, that holds at least one valid point-like item qualifies, and null is returned
        // when none does.
        final List<RvDEItem> seeds = new ArrayList<>();
        final RvMutable.Int nbSeeds = new RvMutable.Int();
        final List<RvDEItemGroup> seedGroups = new ArrayList<>();

        // Recursively collect the groups holding valid point-like seeds
        groupWithSeeds.forAllGroupsRecursiveIncludingMe((group) -> {

            final RvMutable.Int nbSeedsThisGroup = new RvMutable.Int();
            group.forAllItems((item) -> {
                if(item.isPointLike() && item.isValid()) {
                    nbSeedsThisGroup.increment();
                }
            });

            if(nbSeedsThisGroup.get() > 0) {
                seedGroups.add(group);
                nbSeeds.add(nbSeedsThisGroup.get());
            }
        });

        if(RvUtil.isNullOrEmpty(seedGroups))
            return null; // no seeds

        final Runnable r = () -> {
            final Path rootResultPath = Paths.get(activeProject.getDEDirectory(), "detections");
            final String actionDisplayNameFinal = RvTranslation.getString("RvTasks.ttc.multiPipeDetection");
            final RvProgressBar progressBar = RvAppState.getCurrent() != null? RvAppState.getCurrent().mainProgressBar() : null;
            final List<RvDetectionFactory.RvDetectionJob> jobsToPerform = new ArrayList<>();

            for(RvDEItemGroup group : seedGroups) {
                // For each group of points
                final RvGroupStructure groupStructure = group.getRelatedGroupStructure();
                // At click time each seed group gets a new result group under it, with the given
                // name and the seed group's colour, so repeated clicks create further result
                // groups.
                final RvGroupStructureNode resultGsNode = groupStructure.createGroupStructureNode(resultGroupName, 0, group.id(), group.color()); // create new (in the same group structure)
                // RvDetectionJob creation args
                group.forAllItems((item) -> {
                    if(item.isPointLike() && item.isValid()) {
                        // One cylinder-type job per valid point-like item, seeded at the item's
                        // centre and named after it; null jobs are dropped and all jobs run in a
                        // single detection task.
                        final RvDetectionFactory.RvDetectionJob job = RvDetectionFactory.createJob(
                                1, // type
                                item.name(), null,
                                new Points.Point3d(item.getCenter()), //pInRefProject
                                item.getRelatedProject(),
                                param,
                                null, null,
                                resultGsNode, rootResultPath,
                                null,// no progress bar at individual job level
                                actionDisplayNameFinal,
                                0.0, 0.0);

                        if(job != null)
                            jobsToPerform.add(job);
                    }
                });
            }
            RvTask task = new RvDetectionTask(jobsToPerform,
                    actionDisplayNameFinal,
                    progressBar,
                    null);
            task.execute();
        };

        if(iconPath == null)
            iconPath = "icons/contextmenu/poc.png";
        return new RvMenuItem(itemText, iconPath, r);
    }

    // *********************************************************************
    private void centerViewInStation(
            RvAppState appState,
            final RvLocator srcLoc,
            final Points.Point3d pointToBeSeenInCommonSystem,
            final List<RvPanel> panels) {
    // *********************************************************************
        if(srcLoc == null)
            return;

        // Panels are matched to the locator by name, so every open panel showing a locator of that
        // name is turned to look at the point.
        final List<Integer> panelsToProcess = new ArrayList<>();

        if(!RvUtil.isNullOrEmpty(panels)) {
            int ctr = 0;
            for(RvPanel panel : panels) {
                RvPov pov;
                RvLocator loc = null;

                pov = panel.canvas().getPointOfView();

                if(pov != null) {
                    loc = pov.usedLocator();

                    if(loc != null) {
                        if(loc.name().equals(srcLoc.name())) { // same name
                            panelsToProcess.add(ctr);
                        }
                    }
                }
                ctr++;
            }
        }

        if(!panelsToProcess.isEmpty()) {
            for(int ind : panelsToProcess) {
                RvPanel panel = panels.get(ind);
                // The camera stays where it is and only its look-at target changes, then a
                // move-viewer operation is raised for that panel.
                tuples.Points.Point3d eye = panel.canvas().getCameraCoordinates(null);
                panel.canvas().setLookAt(eye, null, pointToBeSeenInCommonSystem, null, true, false);
                appState.processChangeInApplication(RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, panel);
            }
        }
        else { // open in new panel
            // With no matching panel, a new 360 panel is requested through a configuration
            // carrying the locator, the smooth-transition setting and the point to look at.
            final RvConfigurationManager mgr2 = new RvConfigurationManager();
            mgr2.setConfigurationItem("LOCATOR", srcLoc);
            boolean bSmoothMode = RvAppState.SETTING_WITH_SMOOTH_TRANSITION;
            mgr2.setConfigurationItem("SMOOTH MODE", bSmoothMode);
            mgr2.setConfigurationItem("POINT AT", pointToBeSeenInCommonSystem);
            mgr2.setConfigurationItem("POINT AT REF PROJECT", null);
            appState.processChangeInApplication(
                    RvAppState.OperationType.SET_POV_PANEL, mgr2
            );
        }
    }

    /**
     * Overriden methods
     *
     */

    // *********************************************************************
    @Override
    public List<IRvMenuItem> getContextualMenuItems_multiDEElements(
            @NotNull RvContextMenuEvent e) {
    // *********************************************************************
        return ContextualMenuMultiDEElements.getContextualMenuItems(e);
    }

    /**
     * Sneaky rethrow: the unchecked cast to T is erased, so any Throwable, checked ones included,
     * propagates unchanged. The RuntimeException return type only lets callers write
     * "throw rethrow$(e)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
