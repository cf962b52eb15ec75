/*
 * Keeps the Java3D scene graph that one project shows in one canvas. The constructor builds a root
 * BranchGroup and a root TransformGroup. Under that it puts fixed child groups, each tagged with a
 * user-data string key: items, stations, octrees, manipulator, model octrees and kinematic groups.
 * Lookups find these groups by key each time instead of keeping references. Items hang as
 * RvDEItemBranchGroup nodes under the stations group when they are RvPovItem and under the items
 * group otherwise. Point-cloud octree contexts are kept in a list and a map, with their group
 * nodes under the octree TransformGroup, and every removal through removeOctreeContexts is
 * reported to the scenegraph manager. Most public operations return at once when the canvas is not
 * active, and they walk children backwards so an action can detach the node it is visiting.
 */
package view.gen;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.deitem.RvDEItem;
import app.deitem.RvDEItem.RvDEItemBranchGroup;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvPivot;
import app.group.RvGroupStructureEvent;
import app.project.RvProject;
import app.site.RvSiteStructurePov;

import campaign.RvAcquisitionCampaign;

import io.project.IRvProject;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.util.Pair;

import object.misc.RvPovItem;
import object.obj3d.points.RvPointBaseItem;

import octree.PickPointCloudParameters;
import octree.RvOctreeContext;
import octree.RvOctreeContextGroup;
import octree.RvOctreeNode;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

import pov.LocImageType;
import pov.RvLocator;
import pov.StationType;

import resource.IOwner;
import resource.RvDepthBufferPano;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import tag.object.RvSegmentationItem;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;

import ui.edition.RvEditMode;
import ui.edition.RvManipulator;
import ui.edition.RvManipulatorManager;

import util.RvDebug;
import util.RvMutable;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.picking.RvPickPointInfo;

import view.pov.RvPanelPointOfView;

/**
 * Description : this class manages a scenegraph
 *
 * Behavior : a scenegraph can display several items and also several panoramic
 * image points of view.
 *
 * The elements are displayed under "DEItems branchgroup" and "Stations
 * branchgroup"
 */
public class RvScenegraphLight {

    /**
     * Each key is stored as the user data of a structural group and is matched with equals by the
     * lookup helpers, so changing a key changes which child those helpers find.
     */
    private static final String keyScenegraph = "SCENEGRAPH";
    private static final String keyScenegraphTG = "SCENEGRAPH TRANSFORMGROUP";
    private static final String keyItemsBG = "ITEMS BRANCHGROUP";

    /**
     * The octrees and model-octrees branches each hold an inner TransformGroup with its own key,
     * so their lookups search two levels deep.
     */
    private static final String keyStationsBG = "STATIONS BRANCHGROUP";
    private static final String keyOctreesBG = "OCTREES BRANCHGROUP";
    private static final String keyOctreesTG = "OCTREES TRANSFORMGROUP";

    /**
     * updateManipulator and updateManipulatorOnKinematicGroup empty this group and rebuild it on
     * every refresh.
     */
    private static final String keyManipulatorBG = "MANIPULATOR BRANCHGROUP";
    private static final String keyModelOctreesBG = "MODEL OCTREES BRANCHGROUP";
    private static final String keyModelOctreesTG = "MODEL OCTREES TRANSFORMGROUP";
    /**
     * The kinematic group is kept in the m_bgKinematic field, so unlike the other groups it is
     * never searched for by key.
     */
    private static final String keyKinematicBG = "KINEMATIC BRANCHGROUP";
    private static final String keyKinematicTG = "KINEMATIC TRANSFORMGROUP";


    public static final int nbChildrenMax = 256;

    /**
     * Slots in the two-element array built by getRootBranchGroups: slot 0 holds the items group
     * and slot 1 the stations group.
     */
    private static final int indexItem = 0;
    private static final int indexStation = 1;

    enum ModificationFlags implements IRvMaskEnum {
        SOMETHING_DONE,
        REPROCESS_LOD,
        NOT_INTERRUPTED;
    }

    /**
     * Read by getRootBranchGroup(DisplayedElementType): STATION gives the stations group and any
     * other value gives the items group.
     */
    public enum DisplayedElementType {

        ITEM,
        STATION;
    }

    /**
     * Returned by updateDisplayedItemImmediateLight, which gives UPDATE_ITEM when it rebuilt the
     * item's branchgroup and NOTHING otherwise.
     */
    public enum ActionType {

        ADD_ITEM,
        REMOVE_ITEM,
        UPDATE_ITEM,
        MOVE_ITEM,
        NOTHING;
    }

    public RvProject getProject() {
        return m_project;
    }

    /*---------------------------------------------------
        Context
        -----------------------------------------------------*/
    private RvProject m_project; //here we know the project
    /**
     * Provides the panel and the canvas, refreshes the selection bounding boxes, and is told about
     * every octree-context change made through addOctreeContext and removeOctreeContexts.
     */
    @NotNull
    private RvScenegraphManagerLight m_scenegraphManager;

    /**
     * May return null. applyRedrawMethod and recalculateAppearancesLight check for null before
     * they use the panel.
     */
    @Deprecated
    @Nullable
    private RvPanel getPanel() {
        return m_scenegraphManager.getPanel();
    }

    /**
     * isActiveCanvas dereferences this result directly, and nearly every public operation calls
     * isActiveCanvas first.
     */
    @NotNull
    private RvCanvas3D getCanvas() {
        return m_scenegraphManager.getCanvas();
    }

    /*---------------------------------------------------
        tree structure of scenegraph
        -----------------------------------------------------*/
    private BranchGroup m_bgRoot = null;  //must exist from object creation

    /**
     * Returns the root created in the constructor. Every structural group hangs below it through
     * m_tgRoot.
     */
    public BranchGroup getRoot() {
        return m_bgRoot;
    }

    /**
     * All structural groups are children of this node, so the transform set by
     * orientToTheCommonCoordinateSystem moves items, stations, octrees and the manipulator
     * together.
     */
    private TransformGroup m_tgRoot = null; //a TransformGroup for eventual global transformations

    /**
     *
     * @return a wrapper array of branchgroup containing the item branchgroup
     * followed by the station branchgroup
     */
    private Group[] getRootBranchGroups() {
        // The array's runtime type is BranchGroup[]. A slot stays null if no child carries its
        // key, and the single-group overload of forAllCurrentlyDisplayedItems returns at once on a
        // null group.
        Group[] rootBranchGroups = new BranchGroup[2];
        // If several children carried the same key, the last one scanned would take the slot.
        for (int i = 0; i < m_tgRoot.numChildren(); i++) {
            Node node = m_tgRoot.getChild(i);
            if (node.getUserData() instanceof String) {
                if (keyItemsBG.equals(node.getUserData())) {
                    rootBranchGroups[indexItem] = (BranchGroup) node;
                } else if (keyStationsBG.equals(node.getUserData())) {
                    rootBranchGroups[indexStation] = (BranchGroup) node;
                }
            }
        }
        return rootBranchGroups;
    }

    /**
     * Returns the first child of m_tgRoot tagged with the stations key, or null if there is none.
     */
    private BranchGroup bgStations() {
        for (int i = 0; i < m_tgRoot.numChildren(); i++) {
            Node node = m_tgRoot.getChild(i);
            if (node.getUserData() instanceof String && keyStationsBG.equals(node.getUserData())) {
                return (BranchGroup) node;
            }
        }
        return null;
    }

    private BranchGroup bgDEItems() {
        for (int i = 0; i < m_tgRoot.numChildren(); i++) {
            Node node = m_tgRoot.getChild(i);
            if (node.getUserData() instanceof String && keyItemsBG.equals(node.getUserData())) {
                return (BranchGroup) node;
            }
        }
        return null;
    }

    /**
     * Returns the first TransformGroup tagged keyOctreesTG inside a BranchGroup tagged
     * keyOctreesBG. setEmptyOctreeContainer and addOctreeContext put their nodes under it.
     */
    private TransformGroup tgOctree() {
        for (int i = 0; i < m_tgRoot.numChildren(); i++) {
            Node node = m_tgRoot.getChild(i);
            if (node.getUserData() instanceof String && keyOctreesBG.equals(node.getUserData())) {
                BranchGroup octreeBG = (BranchGroup) node;
                for (int j = 0; j < octreeBG.numChildren(); j++) {
                    Node childNode = octreeBG.getChild(j);
                    if (childNode.getUserData() instanceof String && keyOctreesTG.equals(childNode.getUserData())) {
                        return (TransformGroup) childNode;
                    }
                }
            }
        }
        return null;
    }

    private TransformGroup tgModelOctree() {
        for (int i = 0; i < m_tgRoot.numChildren(); i++) {
            Node node = m_tgRoot.getChild(i);
            if (node.getUserData() instanceof String && keyModelOctreesBG.equals(node.getUserData())) {
                BranchGroup octreeBG = (BranchGroup) node;
                for (int j = 0; j < octreeBG.numChildren(); j++) {
                    Node childNode = octreeBG.getChild(j);
                    if (childNode.getUserData() instanceof String && keyModelOctreesTG.equals(childNode.getUserData())) {
                        return (TransformGroup) childNode;
                    }
                }
            }
        }
        return null;
    }

    private BranchGroup bgManipulator() {
        for (int i = 0; i < m_tgRoot.numChildren(); i++) {
            Node node = m_tgRoot.getChild(i);
            if (node.getUserData() instanceof String && keyManipulatorBG.equals(node.getUserData())) {
                return (BranchGroup) node;
            }
        }
        return null;
    }

    /**
     * setEmptyOctreeContainer rebuilds this group as the first child of the octree TransformGroup
     * each time it empties that container.
     */
    private BranchGroup m_bgDisplayFrustumBB = null;  //to debug frustum culling

    /*-----------------------------------------------------------------------
        point cloud
        --------------------------------------------------------------------------*/
    private final List<RvOctreeContext> m_listOctreeContexts = new CopyOnWriteArrayList<>();
    /**
     * Maps each context added through the private addOctreeContext to the group node made for it.
     * updateDisplayedItemImmediateLight and removeOctreeContext fetch that node again to
     * re-transform or detach it. The copy-on-write list above lets the scans iterate while other
     * code changes the list.
     */
    private final Map<RvOctreeContext, RvOctreeContextGroup> m_mapOctreeContextGroup = new HashMap<>();

    private final Object m_itemlistLock = new Object();

    /**
     * Holds one BranchGroup per moving group. Each is tagged with the group id as a string and has
     * exactly one TransformGroup child that carries the item branchgroups. getKinematicBG,
     * getKinematicParentTG and the kinematic scan all rely on this shape.
     */
    @NotNull
    private BranchGroup m_bgKinematic;

    /**
     * Falls back to the identity matrix when there is no project or the project has no
     * data-to-common matrix.
     */
    public Mat4d getMatrixDataToGlobal() {
        IRvProject project = getProject();
        return project != null && project.matrixDataToCommonExists() ? project.getMatDataToCommon(false)
                : RvMatrixTransformation.getIdentity4d();
    }

    /**
     * Gives the inverse direction of getMatrixDataToGlobal, with the same identity fallback.
     */
    public Mat4d getMatrixGlobalToData() {
        IRvProject project = getProject();
        return project != null && project.matrixDataToCommonExists() ? project.getMatCommonToData(false)
                : RvMatrixTransformation.getIdentity4d();
    }

    public RvPointCloudOctree getMainCampaignOctree() {
        RvProject project = getProject();
        return project != null ? project.getMainCampaignOctree() : null;
    }

