/*
 * Shows the active project's site structure (nodes and their POVs) as a tree table and keeps it in
 * step with application events. Structural events (nodes or POVs added or removed, structure
 * modified, projects loaded or unloaded) rebuild the view through synchronizeHard, while lighter
 * edits only revalidate or repaint. An action-initiator flag is raised while the table pushes its
 * own selection to RvSelectionManager, so handlers that check it skip the echo of that change.
 * Dragging moves one node under another, and the app state's create mode switches column filtering
 * off and on.
 */
package app.site;

import app.RvEvent;
import app.RvGenericEvent;
import app.appstate.RvAppState;
import app.appstate.RvSelectionEvent;
import app.appstate.RvSelectionListener;
import app.appstate.RvSelectionManager;
import app.de.RvDENode;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureListener;
import app.project.RvProjectListener;
import app.project.RvProjectManager;

import event.RvProjectEvent;

import io.project.IRvProject;

import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jdesktop.swingx.treetable.TreeTableNode;

import rv3D.NotNull;
import rv3D.Nullable;

import util.components.filterbox.RvStructureFilterListener;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;

import view.sitelevel.RvSiteNodeContainer;

public class RvSiteBrowser extends RvTreeTable implements RvGroupStructureListener, RvSiteStructureListener, RvStructureFilterListener, ActionListener, RvProjectListener, RvSelectionListener {

	public static final boolean SETTING_WITH_ITEMS = false;

	/**
	 * Each entry describes one column as comma-separated key: value pairs (header, field, and
	 * optional width and renderer); the tabs only pad the text so the columns line up in source.
	 */
	public static final String[] defaultSiteBrowserTableStructure = {
			"header: Nom, \t\t\t\t\tfield: userName, \t\t\t\t\t\t\t\t\t\t\t\t\twidth: 150, \trenderer: custom", 
			"header: Modifi\u00e9 le, \t\t\tfield: dateLastModifiedString#dd.MM.yyyy HH:mm, \twidth: 50",
			"header: Cr\u00e9\u00e9 le, \t\t\t\tfield: dateCreationString#dd.MM.yyyy HH:mm, \t\twidth: 50", 
			"header: SurveyName, \t\t\tfield: getStringMetadata#SurveyName"
			};
	
	/**
	 * Sets an 18-pixel row height, makes the table sortable and names the field read as each row's
	 * type.
	 */
	public static final String defaultSiteBrowserTableParameters = "rowHeight: 18, sortable: true, "+
	"typeFieldName: getAttribute#type";

	/**
	 * Entries are separated by '#', each mapping a type name to an icon key with '=', and
	 * iconField names the field whose value picks the entry; for example, both "Point cloud" and
	 * "Point cloud sphérique" map to the key Point cloud, so they share one icon.
	 */
	public static final String defaultSiteTableTitleRendererDescription =		
			"iconField: contextDependentType, " +			
			"iconManager: NODE=NODE#"+					
			"KEYPLAN=KEYPLAN#"+			
			"POV=POV#"+			
			"POV_VIEW_RED=POV_VIEW_RED#"+			
			"POV_VIEW_GREEN=POV_VIEW_GREEN#"+			
			"VPOV=VPOV#"+			
			"VIRTUAL_VIEW_GREEN=VIRTUAL_VIEW_GREEN#"+			
			"VIRTUAL_VIEW_RED=VIRTUAL_VIEW_RED#"+			
			"Snapshot=Snapshot#"+			
			"3D structure=3D structure#"+			
			"Horizontal segment=Horizontal segment#"+			
			"Polyline=Polyline#"+			
			"Segment=Segment#"+			
			"Vertical segment=Vertical segment#"+			
			"Annotation 3D=Annotation 3D#"+			
			"Point=Point#"+			
			"Photo=Photo#"+			
			"Horizontal rectangle=Horizontal rectangle#"+			
			"Polygon=Polygon#"+			
			"Rectangle=Rectangle#"+			
			"Vertical rectangle=Vertical rectangle#"+			
			"Cylinder=Cylinder#"+			
			"Point cloud=Point cloud#"+			
			"Point cloud sphérique=Point cloud#"+			
			"Sphere=Sphere#"+			
			"Circular torus=Circular torus#"+			
			"Cube=Cube#"+			
			"Cone=Cone#"+			
			"Dish=Dish#"+			
			"Portion sphere=Portion sphere#"+			
			"Mesh=Mesh#"+			
			"Pyramid=Pyramid#"+			
			"Trihedron=Trihedron#"+			
			"Extruded polygon=Extruded polygon#"+			
			"Rectangular torus=Rectangular torus";

