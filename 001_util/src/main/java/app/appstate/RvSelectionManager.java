/*
 * Keeps a single, application-wide record of what the user has selected and hovered. It tracks one
 * drawn item and one item group, the assembly groups derived from them, and one of several
 * tree-side selections (site node, point of view, octree, transient data, campaign, project or a
 * multi-selection). Item and group changes all go through applyChangeOnSelection, which runs the
 * items' selection hooks, rebuilds the assembly set, notifies RvSelectionListener instances, feeds
 * the active sequential selector, refreshes the property panel on the Swing event thread and tells
 * RvAppState. Tree-side setters first clear every other tree-side selection, then show the new
 * object in the property component. The class also holds the current coordinate system, and
 * dispatches mouse picks to hover and click observers.
 */
package app.appstate;

import app.RvEvent;
import app.RvGenericEvent;
import app.RvNode;
import app.de.RvDE;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.de.RvTransientData;
import app.de.RvTransientDataManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemListener;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureListener;
import app.group.RvGroupStructureNode;
import app.project.RvCampaignLevelNode;
import app.project.RvMultiCampaign;
import app.project.RvMultiCampaignLevelNode;
import app.project.RvMultiCampaignNode;
import app.project.RvProject;
import app.project.RvProjectListener;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureEvent;
import app.site.RvSiteStructureListener;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;

import event.RvProjectEvent;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.swing.SwingUtilities;

import notifications.RvNotificationsManager;

import object.misc.RvDEMultiElements;
import object.misc.RvPovItem;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;

import pov.RvLocator;

import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

import tag.view.RvRFStructure;

import tuples.Matrices;

import util.components.properties.RvPropertyComponent;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvUtil;
import util.geom.IRvCoordinateSystem;
import util.geom.RvCartesianSystem;
import util.geom.RvCoordinateSystem;
import util.logging.Rvlog;
import util.orga.Feature;
import util.picking.RvPickPointInfo;
import util.sequential.RvAngleSelector;
import util.sequential.RvGroupCenterSelector;
import util.sequential.RvSequentialSelector;

import view.gen.RvPanel;
import view.gen.RvPanelEvent;
import view.gen.RvPanelListener;
import view.ortho.RvPanelOrtho;
import view.sitelevel.RvSiteLevelMessage;

/**
 * This class centralize all functions and methods of 'selection' in the application.
 * <p>
 * {@link RvDEItem} instances are not considered as the only selectable objects in the application:
 * the user needs to be able to simultaneously select different kind of items.
 */
