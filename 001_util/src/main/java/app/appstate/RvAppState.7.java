package app.appstate;
import algo.detection.RvDetectionListener;
import app.de.RvDE;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.project.RvProject;
import app.project.RvProjectListener;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;
import calibration.RvImagePanelListener;

import campaign.RvAcquisitionCampaign;
import clash.RvClashManager;

import demolition.RvClippingManager;
import io.project.IRvProject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JOptionPane;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;
import pov.RvLocator;

import rv3D.NotNull;
import rv3D.Nullable;

import tag.object.RvClippingItem;
import tag.object.RvSegmentationItem;
import tuples.Matrices;
import tuples.Points;
import util.RvSystemDef;
import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.picking.RvPickElem;
import util.site.RvSiteStructureHelper;
import view.gen.RvPanel;
import view.gen.RvPanelListener;
import view.ortho.RvPanelOrtho;
import view.threed.RvPanel3D;

public abstract class RvAppState implements RvPanelListener, RvImagePanelListener, RvProjectListener, RvDetectionListener {

	/** Type of frame */
	public enum FrameType {
		POV, TOP_VIEW, VIEW3D, GROUP_BROWSER, ALL, EXPLORE, UNKNOWN
	}


	/**
	 * @param groups Represent list of group will be delete
	 * @return map of each group to its level in the old hierarchy
	 */
	private HashMap<RvDEItemGroup, Integer> orderNodes(List<RvDEItemGroup> groups) {
		HashMap<RvDEItemGroup, Integer> groupsWillBeDeleted = new HashMap<>();
		// Compares every pair of groups, so the cost grows with the square of the number of groups
		// in the bin. Each group ends up mapped to its own level, whatever the inner test finds;
		// the inner walk only decides which of the two puts runs.
		for (int round1 = 0; round1 < groups.size(); round1++) {
			var round1ChildNode = groups.get(round1);
			for (int round2 = 0; round2 < groups.size(); round2++) {
				var round2ChildNode = groups.get(round2);
				var round2GroupOldParentNode = round2ChildNode.getOldParent();
				boolean hasAdded = false;
				// The walk starts at the old parent but then climbs through current parents via
				// getParent, not old parents.
				while (round2GroupOldParentNode != null) {
					if (round1ChildNode == round2GroupOldParentNode) {
						groupsWillBeDeleted.put(round1ChildNode, getLevel(round1ChildNode));
						hasAdded = true;
					}
					round2GroupOldParentNode = round2GroupOldParentNode.getParent();
				}
				if (!hasAdded) {
					groupsWillBeDeleted.put(round1ChildNode, getLevel(round1ChildNode));
				}
			}
		}
		return groupsWillBeDeleted;
	}


	/**
	 * get level of group in this hierarchy
	 */
	private int getLevel(RvDEItemGroup group) {
		// Counts old-parent links up to the root, so a group whose old parent is null gets level
		// 0. A cycle in old parents would never end this loop.
		int level = 0;
		var parent = group.getOldParent();
		while (parent != null) {
			level++;
			parent = parent.getOldParent();
		}
		return level;
	}

	public void restoreAllElements(RvDEItemGroup recycleBin) {

		// gather elements
		List<RvDEItemGroup> groups = new ArrayList<>();
		// The list holds every child group of the bin; any duplicates collapse into a single key
		// in the map built from it.
		recycleBin.forAllChildren(group -> groups.add(group));
		// sort
		List<Map.Entry<RvDEItemGroup, Integer>> list = new ArrayList<>(orderNodes(groups).entrySet());
		// sort by ascending order using a comparator
		list.sort(Map.Entry.comparingByValue());
		// The list is sorted by ascending level, so shallower groups are restored before their
		// descendants, which can then be put back under parents that already exist again. Groups
		// of equal level keep no particular order, because they come from a HashMap.
		for (int i = 0; i < list.size(); i++) {
			// pick element from old structure
			var entry = list.get(i);
			var group = entry.getKey();
			// put element into new structure
			restoreGroup(group);

		}
		// restore items
		recycleBin.forAllItems(item -> restoreItem(item));

		// change selected element
		if (groupBrowser().getSelectedRows().length == 0) {
			// The selection is cleared only when the group browser shows no selected row after the
			// restore.
			RvSelectionManager.getCurrent().selectElement(null);
		}

	}


