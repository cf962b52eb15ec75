/*
 * Keeps a tree of group nodes that mirrors the DE's group structure, holding only the groups that
 * contain, directly or through sub-groups, items whose class id is in filteredClassIds. load
 * rebuilds the tree in three passes over the group structure, reusing the existing root node. As
 * an item, DE and group-structure listener, it turns item events into RF structure events for the
 * current project's listeners. Group-structure events instead trigger synchronizeHard, which
 * reloads the whole tree and fires structureModified.
 */
package tag.view;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.de.RvDEEvent;
import app.de.RvDEListener;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemListener;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureListener;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tag.object.RvRFItem;

import util.RvMutable;
import util.RvSystemDef;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;

/**
 * RvRFStructure contains the "layout" of the RvRFItems tree, i.e. the conceptual structure in which RvRFItems
 * are contained.
 * Nodes may be of type "group" or "RvRFItem" classes.
 * As changes are done on the DE structure or the DE items, this structure is maintained apt to visualize
 * it within a treeTable.
 */
public class RvRFStructure implements RvDEItemListener, RvDEListener, RvGroupStructureListener
{
	/**
	 * Class ids that define which items count for this structure; load keeps groups holding items
	 * of these classes, and GROUP_ADDED events are checked against the same list. The list is
	 * static and mutable, so it is shared by every instance.
	 */
	public static final List<Integer> filteredClassIds = new ArrayList<>();

	static{
		filteredClassIds.add(3425);
	}

	private RvMetadataSet m_metadataSet = new RvMetadataSet();

	public RvMetadataSet getMetadataSet()
	{
		return m_metadataSet;
	}

	private RvRFStructureNode root;

	public RvRFStructureNode root()
	{
		return root;
	}

	protected RvAppState appState;

	public RvAppState appState()
	{
		return this.appState;
	}

	public RvDE m_DE = null;

	public RvDE getDE()
	{
		return this.m_DE;
	}

	/**
	 * The root carries no group; load later empties and refills this same node rather than
	 * replacing it.
	 */
	public RvRFStructure(RvAppState appState, RvDE aDE)
	{
		this.appState = appState;
		this.root = new RvRFStructureNode(this, null);
		this.m_DE = aDE;
	}

	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure()
	{
		final RvTreeTableUserObjectStructure myDataTree = this.root.toTreeTableUserObjectStructure(true);
		return myDataTree;
	}

	/**
	 *
	 * @param bManageSystemGroups if true then system groups are attached directly under the root
	 *                            and the recycle bin is left out
	 * @return the group nodes containing RF items, or null if there is no group structure
	 */
	public List<RvRFStructureNode> load(boolean bManageSystemGroups)
	{
		// Yields null when there is no DE or it has no group structure; callers must tell this
		// null apart from an empty list.
		final RvGroupStructure struct = RvUtil.defaultIfNull(this.m_DE, RvDE::getGroupStructure, null);
		if (struct == null)
			return null;

		/**
		 * This node may be reused, so must be reset in a clean way
		 */
		if (this.root == null)
			this.root = new RvRFStructureNode(this, null);
		else {
			// The root is emptied in place so that anyone holding root() still sees the rebuilt
			// tree.
			this.root.setEmptyGroup_DUM();
			this.root.removeAll(true, true);
		}

		RvConfigurationManager groupWithRfItemsMgr = new RvConfigurationManager();
		List<RvDEItemGroup> groups = new ArrayList<>();
		Map<Integer, RvRFStructureNode> gsNodeManager = new HashMap<>(); //quick access at node from group
		//first identify groups which contain RF items

		this.m_DE.getGroupStructure().forAllGroups(group-> {
			final List<RvDEItem> RFitems = group.getItemsCopyList(filteredClassIds);
			if (!RvUtil.isNullOrEmpty(RFitems)) {
				groups.add(group);
				groupWithRfItemsMgr.setConfigurationItem(group, true);
			}
		});
		List<RvRFStructureNode> gsnodes = new ArrayList<>();
		// Second pass: a group gets a node if it or any descendant was marked. Example: A contains
		// B contains C and only C holds a filtered item, so A, B and C all get nodes.
		struct.forAllGroups ( group-> {
			final RvMutable.Boolean bContainsRFItems = new RvMutable.Boolean(false);
			group.forAllGroupsRecursiveIncludingMe(grp-> {
				// Once a match is found, the remaining sub-groups are skipped.
				if (bContainsRFItems.get())
					return; //minor no else for performance
				if (groupWithRfItemsMgr.getConfigurationItem(grp) != null)
					bContainsRFItems.set(true);
			});
			if (bContainsRFItems.get()) {
				RvRFStructureNode groupNode = new RvRFStructureNode(this, group);
				gsnodes.add(groupNode);
				// Ids are narrowed to int for the map key, and the same cast is used on lookup.
				gsNodeManager.put((int)groupNode.id(),groupNode);
			}
		});
		// Third pass: attach each node under its parent's node. The map is complete before this
		// loop, so parents are found whatever the traversal order.
		for(RvRFStructureNode groupNode : gsnodes) {
			RvDEItemGroup grp = groupNode.getItemGroup();
			// When system groups are managed, they are placed by the loop below instead.
			if (grp == null || (bManageSystemGroups && grp.isSystemGroup()) )
				continue;
			RvDEItemGroup fatherGroup = grp.getParent();
			// A top-level group, or a group whose parent has no node, is attached to the root.
			RvRFStructureNode fatherGroupNode = fatherGroup != null? gsNodeManager.get((int) fatherGroup.id()) : root();
			if (fatherGroupNode == null)
				fatherGroupNode = root();
			// Appending at the current child count keeps siblings in traversal order.
			int thisPosition = fatherGroupNode.children() != null ?  fatherGroupNode.children().size() : 0;

			fatherGroupNode.insertChild(thisPosition, groupNode);
		}
		if (bManageSystemGroups) {
			/**
			 * System groups other than the recycle bin are attached directly under the root
			 */
			for (RvRFStructureNode groupNode : gsnodes) {
				RvDEItemGroup grp = groupNode.getItemGroup();
				if (grp == null || !grp.isSystemGroup())
					continue;
				// The recycle bin is never attached, though its node stays in the returned list.
				if (!RvSystemDef.SystemGroup.RecycleBin.is(grp))
					root.addChild(groupNode);
			}
		}
		root.setEmptyGroup_DUM();
		// The returned list can hold nodes that are not in the tree, such as the recycle bin's.
		return gsnodes;
	}

