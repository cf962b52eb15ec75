/*
 * Keeps a tree of group nodes that mirrors the parent/child links of a DE's item groups, alongside
 * two maps that index every group and every item by id, and an optional octree. The public load
 * reads persisted group and item records, registers the groups and links each non-system group to
 * its father, places the items, and then the private load rebuilds the node tree from the
 * registered groups. Item and DE events are turned into RvGroupStructureEvent objects and passed
 * to the listeners held by the current project manager. Create, move, color and transparency
 * operations change both the node tree and the group links, then fire events. onIdChanged and
 * recalculateInnerFields keep the maps in step with the groups and items.
 */
package app.group;

import algo.octree.RvModel3DOctree;

import app.IPayload;
import app.RvNode;
import app.appstate.RvAppState;
import app.de.RvDE;
import app.de.RvDEEvent;
import app.de.RvDEListener;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemListener;
import app.project.RvProject;
import app.project.RvProjectManager;

import event.RvContextMenuEvent;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Stream;

import properties.IProperty;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import tasks.RvTask;

import util.RvSystemDef;
import util.components.popup.IRvMenuItem;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;

/**
 * Besides holding the structure, the class listens to item and DE events and serves as a
 * tree-table component whose name, properties and menus come from the related project.
 */
public class RvGroupStructure extends Observable implements IPayload, RvDEItemListener, RvDEListener,
        IRvTreeTableComponent {

    /**
     * Passed to the octree constructor as its second argument. It is public, static and mutable,
     * so a change only affects octrees created afterwards.
     */
    public static float model3DOctreeTinySize = 0.5f;
    public static int distanceThresholdTinySize_DEPRECATED = 5;
    /**
     * Half the side of the default octree cube. With 50000 the box spans -50000 to 50000 on each
     * axis.
     */
    public static int octreeRootHalfSize = 50000;

    /**
     * Stays null unless the constructor is asked for an octree, and every octree use checks for
     * null first.
     */
    private RvModel3DOctree m_octree;
    public RvModel3DOctree getModel3DOctree() {
        return m_octree;
    }

    /**
     * emptyMe replaces this set with a new one, so a set obtained earlier from the getter no
     * longer belongs to the structure.
     */
    private RvMetadataSet m_metadataSet = new RvMetadataSet();
    public RvMetadataSet getMetadataSet() {
        return m_metadataSet;
    }

    private String filename;
    public String filename() {
        return filename;
    }

    /** Root of the tree. Holds no item group */
    private RvGroupStructureNode root;
    /**
     * The root node is created by the constructor. It is only re-created by the private load, and
     * only if it is null.
     */
    public RvGroupStructureNode root() {
        return root;
    }

    /** Hashmap that contains EVERY item group. */
    private final Map<Integer, RvDEItemGroup> m_groupManager = new ConcurrentHashMap<Integer, RvDEItemGroup>();

    /**
     * Keyed like the group map, by the item id narrowed to int. It is filled by
     * processAddItemAsIs_inDEItemGroup_DUM and by recalculateInnerFields.
     */
    private final Map<Integer, RvDEItem> m_itemManager = new ConcurrentHashMap<>();

    /** group tree management */
    public void forAllGroups(Consumer<RvDEItemGroup> whatToDo) {
        // Does nothing if the map is empty or the consumer is null. ConcurrentHashMap views are
        // weakly consistent, so groups added or removed during the loop do not throw
        // ConcurrentModificationException.
        if (m_groupManager.size() != 0 && whatToDo != null) {
            for (RvDEItemGroup group : m_groupManager.values()) {
                whatToDo.accept(group);
            }
        }
    }

    /** item list management */
    public void forAllItems(Consumer<RvDEItem> whatToDo) {
        // Same guard and iteration rules as forAllGroups, applied to the item map.
        if (m_itemManager.size() != 0 && whatToDo != null) {
            for (RvDEItem item : m_itemManager.values()) {
                whatToDo.accept(item);
            }
        }
    }

    private final RvDE m_DE;
    public RvDE getDE() {
        return m_DE;
    }
    /**
     * Returns null when the structure has no DE.
     */
    public RvProject getRelatedProject() {
        return m_DE != null ? m_DE.getRelatedProject() : null;
    }

    // ====================================================
    // STRUCTURE METHODS
    // ====================================================
    public RvGroupStructure(boolean bCreateModelOctree, RvDE theDE) {
        // m_DE has to be assigned before the octree is built, because getRelatedProject reads it
        // to supply the octree's project.
        this.m_DE = theDE;
        root = new RvGroupStructureNode(this);
        m_octree = null;

        if (bCreateModelOctree) {
            // The box is grown from two opposite corners, which gives a cube centred on the
            // origin.
            RvBoundingBox BBdefault = new RvBoundingBox();
            BBdefault.add(-octreeRootHalfSize, -octreeRootHalfSize, -octreeRootHalfSize);
            BBdefault.add(octreeRootHalfSize, octreeRootHalfSize, octreeRootHalfSize);
            m_octree = new RvModel3DOctree(BBdefault, model3DOctreeTinySize, getRelatedProject());
        }

        // The root is marked as holding no item group. Code that walks the tree relies on this to
        // tell the root apart from real group nodes.
        root.setGroup(null);
    }

    /**
     * Empties the tree and both maps and starts a fresh metadata set. The octree is left as it is.
     */
    public void emptyMe() {
        if (root != null) {
            root.setEmptyGroup_DUM();
            root.removeAll(true, true);
        }

        m_metadataSet = new RvMetadataSet();
        m_itemManager.clear();
        m_groupManager.clear();
    }

    public int nbGroups() {
        return m_groupManager.size();
    }

    /**
     * Returns 0 only if the map is null, which cannot happen because the field is final and
     * initialised.
     */
    public int nbItems() {
        if (m_itemManager != null) {
            return m_itemManager.size();
        }
        return 0;
    }

    // ====================================================
    // Group / Item MANIPULATION METHODS
    // ====================================================

    public RvDEItemGroup getItemGroupById(long id) {
        // Ids 0 and -1 mean "no group", and the lookup returns null for them without reading the
        // map. For example, an item whose group id is 0 falls back to the default group in load.
        if (id == 0 || id == -1) {
            return null;
        }
        return m_groupManager.get((int)id);
    }

    /**
     * Returns null when the id is 0 or -1, is unknown, or its group has no node attached yet.
     */
    public RvGroupStructureNode getGroupNodeById(long groupid) {

        RvDEItemGroup group = getItemGroupById(groupid);
        return group == null ? null : group.getGroupStructureNode();
    }

    @Deprecated
    public RvGroupStructureNode getFirstGroupNodeByName(String groupname, Boolean isSystemGroup) {

        // Le deuxième booléen se justifie par le fait qu'on peut avoir un groupe qui s'appelle "My objects" 
        // et un first enfant avec "My objects"
        RvGroupStructureNode node = root.getFirstChildByName(groupname, isSystemGroup);

        return node;
    }

    @Deprecated
    public RvGroupStructureNode getFirstGroupNodeBySystemId(RvSystemDef.SystemGroup systemGroup) {
        // Delegates to the int overload with the enum's id.
        return getFirstGroupNodeBySystemId(systemGroup.id());
    }

    @Deprecated
    public RvGroupStructureNode getFirstGroupNodeBySystemId(int systemGroupId) {

        // Searches from the root, so the first matching node in the root's traversal order is
        // returned.
        RvGroupStructureNode node = root.getFirstChildBySystemGroupId(systemGroupId);

        return node;
    }

    // builds the group structure from the loaded group nodes and items
    public RvConfigurationManager load(List<RvConfigurationManager> groupNodes, List<RvDEItem> itemLst,
            RvDEItemGroup root_group_MY_OBJECTS, RvSystemDef.SystemGroup[] systemGroups, int activeGroupId) {

        // index the group nodes by group id, to find the father of each group
        Map<Integer, RvConfigurationManager> mapGroupNodes = new HashMap<Integer, RvConfigurationManager>();
        // Indexes the records by group id so a child's FATHERID can be resolved to its father's
        // record. Records with no "GROUP" are skipped, and if two records share an id the later
        // one wins.
        RvConfigurationManager grpinfo;
        if (groupNodes != null) {
            for (Iterator<RvConfigurationManager> iterator = groupNodes.iterator(); iterator.hasNext();) {
                grpinfo = iterator.next();
                RvDEItemGroup group = (RvDEItemGroup) grpinfo.getConfigurationItem("GROUP");
                if (group == null)
                    continue;
                mapGroupNodes.put((int) group.id(), grpinfo);
            }
        }

        // associate the created or recovered from db system groupId with the static system group info
        List<Boolean> systemGroupFoundStatus = new ArrayList<Boolean>();
        // Holds one flag per entry of systemGroups, in the same order, so index ctr in the loop
        // below refers to the same system group.
        for (RvSystemDef.SystemGroup gp : systemGroups) {
            systemGroupFoundStatus.add(false);
        }

        List<RvConfigurationManager> groupNodesNonSysteme = new ArrayList<RvConfigurationManager>();
        List<RvConfigurationManager> groupNodesSysteme = new ArrayList<RvConfigurationManager>();

        List<RvConfigurationManager> groupNodesAvecLesNodesSysteme = new ArrayList<RvConfigurationManager>();
        // root_group_MY_OBJECTS must not be null. Its id is the father used for top-level groups,
        // and that group itself is never given a father.
        int defaultGroupId = (int) root_group_MY_OBJECTS.id();

        // pour gérer l'id des groupes qui vont être créés
        int currMaxId_degroup = -1;

        // Sorts the valid records into system and non-system lists while tracking the highest
        // group id seen.
        if (groupNodes != null) {

            for (RvConfigurationManager grpnode : groupNodes) {

                grpinfo = grpnode;

                RvDEItemGroup group = (RvDEItemGroup) grpinfo.getConfigurationItem("GROUP");
                if (group == null) {
                    Rvlog.logger.error("[LOAD GROUP STRUCTURE] group info seems to be invalid !");
                    continue;
                }

                // The highest group id across all valid records, returned to the caller. For ids
                // 3, 7 and 5 it ends at 7, and it stays -1 when there are no records.
                if (group.id() > currMaxId_degroup) {
                    currMaxId_degroup = (int) group.id();
                }

                // A system group is matched to the static definitions by system group id. On a
                // match it takes that definition's capabilities and its name, replacing the stored
                // name. A system group with no match is still kept, under its stored name.
                if (group.isSystemGroup()) {
                    int ctr = 0;
                    for (RvSystemDef.SystemGroup gp : systemGroups) {
                        if (group.getSystemGroupId() == gp.id()) {
                            systemGroupFoundStatus.set(ctr, true);

                            RvConfigurationManager capabilities = RvSystemDef.getSystemGroupCapabilities(gp);
                            group.setMyCapability(capabilities, false);

                            group.setName(gp.groupName(), false);

                            break;
                        }
                        ctr++;
                    }
                    groupNodesSysteme.add(grpnode);
                } else {
                    groupNodesNonSysteme.add(grpnode);
                }
            }

            Rvlog.logger.info("[LOAD GROUP STRUCTURE] looped on {} groupNodes, found {} system-Groups and {} nonsystem-Groups",
                    groupNodes.size(), groupNodesSysteme.size(), groupNodesNonSysteme.size());

            // Non-system records come first, then system records.
            groupNodesAvecLesNodesSysteme.addAll(groupNodesNonSysteme);
            groupNodesAvecLesNodesSysteme.addAll(groupNodesSysteme);
            long starttime = System.currentTimeMillis();
            // process non-system groups : register them and link them to their father
            for (RvConfigurationManager grpNode : groupNodesNonSysteme) {

                grpinfo = grpNode;

                RvDEItemGroup group = (RvDEItemGroup) grpinfo.getConfigurationItem("GROUP");

                if (group != null) {
                    // The group is registered before the father check, so the default group and
                    // any group whose father cannot be found are still in the map.
                    m_groupManager.put((int) group.id(), group);
                } else {
                    Rvlog.logger.error("[LOAD GROUP STRUCTURE] null group while looping through non-system groups !");
                    continue;
                }

                // FATHERID must be present as an Integer. Unboxing a missing value would throw a
                // NullPointerException.
                int fatherId = (Integer) grpinfo.getConfigurationItem("FATHERID");
                if (group.id() == defaultGroupId) // ce groupe est le groupe racine : on n'a pas besoin de lui chercher un father
                    continue;

                // A father id of 0 means top level. Such a group goes under the default group, so
                // the loaded tree has a single top for non-system groups.
                if (fatherId == 0) {
                    fatherId = defaultGroupId;
                }

                // If the father id matches no loaded record, the group is left without a father
                // link and no error is logged.
                RvConfigurationManager mgr2 = mapGroupNodes.get(fatherId);
                if (mgr2 != null) {

                    RvDEItemGroup monPere = (RvDEItemGroup) mgr2.getConfigurationItem("GROUP");
                    if (monPere != null) {
                        monPere.addChild(group, false);
                    } else {
                        Rvlog.logger.error("[LOAD GROUP STRUCTURE] get a null father group on " + mgr2.toString());
                    }
                }
            }

            Rvlog.logger.info("[LOAD GROUP STRUCTURE] looped on {} non-system groups in {} millisec", groupNodesNonSysteme.size(),
                    System.currentTimeMillis() - starttime);

            // System groups are only registered here and never linked to a father. The private
            // load hangs them directly under the root.
            for (RvConfigurationManager groupNodeInfo : groupNodesSysteme) {
                RvDEItemGroup group = (RvDEItemGroup) groupNodeInfo.getConfigurationItem("GROUP");
                if (group != null) {
                    m_groupManager.put((int) group.id(), group);
                } else {
                    Rvlog.logger.error("[LOAD GROUP STRUCTURE] null group while looping through system groups !");
                }
            }

            Rvlog.logger.info("[LOAD GROUP STRUCTURE] looped on {} system groups", groupNodesSysteme.size());
        }

        // The highest item id seen, tracked the same way as currMaxId_degroup and -1 when the list
        // is empty.
        int currMaxId_deitem = -1;

        if (!RvUtil.isNullOrEmpty(itemLst)) {

            for (RvDEItem item : itemLst) {

                if (item == null) {
                    Rvlog.logger.fatal("null item while looping through itemlist !");
                    continue;
                }

                if (item.id() > currMaxId_deitem) {
                    currMaxId_deitem = (int) item.id();
                }

                // All groups are registered by now, so this lookup works. An item whose group id
                // is 0, -1 or unknown goes to the default group.
                RvDEItemGroup grp = getItemGroupById(item.getItemGroupId());
                if (grp == null) {
                    grp = root_group_MY_OBJECTS;
                }

                processAddItemAsIs_inDEItemGroup_DUM(item, grp);
            }
            
            Rvlog.logger.info("[LOAD GROUP STRUCTURE] looped on {} items", itemLst.size());
        } else {
            Rvlog.logger.info("[LOAD GROUP STRUCTURE] no item in record list");
        }

        // Builds one node per registered group and rebuilds the tree. With true, system groups are
        // attached under the root after all non-system groups.
        List<RvGroupStructureNode> allTheGsNodes = load(m_groupManager.values(), true);
        
        // property to return

        RvConfigurationManager resultMgr = new RvConfigurationManager();

        // The caller reads these three keys to continue id allocation and to reach the new nodes.
        // "allTheGsNodes" is null when no group was registered.
        resultMgr.setConfigurationItem("currMaxId_deitem", currMaxId_deitem);
        resultMgr.setConfigurationItem("currMaxId_degroup", currMaxId_degroup);
        resultMgr.setConfigurationItem("allTheGsNodes", allTheGsNodes);
   
        return resultMgr;
    }

    // load the group structure from an already existing collection of initialized group objects
    private List<RvGroupStructureNode> load(Collection<RvDEItemGroup> groups, boolean bManageSystemGroups) {

        // Create tree root if it does not exist yet
        if (root == null) {
            // The first load creates the root. Later loads clear the existing root, so no nodes
            // from earlier remain.
            root = new RvGroupStructureNode(this);
            root.setGroup(null);
        } else {
            root.setEmptyGroup_DUM();
            root.removeAll(true, true);
        }

        // With no groups the method returns null, not an empty list, and the tree stays empty.
        if (RvUtil.isNullOrEmpty(groups))
            return null;

        // create nodes objects
        List<RvGroupStructureNode> gsnodes = new ArrayList<RvGroupStructureNode>();

        // Maps node id to node so a group's father node can be found. The lookup below uses
        // fatherGroup.id() as the key, so it relies on a node's id matching its group's id.
        RvConfigurationManager gsNodeManager = new RvConfigurationManager();

        // create the ordered lists of groupNodes
        for (RvDEItemGroup group : groups) {

            // Nodes are created in the collection's iteration order. For ConcurrentHashMap values
            // this is hash order, not the order the records were loaded.
            RvGroupStructureNode groupNode = new RvGroupStructureNode(this);
            groupNode.setGroup(group);
            gsnodes.add(groupNode);

            gsNodeManager.setConfigurationItem(groupNode.id(), groupNode);
        }

        // Process normal (non-system) group attachment
        for (RvGroupStructureNode groupNode : gsnodes) {
            RvDEItemGroup grp = groupNode.getItemGroup();

            if (grp == null) {
                Rvlog.logger.fatal("GroupStructure.load: got a null non-system Group !");
                continue;
            }

            // When system groups are managed here they are skipped in this pass and attached in
            // the next one.
            if (bManageSystemGroups && grp.isSystemGroup()) {
                continue;
            }

            // A group with no parent group is attached under the root.
            RvDEItemGroup fatherGroup = grp.getParent();
            RvGroupStructureNode fatherGroupNode = fatherGroup != null ? (RvGroupStructureNode) gsNodeManager
                    .getConfigurationItem(fatherGroup.id()) : root();

            // appended after the existing children
            int thisPosition = 0;

            // Appending at the current child count keeps the siblings in the order they were
            // visited.
            if (fatherGroupNode.children() != null) {
                thisPosition = fatherGroupNode.children().size();
            }

            fatherGroupNode.insertChild(thisPosition, groupNode);
        }

        // process system groups attachment
        if (bManageSystemGroups) {
            // System groups are added after all other attachments, so they come last among the
            // root's children.
            for (RvGroupStructureNode groupNode : gsnodes) {
                RvDEItemGroup grp = groupNode.getItemGroup();
                if (grp == null) {
                    Rvlog.logger.fatal("GroupStructure.load: got a null system Group !");
                    continue;
                }

                if (grp.isSystemGroup()) {
                    root.addChild(groupNode);
                }
            }
        }

        // set empty group to be sure no code use root as a group
        root.setEmptyGroup_DUM();

        // Returns the nodes in creation order, including any node skipped for having a null group.
        return gsnodes;
    }

    /**
     * Moves the item from its old key to its current id. With a null item the old entry is just
     * removed.
     */
    public void onIdChanged(RvDEItem item, int previousId) {
        m_itemManager.remove(previousId);
        if (item != null) {
            m_itemManager.put((int) item.id(), item);
        }
    }

    /**
     * The same re-keying as the item overload, applied to the group map.
     */
    public void onIdChanged(RvDEItemGroup group, int previousId) {
        m_groupManager.remove(previousId);
        if (group != null) {
            m_groupManager.put((int) group.id(), group);
        }
    }

    /**
     * Synchronized so two rebuilds cannot interleave. Both maps are cleared first, so during the
     * walk they hold only the groups and items visited so far.
     */
    public synchronized void recalculateInnerFields() {

        m_itemManager.clear();
        m_groupManager.clear();

        if (root != null) {
            root.forAllGroupsRecursiveIncludingMe((grp) -> {

                // Each group is registered, then its items, and then calculateInnerFields runs for
                // that group, all inside the same visit.
                m_groupManager.put((int) grp.id(), grp);
                grp.forAllItems((item) -> {
                    m_itemManager.put((int) item.id(), item);
                });
                grp.calculateInnerFields();
            });
        }
    }

    /**
     * Passes the current item values to the octree reset. It does nothing when no octree was
     * created.
     */
    public void resetHardModelOctree() {
        if (m_octree != null)
            m_octree.reset_keepStructureAsIs(m_itemManager.values());
    }

    /**
     * Scans every item linearly and returns a new list, which is empty when no item has that class
     * id.
     */
    public List<RvDEItem> getItemsOfType(int classId) {
        List<RvDEItem> itemsThisType = new ArrayList<>();
        for (Map.Entry<Integer, RvDEItem> entry : m_itemManager.entrySet()) {
            RvDEItem item = entry.getValue();
            if (item.classId() == classId) {
                itemsThisType.add(item);
            }
        }
        return itemsThisType;
    }

    /**
     * Returns the map's live values view. It reflects later additions, and removing through it
     * removes entries from the map.
     */
    public Collection<RvDEItem> getItemsCollection_() {
        Collection<RvDEItem> values = m_itemManager.values();
        return values;
    }

    public Collection<RvDEItemGroup> getGroupsCollection_() {
        return m_groupManager.values();
    }

    /**
     * The key is the int id, matching how items are stored.
     */
    public RvDEItem getItem(int id) {
        return m_itemManager.get(id);
    }

    /**
     * Null arguments are ignored. The item is linked to the group before it is registered, and an
     * item with an id already in the map replaces the earlier entry.
     */
    public void processAddItemAsIs_inDEItemGroup_DUM(RvDEItem item, RvDEItemGroup group) {
        if (item == null || group == null) {
            return;
        }

        group.linkItemToGroup_DUM(item);

        m_itemManager.put((int) item.id(), item);
    }

    /**
     * Inserts the new node before the father's first system-group child, so user groups stay above
     * system groups. For children [A, B, Sys1, Sys2] the position is 2. A child with no group is
     * logged and counted as a non-system child. With no father node, the new node is returned
     * detached.
     */
    static public RvGroupStructureNode createGroupStructureNode(RvDEItemGroup thisGroup, RvGroupStructureNode fatherGroupNode,
            RvGroupStructure structure) {
        // add to nodes structure
        RvGroupStructureNode gsNode = new RvGroupStructureNode(structure);
        gsNode.setGroup(thisGroup);

        if (fatherGroupNode != null) {

            // Le nouveau groupe est mis toujours avant les groupes systèmes
            int thisPosition = 0;

            if (fatherGroupNode.children() != null) {
                for (RvGroupStructureNode child : fatherGroupNode.children()) {
                    RvDEItemGroup childGroup = child.getItemGroup();

                    if (childGroup == null) {
                        Rvlog.logger.error("Fatal error : child has no group !");
                    } else if (child.getItemGroup().isSystemGroup()) {
                        break;
                    }
                    thisPosition++;
                }
            }

            fatherGroupNode.insertChild(thisPosition, gsNode);
        }

        return gsNode;
    }

    /**
     * The group is linked under the father's group only when the father node holds one. A group
     * added under the root, which holds no group, has no parent group, yet its node still goes
     * under the root. The group is registered in the map before its node is built.
     */
    public RvGroupStructureNode processAddGroup(RvDEItemGroup thisGroup, RvGroupStructureNode fatherGroupNode) {

        if (thisGroup == null) {
            return null;
        }

        if (fatherGroupNode != null) {
            if (fatherGroupNode.getItemGroup() != null) {
                RvDEItemGroup father = fatherGroupNode.getItemGroup();
                father.addChild(thisGroup);
            }
        }

        m_groupManager.put((int)thisGroup.id(), thisGroup);

        RvGroupStructureNode gsNode = createGroupStructureNode(thisGroup, fatherGroupNode, this);

        return gsNode;
    }

    @Override
    public void onEventItem(RvDEItemEvent e) {

        switch (e.type()) {
            case NAME_MODIFIED:
            case METADATA_SET_MODIFIED: {
                if (e.item() == null)
                    return;

                if (!RvProjectManager.belongToTheSameProject(e.item(), this))
                    return;

                // An item with no group gives a null node, and for ITEM_MODIFIED the typed
                // fireEvent then drops the event.
                RvGroupStructureNode groupnode = e.item().getGroup() != null ? e.item().getGroup().getGroupStructureNode()
                        : null;

                // afin de mettre à jour les propriétés gérés par le groupe
                fireEvent(RvDEItemEvent.Type.ITEM_MODIFIED, groupnode, false, e.item());
                break;
            }

            case ITEM_GROUP_MODIFIED: {

                RvDEItem item = e.item();
                if (item == null)
                    return;

                if (!RvProjectManager.belongToTheSameProject(e.item(), this))
                    return;

                // The previous group id defaults to 0, which getGroupNodeById maps to null, so the
                // move is reported as ITEM_ADDED.
                long previousItemGroupId = 0;

                // Only a Long is read. An Integer in userData fails the instanceof check and is
                // treated like 0.
                if (e.userData() instanceof Long) {
                    try {
                        previousItemGroupId = (long) e.userData();
                    } catch (Exception e1) {
                        Rvlog.logger.error("error in onEventItem");
                        Rvlog.logger.error(Rvlog.toString(e1));
                    }
                }

                RvGroupStructureNode newNode = item.getGroup() != null ? item.getGroup().getGroupStructureNode() : null;

                if (newNode == null)
                    return;

                // on a changé de groupe, le groupe d'avant doit donc gérer sa mise à jour
                RvGroupStructureNode previousNode = getGroupNodeById(previousItemGroupId);

                // With a known previous node, ITEM_MOVED is fired on that old node so it can
                // update itself. Otherwise ITEM_ADDED is fired on the new node.
                if (previousNode != null) {
                    fireEvent(RvDEItemEvent.Type.ITEM_MOVED, previousNode, false, item);
                }

                else {
                    fireEvent(RvDEItemEvent.Type.ITEM_ADDED, newNode, false, item);
                }

                break;
            }

            case STRUCTURE_MODIFIED:
            case VERTEX_INSERTED:
            case VERTEX_REMOVED:
            case MATRIX_MODIFIED: {

                if (e.item() == null)
                    return;

                if (!RvProjectManager.belongToTheSameProject(e.item(), this))
                    return;

                // Geometry and structure changes are reported as ITEM_MODIFIED on the item's group
                // node. The typed fireEvent then checks that the item is one of that node's
                // related items.
                RvDEItemGroup group = e.item().getGroup();
                if (group != null) {
                    RvGroupStructureNode groupnode = group.getGroupStructureNode();

                    if (groupnode != null) {
                        fireEvent(RvDEItemEvent.Type.ITEM_MODIFIED, groupnode, false, e.item());
                    }
                }

                break;
            }

            default:
                break;
        }
    }

    @Override
    public void activeGroupModified(RvDEEvent e) {

        // Fires GROUP_ACTIVE_MODIFIED on the node of the DE's active group. Nothing is fired if
        // there is no active group, if it has no node, or if the DE belongs to another project.
        RvDE de = e.de();

        if (!RvProjectManager.belongToTheSameProject(de, this)) {
            return;
        }

        RvGroupStructureNode groupnode = null;
        if (de.getActiveGroup(false) != null) {
            groupnode = de.getActiveGroup(false).getGroupStructureNode();
        }

        if (groupnode == null) {
            return;
        }

        fireEvent(RvDEItemEvent.Type.GROUP_ACTIVE_MODIFIED, groupnode, false);
    }

    @Deprecated
    public void fireEvent(@NotNull RvDEItemEvent.Type typeEvent, RvGroupStructureNode groupnode, boolean bLightOperation) {
        fireEvent(typeEvent, groupnode, bLightOperation, null);
    }

    @Deprecated
    public void fireEvent(@NotNull RvDEItemEvent.Type typeEvent, RvGroupStructureNode groupnode, boolean bLightOperation,
            Object userData) {
        // Each type builds its event with the data it needs. A type with no case here leaves event
        // null, so nothing is fired.
        RvGroupStructureEvent event = null;
        switch (typeEvent) {

            case STRUCTURE_MODIFIED: {
                // A null node is replaced by the root, so a STRUCTURE_MODIFIED event always
                // carries a node.
                RvGroupStructureNode gsnodeSafe = groupnode != null ? groupnode : root();
                event = new RvGroupStructureEvent(typeEvent).setNode(gsnodeSafe);
                break;
            }

            case ITEM_ADDED:
            case ITEM_REMOVED:
            case ITEM_MOVED: {
                if (!(userData instanceof RvDEItem))
                    return; // item est un attribut indispensable à cet event-ci
                event = new RvGroupStructureEvent(typeEvent).setNode(groupnode).setItem((RvDEItem) userData);
                break;
            }

            case ITEM_MODIFIED:
                // The pattern binds item only when userData is an RvDEItem, which also rules out
                // null.
                if (!(userData instanceof RvDEItem item))
                    return; // item est un attribut indispensable à cet event-ci
                // Fires only if the node lists the item among its related items. For example, an
                // item reported on a node it has already left produces no event.
                if (groupnode == null || groupnode.relatedItems() == null || !groupnode.relatedItems().contains(item))
                    return; // cet item n'appartient pas à ce groupe, on ne va rien faire

                event = new RvGroupStructureEvent(typeEvent).setNode(groupnode).setItem(item);
                break;

            case GROUP_ADDED:
            case GROUP_REMOVED:
            case GROUP_SELECTION_MODIFIED:
            case GROUP_ACTIVE_MODIFIED:
            case GROUP_DRAWN_MODIFIED:
                event = new RvGroupStructureEvent(typeEvent).setNode(groupnode);
                break;

            case GROUP_MODIFIED:
            case GROUP_MODIFIED_LIGHT:
                // Only these two types carry the bLightOperation flag into the event.
                event = new RvGroupStructureEvent(typeEvent, bLightOperation).setNode(groupnode);
                break;

            case GROUPS_MODIFIED:
            case GROUP_COLOR_MODIFIED: {

                List<RvDEItemGroup> concernedGroups = null;
                try {
                    // The cast only checks that the value is a List. Anything else throws
                    // ClassCastException, which is logged, and the event is then built with null
                    // groups. A null userData gives null groups without an exception.
                    concernedGroups = (List<RvDEItemGroup>) userData;
                } catch (Exception e) {
                    Rvlog.logger.error("error in fireEvent");
                    Rvlog.logger.error(Rvlog.toString(e));
                }
                event = new RvGroupStructureEvent(typeEvent).setConcernedGroups(concernedGroups);
                break;
            }

            case GROUPS_REMOVED: {

                event = new RvGroupStructureEvent(typeEvent).setConcernedGroups((List<RvDEItemGroup>) userData);
                break;
            }

            case STRUCTURE_RESET: {

                // A reset always targets the whole tree, whatever node is passed.
                RvGroupStructureNode gsnodeSafe = root();
                event = new RvGroupStructureEvent(typeEvent).setNode(gsnodeSafe);
                break;
            }

            default:
                break;

        }

        if (event != null)
            fireEvent(event);
    }

    public void fireEvent(RvGroupStructureEvent event) {

        if (event == null)
            return;

        // The listeners come from the current project manager, not from this structure's project.
        List<RvGroupStructureListener> listeners = RvProjectManager.getCurrent().getGroupStructureListeners();
        if (RvUtil.isNullOrEmpty(listeners))
            return;

        // Each listener is called inside its own try, so one that throws is logged and the rest
        // are still notified.
        for (RvGroupStructureListener listener : listeners) {
            try {
                listener.onEventGroup(event);
            } catch (Exception e) {
                Rvlog.logger.error("error in fireEvent when firing on a {}", listener.getClass().getSimpleName());
                Rvlog.logger.error(Rvlog.toString(e));
            }
        }
    }

    /**
     * Walks down from the root. At each level it moves to the first child that every given node
     * belongs to, and it stops at a leaf or when no child qualifies. For nodes under A/B and A/C
     * it goes from the root to A, then finds that neither B nor C holds both, and returns A.
     */
    public RvGroupStructureNode getCommonAncestor(List<RvGroupStructureNode> groupNodes) {

        if (RvUtil.isNullOrEmpty(groupNodes)) {
            return null;
        }

        RvGroupStructureNode commonAncestor = root;

        boolean bDone = false;
        while (!bDone) {
            if (RvUtil.isNullOrEmpty(commonAncestor.children())) {
                return commonAncestor;
            }

            RvGroupStructureNode commonChild = null;
            for (RvGroupStructureNode child : commonAncestor.children()) {
                commonChild = child;

                for (RvGroupStructureNode gsnode : groupNodes) {
                    if (gsnode.belongsTo(commonChild))
                        continue;

                    commonChild = null;
                    break;
                }

                if (commonChild != null)
                    break;
            }

            if (commonChild == null) {
                return commonAncestor;
            }

            commonAncestor = commonChild;
        }

        return commonAncestor;
    }

    public String parseStructure() {
        // Returns null without a root. Otherwise it returns a header line followed by the root's
        // own dump.
        if (root() == null) {
            return null;
        }

        String str = "STRUCTURE DU RvGroupStructure : \n";
        str += root().parseStructure(null, 0);

        return str;
    }

    /**
     * Builds the configuration for the overload below. A normal group (system id 0) goes under the
     * node for fatherId when that node exists and holds a group, and otherwise under the root. A
     * system group always goes under the root with a null father group.
     */
    public RvGroupStructureNode createGroupStructureNode(String groupName, int systemGroupId, long fatherId, Color col) {

        RvConfigurationManager mgr = new RvConfigurationManager();

        mgr.setConfigurationItem("NAME", groupName);
        mgr.setConfigurationItem("SYSTEMGROUPID", systemGroupId);

        if (col != null) {
            mgr.setConfigurationItem("COLOR", col);
        }

        // getDE() must not be null here.
        RvDEItemGroup fatherToConsider = getDE().getDefaultGroup();
        RvGroupStructureNode fatherNodeToConsider = root();

        if (systemGroupId == 0) // group "normal"
        {
            RvGroupStructureNode fatherNode = getGroupNodeById(fatherId);
            if (fatherNode != null && fatherNode.getItemGroup() != null) {
                fatherNodeToConsider = fatherNode;
                fatherToConsider = fatherNode.getItemGroup();
            }
        }

        else {
            fatherToConsider = null; // system groups have no father group
        }
        mgr.setConfigurationItem("FATHER NODE", fatherNodeToConsider);
        mgr.setConfigurationItem("FATHER", fatherToConsider);
        mgr.setConfigurationItem("TYPE CREATION", "");

        RvGroupStructureNode groupNode = createGroupStructureNode(mgr);

        return groupNode;
    }

    // mgr = RvConfigurationManager contenant les infos nécessaires à la création du noeud
    public RvGroupStructureNode createGroupStructureNode(RvConfigurationManager mgr) {

        // Retrieve data from mgr
        String groupName = (String) mgr.getConfigurationItem("NAME");

        // The father node is required. Without it the call logs an error and returns null before
        // any group is created.
        RvGroupStructureNode fatherGroupNode = (RvGroupStructureNode) mgr.getConfigurationItem("FATHER NODE");
        if (fatherGroupNode == null) {
            Rvlog.logger.error("createDEItemGroup: father group structure node is null (not allowed)");
            return null;
        }
        // A missing system group id gives 0, which makes a normal group.
        int systemGroupId = mgr.getInt("SYSTEMGROUPID", 0);

        // Color
        Color col = (Color) mgr.getConfigurationItem("COLOR");

        // create group
        RvAppState appState = RvAppState.getCurrent();
        // The new group is bound to the current application state.
        RvDEItemGroup itemGroup = new RvDEItemGroup(appState);

        Date dateCreation = new Date();
        itemGroup.setDateCreation(dateCreation);
        itemGroup.setDefaultGroup_DUM(false);
        itemGroup.setSystemGroupId_DUM(systemGroupId);
        itemGroup.setName(groupName, false);

        if (col != null) {
            itemGroup.setColor_DUM(col);
        }

        // date modification
        itemGroup.setDateModified(itemGroup.dateCreation(), false);

        // Add group to DE
        boolean bStoreInDB = true; // default value

        // The DE adds the group and returns its node, with the store flag set.
        RvGroupStructureNode gsNode = getDE().processAddGroup(itemGroup, fatherGroupNode, bStoreInDB);

        // The father's modification date is set to the child's creation date. A father node
        // without a group, such as the root, is skipped.
        if (fatherGroupNode.getItemGroup() != null) {
            fatherGroupNode.getItemGroup().setDateModified(itemGroup.dateCreation(), true);
        }

        // The application state is told about the creation only after the node exists.
        appState.processChangeInApplication(RvAppState.OperationType.CREATE_ITEM_GROUP, itemGroup);

        // Return new node
        return gsNode;
    }

    // mgr contient infos nécessaires à la manipulation voulue
    public boolean moveGroupNodeNormalized(RvConfigurationManager mgr) {

        // Reads the node to move, the destination and the force flag, which defaults to false,
        // then uses the public move.
        RvGroupStructureNode gsNodeToMove = (RvGroupStructureNode) mgr.getConfigurationItem("GROUP TO MOVE");
        RvGroupStructureNode destgsnode = (RvGroupStructureNode) mgr.getConfigurationItem("DESTINATION GROUP");
        boolean bForceMove = mgr.getBoolean("FORCE MOVE", false);

        return moveGroupNode(gsNodeToMove, destgsnode, bForceMove);
    }

    public boolean moveGroupNode(@Nullable RvGroupStructureNode nodeToMove, @Nullable RvGroupStructureNode nodeParentDest,
            boolean bForceMove) {

        // Null arguments give false. A call through here always fires events.
        if (nodeToMove == null || nodeParentDest == null) {
            return false;
        }

        return moveGroupNode(nodeToMove, nodeParentDest, bForceMove, true);
    }

    private boolean moveGroupNode(@NotNull RvGroupStructureNode nodeToMove, @NotNull RvGroupStructureNode nodeParentDest,
            boolean bForceMove, boolean bFireEvent) {

        // #### 1. test
        RvGroupStructureNode nodePPD = nodeParentDest;
        // Walks up from the destination to stop a group from being moved into itself or one of its
        // descendants. The walk starts at the destination itself, so moving a node onto itself is
        // refused as well.
        while (nodePPD != null) { // on vérifie qu'on ne tente point de mettre un groupe dans lui-même

            // Returns false when the destination is the node to move or one of its descendants.
            if (nodePPD == nodeToMove) {
                return false;
            }

            nodePPD = nodePPD.parent();
        }

        // A node with no group, such as the root, cannot be moved.
        RvDEItemGroup grpToMove = nodeToMove.getItemGroup();
        if (grpToMove == null) {
            return false;
        }

        RvGroupStructureNode nodeSrcParent = nodeToMove.parent();
        if (nodeSrcParent == null) {
            return false;
        }

        RvDEItemGroup grpDestParent = nodeParentDest.getItemGroup();
        // The destination must hold a group, so a group cannot be moved directly under the root
        // with this method.
        if (grpDestParent == null) {
            return false;
        }

        // Unless the move is forced, the destination group must allow the operation checked here.
        // All checks finish before any change, so a refused move leaves the tree and the groups
        // untouched.
        if (!bForceMove && !grpDestParent.allowsOperation(4))
        {
            return false;
        }

        // #### 2. remove child from group structure
        nodeSrcParent.detachChild(nodeToMove);

        // #### 3. remove from the departure group
        RvDEItemGroup departureGroup = grpToMove.getParent();
        if (departureGroup != null) {
            departureGroup.removeChild(grpToMove);
            grpToMove.setParent_DUM(null);
        }
        grpToMove.setDateModified(new Date(), true);

        // #### 4. Add to destination node and group
        nodeParentDest.addChild(nodeToMove);
        // The destination's modification date is updated before the group is added as its child.
        grpDestParent.setDateModified(new Date(), true);
        grpDestParent.addChild(grpToMove);

        if (bFireEvent) {
            // fire events
            grpToMove.fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false,
                    RvDEItemGroup.GroupModificationDetail.globally);

            RvGroupStructureEvent e = new RvGroupStructureEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, false)
                    .setNode(nodeParentDest);
            fireEvent(e);
        }

        return true;
    }

    /**
     * Items are moved through RvDE.moveItem and groups through the private move, which fires its
     * own events. The result of each move is not checked, and one more STRUCTURE_MODIFIED is fired
     * at the end, so the method returns true even if some moves were refused.
     */
    public boolean moveToGroup(@Nullable List<RvDEItem> items, @Nullable List<RvDEItemGroup> groups,
            RvGroupStructureNode nodeParentDest, boolean bForceMove) {
        if (!RvUtil.isNullOrEmpty(items))
            for (RvDEItem item : items) {
                RvDE.moveItem(item, nodeParentDest);
            }

        if (!RvUtil.isNullOrEmpty(groups)) {
            for (RvDEItemGroup group : groups) {
                moveGroupNode(group.getGroupStructureNode(), nodeParentDest, bForceMove, true);
            }

        }
        // Fire event
        RvGroupStructureEvent e = new RvGroupStructureEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, false)
                .setNode(nodeParentDest);
        fireEvent(e);

        return true;
    }

    /**
     * @param group
     *                                  Groupe à modifier la couleur
     * @param newColor
     *                                  Nouvelle couleur
     * @param bPropagateToChildren
     *                                  Si true alors on applique la couleur à tous les enfants, sinon non
     * */
    public static void setGroupColor(RvDEItemGroup group, Color newColor, boolean bPropagateToChildren) {
        // Does nothing if the group or the color is null.
        if (group == null || newColor == null)
            return;

        // Collects only the items whose setOverrideColor returned true, so only those get an
        // appearance event.
        List<RvDEItem> changedItems = new ArrayList<RvDEItem>();

        // on fait la modification sur tous les enfants
        if (bPropagateToChildren) {
            group.forAllItemsRecursive((item) -> {
                if (item.setOverrideColor(newColor, false, false))
                    changedItems.add(item);
            });
        }

        else {
            group.forAllItems((item) -> {
                if (item.setOverrideColor(newColor, false, false))
                    changedItems.add(item);
            });
        }

        // on fait la modification sur le groupe
        Date now = new Date();
        final List<RvDEItemGroup> concernedGroups = new ArrayList<RvDEItemGroup>();
        concernedGroups.add(group);
        group.setColor_DUM(newColor);
        // When propagating, every descendant group is recolored and listed. Locked groups keep
        // their modification date.
        if (bPropagateToChildren) {
            group.forAllChildrenRecursive((g) -> {
                g.setColor_DUM(newColor);
                // pas de date de modification si le groupe est verrouillé
                if (!g.isLocked()) {
                    g.setDateLastModified_DUM(now);
                }
                concernedGroups.add(g);
            });
        }

        if (!group.isLocked()) {
            group.setDateModified(now, true);
        }

        // The group must have a structure node. If that node has no structure, the colors are
        // already applied but no event is fired.
        RvGroupStructure groupStructure = group.getGroupStructureNode().structure();
        if (groupStructure == null)
            return;

        RvGroupStructureEvent e = new RvGroupStructureEvent(RvDEItemEvent.Type.GROUP_COLOR_MODIFIED, false)
                .setConcernedGroups(concernedGroups);
        groupStructure.fireEvent(e);

        // on prévient que certains items ont été modifiés, dans une tâche de fond
        RvTask task = new RvTask() {
            @Override
            public Integer doInBackground() {
                if (!RvUtil.isNullOrEmpty(changedItems)) {
                    for (RvDEItem item : changedItems) {
                        item.fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED, false);
                    }
                }

                return 0;
            }
        };
        task.execute();
    }

    /**
     * @param bTranspItem
     *      - transparence des items et opacité des groupes
     * @param bPropagateToChildren
     *      - si true, propagation aux enfants
     */
    public static void setGroupTransparency(@NotNull RvDEItemGroup group, boolean bTranspItem, boolean bPropagateToChildren) {

        // true gives items transparency 0 and sets the groups opaque. false restores the default
        // item transparency and clears opacity.
        if(group == null)
            return;

        // Modification items & groups
        if (bPropagateToChildren) {
            group.forAllItemsRecursive((item) -> item.setTransparency(bTranspItem ? 0 : RvGraphicalSettings.ITEM_DEFAULT_TRANSPARENCY, true));
            group.forAllGroupsRecursiveIncludingMe((g) -> g.setOpaque(bTranspItem));
        }

        else if(group.hasRelatedItems()) {
            manageTransparencyChildrenGroup(group, bTranspItem);
        }

        // gère les parents pour activer ou non la transparence / opacité du groupe si besoin
        if(group.getParent() != null) {
            // Every ancestor is given the same opacity value as the group.
            makeAllParentGroupOpaque(group, bTranspItem);
        }

        // remise à jour des dates du groupe et enfants
        List<RvDEItemGroup> concernedGroups = setNewDate(group);

        RvGroupStructure groupStructure = group.getGroupStructureNode().structure();

        if(groupStructure != null) {
            // The list of groups whose dates changed is passed as userData through the typed
            // overload.
            groupStructure.fireEvent(RvDEItemEvent.Type.TRANSPARENCY_MODIFIED, null, false, concernedGroups);
        }
    }

    /**
     * pas de fire, pas de mise à jour dates
     */
    private static void manageTransparencyChildrenGroup(RvDEItemGroup g, boolean bTranspItem) {
        // Only the direct items are changed, not the items of descendant groups.
        g.forAllItems((item) -> item.setTransparency(bTranspItem ? 0 : RvGraphicalSettings.ITEM_DEFAULT_TRANSPARENCY, true));
        g.setOpaque(bTranspItem);
    }

    /**
     * pas de fire ici
     */
    private static void makeAllParentGroupOpaque(RvDEItemGroup group, boolean bTranspItem) {
        // Recurses up to the top. For group C under B under A, both B and A are set.
        RvDEItemGroup parent = group.getParent();

        if(parent != null) {
            parent.setOpaque(bTranspItem);

            if(parent.getParent() != null) {
                makeAllParentGroupOpaque(parent, bTranspItem);
            }
        }
    }

    /**
     * Mise à jour des dates des groupes. Renvoi la liste des groupes à mettre à jour pour la mise à jour du GUI.
     * */
    private static List<RvDEItemGroup> setNewDate(RvDEItemGroup group) {
        // Descendants that are not locked get the same timestamp. All of them are listed whether
        // locked or not. The group itself gets setDateModified only if it is not locked.
        Date now = new Date();
        final List<RvDEItemGroup> concernedGroups = new ArrayList<RvDEItemGroup>();
        concernedGroups.add(group);
        group.forAllChildrenRecursive((g) -> {
            if (!g.isLocked()) {
                g.setDateLastModified_DUM(now);
            }
            concernedGroups.add(g);
        });

        if (!group.isLocked()) {
            group.setDateModified(now, true);
        }

        return concernedGroups;
    }

    @Override
    public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize) {
        RvTreeTableUserObjectStructure myDataTree;

        // In site mode the tree is wrapped in a node whose payload is this structure, and the
        // root's children are added under it, leaving the root out. Those children are built with
        // size calculation off, whatever bCalculateSize says.
        if (RvProjectManager.getCurrent().isModeSite()) {
            RvNode node = new RvNode();
            node.setPayload(this);
            myDataTree = node.toTreeTableUserObjectStructure(false);

            for (RvGroupStructureNode child : root.children()) {
                myDataTree.addSubTree(child.toTreeTableUserObjectStructure(false));
            }

            return myDataTree;
        }

        myDataTree = root.toTreeTableUserObjectStructure(bCalculateSize);

        return myDataTree;
    }

    public String getMyDescription(boolean bWithItems) {
        if (root == null) {
            return "NULL";
        }

        List<String> lines = new ArrayList<String>();
        int indent = 0;

        // Each entry added by the root becomes one line of the returned text. Without a root the
        // text "NULL" is returned.
        root.appendDescription(lines, bWithItems, indent);

        String description = String.join("\n", lines);

        return description;
    }

    @Override
    public boolean allowsAsChild(IRvTreeTableComponent comp) {
        // Only group nodes are accepted as children in the tree table.
        return (comp instanceof RvGroupStructureNode);
    }

    @Override
    public Stream<IProperty> getAllPropertiesStream() {
        // Properties come from the related project, not from the structure.
        return getRelatedProject().getAllPropertiesStream();
    }

    /**
     * Renvoie le nom du projet lié pour les noms, sinon une chaîne vide
     */
    @Override
    public Object invoke(String name, String... params) {
        // Name requests return the project's display name. The listed attribute names and any
        // other name return an empty string.
        switch (name) {
            case "getTranslatedName":
            case "getAttributeString":
            case "getAttribute":
            case "type":
                break;

            case "userName":
            case "getName":
            case "name":
                return getRelatedProject().getDisplayName();

            case "contextDependentType":
                return contextDependentType();

            default:
                break;
        }

        return "";
    }

    @Override
    public String contextDependentType() {
        // The type and the context menu are both taken from the related project.
        return getRelatedProject().contextDependentType();
    }

    @Override
    public Collection<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
        return getRelatedProject().getContextualMenuItems(e);
    }
}