    /**
     *
     * @param bInDataCoordSystem false to get the box in the common coordinate
     * system
     * @return the union of the bounding boxes of all handled octree contexts,
     * null if there is none
     */
    public RvBoundingBox getOctreeBoundingBox(boolean bInDataCoordSystem) {
        // Returns null only when no context is handled. Contexts with an invalid box are skipped,
        // so if every box is invalid the data-system result is an empty box while the
        // common-system path returns null.
        if (RvUtil.isNullOrEmpty(m_listOctreeContexts)) {
            return null;
        }
        RvBoundingBox boundsInDataSyst = new RvBoundingBox();
        for (RvOctreeContext octreeContext : m_listOctreeContexts) {
            RvBoundingBox boundsInDataSystThisContext = octreeContext.getOctreeBoundingBox();
            if (RvBoundingBox.isValid(boundsInDataSystThisContext)) {
                boundsInDataSyst.add(boundsInDataSystThisContext);
            }
        }
        if (bInDataCoordSystem) {
            return boundsInDataSyst;
        }
        return getCommonSystemTransformedBB(boundsInDataSyst);
    }

    /**
     * Returns null for an invalid box; otherwise it maps the box's corners into the common system
     * with the data-to-global matrix.
     */
    private RvBoundingBox getCommonSystemTransformedBB(RvBoundingBox boundsInDataSyst) {
        if (!RvBoundingBox.isValid(boundsInDataSyst)) {
            return null;
        }
        return boundsInDataSyst.getTransformedBoundingBox(getMatrixDataToGlobal());
    }

    /**
     * builds the empty scenegraph structure of the given project
     *
     */
    public RvScenegraphLight(RvProject project, RvScenegraphManagerLight scenegraphManager) {
        // The children are added in this order: items, stations, octrees, manipulator, model
        // octrees, kinematic. getRootBranchGroups relies on keys, not on this order.
        m_project = project;
        m_scenegraphManager = scenegraphManager;        
        
        // The boolean passed to createBG and createTG is the write-capability flag, as the later
        // calls in migrateToKinematicBG label it.
        m_bgRoot = RvScenegraphHelper.createBG(keyScenegraph, true);
        
        m_tgRoot = RvScenegraphHelper.createTG(keyScenegraphTG, true);
        // Java3D only lets a live or compiled TransformGroup take a new transform if this
        // capability is set, and orientToTheCommonCoordinateSystem needs that.
        m_tgRoot.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_bgRoot.addChild(m_tgRoot);

        BranchGroup bgDEItems = RvScenegraphHelper.createBG(keyItemsBG, true);
        m_tgRoot.addChild(bgDEItems);

        BranchGroup bgStations = RvScenegraphHelper.createBG(keyStationsBG, true);
        m_tgRoot.addChild(bgStations);

        BranchGroup bgOctree = RvScenegraphHelper.createBG(keyOctreesBG, true);
        TransformGroup tgOctree = RvScenegraphHelper.createTG(keyOctreesTG, true);
        bgOctree.addChild(tgOctree);
        m_tgRoot.addChild(bgOctree);

        BranchGroup bgManipulator = RvScenegraphHelper.createBG(keyManipulatorBG, true);
        m_tgRoot.addChild(bgManipulator);

        BranchGroup bgModelOctree = RvScenegraphHelper.createBG(keyModelOctreesBG, true);
        TransformGroup tgModelOctree = RvScenegraphHelper.createTG(keyModelOctreesTG, true);
        bgModelOctree.addChild(tgModelOctree);
        m_tgRoot.addChild(bgModelOctree);

        // Created with the write flag false and reached only through the m_bgKinematic field.
        m_bgKinematic = RvScenegraphHelper.createBG(keyKinematicBG, false);
        m_tgRoot.addChild(m_bgKinematic);

        setEmptyOctreeContainer(); //initialize the octree container and m_bgDisplayFrustumBB
    }

    /**
     * Removes every child of the octree TransformGroup, including the context group nodes and the
     * previous frustum group, then adds a fresh frustum group. It does not touch
     * m_listOctreeContexts, so callers that drop all contexts must also clear the list.
     */
    private void setEmptyOctreeContainer() {
        TransformGroup m_tgOctree = tgOctree();
        if (m_tgOctree != null) {
            m_tgOctree.removeAllChildren();
            m_bgDisplayFrustumBB = RvScenegraphHelper.createBGSimple("FRUTUM", true);
            m_tgOctree.addChild(m_bgDisplayFrustumBB);
        }
    }

    /**
     * Copies the data-to-global matrix into the root TransformGroup, with identity when the matrix
     * is null, so the whole scene is drawn in the common coordinate system.
     */
    public void orientToTheCommonCoordinateSystem() {
        //copie locale
        Mat4d mtx = getMatrixDataToGlobal();
        Transform3D t = new Transform3D();
        if (mtx != null) {
            t.set(mtx);
        } else {
            t.set(RvMatrixTransformation.getIdentity4dByRef());
        }
        m_tgRoot.setTransform(t);
    }

    /**
     * Reprocesses only the point items that report they need new geometry after the viewer moved.
     * It passes a null modification type, so each such item goes down the add, full-update or
     * remove branch of processSingleItemModificationLight.
     */
    public void updateBilboardDisplay() {

        if (!isActiveCanvas()) {
            return;
        }

        try {
            Predicate<RvDEItem> predicate //
                    = (RvDEItem item) -> {
                        if (item instanceof RvPointBaseItem) {
                            RvPointBaseItem pt = (RvPointBaseItem) item;
                            if (pt.needGeometryUpdateWhenViewerMoved(getCanvas())) {
                                return true;
                            }
                        }
                        return false;
                    };

            Consumer<RvDEItemBranchGroup> actionUpdateBilboard = //
                    bgitem -> {
                        if (predicate.test(bgitem.getItem())) {
                            processSingleItemModificationLight(new Pair<>(bgitem.getItem(), bgitem), //
                                    null, //
                                    /*bManageSelectionBoxes=*/ false);
                        }
                    };
            // Kinematic groups are not scanned here. The manipulator and the selection boxes are
            // refreshed once afterwards instead of once per item.
            forAllCurrentlyDisplayedItems(getRootBranchGroups(), false, actionUpdateBilboard);

            updateManipulator();
            m_scenegraphManager.updateSelectionBBs();
        } catch (Exception e) {
            // Any exception ends the pass and is logged only at debug level.
            Rvlog.logger.debug(Rvlog.toString(e));
        }
    }

    /**
     * recherche parmi les contextes heberges ceux de l'octree en parametre.
     * @param octree
     * @return an empty list if void, null if octree is null
     */
    @Nullable
    private synchronized List<RvOctreeContext> getRelatedContexts(RvPointCloudOctree octree) {
        // Matches contexts by identity with the given octree. The result is an empty list when
        // none match and null only for a null octree.
        if (octree == null) {
            return null;
        }
        List<RvOctreeContext> relatedContexts = new ArrayList<>();
        for (RvOctreeContext ctx : m_listOctreeContexts) {
            if (ctx.getOctree() == octree) {
                relatedContexts.add(ctx);
            }
        }
        return relatedContexts;
    }