	/**
	 * Two filter conditions, each matching a STRING field with CONTAINS: one on the name, one on
	 * the SurveyName metadata.
	 */
	public static final String[] defaultSiteBrowserFilterConditions = {
			"header: Nom, \t\t\t\tfield: name,\t\t\t\t\t\t\toperator: CONTAINS, \t\tvalueType: STRING",
			"header: surveyname, \t\tfield: getStringMetadata#SurveyName,\toperator: CONTAINS, \t\tvalueType: STRING"
	};

	/**
	 * Set once in the constructor and checked there, so every instance holds a non-null app state.
	 */
	@NotNull private RvAppState m_appState;

	/**
	 * Passes through whatever the app state holds, which may be null.
	 */
	@Nullable public RvSiteNodeContainer siteNodeContainer() { return m_appState.siteNodeContainer();	}

	@NotNull public RvAppState appState() { return m_appState; }

	/**
	 * @param bSortable sets sortability
	 * @param tableRowHeight sets the height of the table rows
	 * @param tableTitleRenderer args to construct the renderer for the table header 
	 */
	public RvSiteBrowser(@NotNull final RvAppState appState,
			final RvTreeTableModel aModel,

			final RvConfigurationManager resourceManager, 
			final boolean bSortable, 
			final int tableRowHeight, 
			final RvConfigurationManager columnRendererLinkManager,
			final RvConfigurationManager columnWidthManager,			
			final List<RvConfigurationManager> tableTitleRenderer,
			final RvConfigurationManager rendererManager) {

		super(aModel, resourceManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager, tableTitleRenderer, rendererManager);

		// A null app state throws NullPointerException with this message, so no browser can exist
		// without one.
		m_appState = Objects.requireNonNull(appState, "RvSiteBrowser requires AppState!");

		// The lambda captures this browser, so each create-mode change toggles its filtering for
		// as long as the event keeps the listener.
		m_appState.getCreateModeChangedEvent().add(() -> onCreateModeChanged());
	}

	@Override
	protected boolean applyDrop(final DropTargetDropEvent e, @NotNull final TreePath destinationPath, @NotNull final List<RvTreeTableNode> selectedNodes)
	{
		// Only a single dragged node can be dropped; with zero or several, the drop is rejected
		// and false returned.
		if (selectedNodes.size() != 1) {

			e.rejectDrop();
			return false;
		}

		final RvTreeTableNode selectedTTNode = selectedNodes.get(0);

		// get the user objects
		final RvTreeTableNode destTTNode = (RvTreeTableNode) destinationPath.getLastPathComponent();

		final RvTreeTableUserObject destTTUO = (RvTreeTableUserObject)destTTNode.getUserObject(); 

		final RvTreeTableModel model = getRvTreeTableModel();
		// The destination's component is looked up in the model structure, and the structure
		// entry's own component (getMe) becomes the target node.
		final RvTreeTableUserObjectStructure destTTUOStruct = model.structure().getByUserData(destTTUO.getTreeTableComponent());

		final RvTreeTableUserObject selectedTTUO = (RvTreeTableUserObject)selectedTTNode.getUserObject();		
		final IRvTreeTableComponent selectedData = selectedTTUO.getTreeTableComponent();

		//trouver les nodes
		RvDENode nodeDest = (RvDENode)destTTUOStruct.getMe().getTreeTableComponent();
		RvDENode nodeMove = (RvDENode)selectedData;

		return dropData(e, nodeMove, nodeDest);

	}