	/**
	 * Move item to the recycle bin group of its DE, creating that group if needed.
	 * 
	 * @param item
	 */
	public void moveItemToTrash(RvDEItem item) {
		// The recycle bin group belongs to the item's own DE, so items from different DEs go to
		// different bins. If that group cannot be obtained, nothing is moved and no event is
		// fired.
		RvDEItemGroup destinationGroup = item.getRelatedDE().getSystemGroup_createIfNeeded(RvSystemDef.SystemGroup.RecycleBin);
		if (destinationGroup == null) {
			return;
		}
		// move item
		moveItem(item, destinationGroup);
		// The event is fired after the move, so listeners see the item already inside the bin.
		item.fireEvent(RvDEItemEvent.Type.ITEM_MOVED_TO_OR_FROM_TRASH, true);
		// remove this element from clash list
		{
			var clashManager = RvClashManager.getInstance();
			if (clashManager.isElementInList(item)) {
				clashManager.removeClashElement(item, true);
			}
		}
		// some clipping items can manage the clipping manager
		if (item instanceof RvClippingItem clipping) {
			// The default clipping manager may be absent; in that case the clipping item is simply
			// not unregistered.
			RvClippingManager manClipping = RvOctreeContext.getDefaultClippingMan();
			if (manClipping != null) {
				manClipping.remove(clipping);
			}
		}
		// If this is a segmentation item, update point clouds back to real displayed situation.
		// This update is done no matter the tagged points are displayed or not.
		if (item instanceof RvSegmentationItem segItem) {
			// A segmentation item resets its source points to their real display state even when
			// its tagged points are hidden.
			segItem.acknowledgeSourcePointsDisplaySituation(false);
		}
	}

	/**
	 * Move item from its current group to a destination group
	 * 
	 * @param item
	 * @param destinationGroup
	 */
	public void moveItem(@NotNull RvDEItem item, @NotNull RvDEItemGroup destinationGroup) {
		RvDE.moveItem(item, destinationGroup.getGroupStructureNode());
	}

	/**
	 * Move items and groups from their respective hierarchical project to the recycle
	 * bin
	 * 
	 * @param items
	 * @param groups
	 * @param project
	 * @return false if the move failed
	 */
	public boolean moveElementsFromOneProjectToTrash(List<RvDEItem> items, List<RvDEItemGroup> groups, IRvProject project) {
		// Only the recycle bin of the given project is used, so every item and group passed in is
		// expected to belong to that project.
		RvDEItemGroup trashGroup = project.getDE().getSystemGroup_createIfNeeded(RvSystemDef.SystemGroup.RecycleBin);

		RvGroupStructure groupStructure = trashGroup.getRelatedGroupStructure();

		// If the structure refuses the move, nothing else runs: the clash list and the active
		// group stay unchanged.
		if (!groupStructure.moveToGroup(items, groups, trashGroup.getGroupStructureNode(), true)) {
			return false;
		}
		// remove these elements from clash list
		{
			var clashManager = RvClashManager.getInstance();
			groups.forEach(group -> {
				if (clashManager.isElementInList(group)) {
					clashManager.removeClashElement(group, true);
				}

			});
			items.forEach(item -> {
				if (clashManager.isElementInList(item)) {
					clashManager.removeClashElement(item, true);
				}

			});
		}
		// if elements to be moved belong to the active group, desactive it
		changeActiveGroupIfNeed(groups);

		return true;

	}

	/**
	 * Active group checking
	 * 
	 * @param groups
	 */
	private void changeActiveGroupIfNeed(List<RvDEItemGroup> groups) {
		// An empty list returns early; for a non-empty one, the active group is reset when a moved
		// group is the active group or one of its ancestors.
		if (groups.isEmpty()) {
			return;
		}

		for (RvDEItemGroup group : groups) {
			// if elements should be moved belong to active group, desactive it
			for (var agrp = RvSelectionManager.getActiveGroup(); agrp != null; agrp = agrp.getParent()) {

				if (group == agrp) {
					// Control falls back to the default group of the moved group's DE.
					group.getRelatedDE().setItemGroupActive(group.getRelatedDE().getDefaultGroup(), false);
					break;
				}
			}

		}

	}