    /**
     * detache tous les octrees 
     *
     */
    private synchronized void detachAllPointCloudOctrees() {
        // Drops every context together with its group node. Unlike removeOctreeContexts, it does
        // not call the manager's acknowledgeOctreeContextsRemoved.
        try {
            //vide le tgOctree
            setEmptyOctreeContainer();
            m_listOctreeContexts.clear();
        } catch (Exception e) {
            Rvlog.logger.error("error in detachAllPointCloudOctrees");
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }

    @Deprecated
    @NotNull
    public Set<RvPovItem> getDisplayedStationsCopy() {
        // Builds a new set from the user data of the stations group's children that are RvPovItem.
        // The set is empty when the stations group is missing.
        Set<RvPovItem> list = new HashSet<>();
        BranchGroup m_bgStations = bgStations();
        if (m_bgStations == null) {
            return list;
        }
        for (int i = 0; i < m_bgStations.numChildren(); i++) {
            try {
                Node child = m_bgStations.getChild(i);
                if (child.getUserData() instanceof RvPovItem) {
                    list.add((RvPovItem) child.getUserData());
                }
            } catch (Exception e) {
                Rvlog.logger.error("error in getNbDisplayedStationsLight");
                Rvlog.logger.error(Rvlog.toString(e));
            }
        }
        return list;
    }

    /**
     * Counts the stations group's children whose user data is an RvPovItem. An exception on one
     * child is logged and that child is not counted.
     */
    public int getNbDisplayedStationsLight() {
        int nbStations = 0;
        BranchGroup m_bgStations = bgStations();
        if (m_bgStations == null) {
            return 0;
        }

        for (int i = 0; i < m_bgStations.numChildren(); i++) {
            try {
                Node child = m_bgStations.getChild(i);
                if (child.getUserData() instanceof RvPovItem) {
                    nbStations++;
                }
            } catch (Exception e) {
                Rvlog.logger.error("error in getNbDisplayedStationsLight");
                Rvlog.logger.error(Rvlog.toString(e));
            }
        }
        return nbStations;
    }

    /**
     * Calcule la liste des stations pas à pas sans créer une structure de
     * verrouillage complexe
     *
     */
    public synchronized void setStationsLight(List<StationType> concernedTypes) {
        // Rebuilds the stations from scratch. It empties the group, then re-adds every
        // site-structure point of view whose station type is in concernedTypes (a null list means
        // every type) and that should be shown in the panel. addItemImmediateLight also drops
        // stations refused by allowsStationDisplay.
        if (!isActiveCanvas()) {
            return;
        }
        BranchGroup m_bgStations = bgStations();
        if (m_bgStations == null) {
            return;
        }

        try {
            // A failure while emptying the group is logged, and the rebuild still goes on.
            m_bgStations.removeAllChildren();
        } catch (Exception e) {
            Rvlog.logger.error(Rvlog.exceptionToString(e, "error when cleaning stations :"));
        }
        Collection<RvSiteStructurePov> allPovNodes = m_project.getSiteStructure().allPovNodesFlatList();
        if (allPovNodes == null) {
            return;
        }
        for (RvSiteStructurePov povnode : allPovNodes) {
            // Nodes with no locator or no point-of-view item cannot be filtered by type or
            // displayed, so they are skipped.
            if (povnode.locator() == null || povnode.pointOfViewItem() == null) {
                continue;
            }

            if (concernedTypes == null || concernedTypes.contains(povnode.locator().getStationType())) {

                if (povnode.pointOfViewItem().checkIfShouldBeDisplayed(getPanel())) {
                    this.addItemImmediateLight(povnode.pointOfViewItem(), /*bManageSelectionBoxes*/ false);
                }
            }
        }
    }

    /**
     * Works only on the items group, so stations are never removed here. A null or empty id list
     * does nothing, and contexts linked to the removed items are removed too.
     */
    public void removeAllItemsOfTypeLight(List<Integer> concernedClassIds) {
        if (!isActiveCanvas() || RvUtil.isNullOrEmpty(concernedClassIds)) {
            return;
        }

        try {
            removeDisplayedItemsImmediate(item -> concernedClassIds.contains(item.classId()),
                    false/*
                     * bManageSelectionBoxes
                     */
            );
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
    }

    public void updateAllItemsOfTypeLight(List<Integer> concernedClassIds) {

        if (!isActiveCanvas()) {
            return;
        }

        try {
            // Stays null, so the item test below always passes and only the class-id test filters.
            // A null id list selects every displayed item.
            Set<RvDEItem> withinTheseItems = null;

            Predicate<RvDEItem> predicate //
                    = (RvDEItem item) -> {
                        boolean itemCompliant = (withinTheseItems == null || withinTheseItems.contains(item) ? true : false);
                        boolean idCompliant = (concernedClassIds == null || concernedClassIds.contains(item.classId()) ? true : false);
                        if (itemCompliant && idCompliant) {
                            return true;
                        }
                        return false;
                    };

            Consumer<RvDEItemBranchGroup> actionUpdateItem //
                    = bgitem -> {
                        if (predicate.test(bgitem.getItem())) {
                            processSingleItemModificationLight(new Pair<>(bgitem.getItem(), bgitem), //
                                    null, //
                                    /*bManageSelectionBoxes=*/ false);
                        }
                    };
            // Covers items and stations but not kinematic groups.
            forAllCurrentlyDisplayedItems(getRootBranchGroups(), false, actionUpdateItem);

            updateManipulator();
            m_scenegraphManager.updateSelectionBBs();
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
    }

    /**
     * removes displayed stations from scenegraph and displays again those whose
     * type is not among the given types
     */
    public void removeStationsLight(List<StationType> concernedTypes) {

        // Empties the stations group, then re-adds only the stations whose type is not listed. For
        // example, with concernedTypes [A] and stations of types A and B, only B comes back. A
        // null or empty list leaves no station displayed.
        if (!isActiveCanvas()) {
            return;
        }

        BranchGroup m_bgStations = bgStations();
        if (m_bgStations == null) {
            return;
        }

        m_bgStations.removeAllChildren();

        List<RvDEItem> stationsToDisplay = new ArrayList<>();
        if (!RvUtil.isNullOrEmpty(concernedTypes)) {
            Collection<RvSiteStructurePov> allPovNodes = m_project.getSiteStructure().allPovNodesFlatList();
            if (allPovNodes == null) {
                return;
            }

            for (RvSiteStructurePov povnode : allPovNodes) {
                // Nodes without a locator are skipped as well. A null point-of-view item is added
                // to the list, and addItemImmediateLight returns 0 for it.
                if (povnode.locator() == null || concernedTypes.contains(povnode.locator().getStationType())) {
                    continue;
                }
                stationsToDisplay.add(povnode.pointOfViewItem());
            }
        }
        addItemsImmediateLight(stationsToDisplay, /*bManageSelectionBoxes*/ false);

    }

    //a station is not displayed in the point of view panel showing the same or a partner locator
    private boolean allowsStationDisplay(RvPovItem station) {
        // A station with no locator is never allowed.
        boolean bAllowAddOrUpdateIfStation = true;
        RvLocator locator = station.locator();
        if (locator == null) {
            return false;
        }

        if (getPanel() instanceof RvPanelPointOfView
                && locator.equivalentOrPartner(((RvPanelPointOfView) getPanel()).locator())) {
            bAllowAddOrUpdateIfStation = false;
        }
        return bAllowAddOrUpdateIfStation;
    }

    /**
     *
     * @param mgrItem
     */
    private void addItemBG(RvDEItemShapeManager mgrItem) {
        // Chooses the stations or items root from the item's type. It does nothing if the manager
        // is null or that root is missing.
        if (mgrItem == null) {
            Rvlog.logger.error("addItemBG : mgrItem is null and should not be!");
            return;
        }
        BranchGroup rootBG = getRootBranchGroup(mgrItem.item);
        if (rootBG == null) {
            return;
        }
        addItemBG(mgrItem, rootBG);
    }

    /**
     * Any exception from addChild is logged and swallowed. In Java3D this includes attaching a
     * node that already has a parent, so callers must detach a reused branchgroup first.
     */
    private void addItemBG(@NotNull RvDEItemShapeManager mgrItem, @NotNull Group parentGroup) {
        try {
            boolean bAlreadyDisplayed = false; //version lite

            if (!bAlreadyDisplayed) {
                mgrItem.itemBranchGroup.getItem();
                parentGroup.addChild(mgrItem.itemBranchGroup);
            }
        } catch (Exception e) {
            Rvlog.logger.error("error in addItemBG");
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }

    /**
     * Always empties the manipulator group first. It then rebuilds a manipulator only for the
     * selected element of this project that should be shown in the panel, so a selection in
     * another project leaves the group empty.
     */
    private void updateManipulator() {

        if (!isActiveCanvas()) {
            return;
        }

        BranchGroup bgManipChapeau = bgManipulator();
        if (bgManipChapeau == null) {
            return;
        }
        //on detache pour ne pas se manipuler soi-meme :)
        bgManipChapeau.removeAllChildren();
        RvDEElement selectedNode = RvSelectionManager.getSelectedElement();

        //création de la sous bgManipulator
        if (selectedNode != null
                && selectedNode.getRelatedProject() == m_project
                && selectedNode.checkIfShouldBeDisplayed(getPanel())) {
            RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
            BranchGroup manipulatorBG = getManipulatorBranchGroup(selectedNode, getCanvas(), editContextManager.actionType);
            if (manipulatorBG != null) {
                bgManipChapeau.addChild(manipulatorBG);
            }
        }

    }

    /**
     * Does the same job as updateManipulator for a group being moved in a kinematic group.
     * matDelta is the group's current moving matrix, so the manipulator follows the live
     * transform. Every early return leaves the manipulator group empty.
     */
    private void updateManipulatorOnKinematicGroup(@NotNull RvDEItemGroup group, Mat4d matDelta) {

        if (!isActiveCanvas()) {
            return;
        }

        BranchGroup bgManipChapeau = bgManipulator();
        if (bgManipChapeau == null) {
            return;
        }
        //on detache pour ne pas se manipuler soi-meme :)
        bgManipChapeau.removeAllChildren();

        if (group.getRelatedProject() == m_project && group.checkIfShouldBeDisplayed(getPanel())) {
            // Only a selected group gets a manipulator.
            if (!group.isSelected()) {
                return;
            }

            RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
            RvEditMode.ActionType actionType = editContextManager.actionType;

            RvCanvas3D canvas = getCanvas();
            if (!group.allowsActionType(editContextManager.actionType, canvas)) {
                return;
            }

            RvManipulatorManager manipulatorManager = RvManipulatorManager.getInstance();
            if (manipulatorManager == null) {
                return;
            }

            RvManipulator manipulator = RvAppState.getCurrent().getCurrentManipulator();
            if (manipulator == null) {
                return;
            }

            Point3d pivotPos = null;
            Pair<RvDEItem, RvPivot> selectedPivot = group.getSelectedPublicItemPivot();
            // With a selected pivot, its absolute position is moved by matDelta. Without one, the
            // group's best pick pivot is used unchanged, and a null pivot ends the update.
            if (selectedPivot != null) {
                Point3f pivotPos3f = group.getAbsolutePivotPosition(group.getCurrentProperties());
                pivotPos = RvMatrixTransformation.getTransformed(pivotPos3f, matDelta);
            } else {
                Point3f pivotPos3f = group.getBestPickPivot();
                if (pivotPos3f != null) {
                    pivotPos = pivotPos3f.toPoint3d();
                }
            }

            if (pivotPos == null) {
                return;
            }

            // Hooks the manipulator to the group at the pivot. A null coordinate system means no
            // manipulator can be placed.
            RvCartesianSystem cartesian = manipulator.hookToItemAndCoordinateSystem(group, pivotPos, canvas, actionType);
            if (cartesian == null) {
                return;
            }

            BranchGroup manipulatorBG = manipulator.getManipulatorBranchGroup(group, cartesian, canvas, actionType, manipulatorManager.manipulatorSelectedPartKey);

            if (manipulatorBG != null) {
                bgManipChapeau.addChild(manipulatorBG);
            }
        }
    }

    /**
     * ajout avec ou sans modification de la boite englobante
     *
     * @param item
     * @param bManageSelectionBoxes
     *
     * @return the number of 3D triangles of the item shape, 0 if not added
     */
    public int addItemImmediateLight(RvDEItem item, boolean bManageSelectionBoxes) {
        // Adds one new branchgroup for the item under the stations or items root. It refuses null
        // items, stations refused for this panel, and items from another project, returning 0 for
        // each. It does not check whether the item is already displayed.
        if (item == null) {
            return 0;
        }

        if (item instanceof RvPovItem && !allowsStationDisplay((RvPovItem) item)) {
            return 0;
        }

        if (item.getRelatedProject() != m_project) {
            Rvlog.logger.error("Trying to add item from project  {} to scenegraph of project {} => THIS IS NOT ALLOWED (abort)", item.getRelatedProject().getDisplayName(), m_project.getDisplayName());
            return 0;
        }

        // The shape manager is built before the parent group is checked, so the shape is created
        // even when the item is later refused for a missing root.
        RvDEItemShapeManager mgrItem = RvScenegraphHelper.createItemShapeManager(item, getCanvas());

        // The manipulator is refreshed before the item is attached and the selection boxes after,
        // so the boxes take in the new item.
        if (bManageSelectionBoxes == true) {
            updateManipulator();
        }
        BranchGroup parentBG = getRootBranchGroup(item);

        if (parentBG == null) {
            return 0;
        }
        addItemBG(mgrItem);
        if (bManageSelectionBoxes == true) {
            m_scenegraphManager.updateSelectionBBs();
        }

        // A segmentation item also carries a point-cloud context, which is put in the octree
        // container and reported to the manager with bUpdatePCInfo true.
        if (item instanceof RvSegmentationItem) {
            RvSegmentationItem seg = (RvSegmentationItem) item;
            RvOctreeContext octreeContext = seg.getOrCreateContext();
            if (octreeContext != null) {
                addOctreeContext(octreeContext, /*bUpdatePCInfo*/ true);
            }
        }
        return item.nbTriangles3DInShape();
    }

    /**
     * Returns null unless the item is selected, allows the current action type, and an app state,
     * a manipulator manager and a current manipulator all exist.
     */
    private static BranchGroup getManipulatorBranchGroup(RvDEElement item, RvCanvas3D canvas, RvEditMode.ActionType actionType) {
        if (item == null) {
            return null;
        }

        if (!item.isSelected()) {
            return null;
        }

        if (!item.allowsActionType(actionType, canvas)) {
            return null;
        }

        RvAppState appState = RvAppState.getCurrent();
        if (appState == null) {
            return null;
        }
        RvManipulatorManager manipulatorManager = RvManipulatorManager.getInstance();
        if (manipulatorManager == null) {
            Rvlog.logger.debug(" There is no manipulator manager");
            return null;
        }
        RvManipulator manipulator = appState.getCurrentManipulator();
        if (manipulator == null) {
            return null;
        }
        return manipulator.getManipulatorBranchGroup(item, canvas, actionType, manipulatorManager.manipulatorSelectedPartKey);
    }

    /**
     * Here the manipulator and selection boxes are refreshed before the branchgroups are detached.
     * Contexts whose user data is the item (by identity) are gathered during the loop and removed
     * afterwards in one call, so the manager gets one acknowledgement.
     */
    private void removeDisplayedItemsImmediate(@NotNull List<RvDEItemBranchGroup> itemsToRemove, boolean bManageSelectionBoxes) {
        if (bManageSelectionBoxes == true) {
            updateManipulator();
            m_scenegraphManager.updateSelectionBBs();
        }

        List<RvOctreeContext> octreeContextsToRemove = new ArrayList<>();

        for (RvDEItemBranchGroup bgItem : itemsToRemove) {
            RvDEItem item = bgItem.getItem();

            if (item != null) {
                for (RvOctreeContext octreeContext : m_listOctreeContexts) {
                    if (octreeContext.getUserData() == item) {
                        octreeContextsToRemove.add(octreeContext);
                    }
                }
            }
            bgItem.detach();

        }

        if (!RvUtil.isNullOrEmpty(octreeContextsToRemove) && m_scenegraphManager != null) {
            removeOctreeContexts(octreeContextsToRemove, true);
        }
    }

    /**
     * Wraps the single branchgroup in a list for the list overload.
     */
    public void removeDisplayedItemImmediate(@NotNull RvDEItemBranchGroup bgItem, boolean bManageSelectionBoxes) {
        removeDisplayedItemsImmediate(Arrays.asList(bgItem), bManageSelectionBoxes);
    }

    /**
     * Only the items group is scanned, so stations never match. Use processSingleDeletionLight to
     * reach stations.
     */
    public void removeDisplayedItemsImmediate(Predicate<RvDEItem> conditionOnItem, boolean bManageSelectionBoxes) {
        removeDisplayedItemsImmediate(conditionOnItem, bManageSelectionBoxes, new Group[]{bgDEItems()});
    }

    /**
     * A null condition removes every displayed item in rootGroups. Kinematic groups are never
     * scanned here.
     */
    private void removeDisplayedItemsImmediate(Predicate<RvDEItem> conditionOnItem, boolean bManageSelectionBoxes, Group[] rootGroups) {

        //les contextes d'octree associes aux items supprimes sont aussi retires
        List<RvOctreeContext> octreeContextsToRemove = new ArrayList<>();

        if (bManageSelectionBoxes == true) {
            updateManipulator();
            m_scenegraphManager.updateSelectionBBs();
        }
        Consumer<RvDEItemBranchGroup> action = //
                bgItem -> {
                    RvDEItem item = bgItem.getItem();
                    if (item == null) {
                        return; //error
                    }
                    if (conditionOnItem != null && !conditionOnItem.test(item)) {
                        return; //mauvaise condition
                    }

                    for (RvOctreeContext octreeContext : m_listOctreeContexts) {
                        if (octreeContext.getUserData() == item) {
                            octreeContextsToRemove.add(octreeContext);
                        }
                    }
                    bgItem.detach();
                };

        // The backwards walk in the single-group overload is what lets the action detach the child
        // it is visiting.
        forAllCurrentlyDisplayedItems(rootGroups, /*bScanKinematics*/ false, action);

        if (!RvUtil.isNullOrEmpty(octreeContextsToRemove) && m_scenegraphManager != null) {
            removeOctreeContexts(octreeContextsToRemove, true);
        }
    }

    /**
     * A null or empty collection does nothing. Each item is added on its own, so with selection
     * management on, the manipulator and boxes are refreshed once per item.
     */
    private void addItemsImmediateLight(Collection<RvDEItem> itemsToAddThisProject, boolean bManageSelectionBoxes) {
        if (RvUtil.isNullOrEmpty(itemsToAddThisProject)) {
            return;
        }

        for (RvDEItem item : itemsToAddThisProject) {
            addItemImmediateLight(item, bManageSelectionBoxes);
        }

    }

    /**
     *
     * @param elemToPerform
     * @param bOnlyMatrixChanged
     * @param bManageSelectionBoxes
     *
     * @return
     */
    private ActionType updateDisplayedItemImmediateLight(Pair<RvDEItem, RvDEItemBranchGroup> elemToPerform,
            boolean bOnlyMatrixChanged, boolean bManageSelectionBoxes) {
        // Builds the mask passed to updateShapeManager. A matrix-only change gives 2; otherwise 8
        // and 4 are added, giving 14. Bit value 1 is never set here, so a rebuild happens only if
        // the item's fast update fails.
        if (elemToPerform == null) {
            return ActionType.NOTHING;
        }

        int actionMask = 2;
        if (bOnlyMatrixChanged == false) {
            actionMask |= 8 | 4;
        }
        return updateDisplayedItemImmediateLight(elemToPerform.getKey(), elemToPerform.getValue(), actionMask, bManageSelectionBoxes);
    }

    /**
     * Met à jour la forme de l'item demandé, en la recréant si la mise à jour
     * rapide échoue
     *
     * @param item
     * @param bgItem
     * @param actionMask
     * @param bManageSelectionBoxes
     *
     */
    private ActionType updateDisplayedItemImmediateLight(RvDEItem item, RvDEItemBranchGroup bgItem, int actionMask, boolean bManageSelectionBoxes) {
        // Tries the item's own fast update on a shape manager that wraps the existing branchgroup.
        // If that fails, or the mask has bit value 1, it detaches the old branchgroup, builds a
        // new one and attaches it to the same kind of parent. Segmentation items then have their
        // octree context reconciled.
        if (item == null || bgItem == null) {
            return ActionType.NOTHING;
        }

        ActionType actionReallyDone = ActionType.NOTHING;
        RvDEItemShapeManager mgrItem = new RvDEItemShapeManager();
        mgrItem.item = item;
        mgrItem.itemBranchGroup = bgItem;
        mgrItem.shapeVersionId = item.getShapeVersionId();
        mgrItem.overlayShapeVersionId = item.getOverlayShapeVersionId();
        mgrItem.canvas = getCanvas();

        boolean bNewBranchGroup = false;
        // Found before any detach, because once the node is detached it is no longer a child of
        // the kinematic TransformGroup and this lookup would miss it.
        TransformGroup kinematicTG = getKinematicParentTG(bgItem);

        //bit 1 of the mask forces the creation of a new branchgroup
        boolean bCreate = (actionMask & 1) != 0;
        // When bCreate is true, the short-circuit means updateShapeManager is not called at all.
        if (bCreate || !item.updateShapeManager(mgrItem, actionMask)) {
            if (mgrItem.itemBranchGroup != null) {
                mgrItem.itemBranchGroup.detach();
            }
            RvDEItemShapeManager mgrTmp = RvScenegraphHelper.createItemShapeManager(item, getCanvas());
            if (mgrTmp != null && mgrTmp.itemBranchGroup != null) {
                mgrItem.itemBranchGroup = mgrTmp.itemBranchGroup;
                mgrItem.shapeVersionId = mgrTmp.shapeVersionId;
                mgrItem.setAdditionalData(mgrTmp.getAdditionalData());
                mgrItem.canvas = getCanvas();
                mgrTmp.itemBranchGroup = null; //pour ne pas detacher bg
                bNewBranchGroup = true;
            }
        }

        if (bManageSelectionBoxes == true) {
            updateManipulator();
        }

        // A rebuilt shape goes back under its kinematic TransformGroup if it had one, so moving
        // groups keep their items. Otherwise it goes under the stations or items root.
        if (bNewBranchGroup == true) {
            if (kinematicTG != null) {
                addItemBG(mgrItem, kinematicTG);
            } else {
                addItemBG(mgrItem);
            }
            // A successful fast update returns NOTHING, even though the shape changed in place.
            actionReallyDone = ActionType.UPDATE_ITEM;
        }

        if (bManageSelectionBoxes == true) {
            m_scenegraphManager.updateSelectionBBs();
        }

        // Compares the item's current context with the contexts already linked to it. The same
        // context only gets its transform re-applied, a different linked context is removed, and a
        // context not yet handled is added. If several other contexts are linked, only the last
        // one found is removed.
        if (item instanceof RvSegmentationItem) {
            boolean bSomeOctreeContextChanged = false;
            RvOctreeContext contextToRemove = null;
            RvSegmentationItem segItem = (RvSegmentationItem) item;
            RvOctreeContext contextToAdd = segItem.getOrCreateContext();
            for (RvOctreeContext octreeContext : m_listOctreeContexts) {
                if (octreeContext.getUserData() == item) {
                    if (contextToAdd == octreeContext) {
                        //Si l'octreecontext est deja heberge pour l'item, on modifie simplement la matrice de transformation
                        RvOctreeContextGroup group = getOctreeContextGroup(octreeContext);
                        if (group != null) {
                            // The transform is re-applied only if a group node was recorded for
                            // the context in the map.
                            octreeContext.applyTransform(segItem.calcMtxContainerToSource(), group);
                        }
                        contextToAdd = null;
                        bSomeOctreeContextChanged = true;

                    } else {
                        contextToRemove = octreeContext;
                    }
                }
            }

            if (contextToRemove != null) {
                bSomeOctreeContextChanged = true;
                removeOctreeContexts(RvUtil.listOf(contextToRemove), true);
            }
            if (contextToAdd != null) {
                bSomeOctreeContextChanged = true;
                addOctreeContext(contextToAdd, true);
            }
            // The panel is told only when a context was re-transformed, removed or added.
            if (bSomeOctreeContextChanged) {
                getPanel().onOctreeContextsChanged();
            }
        }

        return actionReallyDone;
    }

    /**
     * Clears the items group first and then every context of this project's octrees.
     */
    public void removeAllItemsAndOctreeContextsLight() {
        removeAllItems();
        removeAllOctreeContexts();
    }

    /**
     * Empties only the items group. Stations, kinematic groups and the octree contexts linked to
     * the removed items stay in place.
     */
    public void removeAllItems() {
        BranchGroup m_bgDEItems = bgDEItems();
        if (m_bgDEItems != null) {
            m_bgDEItems.removeAllChildren();
        }

    }

    /**
     * Gathers each distinct octree of the handled contexts. detachOctrees then removes only the
     * contexts of octrees that belong to this project.
     */
    public void removeAllOctreeContexts() {
        if (!RvUtil.isNullOrEmpty(m_listOctreeContexts)) {
            List<RvPointCloudOctree> octrees = new ArrayList<>();
            for (RvOctreeContext octreeContext : m_listOctreeContexts) {
                RvPointCloudOctree octree = octreeContext.getOctree();
                if (octree != null && !octrees.contains(octree)) {
                    octrees.add(octree);
                }
            }
            detachOctrees(octrees);
        }
    }

    /**
     *
     * @param bDisplay true to display the point cloud of the main campaign,
     * false to remove it
     */
    public synchronized void doDisplayMainCampaignPointCloud(boolean bDisplay) {
        // Shows or hides the default context of the main campaign's octree. Both directions pass
        // false as the manager update flag, and a missing campaign, octree or context means
        // nothing is done.
        if (!isActiveCanvas()) {
            return;
        }

        if (bDisplay == true) {
            RvAcquisitionCampaign campaign = m_project != null ? m_project.getMainAcquisitionCampaign() : null;
            RvPointCloudOctree octree = campaign != null ? campaign.getOctree() : null;
            RvOctreeContext octreeContext = octree != null ? octree.defaultContext() : null;

            if (octreeContext == null) {
                return;
            }
            this.addOctreeContext(octreeContext, false);

        } else {
            RvAcquisitionCampaign campaign = m_project != null ? m_project.getMainAcquisitionCampaign() : null;
            RvPointCloudOctree octree = campaign != null ? campaign.getOctree() : null;

            if (octree != null) {
                this.removeOctreeContexts(RvUtil.listOf(octree.defaultContext()), false);
            }
        }
    }

    /**
     * Gathers the handled contexts of every octree that belongs to this project and removes them
     * in a single removeOctreeContexts call. Octrees of other projects are ignored.
     */
    private void detachOctrees(List<RvPointCloudOctree> octrees) {

        if (RvUtil.isNullOrEmpty(octrees)) {
            return;
        }

        List<RvOctreeContext> relatedContexts = new ArrayList<>();
        for (RvPointCloudOctree octree : octrees) {
            RvProject project = octree.getProject();

            if (project != null && m_project == project) {

                List<RvOctreeContext> relatedContextsThisOctree = getRelatedContexts(octree);
                if (!RvUtil.isNullOrEmpty(relatedContextsThisOctree)) {
                    relatedContexts.addAll(relatedContextsThisOctree);
                }
            }
        }
        if (RvUtil.isNullOrEmpty(relatedContexts)) {
            return;
        }

        try {
            removeOctreeContexts(relatedContexts, true);

        } catch (Exception e) {
            Rvlog.logger.error("error in detachPointCloudOctree");
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }

    /**
     *
     * @param octreeContext
     * @param bUpdatePCInfo passed to the scenegraph manager when acknowledging
     * the added context
     */
    public void addOctreeContext(RvOctreeContext octreeContext, boolean bUpdatePCInfo) {

        // Does nothing for a null context, an inactive canvas, a context with no octree, or an
        // octree from another project. An octree without a root is only logged and still added.
        if (octreeContext == null) {
            return;
        }

        if (!isActiveCanvas()) {
            return;
        }

        RvPointCloudOctree octree = octreeContext.getOctree();
        if (octree == null) {
            return;
        }
        if (!octree.hasRoot()) {
            Rvlog.logger.error("Octree needs to be loaded.");
        }
        RvProject project = octree.getProject();
        if (project == null || m_project != project) {
            return;
        }

        List<RvOctreeContext> octreeContextsToAdd = RvUtil.listOf(octreeContext);
        // The private add skips contexts that are already handled, but the manager is still told,
        // with the given bUpdatePCInfo.
        addOctreeContexts(octreeContextsToAdd);
        m_scenegraphManager.acknowledgeOctreeContextsAdded(octreeContextsToAdd, bUpdatePCInfo);
    }

    /**
     * removes the given octree contexts belonging to the project of this
     * scenegraph
     *
     * @param octreeContexts
     * @param bUpdate
     */
    public void removeOctreeContexts(List<RvOctreeContext> octreeContexts, boolean bUpdate) {

        // Skips contexts with no octree or with an octree from another project. The manager is
        // told about the ones actually removed, even when that list is empty.
        if (RvUtil.isNullOrEmpty(octreeContexts)) {
            return;
        }

        List<RvOctreeContext> octreeContextsRemoved = new ArrayList<>();
        for (RvOctreeContext octreeContext : octreeContexts) {
            RvPointCloudOctree octree = octreeContext.getOctree();
            if (octree == null) {
                continue;
            }
            RvProject project = octree.getProject();

            if (project != null && m_project == project) {
                removeOctreeContext(octreeContext);
                octreeContextsRemoved.add(octreeContext);
            }
        }

        m_scenegraphManager.acknowledgeOctreeContextsRemoved(octreeContextsRemoved, bUpdate);
    }

    /**
     *
     * @param modelsToDisplayThisProject
     * @param bAddToCurrentlyDisplayedItems true to keep the items already
     * displayed
     */
    public void setItemsToDisplayManualImmediateLight(@NotNull Set<RvDEItem> modelsToDisplayThisProject, boolean bAddToCurrentlyDisplayedItems) {

        // Maps each wanted item to whether a branchgroup for it was seen during the removal scan.
        // Items still marked false afterwards are the ones to add.
        Map<RvDEItem, Boolean> currentlyDisplayedFlag = new HashMap<>(modelsToDisplayThisProject.size());
        for (RvDEItem item : modelsToDisplayThisProject) {
            currentlyDisplayedFlag.put(item, false);
        }

        // Relies on the removal scan calling this test for every displayed item, since marking the
        // flags is a side effect. For example, wanting {A,B} with {B,C} shown and the add flag
        // false removes C, marks B, and then adds A. With the add flag true, C stays.
        Predicate<RvDEItem> removalCondition //
                = candidate -> {
                    if (currentlyDisplayedFlag.containsKey(candidate)) {
                        currentlyDisplayedFlag.put(candidate, true);
                    }
                    if (bAddToCurrentlyDisplayedItems) {
                        return false;
                    }
                    return !modelsToDisplayThisProject.contains(candidate);
                };

        //we remove items to hide and explicit model hiding
        removeDisplayedItemsImmediate(removalCondition, /*bManageSelectionBoxes*/ true);

        //we create a dedicated list for project
        Set<RvDEItem> modelsToAddThisProject = new HashSet<>();
        // Only wanted items not already found under the items group are added. This scan does not
        // look at kinematic groups.
        for (Entry<RvDEItem, Boolean> entry : currentlyDisplayedFlag.entrySet()) {
            RvDEItem item = entry.getKey();
            if (entry.getValue() == false) {
                modelsToAddThisProject.add(item);
            }
        }
        addItemsImmediateLight(modelsToAddThisProject, /*bManageSelectionBoxes*/ true);
    }

    /**
     *
     * @param bClearStations
     * @param bClearItems
     * @param bClearOctree
     */
    public void clear(boolean bClearStations, boolean bClearItems, boolean bClearOctree) {

        // Each flag clears its part on its own. Clearing octrees also empties the context list,
        // but it does not notify the manager.
        if (bClearStations) {
            BranchGroup m_bgStations = bgStations();
            if (m_bgStations != null) {
                m_bgStations.removeAllChildren();
            }
        }
        if (bClearOctree) {
            detachAllPointCloudOctrees();
        }
        if (bClearItems) {
            BranchGroup m_bgDEItems = bgDEItems();
            if (m_bgDEItems != null) {
                m_bgDEItems.removeAllChildren();
            }
        }

    }

    /**
     *
     * @param elemToPerform
     * @param modificationType
     * @param bManageSelectionBoxes
     *
     */
    private void processSingleItemModificationLight(Pair<RvDEItem, RvDEItemBranchGroup> elemToPerform,
            RvDEItemEvent.Type modificationType, boolean bManageSelectionBoxes) {

        // Picks the action from whether the item should be shown in the panel and whether it
        // already has a branchgroup. A shown item with none is added. A shown item with one is
        // updated, only its matrix for MATRIX_MODIFIED and fully otherwise. A hidden item with one
        // is removed. A hidden item with none is left alone.
        if (!isActiveCanvas()) {
            return;
        }

        RvDEItem item = elemToPerform.getKey();
        RvDEItemBranchGroup bgItem = elemToPerform.getValue();

        if (item == null) {
            return;
        }

        try {
            String actionType = "";
            if (item.checkIfShouldBeDisplayed(getPanel())) {
                if (bgItem == null) {
                    actionType = "ADD ITEM";
                } else if (modificationType == RvDEItemEvent.Type.MATRIX_MODIFIED) {
                    actionType = "UPDATE ITEM MATRIX";
                } else {
                    actionType = "UPDATE ITEM";
                }
            } else {
                if (bgItem != null) {
                    actionType = "REMOVE ITEM";
                }
            }

            // An empty action string falls through to the default case and does nothing.
            switch (actionType) {

                case "ADD ITEM":
                    addItemImmediateLight(item, bManageSelectionBoxes);
                    break;
                case "UPDATE ITEM":
                    updateDisplayedItemImmediateLight(elemToPerform,/*bOnlyMatrixChanged */false, bManageSelectionBoxes);
                    break;
                case "UPDATE ITEM MATRIX":
                    updateDisplayedItemImmediateLight(elemToPerform,/*bOnlyMatrixChanged */ true, bManageSelectionBoxes);
                    break;
                case "REMOVE ITEM":
                    // Goes through processSingleDeletionLight with no redraw method, so both the
                    // items and stations groups are searched and no redraw follows.
                    processSingleDeletionLight(elemToPerform.getKey(), null, bManageSelectionBoxes);

                    break;
                default:
                    break;

            }
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
    }

    /**
     *
     * @param group
     */
    public void migrateToKinematicBG(RvDEItemGroup group) {

        // Moves every item of the group under a new kinematic branch tagged with the group id. For
        // 4D contributor groups it detaches any shown branchgroup and builds a fresh shape for
        // every item, even one not shown before. Otherwise it moves only the branchgroups already
        // shown.
        Map<RvDEItem, RvDEItemBranchGroup> displayedElems = getCurrentlyDisplayedBranchGroups(null);

        BranchGroup bgMovingGroup = RvScenegraphHelper.createBG(String.valueOf(group.id()), /*bWriteCapability*/ false);
        // Read and write capabilities on the moving TransformGroup let updateKinematicBG change
        // its transform after it goes live.
        TransformGroup tgMovingGroup = RvScenegraphHelper.createTG("", /*bWriteCapability*/ false);
        tgMovingGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        tgMovingGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        bgMovingGroup.addChild(tgMovingGroup);

        RvAppState appState = RvAppState.getCurrent();

        if (appState.isContributor4D(group)) {
            group.forAllItemsRecursive(item -> {
                RvDEItemBranchGroup bgItem = displayedElems.get(item);
                if (bgItem != null) {
                    bgItem.detach();
                }

                RvDEItemShapeManager mgrItem = RvScenegraphHelper.createItemShapeManager(item, getCanvas());
                if (mgrItem != null) {
                    addItemBG(mgrItem, tgMovingGroup);
                }
            });
        } else {
            group.forAllItemsRecursive(item -> {

                RvDEItemBranchGroup bgItem = displayedElems.get(item);
                if (bgItem != null) {
                    bgItem.detach();

                    tgMovingGroup.addChild(bgItem);
                }
            });

        }
        // The branch is attached only after it is filled, so items never appear in two places at
        // once in the live graph.
        m_bgKinematic.addChild(bgMovingGroup);

    }

    @Nullable
    public void updateKinematicBG(RvDEItemGroup group, RvGroupStructureEvent e) {
        // Takes child 0 as the TransformGroup, which matches the shape built by
        // migrateToKinematicBG. The event matrix becomes its transform, and the same matrix moves
        // the manipulator.
        BranchGroup movingGroupBG = getKinematicBG(group);
        if (movingGroupBG == null) {
            return;
        }

        TransformGroup movingGroupTG = (TransformGroup) movingGroupBG.getChild(0);
        Transform3D t = new Transform3D(e.getMatrix());
        movingGroupTG.setTransform(t);

        updateManipulatorOnKinematicGroup(group, e.getMatrix());
    }

    @Nullable
    private BranchGroup getKinematicBG(RvDEItemGroup group) {
        if (m_bgKinematic.numChildren() > 1) {
            RvDebug.doNothing();
        }

        // Matches on the group id turned into a string, the same tag migrateToKinematicBG gives
        // the branch. It returns null when the group has no kinematic branch.
        for (int i = 0; i < m_bgKinematic.numChildren(); i++) {
            Node child = m_bgKinematic.getChild(i);
            if (child instanceof BranchGroup) {
                BranchGroup bg = (BranchGroup) child;
                Object userData = child.getUserData();
                if (userData instanceof String) {
                    String sID = (String) userData;
                    if (String.valueOf(group.id()).equals(sID)) {
                        return bg;
                    }
                }
            }
        }
        return null;

    }

    @Nullable
    private TransformGroup getKinematicParentTG(Node node) {
        // Looks only at direct children of each kinematic TransformGroup and returns the one that
        // holds the node, or null if the node is not in any moving group.
        for (int k = 0; k < m_bgKinematic.numChildren(); k++) {
            Node child = m_bgKinematic.getChild(k);
            if (child instanceof BranchGroup && ((BranchGroup) child).numChildren() == 1
                    && ((BranchGroup) child).getChild(0) instanceof TransformGroup) {
                TransformGroup tg = (TransformGroup) ((BranchGroup) child).getChild(0);
                for (int i = 0; i < tg.numChildren(); i++) {
                    if (tg.getChild(i) == node) {
                        return tg;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Detaching the branch drops its items from display. They are not moved back under the items
     * root here.
     */
    public void detachKinematicBG(RvDEItemGroup group) {
        BranchGroup bg = getKinematicBG(group);
        if (bg != null) {
            bg.detach();
        }
    }

    /**
     * Gere item pour item
     *
     * @param group
     */
    public void processItemsMatrixModifiedLight(RvDEItemGroup group) {
        // Runs the matrix-only update on every displayed item or station that has the group as an
        // ancestor. Kinematic groups are not scanned. The manipulator and selection boxes are
        // refreshed once afterwards.
        if (group == null) {
            return;
        }

        if (!isActiveCanvas()) {
            return;
        }

        try {
            Predicate<RvDEItem> predicate //
                    = //
                    item -> item.hasAncestor(group);

            Consumer<RvDEItemBranchGroup> actionUpdateItem //
                    = bgitem -> {
                        if (predicate.test(bgitem.getItem())) {
                            processSingleItemModificationLight(new Pair<>(bgitem.getItem(), bgitem), //
                                    RvDEItemEvent.Type.MATRIX_MODIFIED, //
                                    /*bManageSelectionBoxes=*/ false);
                        }
                    };
            forAllCurrentlyDisplayedItems(getRootBranchGroups(), false, actionUpdateItem);
            updateManipulator();
            m_scenegraphManager.updateSelectionBBs();
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
    }

    /**
     * Any RvDEItemGroup counts as displayed. An item counts only if getCurrentBranchGroup finds it
     * directly under the root for its type, so items in kinematic groups count as not displayed
     * here.
     */
    public boolean isCurrentlyDisplayed(RvDEElement item) {
        if (item instanceof RvDEItemGroup) {
            return true;
        }

        if (item instanceof RvDEItem) {
            if (getCurrentBranchGroup((RvDEItem) item) != null) {
                return true;
            }
            return false;
        }
        return false;

    }

    private BranchGroup getRootBranchGroup(RvDEItem item) {
        return item instanceof RvPovItem ? bgStations() : bgDEItems();
    }

    private BranchGroup getRootBranchGroup(DisplayedElementType elemType) {
        return elemType == DisplayedElementType.STATION ? bgStations() : bgDEItems();
    }

    /**
     *
     * @param item
     * @param modificationType
     * @param bOnlyIfIsCurrentlyDisplayed
     * @param bManageSelectionBoxes
     * @param redrawMethod
     */
    public void processSingleModificationLight(RvDEItem item//
            , RvDEItemEvent.Type modificationType, boolean bOnlyIfIsCurrentlyDisplayed, boolean bManageSelectionBoxes //
            , RvGraphicalSettings.RedrawMethod redrawMethod) {

        // The redraw runs only when the item was added or an existing branchgroup was processed.
        boolean bSomethingWasDone = processSingleModificationLight(item, modificationType, bOnlyIfIsCurrentlyDisplayed, bManageSelectionBoxes);
        if (!bSomethingWasDone) {
            return;
        }
        applyRedrawMethod(redrawMethod);
    }

    /**
     *
     * @param item
     * @param modificationType
     * @param bOnlyIfIsCurrentlyDisplayed
     * @param bManageSelectionBoxes
     *
     * @return false if nothing was done for the item
     */
    public boolean processSingleModificationLight(RvDEItem item//
            , RvDEItemEvent.Type modificationType, boolean bOnlyIfIsCurrentlyDisplayed, boolean bManageSelectionBoxes) {

        // Returns true for both an add and the processing of an existing branchgroup, even if that
        // processing then changed nothing.
        if (!isActiveCanvas()) {
            return false;
        }

        if (item == null) {
            return false;
        }
        RvDEItemBranchGroup bgItem = getCurrentBranchGroup(item);
        if (bgItem == null) {
            // Nothing is done for an item that is not displayed when only displayed items are
            // wanted, or when the panel should not show it.
            if (bOnlyIfIsCurrentlyDisplayed || !item.checkIfShouldBeDisplayed(getPanel())) {
                return false;
            }
            addItemImmediateLight(item, bManageSelectionBoxes);
        } else {

            Pair<RvDEItem, RvDEItemBranchGroup> elemToPerform = new Pair<>(item, bgItem);
            this.processSingleItemModificationLight(elemToPerform, modificationType, bManageSelectionBoxes);
        }
        return true;
    }

    public void processSingleDeletionLight(RvDEItem item, RvGraphicalSettings.RedrawMethod redrawMethod, boolean bManageSelectionBoxes) {

        if (item == null) {
            return;
        }
        // Matches by identity.
        Predicate<RvDEItem> predicate //
                = candidate -> {
                    if (candidate == item) {
                        return true;
                    }
                    return false;
                };

        // A single deletion also scans the stations branchgroup, so a station can be removed too.
        this.removeDisplayedItemsImmediate(predicate, /*bManageSelectionBoxes*/ bManageSelectionBoxes, getRootBranchGroups());

        applyRedrawMethod(redrawMethod);

    }

    /**
     *
     * @param redrawMethod
     */
    private void applyRedrawMethod(RvGraphicalSettings.RedrawMethod redrawMethod) {

        // Nothing is redrawn when the canvas is inactive, the method is null or there is no panel.
        if (!isActiveCanvas()) {
            return;
        }
        if (redrawMethod == null || getPanel() == null) {
            return;
        }
        redrawMethod.accept(getPanel());
    }

    public void updateManipulatorWithSelectedElement() {
        updateManipulator();
    }

    /**
     * Met à jour l'apparence de la forme de l'item demandé, en recalculant la
     * forme si la mise à jour rapide échoue
     *
     * @param item
     * @param bgItem
     * @param bManageSelectionBoxes
     *
     */
    private void modifyAppearanceLight(RvDEItem item, RvDEItemBranchGroup bgItem, boolean bManageSelectionBoxes) {

        // Tries the item's fast appearance update on a shape manager that wraps the current
        // branchgroup. When that fails, it syncs the item's parameters with the app state and runs
        // the shape update with mask 8. The mask has no bit value 1, so the item may still update
        // in place.
        if (item == null || bgItem == null) {
            return;
        }

        RvDEItemShapeManager mgrItem = new RvDEItemShapeManager();
        mgrItem.item = item;
        mgrItem.itemBranchGroup = bgItem;
        mgrItem.shapeVersionId = item.getShapeVersionId();
        mgrItem.overlayShapeVersionId = item.getOverlayShapeVersionId();
        mgrItem.canvas = getCanvas();

        // The selection refresh happens here only on the fast path. On the fallback path,
        // updateDisplayedItemImmediateLight does it.
        if (item.updateAppearance(mgrItem) == true) {
            if (bManageSelectionBoxes == true) {
                updateManipulator();
                m_scenegraphManager.updateSelectionBBs();
            }
            return;
        }
        //the fast update failed: we try to update the shape
        item.synchronizeParametersWithAppState(false);
        this.updateDisplayedItemImmediateLight(item, bgItem, 8, bManageSelectionBoxes);
    }

    /**
     *
     * @param itemsChangedToUnselected
     * @param itemsChangedToSelected
     *
     */
    public void acknowledgeItemsSelectionModifiedLight(Collection<RvDEItem> itemsChangedToUnselected, Collection<RvDEItem> itemsChangedToSelected) {

        if (!isActiveCanvas()) {
            return;
        }

        // Statuses per item: -1 not seen, 0 deselected, 1 selected, 2 deselected and then selected
        // in the same call.
        int statusNone = -1;
        int statusDeselected = 0;
        int statusSelected = 1;
        int statusReselected = 2;

        Map<RvDEItem, Integer> mapItemStatus = new HashMap<>();

        if (itemsChangedToUnselected != null) {
            for (RvDEItem item : itemsChangedToUnselected) {
                if (item.getRelatedProject() != m_project) {
                    continue;
                }

                // An item that belongs to an assembly makes every item of that assembly change
                // status, so whole assemblies change appearance together.
                RvDENode assemblyGroup = item.getAssemblyRoot();
                if (assemblyGroup instanceof RvDEItemGroup) {
                    ((RvDEItemGroup) assemblyGroup)
                            .forAllItemsRecursive(it -> mapItemStatus.put(it, statusDeselected));
                } else {
                    mapItemStatus.put(item, statusDeselected);
                }
            }
        }
        if (itemsChangedToSelected != null) {
            for (RvDEItem item : itemsChangedToSelected) {
                if (item.getRelatedProject() != m_project) {
                    continue;
                }
                RvDENode assemblyGroup = item.getAssemblyRoot();
                if (assemblyGroup instanceof RvDEItemGroup) {
                    ((RvDEItemGroup) assemblyGroup)
                            .forAllItemsRecursive(it -> {
                                // Example: an item in both lists gets 0 in the first loop, and
                                // this test turns it into 2. An item only in the selected list
                                // gets 1.
                                int currentStatusOfIt = mapItemStatus.getOrDefault(it, statusNone);
                                int statusOfIt = statusSelected;
                                if (currentStatusOfIt == statusDeselected) {
                                    statusOfIt = statusReselected;
                                }
                                mapItemStatus.put(it, statusOfIt);
                            });
                } else {
                    int currentStatus = mapItemStatus.containsKey(item) ? mapItemStatus.get(item) : statusNone;
                    int status = statusSelected;
                    if (currentStatus == statusDeselected) {
                        status = statusReselected;
                    }
                    mapItemStatus.put(item, status);
                }
            }
        }
        //items deselected then selected again keep their appearance
        Set<RvDEItem> itemsToModifyAppearance = new HashSet<>();
        for (Entry<RvDEItem, Integer> entry : mapItemStatus.entrySet()) {
            int status = entry.getValue();
            // Only statuses 0 and 1 lead to an appearance update. Status 2 is left out.
            if (status == statusDeselected || status == statusSelected) {
                itemsToModifyAppearance.add(entry.getKey());
            }
        }

        // Manages selection boxes but does not force a panel redraw.
        recalculateAppearancesLight(itemsToModifyAppearance, true, false);
    }

    /**
     *
     * @param item
     */
    public void acknowledgeItemNameOrCommentsModifiedLight(RvDEItem item) {

        // The item is only null-checked. The reaction is always a LOOKAT redraw of the panel.
        if (item == null) {
            return;
        }

        applyRedrawMethod(RvGraphicalSettings.RedrawMethod.LOOKAT);
    }

    /**
     * repaints the canvas so that its overlay is drawn again
     *
     * @param item
     */
    public void acknowledgeItemOverlayShapeModifiedLight(RvDEItem item) {

        // Only repaints the canvas, so overlays are drawn again. No scene-graph node changes.
        if (item == null) {
            return;
        }

        if (isActiveCanvas()) {
            getCanvas().repaint();
        }
    }

    /**
     * Most public operations return early when this is false.
     */
    public boolean isActiveCanvas() {
        return getCanvas().isActive();
    }

    /**
     * To be called when a point of view is changed in scenegraph Possible
     * expansion : remove this calculation loop by asking programatically which
     * items are incriminated
     *
     */
    public void recalculatePovItemsVisibilityLight() {

        // Uses the canvas's point-of-view locator as the source, preferring its standard version.
        // It then checks which displayed stations changed visibility from that source, and updates
        // the appearance of those stations only.
        if (!isActiveCanvas()) {
            return;
        }

        RvLocator locSource = null;
        if (getCanvas().getPointOfView() != null) {
            locSource = getCanvas().getPointOfView().locator();
        }
        if (locSource == null) {
            return;
        }

        if (locSource.getStandardVersion() != null) {
            locSource = locSource.getStandardVersion();
        }

        // A depth render with the patch flag is looked for when the source has a demo on disk.
        // Otherwise the plain depth render type is used.
        boolean bPatch = locSource.hasDemoOnDisk(/*bSoftCheck=*/false);
        Object keepAlive = new Object();
        // An owner is registered on the source locator before the scan and released with freeFrom
        // after it, so the locator's resources are held while visibility is checked.
        IOwner<RvDepthBufferPano> owner = IOwner.garbageLinked(keepAlive);
        locSource.addOwner(owner);
        LocImageType type = LocImageType.getDepthRender();
        if (bPatch) {
            type = type.setPatch(true);
        }
        boolean bHasDB = locSource.hasResource(type);

        final RvLocator locSourceFinal = locSource;
        Consumer<RvDEItemBranchGroup> action //
                = povBG -> {
                    RvDEItem item = povBG.getItem();
                    if (!(item instanceof RvPovItem)) {
                        return; //error
                    }
                    RvPovItem povitem = (RvPovItem) item;

                    boolean bWasVisible = povitem.checkVisibility_noComputation(locSourceFinal);

                    // Without a depth buffer, every station is seen as not visible. A station that
                    // was visible therefore still changes appearance.
                    boolean bVisible = bHasDB && povitem.checkVisibility(locSourceFinal, true);
                    if (bVisible == bWasVisible) {
                        return; //similaire
                    }

                    this.modifyAppearanceLight(povitem, povBG, /*bManageSelectionBoxes*/ false);
                };

        // Only the stations group is scanned.
        forAllCurrentlyDisplayedStations(action);
        locSource.freeFrom(owner);

    }

    /**
     *
     * @param bWithItems
     * @param bWithStations
     * @param bWithExtras
     * @param bWithItemDetails
     */
    public String getMyDescription(boolean bWithItems, boolean bWithStations, boolean bWithExtras, boolean bWithItemDetails) {

        // Built from the canvas name, the count of items under the items group, and a recursive
        // dump of the nodes from the root.
        if (m_bgRoot == null) {
            return "null";
        }
        String myDescription = "SCENEGRAPH FOR PANEL " + getCanvas().customName();
        Set<RvDEItem> displayedItems = getCurrentlyDisplayedItems();
        if (displayedItems != null) {
            myDescription += "\nNbr of displayed items = " + displayedItems.size();
        }

        int depth = 0;
        myDescription += "\n" + RvScenegraphHelper.getNodeDescription(m_bgRoot, bWithItems, bWithStations, bWithExtras, bWithItemDetails, depth);
        return myDescription;
    }

    public void recalculateAllStationsLight() {

        // Rebuilds the stations with the panel's chosen types only when the panel both shows
        // points of view and has their display turned on. Otherwise the stations stay as they are.
        if (getPanel().isEnabledShowPointsOfView() && getPanel().displayPointsOfViewIsEnabled()) {
            this.setStationsLight(getPanel().getStationTypesToDisplay());
        } else {
            return;
        }
    }

    /**
     * A null type list makes setStationsLight re-add every station that should be shown.
     */
    public void synchronizeStationsLight() {
        this.setStationsLight(null);
    }

    /**
     *
     * @param concernedItems A null means all items
     * @param bManageSelectionBoxes
     * @param bForceRedraw
     */
    public void recalculateAppearancesLight(Set<RvDEItem> concernedItems, boolean bManageSelectionBoxes, boolean bForceRedraw) {

        // Nothing happens without an active canvas and an items group.
        if (!isActiveCanvas() || bgDEItems() == null) {
            return;
        }

        // A null or empty set returns here, so no item is changed.
        if (RvUtil.isNullOrEmpty(concernedItems)) {
            return;
        }

        // Sets of more than 1000 items are logged as large.
        if (concernedItems.size() > 1000) {
            Rvlog.logger.debug(getCanvas().customName() + " => recalculateAppearancesLight : nb of items to change is huge = " + concernedItems.size());
        }

        try {

            RvMutable.Int ctr = new RvMutable.Int(0);

            Predicate<RvDEItem> predicate //
                    = (RvDEItem item) -> {
                        // concernedItems is never null here, so this is a plain membership test.
                        if (concernedItems != null && !concernedItems.contains(item)) {
                            return false; //mauvaise condition
                        }
                        return true;
                    };

            Consumer<RvDEItemBranchGroup> actionUpdateItem //
                    = bgitem -> {
                        if (predicate.test(bgitem.getItem())) {
                            ctr.increment();
                            // Logs progress every 1000 matched items. With 2500 items it logs at
                            // 1000 and 2000.
                            if (ctr.get() % 1000 == 0) {
                                Rvlog.errors("nb items udated : " + ctr.get() + " / " + concernedItems.size());
                            }
                            this.modifyAppearanceLight(bgitem.getItem(), bgitem, /*bManageSelectionBoxes*/ false);
                        }
                    };
            // Covers items and stations but not kinematic groups.
            forAllCurrentlyDisplayedItems(getRootBranchGroups(), false, actionUpdateItem);

            if (bManageSelectionBoxes == true) {
                updateManipulator();
                m_scenegraphManager.updateSelectionBBs();
            }
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        //redraw interaction graphics
        if (bForceRedraw && getPanel() != null) {
            getPanel().forcePanelToRedraw();
        }
    }

    /**
     * Bit value 1 of the mask makes every displayed item build a new branchgroup, including items
     * in kinematic groups. Those stay under their moving TransformGroup through
     * getKinematicParentTG.
     */
    public void recalculateAllItemGeometries() {

        if (!isActiveCanvas()) {
            return;
        }

        //forces the creation of a new branchgroup for each item
        int actionMask = 1;

        try {

            Consumer<RvDEItemBranchGroup> actionUpdateItem //
                    = //
                    bgitem -> updateDisplayedItemImmediateLight(bgitem.getItem(), bgitem, actionMask, /*bManageSelectionBoxes*/ false);

            forAllCurrentlyDisplayedItems(getRootBranchGroups(), /*bScanKinematics*/ true, actionUpdateItem);

            updateManipulator();
            m_scenegraphManager.updateSelectionBBs();
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        if (isActiveCanvas()) {
            //redraw interaction graphics
            getPanel().forcePanelToRedraw();
        }
    }

    /**
     *
     * @param draw
     */
    public void drawOverlay(Graphics2D draw) {
        // Draws the overlays of displayed items and stations, but not of kinematic groups. It then
        // draws the selected group's overlay when that group belongs to this project and its
        // PIVOTS_DRAWN property is true.
        if (!isActiveCanvas()) {
            return;
        }
        try {
            Consumer<RvDEItemBranchGroup> action //
                    = bgitem -> {
                        RvDEItem item = bgitem.getItem();
                        if (item != null) {
                            item.drawOverlay(getCanvas(), draw);
                        }
                    };
            forAllCurrentlyDisplayedItems(getRootBranchGroups(), /*bScanKinematics*/ false, action);

            RvDEItemGroup selectedGroup = RvSelectionManager.getSelectedGroup();
            if (selectedGroup != null && selectedGroup.getRelatedProject() == m_project) {
                if ((boolean) selectedGroup.getValue(RvDEItemGroup.GroupProperty.PIVOTS_DRAWN)) {
                    selectedGroup.drawOverlay(getCanvas(), draw);
                }
            }
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
    }

    /**
     * searches among all handled octree contexts the hovered point closest to
     * the eye
     *
     * @param paramPicking
     *
     * @return null if no point was found
     */
    public RvPickPointInfo getHoveredPointOfTheCloud(PickPointCloudParameters paramPicking) {
        // Picks in each context in the data system and converts each hit to the common system. It
        // keeps the hit with the smallest squared distance to the pick eye: hits at squared
        // distances 9 and 4 keep the second. The result's user data is set to the context the hit
        // came from.
        if (RvUtil.isNullOrEmpty(m_listOctreeContexts)) {
            return null;
        }

        double normMin = Double.POSITIVE_INFINITY;
        IRvSpatialIndexingRecord closestRecord = null;

        RvOctreeContext relatedContext = null;

        try {
            for (RvOctreeContext octreeContext : m_listOctreeContexts) {
                Predicate<RvOctreeNode> predicate = null;
                // When only loaded nodes are wanted, a node counts only if it is loaded and
                // displayed in this canvas. Otherwise the predicate stays null.
                if (paramPicking.bOnlyLoadedNodes) {
                    predicate //
                            = node -> {
                                RvPointCloudOctreeNode pcnode = (RvPointCloudOctreeNode) node;
                                if (pcnode.isLoaded() && pcnode.isDisplayed(getCanvas())) {
                                    return true;
                                }
                                return false;
                            };
                }

                IRvSpatialIndexingRecord pickedRecordInDataSystem = octreeContext.getHoveredPointOfTheCloud(paramPicking, predicate);
                if (pickedRecordInDataSystem != null) {
                    Point3d pointInDataSystem = pickedRecordInDataSystem.getCoordsD();
                    Point3d pointInCommonSystem = IRvProject.data2Common(pointInDataSystem, getProject());
                    double norm = RvUtilGeom.distanceCarree(pointInCommonSystem, paramPicking.pickRayParam.eye);
                    if (norm < normMin) {
                        // Keeps a new Enrich wrapper of the record, not the record returned by the
                        // context.
                        closestRecord = new IRvSpatialIndexingRecord.Enrich(pickedRecordInDataSystem);
                        normMin = norm;
                        relatedContext = octreeContext;
                    }
                }
            }

        } catch (Exception e) {
            // An exception stops the scan of the remaining contexts, but the best hit so far is
            // still returned.
            Rvlog.logger.error(Rvlog.toString(e));
        }

        if (closestRecord == null) {
            return null;
        }

        RvPickPointInfo pointInfo = new RvPickPointInfo(closestRecord);
        pointInfo.setUserData(relatedContext, RvPickPointInfo.UserDataType.OCTREE_CONTEXT);
        pointInfo.userDataDetail = relatedContext.getUserData();
        return pointInfo;
    }

    /**
     *
     * @param octreeContext
     */
    private void addOctreeContext(RvOctreeContext octreeContext) {
        // Ignores null and contexts already handled. Otherwise it records the context, builds its
        // group node, detaches that node from any parent so it can be attached, hangs it under the
        // octree TransformGroup and keeps it in the map.
        if (octreeContext == null || m_listOctreeContexts.contains(octreeContext)) {
            return;
        }
        m_listOctreeContexts.add(octreeContext);

        RvOctreeContextGroup groupNode = octreeContext.createGroupNode();
        groupNode.detach(); //pour s'assurer qu'il n'est accroché nulle part
        TransformGroup m_tgOctree = tgOctree();
        if (m_tgOctree != null) {
            m_tgOctree.addChild(groupNode);
        }
        m_mapOctreeContextGroup.put(octreeContext, groupNode);

    }

    private boolean isOctreeContextHandled(RvOctreeContext octreeContext) {
        return m_listOctreeContexts.contains(octreeContext);
    }

    /**
     * Expects a non-null project. It returns true only if the default context of the main
     * campaign's octree is handled.
     */
    public boolean isMainCampaignPointCloudDisplayedIfExists() {
        RvAcquisitionCampaign campaign = m_project.getMainAcquisitionCampaign();
        RvPointCloudOctree octree = campaign != null ? campaign.getOctree() : null;
        if (octree == null) {
            return false;
        }
        return isOctreeContextHandled(octree.defaultContext());
    }

    private void addOctreeContexts(List<RvOctreeContext> octreeContexts) {
        if (RvUtil.isNullOrEmpty(octreeContexts)) {
            return;
        }
        for (RvOctreeContext octreeContext : octreeContexts) {
            addOctreeContext(octreeContext);
        }
    }

    /**
     * detaches the group node of the octree context and stops handling it
     *
     * @param octreeContext
     */
    private void removeOctreeContext(RvOctreeContext octreeContext) {

        // Detaches the group node recorded for the context, if any, then drops the context from
        // the list. The manager is told by the public removeOctreeContexts.
        RvOctreeContextGroup groupNode = getOctreeContextGroup(octreeContext);
        if (groupNode != null) {
            groupNode.detach();
        }

        m_listOctreeContexts.remove(octreeContext);

    }

    @Deprecated
    public RvOctreeContextGroup getOctreeContextGroup(RvOctreeContext octreeContext) {
        return m_mapOctreeContextGroup.get(octreeContext);
    }

    /**
     * Goes through the copy-on-write list, so whatToDo may add or remove contexts without
     * disturbing this loop.
     */
    public void forAllOctreeContext(@NotNull Consumer<RvOctreeContext> whatToDo) {
        if (m_listOctreeContexts == null) {
            return;
        }
        for (RvOctreeContext octreeContext : m_listOctreeContexts) {
            whatToDo.accept(octreeContext);
        }
    }

    /**
     *
     * @return the items found among branchgroups which are currently in the
     * scene and related to current canvas
     */
    public Set<RvDEItem> getCurrentlyDisplayedItems() {
        // Scans only the items group, without kinematic groups. The result is null when the group
        // is missing.
        return getCurrentlyDisplayedItems(bgDEItems());
    }

    public Set<RvDEItem> getCurrentlyDisplayedStations() {
        return getCurrentlyDisplayedItems(bgStations());
    }

    /**
     * Returns null for a null root and otherwise a new set. Any error leaves a partial set.
     */
    private Set<RvDEItem> getCurrentlyDisplayedItems(Group rootBG) {
        if (rootBG == null) {
            return null;
        }

        Set<RvDEItem> listCurrentlyDisplayedItems = new HashSet<>();
        try {
            Consumer<RvDEItemBranchGroup> action = bgitem -> listCurrentlyDisplayedItems.add(bgitem.getItem());
            forAllCurrentlyDisplayedItems(rootBG, action);
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        return listCurrentlyDisplayedItems;
    }

    public void undisplayAllItemsLight() {

        // Unlike removeAllItems, this does not check whether the items group exists.
        BranchGroup m_bgDEItems = bgDEItems();
        m_bgDEItems.removeAllChildren();
    }

    /**
     *
     *
     * @param item
     * @return true if the item has a branchgroup among the displayed items
     */
    public boolean isCurrentlyDisplayed(@NotNull RvDEItem item) {
        // Scans the items group and the kinematic groups, but not stations. A call with an
        // argument typed RvDEItem comes here and not to the RvDEElement overload, which ignores
        // kinematic groups.
        RvMutable.Boolean bDisplayed = new RvMutable.Boolean(false);
        Consumer<RvDEItemBranchGroup> whatToDo //
                = //                
                itbg -> {
                    if (!bDisplayed.get() && itbg.getItem() == item) {
                        bDisplayed.set(true);
                    }
                };
        forAllCurrentlyDisplayedItems(whatToDo);
        return bDisplayed.get();
    }

    /**
     *
     * @param whatToDo
     */
    public void forAllCurrentlyDisplayedItems(Consumer<RvDEItemBranchGroup> whatToDo) {
        // The kinematic groups are always scanned from this public entry.
        Group[] itemRootGroupAsArray = new Group[]{bgDEItems()};
        forAllCurrentlyDisplayedItems(itemRootGroupAsArray, /*bScanKinematics*/ true, whatToDo);
    }

    /**
     * Iterate on given groups to find the items and apply the action provided
     * with parameter
     *
     * @param rootGroups
     * @param bScanKinematics : flag to decide explicitly if the operation
     * should be applied on kinematic graphical items
     * @param whatToDo
     */
    private void forAllCurrentlyDisplayedItems(@NotNull Group[] rootGroups, boolean bScanKinematics, Consumer<RvDEItemBranchGroup> whatToDo) {
        // Visits each root group and then, when asked, each kinematic branch that has exactly one
        // child and that child is a TransformGroup.
        for (Group rootGroup : rootGroups) {
            forAllCurrentlyDisplayedItems(rootGroup, whatToDo);
        }

        if (bScanKinematics) {
            for (int k = 0; k < m_bgKinematic.numChildren(); k++) {
                Node child = m_bgKinematic.getChild(k);
                if (child instanceof BranchGroup) {
                    BranchGroup movingGroupBG = (BranchGroup) child;
                    if (movingGroupBG != null
                            && movingGroupBG.numChildren() == 1) {
                        Node movingChild = movingGroupBG.getChild(0);
                        if (movingChild instanceof TransformGroup) {
                            TransformGroup movingGroupTG = (TransformGroup) movingChild;
                            forAllCurrentlyDisplayedItems(movingGroupTG, whatToDo);
                        }
                    }

                }
            }
        }

    }

    /**
     * Only RvDEItemBranchGroup children are passed to the action, so the frustum group and other
     * nodes are skipped. An exception on one child is logged and the loop goes on.
     */
    private void forAllCurrentlyDisplayedItems(Group rootGroup, Consumer<RvDEItemBranchGroup> whatToDo) {
        if (rootGroup == null || whatToDo == null) {
            return;
        }

        //iterates backwards so that the action may detach the current child
        for (int i = rootGroup.numChildren() - 1; i >= 0; i--) {

            try {
                Object child = rootGroup.getChild(i);
                if (child instanceof RvDEItemBranchGroup) {
                    RvDEItemBranchGroup itbg = (RvDEItemBranchGroup) child;
                    whatToDo.accept(itbg);
                }
            } catch (Exception e) {
                Rvlog.logger.error("error in forAllCurrentlyDisplayedItems");
                Rvlog.logger.error(Rvlog.toString(e));
            }
        }
    }

    /**
     * Like the one-argument form, but the caller decides whether kinematic groups are included.
     */
    public void forAllCurrentlyDisplayedItems(Consumer<RvDEItemBranchGroup> whatToDo, boolean bScanKinematics) {
        Group[] itemRootGroupAsArray = new Group[]{bgDEItems()};

        forAllCurrentlyDisplayedItems(itemRootGroupAsArray, bScanKinematics, whatToDo);

    }

    /**
     * Visits only the stations group.
     */
    private void forAllCurrentlyDisplayedStations(Consumer<RvDEItemBranchGroup> whatToDo) {
        if (whatToDo != null) {
            forAllCurrentlyDisplayedItems(bgStations(), whatToDo);
        }
    }

    /**
     *
     * @return number of duplications detached
     */
    public int identifyAndDetachRepDuplicates() {
        // Keeps the first branchgroup seen for each item and detaches every later one. Items are
        // visited backwards, then stations, then kinematic groups. So for item A at children 0 and
        // 3 of the items group, child 3 is kept and child 0 is detached. It returns 0 if there is
        // no items group.
        BranchGroup m_bgDEItems = bgDEItems();
        if (m_bgDEItems == null) {
            return 0;
        }

        Set<RvDEItem> items = new HashSet<>();
        List<RvDEItemBranchGroup> doublons = new ArrayList<>();

        try {
            Consumer<RvDEItemBranchGroup> action //
                    = //
                    bgitem -> {

                        RvDEItem itemOfBg = bgitem.getItem();
                        if (!items.contains(itemOfBg)) {
                            items.add(itemOfBg);
                        } else {
                            doublons.add(bgitem);
                        }
                    };

            forAllCurrentlyDisplayedItems(getRootBranchGroups(), /*bScanKinematics*/ true, action);

        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        if (!RvUtil.isNullOrEmpty(doublons)) {
            Rvlog.logger.error(getCanvas().customName() + " => Found " + doublons.size() + " rep duplications in scenegraph => removing them...");
            for (RvDEItemBranchGroup bg : doublons) {
                bg.detach();
                // The item is read from the branchgroup's user data only to log the detached
                // duplicate.
                RvDEItem item = (RvDEItem) bg.getUserData();
                Rvlog.logger.error(getCanvas().customName() + " => Detaching doublon " + item.name() + " of type " + item.getClass().getSimpleName());
            }
        }
        return doublons.size();
    }

    /**
     *
     * @param bIncludingOctrees
     * @return the bounding box of the displayed items in the data coordinate
     * system, null if not valid
     */
    public RvBoundingBox getCurrentDisplayedItemsBB(boolean bIncludingOctrees) {
        // Unions the boxes of items, stations and kinematic items in the data system, skipping
        // invalid ones. With octrees included, their data-system union is added too. The result is
        // null when nothing valid was found.
        RvBoundingBox boundsInDataSyst = new RvBoundingBox();
        try {
            Consumer<RvDEItemBranchGroup> action //
                    = bgitem -> {
                        RvBoundingBox BBinDataSyst1 = bgitem.getItem().getBoundingBox();
                        if (RvBoundingBox.isValid(BBinDataSyst1)) {
                            boundsInDataSyst.add(BBinDataSyst1);
                        }
                    };
            forAllCurrentlyDisplayedItems(getRootBranchGroups(), /*bScanKinematics*/ true, action);
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        if (bIncludingOctrees) {
            RvBoundingBox BBinDataSyst = getOctreeBoundingBox(true);
            if (RvBoundingBox.isValid(BBinDataSyst)) {
                boundsInDataSyst.add(BBinDataSyst);
            }
        }
        if (!RvBoundingBox.isValid(boundsInDataSyst)) {
            return null;
        }
        return boundsInDataSyst;
    }

    /**
     * Scans only the items group, in child order, and returns the first item whose overlay is hit
     * at the pixel. Stations and kinematic items are never picked here.
     */
    public RvDEItem getFirstFoundOverlayPickedItem(int pixelPosX, int pixelPosY) {

        BranchGroup rootBG = getRootBranchGroup(DisplayedElementType.ITEM);
        if (rootBG == null) {
            return null;
        }

        for (int i = 0; i < rootBG.numChildren(); i++) {

            try {
                Node child = rootBG.getChild(i);
                if (!(child instanceof RvDEItemBranchGroup)) {
                    continue;
                }

                RvDEItem item = (RvDEItem) child.getUserData();
                if (!item.selectOverlay(pixelPosX, pixelPosY, getCanvas())) {
                    continue;
                }

                return item;
            } catch (Exception e) {
                Rvlog.logger.error(Rvlog.toString(e));
            }

        }

        return null;
    }

    /**
     * Maps each item under rootGroup that passes the predicate to its first branchgroup in child
     * order. Every later branchgroup for the same item is detached as a side effect.
     */
    private synchronized Map<RvDEItem, RvDEItemBranchGroup> getCurrentlyDisplayedBranchGroups____(@NotNull Group rootGroup, Predicate<RvDEItem> predicate) {

        Map<RvDEItem, RvDEItemBranchGroup> listCurrentlyDisplayedItems = new HashMap<>();
        List<RvDEItemBranchGroup> doublons = new ArrayList<>();

        for (int i = 0; i < rootGroup.numChildren(); i++) {

            try {
                Node child = rootGroup.getChild(i);
                if (child instanceof RvDEItemBranchGroup) {
                    RvDEItem item = (RvDEItem) child.getUserData();

                    if (predicate == null || predicate.test(item)) {
                        if (!listCurrentlyDisplayedItems.containsKey(item)) {
                            listCurrentlyDisplayedItems.put(item, (RvDEItemBranchGroup) child);
                        } else {
                            doublons.add((RvDEItemBranchGroup) child);
                        }
                    }
                }
            } catch (Exception e) {
                Rvlog.logger.error("error in getCurrentlyDisplayedBranchGroups");
                Rvlog.logger.error(Rvlog.toString(e));
            }
        }
        if (!RvUtil.isNullOrEmpty(doublons)) {
            Rvlog.logger.debug("getCurrentlyDisplayedBranchGroups : we found " + doublons.size() + " doublons => we remove them..............");
            for (RvDEItemBranchGroup doublon : doublons) {
                doublon.detach();
            }
            return listCurrentlyDisplayedItems;
        }

        return listCurrentlyDisplayedItems;

    }

    /**
     * Searches only the root for the item's type, in child order, and returns the first
     * branchgroup whose user data is the item. Kinematic groups are not searched.
     */
    private RvDEItemBranchGroup getCurrentBranchGroup(RvDEItem item) {

        if (item == null) {
            return null;
        }

        BranchGroup rootBG = getRootBranchGroup(item);
        if (rootBG == null) {
            return null;
        }

        for (int i = 0; i < rootBG.numChildren(); i++) {

            try {
                Node child = rootBG.getChild(i);
                if (child instanceof RvDEItemBranchGroup) {

                    if ((RvDEItem) child.getUserData() == item) {
                        return (RvDEItemBranchGroup) child;
                    }
                }
            } catch (Exception e) {
                Rvlog.logger.error("error in getCurrentBranchGroup");
                Rvlog.logger.error(Rvlog.toString(e));
            }
        }
        return null;
    }

    /**
     *
     * @param predicate (admitting null value)
     * @return
     */
    @NotNull
    private Map<RvDEItem, RvDEItemBranchGroup> getCurrentlyDisplayedBranchGroups(Predicate<RvDEItem> predicate) {
        // Merges the maps of the items and stations groups. If an item appears in both, the
        // stations entry replaces the items entry. Duplicates in each group are detached while the
        // maps are built.
        Map<RvDEItem, RvDEItemBranchGroup> currentlyDisplayedElems = new HashMap<>();
        try {

            Group[] rootBranchGroups = getRootBranchGroups();
            for (Group parentBG : rootBranchGroups) {
                Map<RvDEItem, RvDEItemBranchGroup> currentlyDisplayedElemsThisGroup = getCurrentlyDisplayedBranchGroups____(parentBG, predicate);
                if (currentlyDisplayedElemsThisGroup != null) {
                    currentlyDisplayedElems.putAll(currentlyDisplayedElemsThisGroup);
                }
            }

        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        return currentlyDisplayedElems;
    }
}