	protected boolean dropData(DropTargetDropEvent e, RvDENode nodeMove, RvDENode nodeDest) {
		// If the move is refused, the method returns false without touching the flag or the
		// selection.
		if(nodeMove.moveToParent(nodeDest)==false) { return false; }
		setActionInitiator(false);
		RvSelectionManager.getCurrent().refreshPM();
		return true;
	}

	/**
	 * Collapses every descendant first, then the node's own row if the model has one; each
	 * collapse scrolls the path into view and then scrolls back to the selected row's first cell,
	 * so the view ends on the selection.
	 */
	public void collapse(RvSiteStructureNode node) {
		RvTreeTableModel model = getRvTreeTableModel();
		RvTreeTableNode ttnode = model.getTreeTableComponentNode(node, null);
		collapseChildren(node);
		if (ttnode != null) {
			TreeTableNode[] pathToRoot = model.getPathToRoot(ttnode);
			TreePath path = new TreePath(pathToRoot);
			collapsePath(path);
			scrollPathToVisible(path);
			scrollCellToVisible(getSelectedRow(), 0);
		}
	}

	/**
	 * Depth-first: each child's subtree is collapsed before the child itself, then the node's POV
	 * rows; a null children or POV list is simply skipped.
	 */
	public void collapseChildren(RvSiteStructureNode gsnode) {
		if (gsnode.children()!= null) {						
			for (RvSiteStructureNode child : gsnode.children()) {
				collapseChildren(child);
				RvTreeTableModel model = getRvTreeTableModel();
				RvTreeTableNode ttnode = model.getTreeTableComponentNode(child, null);
				if (ttnode != null) {
					TreeTableNode[] pathToRoot = model.getPathToRoot(ttnode);
					TreePath path = new TreePath(pathToRoot);
					collapsePath(path);
					scrollPathToVisible(path);
					scrollCellToVisible(getSelectedRow(), 0);
				}
			}
		}

		if (gsnode.nodePovs() != null) {

			for (RvSiteStructurePov child : gsnode.nodePovs())	{
				collapsePov(child);
			}
		}

	}

	/**
	 * A POV with no row in the model is ignored.
	 */
	public void collapsePov(RvSiteStructurePov child){
		RvTreeTableModel model = getRvTreeTableModel();
		RvTreeTableNode ttnode = model.getTreeTableComponentNode(child, null);
		if (ttnode != null) {
			TreeTableNode[] pathToRoot = model.getPathToRoot(ttnode);
			TreePath path = new TreePath(pathToRoot);
			collapsePath(path);
			scrollPathToVisible(path);
			scrollCellToVisible(getSelectedRow(), 0);
		}
	}

	@Override public void DEItemAdded(RvSiteStructureEvent e) {}

	@Override public void DEItemRemoved(RvSiteStructureEvent e) {}

	@Override public void DEItemModified(RvSiteStructureEvent e) {}

	@Override public void DEItemGroupModified(RvSiteStructureEvent e) {}

	@Override public void DEItemSourceLocatorModified(RvSiteStructureEvent e) {}

	/**
	 * Does nothing while the table itself is pushing a selection, which stops a selection loop, or
	 * when given null.
	 */
	public void selectPovNode(RvSiteStructurePov povnode) {
		if (isActionInitiator()) return;

		if (povnode == null) {
			return;
		}

		RvTreeTableModel model = getRvTreeTableModel();

		RvTreeTableUserObjectStructure userObjectStructure = model.structure();
		RvTreeTableUserObjectStructure povNodeInTheStructure = userObjectStructure.getByUserData(povnode);

		// On touch screens the POV's parent node is selected instead of the POV row.
		if (Feature.TOUCH_SCREEN.isAvailable())
			povNodeInTheStructure = userObjectStructure.getByUserData(povnode.getParent());

		if (povNodeInTheStructure != null) {
			RvTreeTableNode relatedNode = model.getTreeTableComponentNode(povNodeInTheStructure.getMe().getTreeTableComponent(), null);
			// Adds to the current selection rather than replacing it, and leaves the path
			// unexpanded.
			addNodeToSelection(relatedNode, false);
		}
	}