	/**
	 * Gives the index of the first node whose absolute id exceeds the group node's, or -1 for an
	 * empty list or no such node. Example: ids 2, 5, 9 and a group id of -6 gives index 2.
	 */
	private static int getInsertionIndex(RvRFStructureNode groupNode, List<RvRFStructureNode> gsnodes) {
		if (RvUtil.isNullOrEmpty(gsnodes))
			return -1;
		int thisPosition = -1;
		int nbChildren = gsnodes.size();
		for (int i = 0 ; i < nbChildren ; i++) {
			RvRFStructureNode node = gsnodes.get(i);
			if (Math.abs(groupNode.id())< Math.abs(node.id())) {
				thisPosition = i;
				break;
			}
		}
		return thisPosition;
	}

	//**********************  DataStructure DataModel   **********************
	//permit to give access to RvRFStructureNode (display)
	//The result of a call to this function should be never stored
	//It is preferable to call this funtion each time !!!
	public RvRFStructureNode getGroupNode(RvDEItemGroup group)
	{
		return this.root.getChild(group);
	}

	public RvRFStructureNode getGroupNodeById(long groupid)
	{
		Rvlog.logger.debug("getGroupNodeById => potentiellement gourmand = ");
		RvRFStructureNode node = this.root.getChildById(groupid);
		// An unknown id falls back to the root, so the result is not null once the constructor has
		// run.
		if (node == null) node = this.root;
		return node;
	}
	
	/**
	 * Each fire method reads the listeners from the current project manager and returns early if
	 * there are none. It packs its data into a configuration manager under keys such as "NODE" and
	 * "ITEM", then calls every listener synchronously in list order.
	 */
	public void fireEventStructureModified(RvRFStructureNode groupnode)
	{
		final List<RvRFStructureListener> listeners = RvProjectManager.getCurrent().getRFStructureListeners();
		if (RvUtil.isNullOrEmpty(listeners))
			return;
		final RvRFStructureNode gsnodeSafe = groupnode != null? groupnode : this.root();
		final RvConfigurationManager dataManager = new RvConfigurationManager();
		dataManager.setConfigurationItem("NODE", groupnode);
		final RvRFStructureEvent event = new RvRFStructureEvent(dataManager);
		for (final RvRFStructureListener listener : listeners) {
			listener.structureModified(event);
		}
	}

	public void fireEventRFItemModified(RvRFStructureNode groupnode, RvRFItem item)
	{
		final List<RvRFStructureListener> listeners = RvProjectManager.getCurrent().getRFStructureListeners();
		if (RvUtil.isNullOrEmpty(listeners))
			return;
		final RvRFStructureNode gsnodeSafe = groupnode != null? groupnode : this.root();
		final RvConfigurationManager dataManager = new RvConfigurationManager();
		dataManager.setConfigurationItem("NODE", groupnode);
		dataManager.setConfigurationItem("ITEM", item);
		final RvRFStructureEvent event = new RvRFStructureEvent(dataManager);
		for (final RvRFStructureListener listener : listeners) {
			listener.RFItemModified(event);
		}
	}