	/**
	 * Move each group to the recycle bin group of its DE.
	 * 
	 * @param groups
	 */
	public void moveGroupsToTrash(@NotNull List<RvDEItemGroup> groups) {
		if (groups.isEmpty()) {
			return;
		}

		for (RvDEItemGroup group : groups) {
			// A null bin returns from the whole method, so any groups still left in the list are
			// not moved.
			RvDEItemGroup destinationGroup = group.getRelatedDE().getSystemGroup_createIfNeeded(RvSystemDef.SystemGroup.RecycleBin);
			if (destinationGroup == null) {
				return;
			}

			// move group to RecycleBin
			if (moveGroup(group, destinationGroup)) {
				changeActiveGroupIfNeed(Collections.singletonList(group));
				// remove this element from clash list
				{
					var clashManager = RvClashManager.getInstance();
					if (clashManager.isElementInList(group)) {
						clashManager.removeClashElement(group, true);
					}
				}
				// notify all its items
				group.forAllItemsRecursive(item -> {
					item.fireEvent(RvDEItemEvent.Type.ITEM_MOVED_TO_OR_FROM_TRASH, true);
					// If this is a segmentation item, update point clouds back to real
					// displayed situation.
					// This update is done no matter the tagged points are displayed or not.
					if (item instanceof RvSegmentationItem segItem) {
						segItem.acknowledgeSourcePointsDisplaySituation(false);
					}
				});
			}
		}
	}


	private boolean moveGroup(@NotNull RvDEItemGroup group, @NotNull RvDEItemGroup destinationGroup) {
		// A destination without a structure node or structure counts as a failed move, not as an
		// error.
		if (destinationGroup.getGroupStructureNode() == null) {
			return false;
		}
		var groupStructure = destinationGroup.getGroupStructureNode().structure();
		if (groupStructure == null) {
			return false;
		}
		boolean bSuccess = groupStructure.moveGroupNode(group.getGroupStructureNode(), destinationGroup.getGroupStructureNode(),
				true);
		return bSuccess;
	}



	public int deleteElements(@NotNull List<RvDEItem> itemsToDelete, @NotNull List<RvDEItemGroup> groupsToDelete) {
		int procesedElements = 0;
		// confirm message
		StringBuilder msgBuilder = new StringBuilder();
		// The confirmation lists the groups first and then the items, one name per line.
		msgBuilder.append(RvTranslation.getString("MySurveyAppState.ttc.deleteQuestion6")).append("\n"); //$NON-NLS-1$
		for (var group : groupsToDelete) {
			msgBuilder.append(group.name()).append("\n");
		}
		for (var item : itemsToDelete) {
			msgBuilder.append(item.name()).append("\n");
		}
		int result = JOptionPane.showConfirmDialog(getApplicationFrame(), msgBuilder.toString(),
				RvTranslation.getString("MySurveyAppState.ttc.deleteConfirm"), JOptionPane.YES_NO_OPTION);//$NON-NLS-1$
		if (result == JOptionPane.YES_OPTION) {

			// delete items
			procesedElements = itemsToDelete.size();
			if (procesedElements > 0) {
				processChangeInApplication(OperationType.DELETE_ITEMS, itemsToDelete);
			}
			// delete groups
			for (var group : groupsToDelete) {
				// Groups are deleted one by one, after all the items are gone.
				callItemGroupDeletion(group, true, true);
				procesedElements++;
			}
		}
		return procesedElements;
	}

	public void deleteItemSelection(@NotNull RvDEItem selectedItem) {
		List<RvDEItem> items = new ArrayList<>();
		items.add(selectedItem);
		deleteItemSelection(items);
	}