	/**
	 * Does nothing when the node, the model or the selection model is null; expands the new path
	 * only when asked.
	 */
	private void addNodeToSelection(RvTreeTableNode concernedTreeTableNode, boolean expand){

		if (concernedTreeTableNode != null) {

			RvTreeTableModel model = getRvTreeTableModel();
			TreeSelectionModel selectionModel = getTreeSelectionModel();

			if (model == null || selectionModel == null) return;

			TreeTableNode[] pathToRoot = model.getPathToRoot(concernedTreeTableNode);
			TreePath path = new TreePath(pathToRoot);

			selectionModel.addSelectionPath(path);

			if (expand) expandPath(path);
		}
	}

	/**
	 * Unless this table caused the change, a node selection change rebuilds the whole view through
	 * structureModified.
	 */
	@Override
	public void siteStructureNodeSelectionModified(RvSiteStructureEvent e) {
		if (isActionInitiator()) return;
		structureModified(e);
	}

	@Override
	public void siteStructureNodePovAdded(RvSiteStructureEvent e) {
		synchronizeHard();
	}

	@Override
	public void siteStructureNodePovRemoved(RvSiteStructureEvent e) {
		synchronizeHard();
	}

	@Override
	public void siteStructureNodeModified(RvSiteStructureEvent e) {
		if (isActionInitiator()) return;
	}

	/**
	 * Revalidating before repainting lets metadata-driven cells, such as the SurveyName column,
	 * show new values.
	 */
	@Override
	public void metadataSetModified(RvSiteStructureEvent e) {
		if (isActionInitiator()) return;
		revalidate();
		repaint();
	}

	@Override
	public void siteStructurePovModified(RvSiteStructureEvent e) {
		if (isActionInitiator()) return;
		revalidate();
		repaint();
	}

	/**
	 * A new user name changes only cell text, so a repaint is enough here.
	 */
	@Override
	public void siteStructureNodeUserNameModified(RvSiteStructureEvent e) {
		if (isActionInitiator()) return;
		repaint();
	}

	@Override
	public void siteStructureNodeDisplayParametersModified(RvSiteStructureEvent e) {
	}

	@Override
	public void structureModified(RvSiteStructureEvent e) {
		synchronizeHard();
	}

	@Override
	public void siteStructureNodeAdded(RvSiteStructureEvent e) {
		synchronizeHard();		
	}

	@Override
	public void siteStructureNodeRemoved(RvSiteStructureEvent e) {
		synchronizeHard();		
	}

	@Override public void pointCloudOctreeSelectionModified(RvSiteStructureEvent e) {}
	@Override public void octreeContextSelectionModified(RvSiteStructureEvent e) {}
	@Override public void transientDataManagerSelectionModified(RvSiteStructureEvent e) {}
	@Override public void transientDataSelectionModified(RvSiteStructureEvent e) {}

	//triggered whenever selection changes
	@Override
	public void valueChanged(final TreeSelectionEvent e) {
		IRvTreeTableComponent data = getSingleSelectionTreeTableComponent();

		if (data == null) {
			return;
		}

		// Raised for the length of the call, so selection events fired back by the manager are
		// ignored by handlers that check isActionInitiator.
		setActionInitiator(true);

		//trigger the changes
		RvSelectionManager.getCurrent().onSingleComponentSelected(data);

		setActionInitiator(false);
	}

	@Override public void actionPerformed(ActionEvent e) {}

	@Override public void projectAdded(RvEvent e) {}
	@Override public void projectRemoved(RvEvent e) {}
	@Override public void projectUpdated(RvGenericEvent e) {}

	@Override public void projectUnloaded(RvProjectEvent event) {
		synchronizeHard();		
	}

	@Override public void projectIsActiveModified(RvGenericEvent e) {}