	public void fireEventRFItemRemoved(RvRFStructureNode groupnode, RvRFItem item)
	{
		final List<RvRFStructureListener> listeners = RvProjectManager.getCurrent().getRFStructureListeners();
		if (RvUtil.isNullOrEmpty(listeners))
			return;
		final RvRFStructureNode gsnodeSafe = groupnode != null? groupnode : this.root();
		final RvConfigurationManager dataManager = new RvConfigurationManager();
		dataManager.setConfigurationItem("NODE", groupnode);
		dataManager.setConfigurationItem("ITEM", item);
		final RvRFStructureEvent event = new RvRFStructureEvent(dataManager);
		for (final RvRFStructureListener listener : listeners) {
			listener.RFItemRemoved(event);
		}
	}

	public void fireEventRFItemAdded(RvRFStructureNode groupnode, RvRFItem item)
	{
		final List<RvRFStructureListener> listeners = RvProjectManager.getCurrent().getRFStructureListeners();
		if (RvUtil.isNullOrEmpty(listeners))
			return;
		final RvRFStructureNode gsnodeSafe = groupnode != null? groupnode : this.root();
		final RvConfigurationManager dataManager = new RvConfigurationManager();
		dataManager.setConfigurationItem("NODE", groupnode);
		dataManager.setConfigurationItem("ITEM", item);
		final RvRFStructureEvent event = new RvRFStructureEvent(dataManager);
		for (final RvRFStructureListener listener : listeners) {
			listener.RFItemAdded(event);
		}
	}

	/**
	 * Also carries the item's former group id under "PREVIOUS_GROUP_ID".
	 */
	public void fireEventRFItemGroupIdModified(RvRFStructureNode groupnode, RvRFItem item, long previousItemGroupId)
	{
		final List<RvRFStructureListener> listeners = RvProjectManager.getCurrent().getRFStructureListeners();
		if (RvUtil.isNullOrEmpty(listeners))
			return;
		final RvRFStructureNode gsnodeSafe = groupnode != null? groupnode : this.root();
		final RvConfigurationManager dataManager = new RvConfigurationManager();
		dataManager.setConfigurationItem("NODE", groupnode);
		dataManager.setConfigurationItem("ITEM", item);
		dataManager.setConfigurationItem("PREVIOUS_GROUP_ID", previousItemGroupId);
		final RvRFStructureEvent event = new RvRFStructureEvent(dataManager);
		for (final RvRFStructureListener listener : listeners) {
			listener.RFItemGroupIdModified(event);
		}
	}

	//**********************  LISTENER IMPLEMENTATION   **********************
	@Override
	public void onEventItem(RvDEItemEvent e)
	{
		// Only RvRFItem items are handled; events for other items are ignored.
		switch (e.type()) {
			case NAME_MODIFIED: {
				if (!(e.item() instanceof RvRFItem))
					return;
				RvRFItem item = (RvRFItem)e.item();
				RvRFStructureNode groupnode = getGroupNode(item.getGroup());
				fireEventRFItemModified(groupnode, item);
				break;
			}
			case ITEM_GROUP_MODIFIED: {
				if (!(e.item() instanceof RvRFItem))
					return;
				RvRFItem item = (RvRFItem)e.item();
				// Stays 0 when userData is not a Long, so the lookup below then falls back to the
				// root unless a node has id 0.
				long previousItemGroupId = 0;
				if (e.userData() instanceof Long) {
					try {
						previousItemGroupId = (Long) e.userData();
					} catch (Exception e1) {
						Rvlog.logger.error("error in onEventItem");
						Rvlog.logger.error(Rvlog.toString(e1));
					}
				}
				RvRFStructureNode previousNode = getGroupNodeById(previousItemGroupId);
				// The item leaves its old node before the Added event is fired on its new group's
				// node.
				if (previousNode != null)
					previousNode.removeItemNodeIfExists(item, true);

				RvRFStructureNode newNode = getGroupNode(item.getGroup());
				if (newNode == null)
					return;
				fireEventRFItemAdded(newNode, item);

				RvDEItemGroup newItemGroup = newNode.getItemGroup();
				if (newItemGroup == null)
					return;
				// The group-id event fires only if the new group really lists the item.
				if (newItemGroup.items() == null || !newItemGroup.items().contains(item))
					break;
				fireEventRFItemGroupIdModified(newNode, item, previousItemGroupId);
				break;
			}
			// Structure and matrix changes share one path, and are dropped when the item's group
			// has no node.
			case STRUCTURE_MODIFIED:
			case MATRIX_MODIFIED: {
				if (!(e.item() instanceof RvRFItem))
					return;
				RvRFItem item = (RvRFItem)e.item();
				RvRFStructureNode groupnode = getGroupNode(item.getGroup());
				if (groupnode == null)
					return;
				fireEventRFItemModified(groupnode, item);
				break;
			}
		}
	}