public class RvSelectionManager implements

		RvDEItemListener,
		RvGroupStructureListener,
		RvSiteStructureListener,
		RvProjectListener,
		RvPanelListener {


	/**
	 * Panel that displays the properties of the finest selection. The event handlers and the apply
	 * path check it for null, but setProvider does not, so every tree-side setter expects
	 * setPropertyComponent to have been called first.
	 */
	private RvPropertyComponent m_propertyComponent = null;

	/**
	 * List of listeners. There can be an unlimited number of observers.
	 */
	@NotNull
	private final List<RvSelectionListener> m_listeners = new CopyOnWriteArrayList<>();

	// read without the manager's lock by the renderer's overlays (under the toolkit lock, which the
	// event thread waits for while it holds the manager)
	private volatile RvDEItem m_selectedItem;
	/**
	 * Not volatile, unlike the selected item. It is written only by hoverItem and
	 * acknowledgeItemRemoved, both under the manager's monitor, but getMyHoveredItem reads it
	 * without that monitor.
	 */
	private RvDEItem m_hoveredItem;

	/**
	 * Assembly root of the hovered item when that root is an RvDEItemGroup, otherwise null.
	 * hoverItem and updateAssemblySelections recompute it from m_hoveredItem, and
	 * isMyElementHovered uses it to report a group as hovered.
	 */
	private volatile RvDEItemGroup m_hoveredAssembly;
	/**
	 * Set only by applyChangeOnSelection. It is volatile for the same lock-free readers as
	 * m_selectedItem.
	 */
	private volatile RvDEItemGroup m_selectedGroup;
	/**
	 * Assembly roots of the selected item and of the selected group, which form the implicit group
	 * selection. updateAssemblySelections rebuilds it on every selection change. The getter hands
	 * out this live synchronized set, so external iteration must synchronize on the set itself.
	 */
	@NotNull
	private final Set<RvDEItemGroup> m_selectedAssemblyGroups;
	/**
	 * Set by startSequence. It is cleared by finalizeSeqSel once the sequence reports its end, or
	 * by abortSequence. While it is non-null, every selection change is offered to it through
	 * informSeqSel.
	 */
	private RvSequentialSelector m_sequentialSelector = null;//used to pick items (e.g. vertex selection, translation of items)
	/**
	 * The tree-side selections run from here to m_multiSelectPropertyProvider. Each public setter
	 * for one of them calls deselectAll_ExceptDEElements first, so right after a setter only that
	 * setter's field is non-null.
	 */
	private RvSiteStructureNode m_selectedSiteStructureNode;
	private RvSiteStructurePov m_selectedSiteStructurePov;
	/**
	 * Project chosen in a tree, for showing its properties. It is separate from m_activeProject,
	 * which drives the static getActive* helpers.
	 */
	private RvProject m_selectedProject;
	private RvMultiCampaign m_selectedMultiCampaign;
	private RvMultiCampaignNode m_selectedMultiCampaignNode;
	private RvCampaignLevelNode m_selectedMultiCampaignLevelCampNode;
	private RvPointCloudOctree m_selectedPointCloudOctree;
	private RvOctreeContext m_selectedOctreeContext;
	private RvTransientData m_selectedTransientData;
	private RvTransientDataManager m_selectedTransientDataManager;
	/**
	 * Non-null exactly while a multi-selection is in progress. getFinestSelection,
	 * belongsToMultiSelection and getSelectedElements all consult it first.
	 */
	private RvDEMultiElements m_multiSelectPropertyProvider;

	/**
	 * Local system of the selected item. getAllCoordinateSystems lists it only while its user data
	 * is non-null.
	 */
	private final RvCoordinateSystem m_selectedItemLocalCoordinateSystemContainer =
			new RvCoordinateSystem(null, IRvCoordinateSystem.CoordinateSystemType.LOCAL);
	/**
	 * One mutable instance that is updated in place through set(), so observers registered with
	 * addCoordinatSystemObserver stay attached across changes. getCopyCurrentCoordinateSystem
	 * returns this same object, not a copy.
	 */
	@NotNull
	private final RvCoordinateSystem m_currentCoordinateSystemContainer =
			new RvCoordinateSystem(null, IRvCoordinateSystem.CoordinateSystemType.LOCAL);
	/**
	 * Initialized from getCopyCurrentCoordinateSystem, so until memorizeActiveCS runs it is the
	 * live container itself. This relies on m_currentCoordinateSystemContainer being declared, and
	 * therefore initialized, above it.
	 */
	@NotNull
	private IRvCoordinateSystem m_csMemorized = getCopyCurrentCoordinateSystem();

	/**
	 * Last click pick; it stays null until the first click is dispatched.
	 */
	@Nullable
	private RvPickPointInfo m_lastClickedRecord = null;

	/**
	 * Last hover pick; pickedPoint resets it to null on every click.
	 */
	@Nullable
	private RvPickPointInfo m_lastHoveredRecord = null;

	/**
	 * Only RvProject instances are stored here. projectUnloaded falls back to the main project
	 * when this one is unloaded.
	 */
	private RvProject m_activeProject; //we need to manage several projects
	//so we need to be able to select a project
	//as active. This is this one

	private static final int INDEX_HOVER = 0;
	/**
	 * observePicking indexes pickingDispatchers by type.ordinal(), while the other picking methods
	 * use these constants. The two therefore only agree if MOUSE_HOVER has ordinal 0 and
	 * MOUSE_CLICK has ordinal 1.
	 */
	private static final int INDEX_CLICK = 1;
	/**
	 * One Observable per pick kind. change() notifies observers synchronously on the calling
	 * thread, with the RvPickPointInfo (possibly null) as argument.
	 */
	private final ObservableExtension[] pickingDispatchers = {new ObservableExtension(), new ObservableExtension()};
	//ordinal() of RvPickPointInfo.PickTypes used as indexes in observePicking

	/**
	 * Private constructor. Single instance mechanism.
	 *
	 * @param privateLock
	 */
	private RvSelectionManager(RvSelectionManagerHolder privateLock) {
		// The holder argument is never used; because the holder class is private, only it can call
		// this constructor.
		m_selectedItem = null;
		m_hoveredItem = null;
		m_selectedGroup = null;
		m_activeProject = null;
		// Wrapped in a synchronized set because getSelectedAssemblyGroups exposes it outside the
		// manager's lock.
		m_selectedAssemblyGroups = Collections.synchronizedSet(new HashSet<>());
		m_hoveredAssembly = null;
	}

	/**
	 * @return unique instance for this class. Implementation of the singleton
	 * pattern.
	 */
	@NotNull
	public static RvSelectionManager getCurrent() {
		// The instance is created once, when the holder class is first initialized. JVM class
		// initialization makes that creation thread-safe without explicit locking.
		return RvSelectionManagerHolder.instance;
	}

	public void setPropertyComponent(RvPropertyComponent comp) {
		// Replaces any previous component. Passing null stops the null-checked property updates,
		// but the tree-side setters would then fail inside setProvider.
		m_propertyComponent = comp;
	}

	public RvSequentialSelector getSequentialSelector() {
		// Null whenever no sequence is running or the last one has ended.
		return m_sequentialSelector;
	}

	/**
	 * @return the point of view currently selected (e.g. in the
	 * navigation tree).
	 */
	public synchronized RvSiteStructurePov selectedSiteStructurePov() {
		return m_selectedSiteStructurePov;
	}

	/**
	 * return the site structure node currently selected (e.g. in the
	 * navigation tree).
	 */
	public synchronized RvSiteStructureNode selectedSiteStructureNode() {
		return m_selectedSiteStructureNode;
	}

	public void addSelectionListener(RvSelectionListener listener) {
		// The contains check keeps a listener from being registered twice, so each event reaches
		// it once.
		if (!m_listeners.contains(listener)) {
			m_listeners.add(listener);
		}
	}

	public void removeSelectionListener(RvSelectionListener listener) {
		// Removing a listener that was never added is a silent no-op.
		if (!m_listeners.contains(listener)) {
			return;
		}

		m_listeners.remove(listener);
	}

	/**
	 * Gives the provider to the property component and refreshes its fields.
	 *
	 * @param prov the provider to display
	 * @return true if the provider is not null
	 */
	private boolean setProvider(@Nullable IRvPropertyProvider prov) {
		// updateFields runs right away on the caller's thread. Only applyChangeOnSelection defers
		// its property update with invokeLater.
		m_propertyComponent.setProvider(prov);
		m_propertyComponent.updateFields();
		return (prov != null);
	}

	/**
	 * Tree-side setters share one pattern: clear all other tree-side selections, store the new
	 * object, then show it. The drawn item and group selection is left as it was, and no selection
	 * event is fired.
	 */
	public synchronized void setSelectedSiteStructureNode(RvSiteStructureNode ssNode) {
		deselectAll_ExceptDEElements();
		m_selectedSiteStructureNode = ssNode;
		setProvider(m_selectedSiteStructureNode);
	}

	public synchronized void setSelectedPointCloudOctree(RvPointCloudOctree octree) {
		deselectAll_ExceptDEElements();
		m_selectedPointCloudOctree = octree;
		setProvider(m_selectedPointCloudOctree);
	}

	public synchronized void setSelectedOctreeContext(RvOctreeContext octreeContext) {
		deselectAll_ExceptDEElements();
		m_selectedOctreeContext = octreeContext;
		setProvider(m_selectedOctreeContext);
	}

	/**
	 * Nulls the eleven tree-side fields and nothing else. Item, group, hover and the assembly set
	 * are kept. Clearing m_multiSelectPropertyProvider here fires no MULTI_SELECTION event, unlike
	 * terminateMultiSelectionIfAny.
	 */
	private void deselectAll_ExceptDEElements() {
		m_selectedPointCloudOctree = null;
		m_selectedOctreeContext = null;
		m_selectedSiteStructureNode = null;
		m_selectedSiteStructurePov = null;
		m_selectedTransientData = null;
		m_selectedTransientDataManager = null;
		m_selectedProject = null;
		m_selectedMultiCampaign = null;
		m_selectedMultiCampaignNode = null;
		m_selectedMultiCampaignLevelCampNode = null;
		m_multiSelectPropertyProvider = null;
	}

	public synchronized void setSelectedTransientData(RvTransientData transientData) {
		deselectAll_ExceptDEElements();
		m_selectedTransientData = transientData;
		setProvider(m_selectedTransientData);
	}

	public synchronized void setSelectedTransientDataManager(RvTransientDataManager transientDataMgr) {
		deselectAll_ExceptDEElements();
		m_selectedTransientDataManager = transientDataMgr;
		setProvider(m_selectedTransientDataManager);
	}

	public synchronized void setSelectedMultiCampaign(RvMultiCampaign multicampaign) {
		deselectAll_ExceptDEElements();
		m_selectedMultiCampaign = multicampaign;
		setProvider(m_selectedMultiCampaign);
	}

	public synchronized void setSelectedMultiCampaignNode(RvMultiCampaignNode multicampaignNode) {
		deselectAll_ExceptDEElements();
		m_selectedMultiCampaignNode = multicampaignNode;
		setProvider(m_selectedMultiCampaignNode);
	}

	public synchronized void setSelectedMultiCampaignLevelCampNode(RvCampaignLevelNode multicampaignLevelCampNode) {
		deselectAll_ExceptDEElements();
		m_selectedMultiCampaignLevelCampNode = multicampaignLevelCampNode;
		setProvider(m_selectedMultiCampaignLevelCampNode);
	}

	public synchronized void setSelectedProject(RvProject project) {
		deselectAll_ExceptDEElements();
		m_selectedProject = project;
		setProvider(m_selectedProject);
	}

	public synchronized void setSelectedMultiElementsNode(RvDEMultiElements multiSelectedNodes) {
		deselectAll_ExceptDEElements();
		m_multiSelectPropertyProvider = multiSelectedNodes;
		setProvider(m_multiSelectPropertyProvider);
	}

	/**
	 * Order of steps: clear the tree side, store the pov, offer it to the sequential selector,
	 * then select its pov item as a drawn element, which ends any multi-selection and fires
	 * SELECTION_CHANGED. If that changes the item selection, the deferred property update from
	 * applyChangeOnSelection later replaces this provider with getFinestSelection(). The method
	 * returns true in every case.
	 */
	public synchronized boolean setSelectedSiteStructurePov(@Nullable RvSiteStructurePov ssPov) {
		deselectAll_ExceptDEElements();
		m_selectedSiteStructurePov = ssPov;
		informSeqSel(m_selectedSiteStructurePov);
		if (m_selectedSiteStructurePov != null) {
			selectElement(m_selectedSiteStructurePov.getPovItem());
		}
		setProvider(m_selectedSiteStructurePov);
		return true;
	}

	//inform sequential selector
	public boolean informSeqSel(ISelectable selectable) {
		// With no sequence running, nothing is offered and false is returned. When the selector
		// accepts the object, finalizeSeqSel drops the selector if that input completed its
		// sequence.
		if (getSequentialSelector() == null) {
			return false;
		}
		try {
			boolean bRes = getSequentialSelector().addSelectedItem(selectable);
			if (bRes) {
				finalizeSeqSel();
			}
			return bRes;
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
	}

	public synchronized boolean deselectSiteStructurePov(RvSiteStructurePov ssPov) {
		// Objects.equals treats two nulls as equal. Calling this with null while no pov is
		// selected therefore proceeds and clears every tree-side selection.
		if (!Objects.equals(m_selectedSiteStructurePov, ssPov)) {
			return false;
		}
		return setSelectedSiteStructurePov(null);
	}

	private RvCoordinateSystem getCopySelectedItemCoordinateSystem() {
		// Returns the field itself; callers share the same object.
		return m_selectedItemLocalCoordinateSystemContainer;
	}

	@NotNull
	public RvCoordinateSystem getCopyCurrentCoordinateSystem() {
		return m_currentCoordinateSystemContainer;
	}

	/**
	 * Memorizes a copy of the current coordinate system.
	 */
	@NotNull
	public void memorizeActiveCS() {
		// The copy constructor takes a snapshot, so later set() calls on the live container do not
		// alter the memorized system.
		m_csMemorized = new RvCoordinateSystem(m_currentCoordinateSystemContainer);
	}

	public void restoreMemorizedCS() {
		// Goes through setCurrentCoordinateSystem with all its side effects. Before any
		// memorizeActiveCS call, the memorized value is the live container itself.
		setCurrentCoordinateSystem(m_csMemorized);
	}

	public void addCoordinatSystemObserver(Observer o) {
		// The container is a java.util.Observable, and this registers directly on it.
		m_currentCoordinateSystemContainer.addObserver(o);
	}

	public void deleteCoordinatSystemObserver(Observer o) {
		m_currentCoordinateSystemContainer.deleteObserver(o);
	}

	public void setCurrentCoordinateSystem(@Nullable IRvCoordinateSystem csActive) {

 		// Not synchronized. The selected item is read once from the volatile field below.
 		RvProjectManager projectManager = RvProjectManager.getCurrent();
		IRvCoordinateSystem csToConsider = csActive;

		// Passing null means falling back to the main project's native-to-common system. If that
		// is also null, the method returns without changing the container or notifying anyone.
		if (csToConsider == null) {
			//the  "active" coordinate system is the "native to common parameters" coordinate system of the main project
			csToConsider = projectManager.getMainProject().getNativeToCommonCS();
		}

		if (csToConsider == null) {
			return;
		}

		// Copies the values into the shared container rather than replacing it, so
		// coordinate-system observers and holders of the returned container see the change.
		m_currentCoordinateSystemContainer.set(csToConsider);

 		RvDEItem selectedItem = this.getMySelectedItem();

		if (selectedItem != null) {
			// The argument is compared with the item by identity. When the selected item is itself
			// the system just made current, its inner fields are not recalculated, but its shape
			// is still invalidated and an appearance event is fired.
			if (selectedItem != csActive) {
				selectedItem.calculateInnerFields();
			}
			selectedItem.makeShapeObsolete();
			selectedItem.fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED, false);
		}
		RvAppState.getCurrent().onCurrentCoordinateSystemChanged();
	}

	/**
	 * gets transform from currentcoordinate system to data.
	 * As data,<br>
	 * <br>
	 * - can be e.g. picked data. Be duly careful : do not consider it as a come
	 * from a data file. <br>
	 * - can also be an RvRPoseList<br>
	 * - ...<br>
	 * <br>
	 * In fact each time we get some '3D information', these are
	 * IN THE COMMON CS, UNLESS MENTIONNED OTHERWISE
	 *
	 * @param projectTheseDataBelongTo
	 * @return the cartesian transform
	 */
	public static RvCartesianSystem getCartesianFromCurrentSystemToData(IRvProject projectTheseDataBelongTo) {

		// Uses the singleton's live current system, so the result depends on whatever
		// setCurrentCoordinateSystem last stored.
		IRvCoordinateSystem currCS = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
		Matrices.Mat4d matCurrCSToData = IRvProject.getMatSystemToData(currCS, projectTheseDataBelongTo, false);
		return new RvCartesianSystem(matCurrCSToData);
	}

	public void setActiveProject(IRvProject project) {
		// A non-RvProject only logs a warning, and null is ignored. In both cases the previous
		// active project stays in place.
		if (project instanceof RvProject) {
			m_activeProject = (RvProject) project;
		} else if (project != null) {
			Rvlog.logger.warn("MODE SITE : active project needs to be a RvProject for now, but we got a " + project.getClass().getSimpleName());
		}

	}

	public static RvProject getActiveProject() {
		return getCurrent().m_activeProject;
	}

	/**
	 * @return the {@link RvSiteStructure} of current chosen project
	 */
	public static RvSiteStructure getActiveSiteStructure() {
		// Each static getActive* helper returns null when there is no active project.
		// getActiveRFStructure gets the same result through instanceof, which is false for null.
		return (getActiveProject() != null) ? getActiveProject().getSiteStructure() : null;
	}

	/**
	 * @return the {@link RvGroupStructure} of current chosen project
	 */
	public static RvGroupStructure getActiveGroupStructure() {
		return (getActiveProject() != null) ? getActiveProject().getGroupStructure() : null;
	}

	/**
	 * @return the {@link RvRFStructure} of current chosen project
	 */
	public static RvRFStructure getActiveRFStructure() {
		return (getActiveProject() instanceof RvProject) ? (getActiveProject().getRFStructure()) : null;
	}

	public static RvDE getActiveDE() {
		return (getActiveProject() != null) ? getActiveProject().getDE() : null;
	}

	public static RvDEItemGroup getActiveGroup() {

		// Both this helper and getDefaultGroup return null when no active project, and so no DE,
		// exists.
		return (getActiveDE() != null) ? getActiveDE().getActiveGroup(false) : null;
	}

	public static RvDEItemGroup getDefaultGroup() {

		return (getActiveDE() != null) ? getActiveDE().getDefaultGroup() : null;
	}

	public RvDEItemGroup getMyHoveredAssembly() {
		return m_hoveredAssembly;
	}

	/**
	 * The live synchronized set, not a copy. It changes on every selection change.
	 */
	public Set<RvDEItemGroup> getSelectedAssemblyGroups() {
		return m_selectedAssemblyGroups;
	}

	public synchronized boolean hasSelectedAssemblyGroups() {
		return !m_selectedAssemblyGroups.isEmpty();
	}

	private boolean hasSelectedAssemblyGroup(RvDEItemGroup grp) {
		return getSelectedAssemblyGroups().contains(grp);
	}

	/**
	 * @return the current DrawnItem tagged by the mouse
	 */
	public static RvDEItem getHoveredItem() {

		return getCurrent().getMyHoveredItem();
	}

	/**
	 * @return the current GroupStructureNode selected by the user
	 */
	public static RvDEItemGroup getSelectedGroup() {

		return getCurrent().getMySelectedGroup();
	}

	/**
	 * @return the current DrawnGroup selected by the user. If there is none, the
	 * default group is returned, depending on whether this parameter is set.
	 */
	public static RvDEItemGroup getActiveGroup(boolean bReturnDefaultGroupIfNothingActive) {

		// The group comes from the active DE's active group, not from m_selectedGroup. The default
		// group is used only when the flag asks for it, otherwise null is returned.
		RvDEItemGroup grp = getActiveGroup();
		if (grp != null) {
			return grp;
		}

		if (bReturnDefaultGroupIfNothingActive) {
			return getDefaultGroup();
		}

		return null;
	}

	/**
	 * case where the list of coordinate systems has been updated
	 */
	public void onCoordinateSystemListUpdated() {

		boolean bFound = false;
		// The list includes the common system and, when set, the selected item's local system. A
		// current system equal to either of them therefore also counts as still present.
		for (IRvCoordinateSystem cs : getAllCoordinateSystems(true)) {
			if (m_currentCoordinateSystemContainer.equals(cs)) {
				//this means that the current coordinate system has not been deleted
				bFound = true;
				break;
			}
		}

		// Equality is tested through the container's equals, since the container never refers to
		// any listed object by identity.
		if (!bFound) {
			//if user deleted a CS from the active project and this one
			//was the active one, then this one should become null
			setCurrentCoordinateSystem(null);
		}
	}

	/**
	 * @param bAvoidDuplicates
	 */
	public static IRvCoordinateSystem[] getAllCoordinateSystems(boolean bAvoidDuplicates) {

		// bAvoidDuplicates is only passed on to the project manager. The extra systems added below
		// are not deduplicated.
		List<IRvCoordinateSystem> list = RvProjectManager.getCurrent().getAllProjectCoordinateSystems(bAvoidDuplicates);
		int size = list.size();

		RvSelectionManager selectionManager = RvSelectionManager.getCurrent();

		//consider current selected item coordinate system as well
		RvCoordinateSystem tmpSys = selectionManager.getCopySelectedItemCoordinateSystem();
		boolean bHasTempSystem = (tmpSys.getUserData() != null);
		// Layout of the result: index 0 holds the common system, index 1 the selected item's local
		// system when its user data is set, and the project systems follow. Example: with 3
		// project systems and user data set, the length is 5 (common, item-local, p0, p1, p2);
		// without user data it is 4 (common, p0, p1, p2).
		int nbToAdd = 1 + (bHasTempSystem ? 1 : 0);
		IRvCoordinateSystem[] listData = new IRvCoordinateSystem[size + nbToAdd];

		listData[0] = RvProjectManager.getCurrent().getCommonSystem();
		if (bHasTempSystem) {
			listData[1] = selectionManager.getCopySelectedItemCoordinateSystem();
		}

		for (int i = 0; i < list.size(); i++) {
			listData[i + nbToAdd] = list.get(i);
		}
		return listData;
	}

	/**
	 * Lock-free read of the volatile field, so it can be called while another thread holds the
	 * manager.
	 */
	public RvDEItem getMySelectedItem() {
		return m_selectedItem;
	}

	/**
	 * @return the selected DrawnItem
	 */
	public static RvDEItem getSelectedItem() {
		return getCurrent().getMySelectedItem();
	}

	public static RvDEElement getSelectedElement() {
		// A selected item takes precedence; the group is returned only when no item is selected.
		RvDEItem selectedItem = getSelectedItem();
		if (selectedItem != null) {
			return selectedItem;
		}
		return getSelectedGroup();
	}

	/**
	 * hides current selected item
	 */
	public static void hideSelectedItem() {
		RvDEItem selected = getSelectedItem();
		if (selected != null) {
			selected.setDrawnAll(false, true);
		}
	}

	//-----------------
	private boolean isMyElementSelected(RvDEElement elem) {
		// Identity comparison only. Elements that are neither items nor groups, and null, are
		// never reported as selected.
		if (elem instanceof RvDEItem) {
			if (m_selectedItem == null || m_selectedItem != elem) {
				return false;
			}
		} else if (elem instanceof RvDEItemGroup) {
			if (m_selectedGroup == null || m_selectedGroup != elem) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	public static boolean isElementSelected(RvDEElement elem) {
		RvSelectionManager selMan = RvSelectionManager.getCurrent();
		return (selMan != null) ? selMan.isMyElementSelected(elem) : false;
	}

	private boolean isMyElementHovered(RvDEElement elem) {
		// A group counts as hovered when it is the assembly root of the hovered item, since it is
		// compared with m_hoveredAssembly.
		if (elem instanceof RvDEItem) {
			if (m_hoveredItem != elem) {
				return false;
			}
		} else if (elem instanceof RvDEItemGroup) {
			if (m_hoveredAssembly != elem) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	public static boolean isElementHovered(RvDEElement elem) {
		RvSelectionManager selMan = RvSelectionManager.getCurrent();
		return (selMan != null) ? selMan.isMyElementHovered(elem) : false;
	}
	//-----------------

	public RvDEItem getMyHoveredItem() {
		if (m_hoveredItem == null) {
			return null;
		}

		RvDEItem hoveredItem = null;
		// The lock taken is the hovered item's own monitor, not the manager's, so this read does
		// not wait for hoverItem.
		synchronized (m_hoveredItem) {
			hoveredItem = m_hoveredItem;
		}

		return hoveredItem;
	}

	public RvPickPointInfo getRecordUnderLastClick() {
		// Null until a click has been dispatched, and again after a click whose pick was null.
		return this.m_lastClickedRecord;
	}

	public Optional<RvPickPointInfo> getHoveredRecord() {
		return Optional.ofNullable(this.m_lastHoveredRecord);
	}


	@Deprecated
	public void pickedCloudRecord(RvPanel from, RvPickPointInfo ptCommon, RvPickPointInfo.PickTypes type) {
		// Builds a fresh record tagged with the pick type and the source panel. The original's
		// user data is carried over only for pixel-select picks coming from an ortho panel. A null
		// pick dispatches null, which clears the stored hover or click.
		RvPickPointInfo newInfo = null;
		if (ptCommon != null) {
			newInfo = new RvPickPointInfo(ptCommon, type);
			newInfo.source = from;
			if (from instanceof RvPanelOrtho) {
				if ((ptCommon.getUserDataType() == RvPickPointInfo.UserDataType.PIXEL_SELECT) ) {
					newInfo.setUserData(ptCommon.getUserData(), ptCommon.getUserDataType());
				}
			}
		}
		switch (type) {
			case MOUSE_HOVER:
				this.m_lastHoveredRecord = newInfo;
				pickingDispatchers[INDEX_HOVER].change(m_lastHoveredRecord);
				break;
			case MOUSE_CLICK:
				pickedPoint(newInfo);
				break;
			// MOUSE_ANY and any other type are ignored here; only hover and click are dispatched.
			default: //do nothing
		}
	}

	private void pickedPoint(RvPickPointInfo newInfo) {
		this.m_lastClickedRecord = newInfo;
		// Click observers are notified first. Hover observers then receive null, so hover displays
		// do not keep showing a point from before the click.
		pickingDispatchers[INDEX_CLICK].change(m_lastClickedRecord);
		//clear hovered too
		this.m_lastHoveredRecord = null;
		pickingDispatchers[INDEX_HOVER].change(null);
	}


	/**
	 * Informs whether there are any listeners
	 *
	 * @param type one of the types of pickings
	 * @return true iff there are listeners
	 */
	public boolean hasListeners(RvPickPointInfo.PickTypes type) {
		switch (type) {
			case MOUSE_HOVER:
				return pickingDispatchers[INDEX_HOVER].hasObservers();
			case MOUSE_CLICK:
				return pickingDispatchers[INDEX_CLICK].hasObservers();
			case MOUSE_ANY:
				// For MOUSE_ANY, true as soon as either dispatcher has an observer.
				if (!pickingDispatchers[INDEX_CLICK].hasObservers() && !pickingDispatchers[INDEX_HOVER].hasObservers()) {
					return false;
				}
				return true;
			default:
		}
		return false;
	}

	/**
	 * By observing this, objects will receive a RvPickPointInfo get.
	 *
	 * @param type one of PickTypes
	 * @param obs  the referenced observer
	 */
	public void observePicking(RvPickPointInfo.PickTypes type, Observer obs) {
		switch (type) {
			case MOUSE_HOVER, MOUSE_CLICK -> {
				// Uses the ordinal directly as the index; see the constants above. Observable
				// ignores an observer that is already registered.
				final int index = type.ordinal();
				pickingDispatchers[index].addObserver(obs);
			}
			case MOUSE_ANY -> {
				// MOUSE_ANY registers the observer on both dispatchers, so it receives hover and
				// click records alike.
				pickingDispatchers[INDEX_HOVER].addObserver(obs);
				pickingDispatchers[INDEX_CLICK].addObserver(obs);
			}
			default -> {
			}
		}
	}

	/**
	 * No longer be informed about picking in 3D.
	 *
	 * @param type one of PickTypes
	 * @param obs  the referenced observer
	 */
	public void stopObservingPicking(RvPickPointInfo.PickTypes type, Observer obs) {
		switch (type) {
			case MOUSE_HOVER:
				pickingDispatchers[INDEX_HOVER].deleteObserver(obs);
				break;
			case MOUSE_CLICK:
				pickingDispatchers[INDEX_CLICK].deleteObserver(obs);
				break;
			case MOUSE_ANY:
				// MOUSE_ANY removes the observer from both dispatchers. Observable ignores removal
				// of an observer it does not hold.
				pickingDispatchers[INDEX_HOVER].deleteObserver(obs);
				pickingDispatchers[INDEX_CLICK].deleteObserver(obs);
				break;
			default:
				break;
		}

	}

	public RvDEItemGroup getMySelectedGroup() {
		return m_selectedGroup;
	}

	/**
	 * update all group selections.
	 */
	private synchronized void updateAssemblySelections() {
		//--- selected assemblies (for implicit assembly selection) ---
		getSelectedAssemblyGroups().clear();
		// The set was cleared just above, so roots of a previous selection do not survive. When
		// the item and the group share the same root, the set holds that root once.
		if (this.m_selectedItem != null) {
			RvDENode assembly = this.m_selectedItem.getAssemblyRoot();
			if (assembly instanceof RvDEItemGroup group) {
				getSelectedAssemblyGroups().add(group);
			}
		}
		if (this.m_selectedGroup != null) {
			RvDENode assembly = this.m_selectedGroup.getAssemblyRoot();
			if (assembly instanceof RvDEItemGroup g) {
				getSelectedAssemblyGroups().add(g);
			}
		}

		//update hovered assembly (for display purposes)
		RvDENode assembly = (m_hoveredItem != null) ? m_hoveredItem.getAssemblyRoot() : null;
		// Recomputed from the current hover so that the hovered assembly stays consistent after
		// each selection change.
		m_hoveredAssembly = (assembly instanceof RvDEItemGroup g) ? g : null;
	}

	public synchronized void acknowledgeItemRemoved(RvDEItem item) {
		// Called with an item being removed. The hover is cleared silently, with no HOVER_CHANGED
		// event. The selected item is cleared through applyChangeOnSelection with events off, so
		// onUnselected and the assembly rebuild still run, while the group selection is kept.
		if (item == null) {
			return;
		}
		if (m_hoveredItem == item) {
			this.m_hoveredItem = null;
		}
		if (m_selectedItem == item) {
			this.applyChangeOnSelection(null, this.m_selectedGroup, false);
		}
	}

	public synchronized void acknowledgeCoordinateSystemModified(IRvCoordinateSystem system) {
		//A project could have been modified
		if (m_currentCoordinateSystemContainer.equals(system)) {
			m_currentCoordinateSystemContainer.set(system);
		}
	}

	//------------------------------
	//     SELECT / DESELECT
	//
	/**
	 * modifies the selected item/group
	 */
	public synchronized void selectElements(RvDEItem itemToSelect, RvDEItemGroup groupToSelect, boolean bFireEvent) {

		// Both slots are replaced together; passing null for either clears it.
		applyChangeOnSelection(itemToSelect, groupToSelect, bFireEvent);
	}

	public synchronized void selectElement(RvDEElement elem) {
		// Ends any multi-selection first, which fires a MULTI_SELECTION event reporting all its
		// impacted items as removed.
		terminateMultiSelectionIfAny();

		// Only one slot can be filled from a single element, so selecting an item clears the
		// selected group and selecting a group clears the selected item.
		RvDEItem itemToSelect = elem instanceof RvDEItem ? (RvDEItem) elem : null;
		RvDEItemGroup groupToSelect = elem instanceof RvDEItemGroup ? (RvDEItemGroup) elem : null;
		// An element that is neither item nor group, including null, clears the tree-side
		// selection through a null pov and then clears both the item and the group.
		if ((itemToSelect == null) && (groupToSelect == null)) {
			//element is not a trackable item
			setSelectedSiteStructurePov(null);//deselect all
			selectElements(null, null, true);
		}
		selectElements(itemToSelect, groupToSelect, true);
	}

	public synchronized void deselectElement(Object elem) {
		RvDEItem itemToUnSelect = elem instanceof RvDEItem ? (RvDEItem) elem : null;
		RvDEItemGroup groupToUnSelect = elem instanceof RvDEItemGroup ? (RvDEItemGroup) elem : null;
		// Objects that are neither items nor groups are ignored, with no change and no event.
		if ((itemToUnSelect == null) && (groupToUnSelect == null)) {
			return;
		}

		this.deselectElements(itemToUnSelect, groupToUnSelect, true);
	}

	public synchronized void deselectElements(RvDEItem itemToUnSelect, RvDEItemGroup groupToUnSelect, boolean bFireEvent) {
		// A slot is cleared only if it currently holds the given object by identity. Example: with
		// item A and group G selected, deselectElements(A, H, true) clears A and keeps G.
		boolean bUnselectItem = this.m_selectedItem == itemToUnSelect;
		boolean bUnselectGroup = this.m_selectedGroup == groupToUnSelect;
		applyChangeOnSelection(
				(bUnselectItem) ? null : this.m_selectedItem,
				(bUnselectGroup) ? null : this.m_selectedGroup,
				bFireEvent);
	}

	public synchronized void ensureElementsUnselected(List<RvDEItem> itemsToUnSelect, List<RvDEItemGroup> groupsToUnSelect, boolean bFireEvent) {
		boolean bUnselectItem = false;
		boolean bUnselectGroup = false;

		// Null or empty lists are skipped. If nothing matches, applyChangeOnSelection finds no
		// change and returns without firing.
		if (!RvUtil.isNullOrEmpty(itemsToUnSelect)) {
			for (RvDEItem itemToUnSelect : itemsToUnSelect) {
				if (this.m_selectedItem == itemToUnSelect) {
					bUnselectItem = true;
				}
			}
		}
		if (!RvUtil.isNullOrEmpty(groupsToUnSelect)) {
			for (RvDEItemGroup groupToUnSelect : groupsToUnSelect) {
				if (this.m_selectedGroup == groupToUnSelect) {
					bUnselectGroup = true;
				}
			}
		}

		applyChangeOnSelection(
				(bUnselectItem) ? null : this.m_selectedItem,
				(bUnselectGroup) ? null : this.m_selectedGroup,
				bFireEvent);
	}

	public synchronized void deselectAllElements() {
		deselectAllElements(null);
	}

	public synchronized void deselectAllElements(RvProject project) {

		RvDEItem itemToUnselect = null;
		// A null project matches every project; otherwise only an item or group related to that
		// exact project is cleared. Example: with an item from P and a group from Q,
		// deselectAllElements(P) clears the item and keeps the group.
		if ((m_selectedItem != null) && ((project == null) || (m_selectedItem.getRelatedProject() == project))) {
			itemToUnselect = m_selectedItem;
		}

		RvDEItemGroup groupToUnselect = null;
		if ((m_selectedGroup != null) && ((project == null) || (m_selectedGroup.getRelatedProject() == project))) {
			groupToUnselect = m_selectedGroup;
		}

		// Compared by identity with the argument. The no-argument form therefore clears
		// m_selectedProject only when it is already null, and other tree-side selections are never
		// touched here.
		if (this.m_selectedProject == project) {
			this.m_selectedProject = null;
			//TODO: more evolved?
		}

		deselectElements(itemToUnselect, groupToUnselect, true);
	}
	//
	//     SELECT / DESELECT
	//------------------------------

	private synchronized void applyChangeOnSelection(RvDEItem newItemToSelect, RvDEItemGroup newGroupToSelect, boolean bFireEvent) {
		// This is the only method that changes m_selectedItem and m_selectedGroup, apart from
		// construction.
		List<RvDEItem> itemsUnselected = new ArrayList<>();
		List<RvDEItem> itemsSelected = new ArrayList<>();
		List<RvDEItemGroup> groupsUnselected = new ArrayList<>();
		List<RvDEItemGroup> groupsSelected = new ArrayList<>();
		boolean bSomethingChanged = false;

		// Items get onUnselected before the new one gets onSelected; groups have no such hooks.
		// When neither slot changes, the method returns early, with no assembly rebuild and no
		// events.
		if (this.m_selectedItem != newItemToSelect) {
			// remove the previous item from selection if it was not null
			if (this.m_selectedItem != null) {
				this.m_selectedItem.onUnselected();
				itemsUnselected.add(this.m_selectedItem);
			}

			// set the new DrawnItem
			this.m_selectedItem = newItemToSelect;

			if (this.m_selectedItem != null) {
				this.m_selectedItem.onSelected();
				itemsSelected.add(this.m_selectedItem);
			}
			bSomethingChanged = true;
		}

		if (this.m_selectedGroup != newGroupToSelect) {
			if (this.m_selectedGroup != null) {
				groupsUnselected.add(this.m_selectedGroup);
			}
			this.m_selectedGroup = newGroupToSelect;
			if (this.m_selectedGroup != null) {
				groupsSelected.add(this.m_selectedGroup);
			}
			bSomethingChanged = true;
		}
		if (!bSomethingChanged) {
			//strangely nothing changed
			return;
		}

		//TODO: a userflag could say 'not interested in assemblies'
		updateAssemblySelections();

		// With bFireEvent false the fields, hooks and assembly set are still updated. Listener
		// events, the sequential selector, the property panel and RvAppState are all skipped.
		if (bFireEvent) {
			// Stays null, not empty, when nothing is selected, and listeners receive it that way.
			Set<RvDEItem> currentlySelectedItems = null;
			if (this.m_selectedItem != null) {
				if (currentlySelectedItems == null) {
					currentlySelectedItems = new HashSet<>();
				}
				currentlySelectedItems.add(this.m_selectedItem);
			}

			Set<RvDEItemGroup> currentlySelectedGroups = null;
			if (m_selectedGroup != null) {
				if (currentlySelectedGroups == null) {
					currentlySelectedGroups = new HashSet<>();
				}
				currentlySelectedGroups.add(this.m_selectedGroup);
			}

			if (hasSelectedAssemblyGroups()) {
				if (currentlySelectedGroups == null) {
					currentlySelectedGroups = new HashSet<>();
				}
				for (RvDEItemGroup assemblyGroup : m_selectedAssemblyGroups) {
					if (!currentlySelectedGroups.contains(assemblyGroup)) {
						currentlySelectedGroups.add(assemblyGroup);
					}
				}
			}

			// Listeners run synchronously, in registration order, while this thread holds the
			// manager's monitor.
			this.fireEventSelectionModified(itemsUnselected, itemsSelected, currentlySelectedItems, groupsUnselected, groupsSelected, currentlySelectedGroups);

			RvDEItem selectedItem = getMySelectedItem();
			if (selectedItem != null) {
				// The sequential selector sees the new item only after listeners have been told.
				informSeqSel(selectedItem);
			}

			if (m_propertyComponent != null) {
				// Deferred to the Swing event thread, because this method may run on another
				// thread. getFinestSelection is evaluated when the task runs, so it reflects the
				// state at that time.
				SwingUtilities.invokeLater(() -> {
					setProvider(getFinestSelection());
				});
			}
			RvAppState as = RvAppState.getCurrent();
			//inform other modules of selection change..
			if (as != null) {
				as.processChangeInApplication(RvAppState.OperationType.PROPAGATE_ITEM_SELECTION_CHANGE, null);
			}
		}
	}

	private synchronized void hoverItem(@Nullable RvDEItem hoveredItem, boolean bFireEvent) {
		// Compared by identity; hovering the same item again fires nothing.
		if (m_hoveredItem == hoveredItem) {
			return;
		}

		if (RvPanel.mousedebug) {
			Rvlog.logger.debug("HOVERED ITEM IN ARGUMENT");

			if (hoveredItem != null) {
				RvDEItem hoveredCandidate = hoveredItem;
				if (hoveredCandidate instanceof RvPovItem pov) {
					Rvlog.logger.debug("hoverItem = POV " + pov.locator().name());
				} else {
					Rvlog.logger.debug("hoverItem = " + hoveredItem.name());
				}
			} else {
				Rvlog.logger.debug("hoverItem : no item here");
			}
		}

		// The previous item is kept so the HOVER_CHANGED event can carry both the item to unhover
		// and the item to hover.
		RvDEItem previousHoveredItem = m_hoveredItem;
		m_hoveredItem = hoveredItem;

		//update hovered assembly
		RvDENode assembly = (m_hoveredItem != null) ? m_hoveredItem.getAssemblyRoot() : null;
		// Must be recomputed together with the item, or isMyElementHovered would report a stale
		// group.
		m_hoveredAssembly = (assembly instanceof RvDEItemGroup ? (RvDEItemGroup) assembly : null);

		if (bFireEvent) {
			fireEventHoveredModified(previousHoveredItem, m_hoveredItem);
		}

		if (RvPanel.mousedebug) {
			Rvlog.logger.debug("HOVERED ITEM CONSIDERED");
			if (m_hoveredItem != null) {
				RvDEItem hoveredCandidate = m_hoveredItem;
				if (hoveredCandidate instanceof RvPovItem pov) {
					Rvlog.logger.debug("    POV " + pov.locator().name());
				} else {
					Rvlog.logger.debug("        " + m_hoveredItem.name());
				}
			} else {
				Rvlog.logger.debug("             no item here");
			}
		}

	}

	/**
	 * tag the current DrawItem
	 */
	public synchronized void hoverElement(Object element) {
		// A non-item object leaves the hover unchanged; null clears it and fires an event.
		if ((element != null) && !(element instanceof RvDEItem)) {
			return;
		}

		hoverItem((RvDEItem) element, true);
	}

	private void fireEventMultiSelection(Set<RvDEItem> itemsToAdd, Set<RvDEItem> itemsToRemove, boolean isLight, Object sender) {

		// With no listeners, the method returns before building any sets.
		if (m_listeners.isEmpty()) {
			return;
		}

		//fill up list of currently selected elements from m_multiSelectPropertyProvider
		Set<RvDEItem> currentlySelectedItems = new HashSet<>();
		Set<RvDEItemGroup> currentlySelectedGroups = new HashSet<>();

		// Current contents come from the multi-selection when one exists, otherwise from the
		// single item and group. Only item deltas are set on the event; group deltas stay unset.
		if (m_multiSelectPropertyProvider != null) {
			List<RvDEElement> selectedElems = m_multiSelectPropertyProvider.getElements();
			if (!RvUtil.isNullOrEmpty(selectedElems)) {
				for (RvDEElement elem : selectedElems) {
					if (elem instanceof RvDEItem item) {
						currentlySelectedItems.add(item);
					} else if (elem instanceof RvDEItemGroup group) {
						currentlySelectedGroups.add(group);
					}
				}
			}
		} else { //there's no multi selection
			if (m_selectedGroup != null) {
				currentlySelectedGroups.add(m_selectedGroup);
			}
			if (m_selectedItem != null) {
				currentlySelectedItems.add(m_selectedItem);
			}
		}

		RvSelectionEvent event = new RvSelectionEvent(isLight ? RvSelectionEvent.SelectionEventType.MULTI_SELECTION_LIGHT : RvSelectionEvent.SelectionEventType.MULTI_SELECTION);

		event.setCurrentlySelectedGroups(currentlySelectedGroups);
		event.setCurrentlySelectedItems(currentlySelectedItems);
		event.setItemsToSelect(new ArrayList<>(itemsToAdd));
		event.setItemsToUnselect(new ArrayList<>(itemsToRemove));

		// The sender is skipped, so the component that reported the multi-selection is not called
		// back. A null sender notifies every listener.
		for (RvSelectionListener listener : m_listeners.stream().filter(lst -> lst != sender).toList()) {
			listener.onEventSelection(event);
		}
	}

	private void fireEventSelectionModified(List<RvDEItem> itemsUnselected, List<RvDEItem> itemsSelected, Set<RvDEItem> currentlySelectedItems, List<RvDEItemGroup> groupsUnselected, List<RvDEItemGroup> groupsSelected, Set<RvDEItemGroup> currentlySelectedGroups) {
		// Unlike fireEventMultiSelection, no listener is excluded here.
		if (m_listeners.isEmpty()) {
			return;
		}
		RvSelectionEvent event = new RvSelectionEvent(RvSelectionEvent.SelectionEventType.SELECTION_CHANGED);

		event.setItemsToUnselect(itemsUnselected);
		event.setItemsToSelect(itemsSelected);
		event.setCurrentlySelectedItems(currentlySelectedItems);
		event.setGroupsToUnselect(groupsUnselected);
		event.setGroupsToSelect(groupsSelected);
		event.setCurrentlySelectedGroups(currentlySelectedGroups);

		for (RvSelectionListener listener : m_listeners) {
			listener.onEventSelection(event);
		}
	}

	private void fireEventHoveredModified(RvDEItem previousHoveredItem, RvDEItem newHoveredItem) {

		if (m_listeners.isEmpty()) {
			return;
		}

		RvSelectionEvent event = new RvSelectionEvent(RvSelectionEvent.SelectionEventType.HOVER_CHANGED);

		event.setItemToUnhover(previousHoveredItem);
		event.setItemToHover(newHoveredItem);

		for (RvSelectionListener listener : m_listeners) {
			listener.onEventSelection(event);
		}
	}

	//----------------------------------
	//  DEItem Listener

	@Override
	public void onEventItem(RvDEItemEvent e) {

		// ITEM_DELETED deselects with events but leaves the hover alone, whereas
		// acknowledgeItemRemoved also clears the hover and fires nothing.
		switch (e.type()) {
			case SELECTED_VERTEX_INDEX_MODIFIED: {
				if (m_propertyComponent != null) {
					m_propertyComponent.refresh();
				}
				break;
			}
			case ITEM_DELETED: {
				deselectElement(e.item());
				break;
			}
			case DRAWN_ON_TOP_VIEW_MODIFIED:
			case DRAWN_ON_POV_MODIFIED:
			case SRC_LOCATOR_NAME_MODIFIED:
			case SITE_STRUCTURE_NODE_PATH_MODIFIED:
			case DATE_LAST_MODIFIED:
			case NAME_MODIFIED:
			case ITEM_GROUP_MODIFIED:
			case COMMENTS_MODIFIED:
			case HYPERLINK_MODIFIED:
			case STRUCTURE_MODIFIED:
			case TRANSPARENCY_MODIFIED: 						// transparency modified
			case VERTEX_INSERTED: 						// vertex inserted
			case VERTEX_REMOVED: 						// vertex removed
			case ATTACHED_FILE_MODIFIED: 						// attached file modified
			case DRAWN_ON_3D_MODIFIED:							//has been drawn in the 3D view
			case DISPLAY_DISTANCE_THRESHOLD_MODIFIED: //distance threshold modified
			case DISPLAY_OVERLAY_NAME_MODIFIED: //overlay name modified
			case DISPLAY_OVERLAY_COMMENTS_MODIFIED: //overlay comments modified
			case MATRIX_MODIFIED: 								// matrix modified
			case METADATA_SET_MODIFIED: 						// metadata set modified
			case SPECIFIC_DATA_MODIFIED: {
				// Each of these changes only refreshes property fields, passing the event so the
				// component can tell what changed.
				if (m_propertyComponent != null) {
					m_propertyComponent.updateFieldsItem(e);
				}
				break;
			}

			case CREATE_MODE_TERMINATED: { 						// create mode has been terminated
				// The event's user data is expected to be a Boolean abort flag. False selects the
				// created item; true deselects it.
				Boolean bAbortCreation = (Boolean) e.userData();
				if (!bAbortCreation) {
					selectElement(e.item());
					break;
				}
				deselectElement(e.item());
				break;
			}
			default:
				break;
		}
	}

	//
	//  DEItem Listener
	//----------------------------------

	//----------------------------------
	//  RvGroupStructure Listener

	@Override
	public void onEventGroup(RvGroupStructureEvent e) {

		// Exceptions are logged and swallowed, so a failure here does not propagate to whoever
		// fired the group event.
		try {
			switch (e.type()) {
				// Groups
				case STRUCTURE_MODIFIED: // structure modified
				case GROUP_ADDED: 				// group added
				case GROUP_MODIFIED: 				// group modified
				case GROUPS_MODIFIED: 				// group modified
				case GROUP_ACTIVE_MODIFIED: 		// group active modified
				case GROUP_COLOR_MODIFIED: 		// group color modified
				case GROUP_DRAWN_MODIFIED: 		// group visibility modified
				case GROUP_MODIFIED_LIGHT: {		//idem, for set of item groups where names would not change 
					if (m_propertyComponent != null) {
						m_propertyComponent.updateFieldsItemGroup(e);
					}
					break;
				}
				case GROUP_REMOVED: //a drawn item group has been removed
					// A missing node yields null, which deselectElement ignores.
					RvDEItemGroup deadProvider = (e.getGroupStructureNode() != null) ? e.getGroupStructureNode().getItemGroup() : null;
					deselectElement(deadProvider);
					break;
				case GROUPS_REMOVED:
					// Clears the selected item or group if it appears in the removed lists, as one
					// change with events.
					ensureElementsUnselected(e.getConcernedItems(), e.getConcernedGroups(), true);
					break;
				default: //do nothing
			}
		} catch (Exception ex) {
			Rvlog.logger.error("error in onEventGroup");
			Rvlog.logger.error(Rvlog.toString(ex));
		}
	}

	//
	//  RvGroupStructure Listener
	//----------------------------------

	public void refreshPM() {
		if (m_propertyComponent != null) {
			// Deferred to the Swing event thread, while flagForRecreate below acts on the caller's
			// thread.
			SwingUtilities.invokeLater(() -> m_propertyComponent.refresh());
		}
	}

	public void flagForRecreate() {
		if (m_propertyComponent != null) {
			m_propertyComponent.flagForRecreate();
		}
	}

	// Singleton holder
	private static class RvSelectionManagerHolder {
		/**
		 * Initialization of this field is what creates the singleton; see getCurrent.
		 */
		@NotNull
		private static final RvSelectionManager instance = new RvSelectionManager(new RvSelectionManagerHolder());
	}

	//----------------------------------
	//  RvProject Listener

	@Override
	public void projectAdded(RvEvent e) { //nothing

	}

	@Override
	public void projectRemoved(RvEvent e) { //nothing
	}

	@Override
	public void projectUpdated(RvGenericEvent e) { //nothing

	}

	/**
	 * Prepare next state of selection.
	 * We shouldn't be selecting any item or group belonging to this projects being removed.
	 */
	@Override
	public void projectUnloaded(RvProjectEvent event) {
		// Non-RvProject projects are ignored entirely.
		if (!(event.getProject() instanceof RvProject)) {
			return;
		}

		RvProject project = (RvProject) event.getProject();
		RvProjectManager projectManager = RvProjectManager.getCurrent();
		// The main project is looked up before anything changes; it becomes the fallback for the
		// active project and for the site view.
		RvProject mainProject = projectManager.getMainProject(RvProject.class);

		// Clears the item or group belonging to the unloaded project, firing SELECTION_CHANGED.
		// Other tree-side selections of that project, such as octrees, are not touched here.
		deselectAllElements(project);

		//if active project has been closed, then we marked main project as active one
		if (this.m_activeProject == project) {
			this.m_activeProject = mainProject;
		}

		//Take care of site structure node / pov
		if (((this.m_selectedSiteStructureNode == null) ? false : (RvProjectManager.getRelatedProject(m_selectedSiteStructureNode) == project)) ||
				((this.m_selectedSiteStructurePov == null) ? false : (RvProjectManager.getRelatedProject(m_selectedSiteStructurePov) == project))
		) {
			trySelectRootSiteStructureNode(mainProject);
		}
	}

	private void trySelectRootSiteStructureNode(RvProject mainProject) {
		//we were watching a node belonging to the project currently unloading. We might want to watch the root note of main project
		this.m_selectedSiteStructureNode = mainProject.getSiteStructure().getRoot();
		this.m_selectedSiteStructurePov = null;//and no POV

		// let's try and refresh the project view
		RvAppState appState = RvAppState.getCurrent();
		if (appState.siteNodeContainer() != null) {
			//if a project is being removed, and this one happened to be active site node of a tab,
			// then we set root as active in that tab instead
			if (m_selectedSiteStructureNode == null || RvProjectManager.belongToTheSameProject(mainProject, this.m_selectedSiteStructureNode)) {
				boolean bSuccess = appState.siteNodeContainer().goToSiteLevel(
						m_selectedSiteStructureNode, null, null, true);

				if (bSuccess) {
					// If this manager is registered on that structure, its
					// siteStructureNodeSelectionModified then refreshes the property fields.
					mainProject.getSiteStructure().fireEventSiteStructureNodeSelectionModified(m_selectedSiteStructureNode);
				}
			}
		}
	}

	@Override
	public void projectIsActiveModified(RvGenericEvent e) { //nothing
	}

	@Override
	public void projectsLoaded(RvGenericEvent e) { //nothing
	}

	//
	//  RvProject Listener
	//----------------------------------

	/**
	 * Gets the finest selected element among all selected items.
	 * "The more precise it is, the more precise the selection is".
	 * For instance if a POV and a DrawnItem are selected, it will get the DrawnItem since a single RvPov is hidden behind each
	 * DrawnItem.
	 *
	 * @return the finest selection
	 */
	public synchronized IRvPropertyProvider getFinestSelection() {

		if (hasSelectedAssemblyGroups()) {
			//the finest assembly group, DrawGroup or Site structure node...
			//well..., in the end, we take a random one (the first one..)
			return getSelectedAssemblyGroups().iterator().next();
		}

		//then, if there's a vertex or an item
		RvDEItem selectedItem = getMySelectedItem();

		if (m_multiSelectPropertyProvider != null) {
			return m_multiSelectPropertyProvider;
		}

		//ok, m_selectedItem is for instance an hexagon, but its shape vertex index has been modified
		//so we might, if needed  want to show property tab of the hexagon and not the item ??

		if ((selectedItem != null) && !(selectedItem instanceof RvPovItem)) {
			return selectedItem;
		}

		RvDEItemGroup selectedGroup = getMySelectedGroup();

		if (selectedGroup != null) {
			return selectedGroup;
		}

		if (m_selectedSiteStructureNode != null) {
			return m_selectedSiteStructureNode;
		}

		if (m_selectedSiteStructurePov != null) {
			return m_selectedSiteStructurePov;
		}

		if (m_selectedPointCloudOctree != null) {
			return m_selectedPointCloudOctree;
		}

		if (m_selectedOctreeContext != null) {
			return m_selectedOctreeContext;
		}

		if (m_selectedTransientData != null) {
			return m_selectedTransientData;
		}

		if (m_selectedTransientDataManager != null) {
			return m_selectedTransientDataManager;
		}

		if (m_selectedMultiCampaignLevelCampNode != null) {
			return m_selectedMultiCampaignLevelCampNode;
		}

		if (m_selectedMultiCampaignNode != null) {
			return m_selectedMultiCampaignNode;
		}

		if (m_selectedMultiCampaign != null) {
			return m_selectedMultiCampaign;
		}

		return m_selectedProject;
	}
	//------------

	//----------------------------------
	//  RvSiteStructure Listener
	@Override
	public void DEItemAdded(RvSiteStructureEvent e) { //nothing

	}

	@Override
	public void DEItemRemoved(RvSiteStructureEvent e) { //nothing

	}

	@Override
	public void DEItemModified(RvSiteStructureEvent e) { //nothing

	}

	@Override
	public void DEItemGroupModified(RvSiteStructureEvent e) { //nothing
	}

	@Override
	public void DEItemSourceLocatorModified(RvSiteStructureEvent e) {//nothing
	}

	@Override
	public void siteStructureNodeAdded(RvSiteStructureEvent e) { //nothing
	}

	@Override
	public void siteStructureNodeRemoved(RvSiteStructureEvent e) { //nothing
	}

	@Override
	public void metadataSetModified(RvSiteStructureEvent e) { //nothing
	}

	@Override
	public void siteStructureNodeSelectionModified(RvSiteStructureEvent e) {
		// The site-structure handlers refresh property fields for the event's node, and only when
		// that node provides properties.
		if (m_propertyComponent != null && e.node() instanceof IRvPropertyProvider) {
			m_propertyComponent.updateFields(e.node());

		}
	}

	@Override
	public void siteStructureNodeModified(RvSiteStructureEvent e) {
		if (m_propertyComponent != null && e.node() instanceof IRvPropertyProvider) {
			m_propertyComponent.updateFields(e.node());
		}
	}

	@Override
	public void siteStructurePovModified(RvSiteStructureEvent e) {
		if (m_propertyComponent != null && e.node() instanceof IRvPropertyProvider) {
			m_propertyComponent.updateFields(e.node());
		}
	}

	@Override
	public void siteStructureNodeUserNameModified(RvSiteStructureEvent e) {
		if (m_propertyComponent != null && e.node() instanceof IRvPropertyProvider) {
			m_propertyComponent.updateFields(e.node());
		}
	}

	@Override
	public void siteStructureNodePovAdded(RvSiteStructureEvent e) {
		if (m_propertyComponent != null && e.node() instanceof IRvPropertyProvider) {
			m_propertyComponent.updateFields(e.node());
		}
	}

	@Override
	public void siteStructureNodePovRemoved(RvSiteStructureEvent e) {
		if (m_propertyComponent != null && e.node() instanceof IRvPropertyProvider) {
			m_propertyComponent.updateFields(e.node());
		}
	}

	@Override
	public void siteStructureNodeDisplayParametersModified(RvSiteStructureEvent e) {
		if (m_propertyComponent != null && e.node() instanceof IRvPropertyProvider) {
			m_propertyComponent.updateFields(e.node());
		}
	}

	@Override
	public void structureModified(RvSiteStructureEvent e) {
		if (m_propertyComponent != null && e.node() instanceof IRvPropertyProvider) {
			m_propertyComponent.updateFields(e.node());
		}
	}

	@Override
	public void pointCloudOctreeSelectionModified(RvSiteStructureEvent e) {
		// Octree, context and transient-data selections carry their object in the event's user
		// data rather than its node.
		if (m_propertyComponent != null && e.userData() instanceof IRvPropertyProvider) {
			m_propertyComponent.updateFields((IRvPropertyProvider) e.userData());
		}
	}

	@Override
	public void octreeContextSelectionModified(RvSiteStructureEvent e) {
		if (m_propertyComponent != null && e.userData() instanceof IRvPropertyProvider) {
			m_propertyComponent.updateFields((IRvPropertyProvider) e.userData());
		}
	}

	@Override
	public void transientDataManagerSelectionModified(RvSiteStructureEvent e) {
		if (m_propertyComponent != null && e.userData() instanceof IRvPropertyProvider) {
			m_propertyComponent.updateFields((IRvPropertyProvider) e.userData());
		}
	}

	@Override
	public void transientDataSelectionModified(RvSiteStructureEvent e) {
		if (m_propertyComponent != null && e.userData() instanceof IRvPropertyProvider) {
			m_propertyComponent.updateFields((IRvPropertyProvider) e.userData());
		}
	}
	//
	//  RvSiteStructure Listener
	//-------------------------------

	//----------------------------------
	//  SEQUENTIAL SELECTORS

	/**
	 * Enables to set up (prepare) a sequential input
	 *
	 * @param itemFirst
	 */
	public boolean startSequence(@NotNull RvSequentialSelector seqSel, @NotNull Object itemFirst, @Nullable Function<Object, RvSequentialSelector.SequenceResult> callback) {

		// A running sequence is aborted before the new one is installed. abortSequence clears the
		// selector, so the old one gets no further input.
		if ((getSequentialSelector() != null) && (getSequentialSelector().isActive())) {
			Rvlog.logger.warn("Previous sequence hasn't completed yet and will be aborted: " + getSequentialSelector().getClass().getSimpleName());
			if (!abortSequence(true)) {
				return false;
			}
		}

		// Installed before start() is called, so any input reaching informSeqSel during start
		// already goes to the new selector.
		m_sequentialSelector = seqSel;
		try {
			getSequentialSelector().start(itemFirst, callback);
			return true;
		} catch (Exception e) {
			// A failed start is logged and aborted, which clears the selector, and false is
			// returned.
			Rvlog.logger.error(e.toString());
			this.abortSequence(true);
		}
		return false;
	}

	public void startSequence(RvSequentialSelector seqSel, ISelectable itemFirst) {
		// Same as the three-argument form, without a callback; the boolean result is dropped.
		startSequence(seqSel, itemFirst, null);
	}

	protected void finalizeSeqSel() {
		// Dropping an ended selector lets the next startSequence proceed without an abort, and
		// makes informSeqSel return false.
		if ((getSequentialSelector() != null) && getSequentialSelector().isEnd()) {
			m_sequentialSelector = null;
		}
	}

	/**
	 * Abort the sequence
	 */
	public boolean abortSequence(boolean bVerbose) {
		if (getSequentialSelector() != null) {
			// A false result from abort means the selector is still computing. The user is told
			// only when verbose. The manager forgets the selector either way, and it keeps running
			// in the background.
			if (!getSequentialSelector().abort(bVerbose)) {
				if (bVerbose) {
					RvNotificationsManager.createNotif("The current sequential selection is still compiling the result and will continue to run in the background.",
							"Interrupt sequence", null);
				}
			}
			getSequentialSelector().setNotifyUser(bVerbose);
			this.m_sequentialSelector = null;
		}
		return true;
	}
	//
	//  SEQUENTIAL SELECTORS
	//----------------------------------

	@Override
	public void panelEventHappened(RvPanelEvent e) {
	}

	public boolean startAngleSelect() {
		RvAppState as = RvAppState.getCurrent();
		// Requires both the UHD feature and editor mode. Otherwise the user gets the station
		// message and false is returned.
		if (Feature.UHDMode.isAvailable() && as.getEditorMode()) {
			List<RvPanel> vPanelPOVs = as.getPanelsForType(RvAppState.FrameType.POV);
			for (RvPanel panelPov : vPanelPOVs) {
				if (panelPov == null) {
					continue;
				}
				RvLocator loc = panelPov.locator();
				// The first POV panel whose locator is UHD is used. The callback maps the
				// locator's setNorthAngle result to SUCCESS or FAILED, and true is returned
				// whatever startSequence reports.
				if ((loc != null) && loc.isUHD()) {
					startSequence(new RvAngleSelector(), null,
							/*callback =*/ pickInfo -> loc.setNorthAngle(pickInfo) ? RvSequentialSelector.SequenceResult.SUCCESS : RvSequentialSelector.SequenceResult.FAILED);
					return true;
				}
			}
			RvNotificationsManager.createNotif("North picking requires viewing UHD version",
					"Warning", null);

			return false;
		} else {
			RvNotificationsManager.createNotif("Open the station in a view to perform pixel picking.",
					"Station NOT open in 360 view", null);
			return false;
		}
	}

	public void onMultipleComponentsSelected(List<RvDEElement> elements, boolean isLight, Object sender) {
		// Runs before the provider is swapped. It clears the single item and group with events but
		// leaves the old multi-selection in place, so its impacted items can still be read below.
		deselectAllElements();

		RvDEMultiElements multiSelectedProv = new RvDEMultiElements(elements);

		//now we have filled up multiselectedNodes : let's look at which impacted items have changed
		Set<RvDEItem> oldImpactedItems = new HashSet<>();
		if (m_multiSelectPropertyProvider != null) {
			oldImpactedItems = new HashSet<>(m_multiSelectPropertyProvider.getImpactedItems());
		}
		// This setter clears every tree-side field, including the old multi-selection provider,
		// before storing the new one.
		setSelectedMultiElementsNode(multiSelectedProv);

		Set<RvDEItem> oldImpactedItemsFinal = oldImpactedItems;
		Set<RvDEItem> newImpactedItems = m_multiSelectPropertyProvider.getImpactedItems();

		// Set differences by element equality. Example: old {A, B} and new {B, C} give {C} to add
		// and {A} to remove.
		Set<RvDEItem> impactedItemsToAdd = new HashSet<>(newImpactedItems.stream().filter(e -> !oldImpactedItemsFinal.contains(e)).toList());
		Set<RvDEItem> impactedItemsToRemove = new HashSet<>(oldImpactedItemsFinal.stream().filter(e -> !newImpactedItems.contains(e)).toList());

		fireEventMultiSelection(impactedItemsToAdd, impactedItemsToRemove, isLight, sender);
	}

	private void terminateMultiSelectionIfAny() {
		if (m_multiSelectPropertyProvider != null) {
			Set<RvDEItem> impactedItemsToAdd = new HashSet<>();
			// Every previously impacted item is reported as removed and none as added.
			Set<RvDEItem> impactedItemsToRemove = new HashSet<>(m_multiSelectPropertyProvider.getImpactedItems());

			// Cleared before firing, so the event's current sets come from the single item and
			// group.
			m_multiSelectPropertyProvider = null;
			fireEventMultiSelection(impactedItemsToAdd, impactedItemsToRemove, false, null);
		}
	}

	public void onSingleComponentSelected(@NotNull IRvTreeTableComponent data) {

		terminateMultiSelectionIfAny();
		RvAppState ap = RvAppState.getCurrent();
		// Tree nodes wrapping an object are unwrapped to their user data; other components are
		// examined as they are. Branches are tested in order, so a type matching an earlier branch
		// never reaches a later one.
		Object relatedComponent = ((data instanceof RvNode) ? ((RvNode) data).getUserData() : data);

		if (relatedComponent instanceof RvDEItem) {
			selectElement((RvDEItem) relatedComponent);
		} else if (relatedComponent instanceof RvGroupStructureNode grpNode) {
			RvDEItemGroup grp = grpNode.getItemGroup();
			if (grp != null) {
				//seems that selected group has gone from an implicit manner to an explicit one
				if (!hasSelectedAssemblyGroup(grp)) {
					//in this case we emit a onElementSelected but not an onElementUnselected
					selectElement(grpNode.getItemGroup());
				}
			} else {
				//a project is selected, probably for further activation in site structure panel
				setSelectedProject(grpNode.getRelatedProject());
			}
		} else if (relatedComponent instanceof RvSiteStructureNode) {
			displayNodeInOrthoView((RvSiteStructureNode) relatedComponent, true, false);
		} else if (relatedComponent instanceof RvSiteStructurePov sspov) {
			setSelectedSiteStructurePov(sspov);
			// The site-structure event lets property views refresh for the pov.
			sspov.structure().fireEventSiteStructureNodeSelectionModified(sspov);
		} else if (relatedComponent instanceof RvPointCloudOctree octree) {
			setSelectedPointCloudOctree(octree);
			RvSiteStructure siteStructure = octree.getProject().getSiteStructure();
			siteStructure.fireEventPointCloudOctreeSelectionModified(octree);
		} else if (relatedComponent instanceof RvOctreeContext) {
			RvOctreeContext octreeContext = (RvOctreeContext) relatedComponent;
			setSelectedOctreeContext(octreeContext);
			RvSiteStructure siteStructure = octreeContext.getProject().getSiteStructure();
			siteStructure.fireEventOctreeContextSelectionModified(octreeContext);
		} else if (relatedComponent instanceof RvTransientDataManager) {
			RvTransientDataManager transientDataMgr = (RvTransientDataManager) relatedComponent;
			setSelectedTransientDataManager(transientDataMgr);
			RvSiteStructure siteStructure = transientDataMgr.getProject().getSiteStructure();
			siteStructure.fireEventTransientDataManagerSelectionModified(transientDataMgr);
		} else if (relatedComponent instanceof RvTransientData) {
			RvTransientData transientData = (RvTransientData) relatedComponent;
			setSelectedTransientData(transientData);
			// Transient data may have no project, in which case no site-structure event is fired.
			RvSiteStructure siteStructure = transientData.getProject() != null ? transientData.getProject().getSiteStructure() : null;
			if (siteStructure != null) {
				siteStructure.fireEventTransientDataSelectionModified(transientData);
			}
		} else if (relatedComponent instanceof RvMultiCampaign) {

			RvMultiCampaign multiCampaign = (RvMultiCampaign) relatedComponent;
			setSelectedMultiCampaign(multiCampaign);
			if (ap != null && ap.siteNodeContainer() != null) {
				// Asks RvAppState to show the campaign's external HTML in the site-level panel,
				// when such a panel exists.
				RvSiteLevelMessage mess = new RvSiteLevelMessage(ap.siteNodeContainer(), null, null, false, null, null);
				mess.pathExternalHTML = multiCampaign.getPathHTML();
				ap.processChangeInApplication(
						RvAppState.OperationType.APPLY_EXTERNAL_HTML_IN_SITE_LEVEL_VIEW_PANEL, mess);
			}
		} else if (relatedComponent instanceof RvMultiCampaignNode mCNode) {

			//trying to send user to a recomended station for this campaign...
			setSelectedMultiCampaignNode(mCNode);
			// A level node navigates to its first site node with foreign stations forced visible,
			// but does not select that node.
			if (mCNode instanceof RvMultiCampaignLevelNode cLNode) {
				RvSiteStructureNode ssNodePreferred = cLNode.getFirstSiteStructureNode();
				displayNodeInOrthoView(ssNodePreferred, false, true);
			}
		} else if (relatedComponent instanceof RvCampaignLevelNode) {
			RvSiteStructureNode ssNode = ((RvCampaignLevelNode) relatedComponent).getSiteStructureNode();
			displayNodeInOrthoView(ssNode, true, false);
		} else if (relatedComponent instanceof RvGroupStructure) {
			setSelectedProject(((RvGroupStructure) relatedComponent).getRelatedProject());
		} else if (relatedComponent instanceof RvProject) {
			setSelectedProject((RvProject) relatedComponent);
		} else {
			// Clears only the item and group; a tree-side selection made earlier stays.
			deselectAllElements();
		}
	}

	private void displayNodeInOrthoView(RvSiteStructureNode ssNode, boolean bAlsoSelectNode, boolean bForceForeignStationsDisplayed) {
		RvAppState ap = RvAppState.getCurrent();
		if (bAlsoSelectNode) {
			setSelectedSiteStructureNode(ssNode);
		}
		if (ap != null && ap.siteNodeContainer() != null) {
			// The old flag is kept only to decide whether stations must be resynchronized; the new
			// value is not reverted afterwards.
			boolean oldStatus = ap.forceForeignStationsDisplay();

			ap.setForceForeignStationsDisplay(bForceForeignStationsDisplayed, false);

			boolean bSuccess = ap.siteNodeContainer().goToSiteLevel(ssNode, null, null, false);
			// The selection-modified event is fired only after a successful navigation to a
			// non-null node that was also selected.
			if (bSuccess && bAlsoSelectNode && ssNode != null) {
				ssNode.structure().fireEventSiteStructureNodeSelectionModified(ssNode);
			}

			if (oldStatus != bForceForeignStationsDisplayed && ap.siteNodeContainer().panelOrtho() != null) {
				ap.siteNodeContainer().panelOrtho().synchronizeStations();
			}
		}
	}

	/**
	 * Start translate group (will form a sequence)
	 */
	public void startTranslateGroup() {
		RvGroupCenterSelector seq = new RvGroupCenterSelector();
		// Starts from whatever group is currently selected, which may be null.
		startSequence(seq, getMySelectedGroup());
	}

	public boolean belongsToMultiSelection(@NotNull RvDEElement element) {
		if (m_multiSelectPropertyProvider != null) {
			// Only the multi-selection is consulted; a single selection always gives false.
			return m_multiSelectPropertyProvider.isImpactedElement(element);
		}
		return false;
	}

	public boolean hasMultipleElementsSelected() {
		if (m_multiSelectPropertyProvider != null) {
			return true;
		}
		return false;
	}

	public List<RvDEElement> getSelectedElements() {
		if (this.m_multiSelectPropertyProvider != null) {
			// Returns only multi-selection elements. With a single selection this is a new empty
			// list.
			return this.m_multiSelectPropertyProvider.getElements();
		}
		return new ArrayList<>();
	}

	/**
	 * A closer look of {@link java.util.Observable}, in order to notify only a given event.
	 */
	private final class ObservableExtension extends Observable {

		/**
		 * Notifies the observers.
		 *
		 * @param value the payload to send
		 */
		void change(RvPickPointInfo value) {
			// Observable.notifyObservers does nothing unless the changed flag is set, so
			// setChanged must come first. The flag is cleared again once observers are notified.
			setChanged();
			notifyObservers(value);
		}

		/**
		 * @return true iff there are observers
		 */
		public boolean hasObservers() {
			// Any registered observer makes this true.
			if (super.countObservers() > 0) {
				return true;
			}
			return false;
		}
	}

}