	public void deleteItemSelection(List<RvDEItem> selectedItems) {
		// Deletion is ignored while an element is being created.
		if (createMode()) {
			return;
		}

		if (RvUtil.isNullOrEmpty(selectedItems)) {
			return;
		}

		boolean bConfirm = false;
		String mode = "";
		// Only a single selection can delete a sub-element; several selected items always delete
		// whole items.
		if ((selectedItems.size()) == 1) {
			RvDEItem item = selectedItems.get(0);
			RvPickElem pickElem = item.getSelectedBestElement();
			// A missing pick, an index of -1, or a pick outside the scene falls back to deleting
			// the whole item.
			if (pickElem == null || pickElem.index == -1
					|| pickElem.containerType != RvPickElem.ContainerType.SCENE) {
				mode = "ITEM";
			} else {
				switch (pickElem.type) {
				case VERTEX:
					// For an item with a single vertex, or a point-like one, deleting its vertex
					// deletes the item itself.
					if ((item.nbVertices() == 1) || item.isPointLike()) {
						mode = "ITEM";
					} else {
						mode = "VERTEX";
					}
					break;
				case EDGE:
					mode = "EDGE";
					break;
				case FACE:
					mode = "FACE";
					break;
				default:
					mode = "ITEM";
				}
			}
		} else {
			mode = "ITEM";
		}

		switch (mode) {
		case "VERTEX":
			// The BEFORE_ operation has to return a Boolean; any other result makes this cast
			// throw. A false result cancels the deletion.
			bConfirm = (boolean) processChangeInApplication(OperationType.BEFORE_DELETE_VERTEX, selectedItems.get(0));
			if (bConfirm) {
				processChangeInApplication(OperationType.DELETE_VERTEX, selectedItems.get(0));
			}
			break;
		case "EDGE":
			bConfirm = (boolean) processChangeInApplication(OperationType.BEFORE_DELETE_EDGE, selectedItems.get(0));
			if (bConfirm) {
				processChangeInApplication(OperationType.DELETE_EDGE, selectedItems.get(0));
			}
			break;
		case "FACE":
			bConfirm = (boolean) processChangeInApplication(OperationType.BEFORE_DELETE_FACE, selectedItems.get(0));
			if (bConfirm) {
				processChangeInApplication(OperationType.DELETE_FACE, selectedItems.get(0));
			}
			break;
		default:
			bConfirm = (boolean) processChangeInApplication(OperationType.BEFORE_DELETE_ITEMS, selectedItems);
			if (bConfirm) {
				processChangeInApplication(OperationType.DELETE_ITEMS, selectedItems);
			}
		}
	}

	/**
	 * A way to always be able to abort an ongoing 3D operation
	 * 
	 * @param fromPanel
	 */
	public void processPanicKey(Object fromPanel) {
		// Create mode is aborted before reselecting, so the selection is refreshed from a state
		// that is no longer in creation.
		abortCreateMode();
		// reselect the currently selected item
		final RvDEItem itemInCreateMode = RvSelectionManager.getSelectedItem();
		if (itemInCreateMode != null) {
			RvSelectionManager.getCurrent().selectElement(itemInCreateMode);
		}
	}

	/**
	 * Locate just the selected item
	 * 
	 * @param mgr
	 */
	public void locateItemOnKeyPlan(RvConfigurationManager mgr) {
		final RvDEItem item = mgr.get("ITEM", RvDEItem.class);
		if (item != null) {
			item.locateOnKeyPlan();
		}
	}

	/**
	 * 
	 * @param elem RvDEElement
	 * @param inThisPanel RvPanel3D
	 * @param imposedPointInSightInDataSys
	 */
	public void locateItemOn3DView(@Nullable RvDEElement elem, @Nullable RvPanel inThisPanel,
			@Nullable Points.Point3d imposedPointInSightInDataSys) {
		locateItemOn3DView(elem, 1.0d, inThisPanel, imposedPointInSightInDataSys);
	}

	/**
	 * 
	 * @param elem
	 * @param ratioOffset
	 * @param inThisPanel
	 * @param imposedPointInSightInDataSys
	 */
	public void locateItemOn3DView(@Nullable RvDEElement elem, double ratioOffset, @Nullable RvPanel inThisPanel,
			@Nullable Points.Point3d imposedPointInSightInDataSys) {

		if (elem == null || inThisPanel == null) {
			return;
		}

		if (elem instanceof RvDEItem) {
			// no full BB/elem for relative item; solution would be to manage the BB
			// considering the item corners in projection space
			final RvDEItem item = (RvDEItem) elem;
			// Items shown in LOCAL mode have no full bounding box and are left where they are.
			if (item.showMode() == ItemShowMode.LOCAL) {
				return;
			}
		}

		if (!elem.isDrawnOn3DView()) {
			// The element is drawn in 3D before its bounding box is read.
			elem.setDrawnOn3DView(true, true);
		}

		final RvBoundingBox itemBB = elem.getBoundingBox();

		if (!RvBoundingBox.isValid(itemBB)) {
			Rvlog.logger.error(
					"item " + elem.getName() + ": unable to locate element on 3D view because item bounding box is not correctly set");
			return;
		}

		// When a point is imposed, it takes precedence over the element's bounding box.
		if (imposedPointInSightInDataSys != null) {
			locateOn3DView(imposedPointInSightInDataSys, elem.getRelatedProject(), inThisPanel);
		} else {
			locateOn3DView(itemBB,
					ratioOffset,
					elem.getRelatedProject(),
					inThisPanel);
		}

	}