	/**
	 * Marks the root's first child as an expanded reference before the rebuild; with root children
	 * A and B, A shows open after loading.
	 */
	@Override public void projectsLoaded(RvGenericEvent e) {
		RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
		if(siteStructure != null) {

			RvSiteStructureNode node = siteStructure.getRoot().getFirstChild();
			if (node != null) {
				getRvTreeTableModel().addReferenceExpandedObject(node);
			}
		}
		synchronizeHard();
	}

	//-------------------------------------------------------------------------

	@Override
	protected RvTreeTableUserObjectStructure getTTUOS() {
		// Returns null when there is no current project manager; otherwise the structure built for
		// the SITE_STRUCTURE table type.
		RvProjectManager projectManager = RvProjectManager.getCurrent();
		return (projectManager == null ? null : projectManager.getTreeTableUserObjectStructure(IRvProject.TreeTableType.SITE_STRUCTURE));
	}

	@Override
	protected IRvTreeTableComponent getCurrentlySingleSelectedDataConcerningMe() {
		RvSiteStructurePov selectedPov = RvSelectionManager.getCurrent().selectedSiteStructurePov();
		RvSiteStructureNode selectedNode = RvSelectionManager.getCurrent().selectedSiteStructureNode();
		
		// A selected node takes precedence: if both a node and a POV are selected, the node is
		// returned.
		return (selectedNode != null ? selectedNode : selectedPov);
	}

	@Override
	public void onEventGroup(RvGroupStructureEvent e) {
		// Only GROUP_MODIFIED_LIGHT is handled; the repaint is queued on the Swing event thread
		// instead of running inside the callback.
		try {
			switch (e.type()) {
			case GROUP_MODIFIED_LIGHT:
				if (isActionInitiator()) { break;}
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						repaint();
					}
				});
				break;

			default:
				break;
			}
		} catch (Exception e1) {
			Rvlog.logger.error("error in onEventGroup");
			Rvlog.logger.error(Rvlog.toString(e1));
		}
	}

	@Override
	public void onEventSelection(RvSelectionEvent event) {
		RvSelectionEvent.SelectionEventType type = event.type();

		switch (type) {
		case SELECTION_CHANGED:
			// Passes this table with no class-id restriction and no field name.
			acknowledgeSelectionModification(event, this, null, null);
			break;
		default:
			break;
		}
	}

	/**
	 * Returns at once if the table or the event is null.
	 */
	public static void acknowledgeSelectionModification(RvSelectionEvent event, RvTreeTable treeTableWithItems, 
			List<Integer> restrictedToTheseClassIds, String fieldName) {
		if (treeTableWithItems == null || event == null) return;

		Collection<RvDEItem> currentlySelectedItems = event.getCurrentlySelectedItems();
		Collection<RvDEItemGroup> currentlySelectedGroups = event.getCurrentlySelectedGroups();

		// Created lazily, so it reaches the table as null when the event has neither selected
		// groups nor selected items.
		List<IRvTreeTableComponent> elemsCurrentlySelected = null;
		if (!RvUtil.isNullOrEmpty(currentlySelectedGroups)) {
			if (elemsCurrentlySelected == null) {
				elemsCurrentlySelected = new ArrayList<>();
			}
			for (RvDEItemGroup group : currentlySelectedGroups) {

			}
		}

		if (!RvUtil.isNullOrEmpty(currentlySelectedItems)) {
			if (elemsCurrentlySelected == null) {
				elemsCurrentlySelected = new ArrayList<>();
			}
			if (!RvUtil.isNullOrEmpty(restrictedToTheseClassIds)) {
				for (RvDEItem item : currentlySelectedItems) {
					restrictedToTheseClassIds.contains(item.classId());
				}
			}
		}

		treeTableWithItems.acknowledgeSelectionModification(elemsCurrentlySelected, fieldName);
	}
	
	/**
	 * Entering create mode turns filtering off; leaving it re-enables the component as well as
	 * filtering.
	 */
	public void onCreateModeChanged() {
		if(m_appState.createMode()) { disableFiltering(); }
		else { setEnabled(true); enableFiltering(); }
	}
}