	/**
	 * Active-group changes do not affect this structure.
	 */
	@Override
	public void activeGroupModified(RvDEEvent e)
	{
		//Nothing
	}

	private void synchronizeHard(IRvProject project)
	{
		// Site mode is read before the project is checked for null, and either one stops
		// synchronization.
		boolean isSiteMode= RvProjectManager.getCurrent().getMainProject().isSiteMode();
		if (project == null || isSiteMode)
			return;
		else {
			RvProject relatedProject = RvUtil.defaultIfNull(m_DE,RvDE::getRelatedProject, null);
			if (relatedProject == null){
				Rvlog.logger.error("Unable to synchronize with no project");
				return;
			}
			// Reference comparison: only the very project related to this DE triggers a reload.
			if (project != relatedProject){
				Rvlog.logger.error("Unable to synchronize with a project which is different from currenDE => ABORT");
				return;
			}
			// A full reload with system-group handling, then a structureModified event for the
			// whole tree.
			this.load(true);
			fireEventStructureModified(null);
		}
	}

	@Override
	public void onEventGroup(RvGroupStructureEvent e) {
		// Every failure is caught and logged, so group events never propagate exceptions back to
		// the caller.
		try {
			switch (e.type()) {
				case STRUCTURE_MODIFIED:
				case STRUCTURE_RESET:
				{
					// For structure changes and resets, the project is resolved from the event's
					// node.
					RvGroupStructureNode gsnodeSafe = e.getGroupStructureNode();
					synchronizeHard(RvProjectManager.getRelatedProject(gsnodeSafe));
					return;
				}
				case ITEM_ADDED:
				case ITEM_REMOVED:
				case ITEM_MOVED: {
					RvDEItem item = e.item();

					// Item moves rebuild the tree only when the item is an RvRFItem.
					if (item == null || !(item instanceof RvRFItem))
						return;

					synchronizeHard(item.getRelatedProject());
					return;
				}
				case GROUP_ADDED: {
					RvGroupStructureNode gsnode = e.getGroupStructureNode();
					if (gsnode == null)
						return;
					RvDEItemGroup group = gsnode.getItemGroup();
					if (group == null)
						return;
					// A one-element array acts as a mutable flag, since lambda-captured locals
					// must be effectively final.
					final boolean bConcernsMeFlag[] = new boolean[1];
					bConcernsMeFlag[0] = false; //Will be modified in lambda
					// The reload happens only if the new group's subtree holds an item of a
					// filtered class.
					group.forAllItemsRecursive(item -> {
						if (bConcernsMeFlag[0])
							return; //minor no else for performance

						if (filteredClassIds == null || filteredClassIds.contains(item.classId()))
							bConcernsMeFlag[0] = true;
					});
					if (bConcernsMeFlag[0])
						synchronizeHard(group.getRelatedProject());
					return;
				}
				// A removed group always triggers a reload, without checking its items.
				case GROUP_REMOVED: {
					RvGroupStructureNode gsnode = e.getGroupStructureNode();
					if (gsnode == null)
						return;
					RvDEItemGroup group = gsnode.getItemGroup();
					if (group == null)
						return;
					synchronizeHard(group.getRelatedProject());
					return;
				}
				case GROUPS_REMOVED: {
					List<RvDEItemGroup> groups = e.getConcernedGroups();
					List<RvDEItem> items = e.getConcernedItems();
					boolean bNoGroup = RvUtil.isNullOrEmpty(groups);
					boolean bNoItems = RvUtil.isNullOrEmpty(items);
					if (bNoGroup && bNoItems)
						return;
					// The project comes from the first concerned group, or else from the first
					// concerned item.
					Object firstObjFound = !bNoGroup? groups.get(0) : !bNoItems? items.get(0) : null;
					if (firstObjFound == null)
						return;
					IRvProject project = RvProjectManager.getRelatedProject(firstObjFound);
					if (project == null)
						break;
					synchronizeHard(project);
					return;
				}
				default:
					return;
			} //End switch
		} catch (Exception e1) {
			Rvlog.logger.error("error in onEventGroup");
			Rvlog.logger.error(Rvlog.toString(e1));
		}
	}
}