	public void locateOn3DView(Points.Point3d pointInSight, IRvProject refProject, RvPanel inThisPanel) {
		if (pointInSight == null) {
			return;
		}
		if (inThisPanel == null) {
			return;
		}
		// Builds a cube with half-size 2 around the point; a point at (10,0,0) gives a box from
		// (8,-2,-2) to (12,2,2).
		double hsize = 2.0d;
		final RvBoundingBox BB = new RvBoundingBox();
		BB.add(pointInSight.x - hsize, pointInSight.y - hsize, pointInSight.z - hsize);
		BB.add(pointInSight.x + hsize, pointInSight.y + hsize, pointInSight.z + hsize);
		locateOn3DView(BB, 1.0d, refProject, inThisPanel);
	}


	/**
	 * Locate the main campaign point cloud octree on the 3D view
	 * 
	 * @param project
	 * @param inThisPanel
	 */
	public void locateMainCampaignPointCloudOctreeOn3DView(IRvProject project, RvPanel inThisPanel) {
		if (project == null) {
			return;
		}
		RvAcquisitionCampaign campaign = project.getMainAcquisitionCampaign();
		RvPointCloudOctree octree = campaign != null ? campaign.getOctree() : null;
		if (octree == null || inThisPanel == null) {
			return;
		}
		RvBoundingBox octreeBB = octree.getOctreeBoundingBox(true);
		if (!RvBoundingBox.isValid(octreeBB)) {
			return;
		}
		// display the main campaign point cloud in the 3D view
		doDisplayMainCampaignPointCloud(project, true, FrameType.VIEW3D);
		// setup the camera
		locateOn3DView(octreeBB, 1.0d, octree.getProject(), inThisPanel);

	}

	/**
	 * @param BB
	 * @param ratioOffset
	 * @param refProject
	 * @param inThisPanel
	 */
	public void locateOn3DView(RvBoundingBox BB, double ratioOffset, IRvProject refProject, RvPanel inThisPanel) {

		if (!RvBoundingBox.isValid(BB)) {
			return;
		}
		if (inThisPanel == null) {
			return;
		}
		// setup the camera
		inThisPanel.canvas().useSuggestedLookAt(BB, ratioOffset, refProject, true);
		// specify this center as rotation pivot.
		inThisPanel.canvas().setRotationPivot(BB.center(), refProject);
		performAfterAction(OperationType.FORCE_SHOW_3DVIEW, inThisPanel);

	}

	public void locateElementsOn3DView(@Nullable RvPanel3D inThisPanel, @NotNull List<RvDEElement> elements) {
		locateElementsOn3DView(inThisPanel, elements, 1.0d);
	}

	/**
	 * 
	 * @param inThisPanel
	 * @param elements
	 * @param ratioOffset
	 */
	public void locateElementsOn3DView(@Nullable RvPanel3D inThisPanel, @NotNull List<RvDEElement> elements, double ratioOffset) {
		if (RvUtil.isNullOrEmpty(elements)) {
			return;
		}
		// extends the bounding box in common system.
		final RvBoundingBox grpBBinCommon = new RvBoundingBox();
		for (RvDEElement element : elements) {
			// Every element is made visible in 3D, even when the combined box later turns out
			// invalid.
			element.setDrawnOn3DView(true, true);
			final RvBoundingBox elemBB = element.getBoundingBox();
			IRvProject project = element.getRelatedProject();
			// Each box is converted into the common system, because the elements may come from
			// different projects; that is why the project passed on is null.
			Matrices.Mat4d matToCommon = project.getMatDataToCommon(false);
			RvBoundingBox elemBBinCommon = elemBB.getTransformedBoundingBox(matToCommon);
			grpBBinCommon.add(elemBBinCommon);
		}
		if (!RvBoundingBox.isValid(grpBBinCommon)) {
			return;
		}
		// set the camera LookAt
		locateOn3DView(grpBBinCommon, ratioOffset, null, inThisPanel);
	}

	public boolean locatePovOnKeyPlan(@Nullable RvSiteStructurePov povNode, boolean bImmediate, boolean bShow) {

		if (povNode == null) {
			return false;
		}
		return locatePovLocatorOnKeyPlan(povNode.locator(), bImmediate, bShow);

	}

