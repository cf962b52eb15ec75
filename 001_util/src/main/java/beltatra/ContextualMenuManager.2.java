package beltatra;
import algo.detection.RvDetectionFactory;
import algo.segmentation.RvPanoramicSegmentationHelper;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.de.RvDEElement;
import app.de.RvTransientData;
import app.de.RvTransientDataManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import event.RvContextMenuEvent;
import io.files.RvImportOperation;
import io.project.IRvProject;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import main.MySurveyAppState;

import notifications.IRvNotifProgress;

import object.misc.RvSnapshotItem;
import object.obj3d.points.RvPhotoItem;
import object.obj3d.volumes.RvGenericTubeItem;

import pov.BestVisibleLocatorHelper;
import pov.RvLocator;

import resource.RvDepthBuffer;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;

import tasks.RvTask;
import tuples.Points;
import tuples.Vectors;
import util.RvNonTranslation;
import util.RvSystemDef;
import util.RvTranslation;
import util.components.popup.ContextualMenuHelper;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvMenuItem;
import util.components.popup.RvMenuTitleItem;
import util.components.popup.RvPopupMenuHelper;
import util.components.popup.Separator;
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

/** 
 * Le gestionnaire de menus contextuels de MySurvey.
 */


  public class ContextualMenuManager extends RvContextualMenuManager	
  {
	private void addEntryReloadTransients(RvProject project, List<IRvMenuItem> contextualMenuItems, RvDEItemGroup group)
	{
		// Offered only for children of the autoload or subscriptions system groups; a group with
		// no children has nothing to reload. The && binds tighter than ||, so an empty group is
		// rejected whatever its system role.
		if (!RvSystemDef.SystemGroup.AutoloadFiles.is(group) && !RvSystemDef.SystemGroup.Subscriptions.is(group)
				|| !group.hasChildren())
			return;
		
		RvTranslation translation = new RvTranslation("ContextualMenuManager.ttc.reloadTransients");
		Runnable methodToCall = () -> {
			List<RvTransientData> transientDataList = new ArrayList<>();
			// Collects each child's transient data, which may include null entries if a child has
			// none; reloadAll receives the list as built.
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
		// System groups, the user's root objects group and transient groups cannot be replicated,
		// and the parent must allow operation 4 because the copy is placed under that parent.
		if (!group.isSystemGroup() && group != current_root_group_MY_OBJECTS && !RvDE.isTransient(group)
				&& parentNode != null && parentNode.getItemGroup() != null
				&& parentNode.getItemGroup().allowsOperation(4))
		{
			RvGroupStructureNode destgsnode = parentNode;
			RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.replicatestructure");
			// The copy keeps the structure only and is named after the source with a " (struct)"
			// suffix, so "Pipes" becomes "Pipes (struct)".
			Runnable r = () -> appState.copyGroup(gsnode, destgsnode, false, group.name() + " (struct)", true, null);
			IRvMenuItem menuItem = new RvMenuItem(itemText, false, "icons/contextmenu/import.png", r);
			menuItem = new RvMenuItem(itemText, false, "icons/contextmenu/import.png", r);
			items.add(menuItem.advanced());
		}
	}
	
	private void addEntryCopyTransientToDB(MySurveyAppState appState, RvGroupStructure groupStructure,
			List<IRvMenuItem> items, RvDEItemGroup group)
	{
		if (group.relatedTransientData() == null)
			return;
		
		RvTransientData data = group.relatedTransientData();
		// Shown only on the root group of writable transient data, so the whole transient tree is
		// copied once rather than once per subgroup.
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
		RvGroupStructureNode gsnodeImport = groupStructure.getFirstGroupNodeBySystemId(RvSystemDef.SystemGroup.ImportedFiles);
		// Only direct children of the imported files system group qualify; the group node is
		// moved, not copied, under the user's root objects group.
		if (gsnodeImport != null && group.getParent() == gsnodeImport.getItemGroup())
		{
			RvGroupStructureNode destgsnode = current_root_group_MY_OBJECTS.getGroupStructureNode();
			RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.copyIntoDatabase");
			Runnable r = () -> groupStructure.moveGroupNode(gsnode, destgsnode, true);
			IRvMenuItem menuItem = new RvMenuItem(itemText, false, "icons/contextmenu/import.png", r);
			items.add(menuItem.advanced());
		}
	}
	
	/**
	 * Returns null when the menu must not appear: a locked element, or a calculation that is not
	 * forced while info already exists. For a single item without info only a forced call yields
	 * an entry, labelled as a first calculation instead of a recalculation.
	 */
	private static RvMenuItem menuCalculateBestLocator(@NotNull RvDEElement element, boolean bForceCalculation,
			boolean isdefault)
	{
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
		Runnable r = () -> {
			RvTask task = BestVisibleLocatorHelper.createBestVisibleLocatorTask(element, bForceCalculation, false);
			// The helper may decline to build a task, in which case the click does nothing.
			if (task == null)
				return;
			task.createNotif("", itemText.toString());
			task.execute();
		};
		return new RvMenuItem(itemText, isdefault, "noicon.png", r);
	}
	
	private static RvMenuItem menuClearBestLocator(@NotNull RvDEElement element)
	{
		if (element.isLocked())
			return null;
		// Groups always get the clear entry since their children may hold info; a single item
		// needs its own info to clear.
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
		
		RvPanel srcPanel = getSourcePanel(fromThisComponent);
		// Assigning needs a current locator, which only a point of view panel provides.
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
	
	/**
	 * Returns a pair of standard locator then UHD locator. A UHD source yields its standard
	 * version plus itself, but only if the element can be shown in UHD, otherwise null. A standard
	 * source yields itself with a null UHD slot.
	 */
	private static RvLocator[] getAssignmentLocatorInfo(@NotNull RvLocator srcLoc, @NotNull RvDEElement elem)
	{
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
		RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.batchPOI");
		Runnable r = group::batchConvertPOI;
		IRvMenuItem menuItem = new RvMenuItem(itemText, false, "icons/toolbar/poi_O.png", r);
		contextualMenuItems.add(menuItem);
		contextualMenuItems.add(new Separator());
	}
	
	private void addLockGroupEntry(RvGroupStructureNode gsnode, List<IRvMenuItem> contextualMenuItems,
			RvDEItemGroup group, RvGroupStructureNode parentNode)
	{
		if (!group.canLock())
			return;
		
		RvTranslation itemText = null;
		Runnable r;
		String iconPath;
		// Locked groups get an unlock entry and unlocked ones a lock entry, each with a matching
		// padlock icon.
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
		MySurveyAppState appState = getAppStateMS();
		RvDEItem item = e.prov();
		Component fromThisComponent = e.component();

		
		if (item == null)
			return Collections.emptyList();
		
		boolean bBelongsToAssembly = item.isOrBelongsToAssembly();
		RvDEElement assemblyGroup = bBelongsToAssembly ? item.getAssemblyRoot() : null;
		// When the item is part of an assembly, the menu is built from the assembly root's group
		// node instead, appended after the item title, and the per-item entries below are skipped.
		RvGroupStructureNode assemblyGroupNode = assemblyGroup instanceof RvDEItemGroup grp ? grp.getGroupStructureNode() : null;
		
		// Canvas, panel and mouse position stay null when the menu is opened outside a 3D canvas;
		// later entries that need a position then add nothing.
		RvCanvas3D canvas = fromThisComponent instanceof RvCanvas3D canvas3D ? canvas3D : null;
		RvPanel panel = canvas != null ? canvas.panel() : null;
		Point mousePos = panel != null ? panel.getMousePosition() : null;
		
		List<IRvMenuItem> contextualMenuItems = createRecycleBinMenus(item);
		
		// A null list means the item sits deeper than one level inside the recycle bin; the caller
		// gets null and no menu is shown at all.
		if (contextualMenuItems == null) 	
			return null;
	
		// A non-empty list means the item is a direct child of the recycle bin, so only the delete
		// and restore entries apply and the normal menu is skipped.
		if (contextualMenuItems.size() > 0)
			return contextualMenuItems;
		
		// Debug mode also unlocks the proof of concept entries.
		boolean isPocAvailable = Feature.POCFeatures.isAvailable() || Feature.DebugMode.isAvailable();
		
		RvMenuTitleItem title = new RvMenuTitleItem(new RvNonTranslation(RvTranslation.getString("MySurvey_Core.ttc.Item")), ContextualMenuHelper.getItemIcon(item));
		contextualMenuItems.add(title);
		
		RvGroupStructureNode groupnode = (RvGroupStructureNode) (item.getGroup() != null ? item.getGroup().getGroupStructureNode() : null);
		
		ContextualMenuHelper.addTitleEntry(item, contextualMenuItems);
																
		if (assemblyGroupNode != null) {
			
			RvContextMenuEvent eAssempbly = new RvContextMenuEvent(fromThisComponent, assemblyGroupNode,e.mousePos());
			List<IRvMenuItem> contextualMenuItemsAssembly = getContextualMenuItems_RvGroupStructureNode(eAssempbly);
			if (!RvUtil.isNullOrEmpty(contextualMenuItemsAssembly)) {
				contextualMenuItems.addAll(contextualMenuItemsAssembly);
			}
			
			return contextualMenuItems;
		}
		
		addEntryCollapseNode(appState, fromThisComponent, contextualMenuItems, groupnode);
		
		contextualMenuItems.add(new Separator());
		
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
		
		// Clipping is offered only when proof of concept features or debug mode are available.
		if (isPocAvailable) // only for POC
			clippingMenuEntry(item, contextualMenuItems);
			
		clashMenuEntry(item, contextualMenuItems);
		
		RvPopupMenuHelper.addSection(contextualMenuItems, createDisplaceMenuEntry(item));
	
		createDetectMenuFromItem(item, contextualMenuItems, fromThisComponent, isPocAvailable);
		
		createDeleteMenuEntry(item, contextualMenuItems, false);
		createCoppyMenu(item, contextualMenuItems);
		
		createManagerMenuEntries(item, contextualMenuItems);
		
		RvPopupMenuHelper.addSection(contextualMenuItems, createPOCMenuEntries(item));
		
		addMenuPanelEntry(e, contextualMenuItems);
    	
    	return contextualMenuItems;
    }
	
    private void createPhotoViewerEntry(@NotNull RvDEItem item, @NotNull List<IRvMenuItem> contextualMenuItems)
    {
    	if (item instanceof RvPhotoItem photo)
    	{
			contextualMenuItems.add(new RvMenuItem(new RvTranslation("RvPhotoPanel.visionneuse1", "..."), false,
					"icons/dialogues/camerab.png", () -> RvAppState.getCurrent().getPhotoPanel().showWindow(photo)));
    	}
    }
    
    private List<IRvMenuItem> createRecycleBinMenus(@NotNull final RvDEItem item)
    {
    	List<IRvMenuItem> contextualMenuItems = new ArrayList<>();
    	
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

	/**
	 * Appends the view-specific entries of the panel under the canvas; a point of view panel also
	 * gets its own title entry first.
	 */
	protected void addMenuPanelEntry(@NotNull RvContextMenuEvent e, @NotNull List<IRvMenuItem> contextualMenuItems) {
		Component component;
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
		// Pipe features need the piping feature and a canvas that has a panel, because picking
		// relies on that panel.
		final boolean bAllowToUsePipeDetection = Feature.Piping.isAvailable() &&
			((fromThisComponent instanceof RvCanvas3D cnv) && (cnv.panel() != null));
				
		if (!bAllowToUsePipeDetection)
			return false;
		
		RvProject refProject = item.getRelatedProject();
				
		if ((refProject == null) || (mousePositionOnClick == null))
			return false;
		// Operation 2 must be allowed on the tube, since both pipe entries change its geometry.
		if ((item instanceof RvGenericTubeItem) && (item.allowsOperation((byte) 2)))
			return true;

		return false;
	}
	
	protected void addEntryPipeExtendOnGivenPoint(@NotNull RvDEItem item, Component fromThisComponent, Point mousePositionOnClick, 
			@NotNull List<IRvMenuItem> contextualMenuItems)
	{
		if (isPipeFeatureAllowedOnTubeItem(item, fromThisComponent, mousePositionOnClick)) {
		
			RvGenericTubeItem tubeItem = (RvGenericTubeItem) item;
			RvCanvas3D canvas = (RvCanvas3D) fromThisComponent;
			
			final String iconPath = "icons/contextmenu/piping_propag.png";
			RvPanel panel = (canvas != null) ? canvas.panel() : null; 
			RvPickPointInfo pivotRec = null;
			
			if ((mousePositionOnClick != null) && (panel != null))
				pivotRec = panel.getHoveredPointOfTheCloud(mousePositionOnClick.x, mousePositionOnClick.y,
						RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, RvAppState.POC_SETTING_USE_OCTREE_SEGMENTATION, 
						RvPanoramicSegmentationHelper.FIELD_isPossibleCylinder, true);
			Points.Point3d pivot = (pivotRec != null) ? pivotRec.getPoint() : null;
			
			if (pivot != null)
			{
				// The picked point is in common coordinates and is converted to the project's data
				// system before the task uses it.
				Points.Point3d pivotInDataSys = IRvProject.common2Data(pivot, tubeItem.getRelatedProject());
				
				Runnable r = () -> {
					// Checked when clicked, not when the menu is built, because a detection job
					// may start in between; only one may run at a time.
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
		// Splitting is not offered while the application is in create mode.
		if (getAppState().createMode()) return;

		if (isPipeFeatureAllowedOnTubeItem(item, fromThisComponent, mousePositionOnClick)) {
		
			RvGenericTubeItem tubeItem = (RvGenericTubeItem) item;
			RvProject refProject = tubeItem.getRelatedProject();
			RvCanvas3D canvas = (RvCanvas3D) fromThisComponent;
			Points.Point2d mousePosition = new Points.Point2d(mousePositionOnClick.x, mousePositionOnClick.y);
			RvPickRayParam pickRay = new RvPickRayParam(canvas, mousePosition, mousePosition, refProject);
			Points.Point3d eyeInDataSystem = pickRay.eye;
			Vectors.Vector3d clickedDirectionInDataSystem = pickRay.clickedDirection;
			
			if (clickedDirectionInDataSystem == null)
				return;
					
			RvTriplet<Integer, RvGenericTubeItem.Part, Points.Point3d> pickInfo = tubeItem.getPickInfoApprox_raw(eyeInDataSystem, clickedDirectionInDataSystem);
			// A null point means the click ray passed far from the tube, so there is no place to
			// split.
			if (pickInfo.getThird() == null) // mouse point far from items
				return;
			
			String iconPath = "icons/contextmenu/piping_cut.png";
			
			Runnable r = () -> tubeItem.split(pickInfo.getFirst(), pickInfo.getSecond(), pickInfo.getThird());
			RvMenuItem menuItem = new RvMenuItem(new RvTranslation("ContextualMenuManager.pipingDivide"), iconPath, r);
			contextualMenuItems.add(menuItem);
			
		}
	}
								
}