	/**
	 * 
	 * @param locator
	 * @param bImmediate center the ortho display and show the plan
	 * @param bShow show the ortho panel first if it is hidden
	 * @return result of going to the site level
	 */
	public boolean locatePovLocatorOnKeyPlan(@Nullable RvLocator locator, boolean bImmediate, boolean bShow) {

		if (locator == null) {
			return false;
		}
		if (siteNodeContainer() == null) {
			return false;
		}

		// Get the parent level where POV is located
		RvSiteStructureNode parentNode = findSiteStructureNode(locator);

		if (parentNode == null) {
			return false;
		}

		if (bShow) {
			RvPanelOrtho pnlOrtho = getMainPanelTopView();
			if (pnlOrtho != null) {
				if (!pnlOrtho.isShown()) {
					// first Forcing Display of ortho panel
					performAfterAction(OperationType.SHOW_DOCK_ORTHO, null);
				}
			}
		}
		RvProject relatedProject = locator.getRelatedProject();


		// The return value reports the level change even when bImmediate is false.
		boolean b = siteNodeContainer().goToSiteLevel(parentNode, locator.position(), relatedProject, true);
		// siteNodeContainer is checked again here because the container may have changed during
		// goToSiteLevel.
		if (bImmediate && siteNodeContainer() != null) {
			// center Ortho display
			siteNodeContainer().panelOrtho().centerZoomASAP();
			showPlan();
		}

		return b;


	}

	/**
	 * Locate the current 3d camera position on the key plan.
	 */
	public void locateCamera3DOnKeyPlan() {
		RvPanel3D panel3D = getMainPanel3D();
		if (panel3D == null) {
			return;
		}

		final RvProject activeProject = RvSelectionManager.getActiveProject();

		final Points.Point3d cameraCenterCommonSys = panel3D.canvas().getCameraCoordinates(null);

		// find the level including the camera coordinates
		RvSiteStructureNode siteLevel = RvSiteStructureHelper.autoDetectLevel(cameraCenterCommonSys, activeProject);

		if (siteLevel == null) {
			// no level contains the camera: keep the plan displayed in the top view
			Rvlog.logger.info("Unable to found any level for current camera position. Try keep displayed plan");
			RvPanel topView = getMainPanelOfType(FrameType.TOP_VIEW);
			if (topView instanceof RvPanelOrtho) {
				siteLevel = ((RvPanelOrtho) topView).siteStructureNode();
			}
		}

		if (siteLevel != null) {
			// change also the active level
			RvSelectionManager.getCurrent().setSelectedSiteStructureNode(siteLevel);
			if (siteNodeContainer() != null) {
				// The camera position is converted from the common system into data coordinates of
				// the active project.
				siteNodeContainer().goToSiteLevel(siteLevel, IRvProject.common2Data(cameraCenterCommonSys, activeProject), activeProject, true);
			}
			final RvSiteStructure siteStructure = activeProject.getSiteStructure();
			siteStructure.fireEventSiteStructureNodeSelectionModified(siteLevel);
		} else {
			Rvlog.logger.error("Unable to locate on a plan the camera position");
		}
	}

	/**
	 * Find the POV node of the locator.
	 * If not found, find it by the name of its standard version
	 * 
	 * @param locator locator of the POV
	 * @return found POV node
	 */
	private RvSiteStructurePov findSiteStructurePOV(RvLocator locator) {

		if (locator == null) {
			return null;
		}
		// POI
		RvSiteStructurePov povNode = locator.siteStructurePov();
		// The fallback searches by the standard version's name; when several nodes share that
		// name, the result depends on getPovNodeByName.
		if (povNode == null && locator.getStandardVersion() != null) {
			final IRvProject project = RvProjectManager.getRelatedProject(locator);
			RvSiteStructure siteStructure = project.getSiteStructure();
			povNode = siteStructure.getPovNodeByName(locator.getStandardVersion().getName());
		}
		return povNode;
	}

	/**
	 * Find parent level of POV item.
	 * 
	 * @param locator item
	 * @return found level parent node
	 */
	private RvSiteStructureNode findSiteStructureNode(RvLocator locator) {
		// POI
		RvSiteStructurePov povNode = findSiteStructurePOV(locator);

		if (povNode != null) {
			return povNode.getParent();
		}
		return null;
	}

}
