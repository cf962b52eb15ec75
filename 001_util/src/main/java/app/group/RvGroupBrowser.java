/*
 * Shows the group structures of loaded projects as a sortable tree table and keeps that tree in
 * step with group-structure, project and selection events. Files dragged in from outside are
 * passed to the application's import. Rows dropped on a group node are moved or copied after
 * permission checks. While the browser runs its own moves or pushes its own selection, it sets the
 * inherited action-initiator flag, and the group handlers and valueChanged return early while it
 * is set. In create mode, mouse and key input are ignored, and the table is disabled with
 * filtering turned off.
 */
package app.group;

import app.RvEvent;
import app.RvGenericEvent;
import app.appstate.RvAppState;
import app.appstate.RvSelectionEvent;
import app.appstate.RvSelectionListener;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.project.RvProjectListener;
import app.project.RvProjectManager;

import event.RvContextMenuEvent;
import event.RvProjectEvent;

import io.project.IRvProject;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreePath;

import object.misc.RvDEMultiElements;

import org.jdesktop.swingx.treetable.TreeTableNode;

import rv3D.NotNull;

import util.components.RvComponentTextField;
import util.components.RvIconHelper;
import util.components.filterbox.RvStructureFilterListener;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableCustomRenderer;
import util.components.treeTable.RvTreeTableGroupCustomRenderer;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.pov.IRvMenuProvider;

public class RvGroupBrowser  extends RvTreeTable 
implements RvGroupStructureListener, RvStructureFilterListener, ActionListener, RvProjectListener, RvSelectionListener
{	
	/**
	 * Column descriptions, one per column, as comma-separated key/value pairs: header, field and
	 * width, with an optional renderer. The "customGroup" renderer value matches the check in
	 * getCustomRenderer, so only the name column gets the group renderer. The date columns carry a
	 * day.month.year hour:minute pattern inside their field spec.
	 */
	public static final String[] defaultGroupBrowserTableStructure = 
	{	"header: Nom, \t\t\tfield: getAttribute#name, \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t"
			+ "width: 150, \trenderer: customGroup",  
		"header: Type, \t\t\tfield: type,\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t"
			+ "width: 50",
		"header: Modifi\u00E9 le, \tfield: getAttribute#dateLastModifiedString#dd.MM.yyyy HH:mm, \t"
		+ "width: 50",
		"header: Cr\u00E9\u00E9 le, \t\tfield: getAttribute#dateCreationString#dd.MM.yyyy HH:mm, \t\t\t"
		+ "width: 50",
	};
		
    public static final String defaultGroupBrowserTableParameters = "rowHeight: 20, sortable: true, typeFieldName: type";
    /**
     * Maps each value of the type field to an icon key, mostly one-to-one; "Ligne" is mapped to
     * "Polyline", so both types share one icon.
     */
    public static final String defaultGroupTableTitleRendererDescription = "iconField: type, " +
    		"iconManager: Snapshot=Snapshot#3D structure=3D structure#Horizontal segment=Horizontal segment#Polyline=Polyline#Segment=Segment#" +
    		"Vertical segment=Vertical segment#Annotation 3D=Annotation 3D#Point=Point#Photo=Photo#Horizontal rectangle=Horizontal rectangle#" +
    		"Polygon=Polygon#Rectangle=Rectangle#Vertical rectangle=Vertical rectangle#Cylinder=Cylinder#Point cloud=Point cloud#Sphere=Sphere#" +
    		"Circular torus=Circular torus#Ligne=Polyline#Cube=Cube#Cone=Cone#Dish=Dish#" +
    		"Portion sphere=Portion sphere#Mesh=Mesh#Pyramid=Pyramid#Extruded polygon=Extruded polygon#" +
    		"Trihedron=Trihedron#Rectangular torus=Rectangular torus"; 

    /**
     * Filter conditions: name, comments and type match by substring on strings, while id needs an
     * exact numeric match.
     */
    public static final String[] defaultGroupBrowserFilterConditions = 
    {	"header: Nom, \t\t\t\t\tfield: name,\t\t\t\toperator: CONTAINS, \t\tvalueType: STRING",	  
 		"header: id, \t\t\t\t\tfield: id,\t\t\t\t\toperator: EQUALS, \t\t\tvalueType: NUMBER", 
 		"header: Commentaires, \t\t\tfield: comments,\t\t\toperator: CONTAINS, \t\tvalueType: STRING", 	  
 		"header: Type, \t\t\t\t\tfield: type,\t\t\t\toperator: CONTAINS, \t\tvalueType: STRING", 	  
 	};
	
    /**
     * These are field names of the filter conditions above, so by default only name and comments
     * are filtered.
     */
    public static final String[] defaultSelectedFilters = new String[]{ "name", "comments" } ;

	/**
	 * Set once in the constructor and read for every create-mode check in the input handlers.
	 */
	private RvAppState m_appState = null;

	public RvGroupBrowser(RvAppState appState, 
			RvTreeTableModel aModel, 
			RvConfigurationManager resourceManager, 
			boolean bSortable, 
			int tableRowHeight,
			RvConfigurationManager columnRendererLinkManager, 
			RvConfigurationManager columnWidthManager, 
			ArrayList<RvConfigurationManager> tableTitleRenderer,
			RvConfigurationManager rendererManager) 
	{
		super(aModel, resourceManager, bSortable, tableRowHeight,
				columnRendererLinkManager, columnWidthManager, tableTitleRenderer,rendererManager);
		m_appState = appState;
		// Create-mode changes go through onCreateModeChanged, which disables or re-enables the
		// table and its filtering.
		m_appState.getCreateModeChangedEvent().add(() -> onCreateModeChanged());	
		// With this off, selecting a path does not by itself force its parent rows open.
		this.setExpandsSelectedPaths(false);
	}

	@Override
    public boolean testEnableDrag() {
        if(!super.testEnableDrag()) return false;
        List<RvTreeTableNode> selectedNodes = getSelectedNodes();
        if(RvUtil.isNullOrEmpty(selectedNodes)) return false;
		for(RvTreeTableNode node: selectedNodes) {
			IRvTreeTableComponent data = getTreeTableComponent(node);
			if(data instanceof RvDEItem item) {
				if(item.isLocked()) return false;
			}else if (data instanceof RvGroupStructureNode grpNode) {
				RvDEItemGroup grp = grpNode.getItemGroup();
				if(grp.isDefaultGroup() || !grp.allowsOperation(1)) return false;
			}
		}
		return true;
	}

	@Override
	public void drop(DropTargetDropEvent e) {
	    try {
			Transferable transferable = e.getTransferable();
			List<File> droppedFiles = new ArrayList<>();
	        if (transferable.isDataFlavorSupported (DataFlavor.javaFileListFlavor)) {
	            e.acceptDrop(DnDConstants.ACTION_COPY);
	            List<?> dataList = (List<?>)transferable.getTransferData(DataFlavor.javaFileListFlavor);
	            for (Object object : dataList) {
		            if(object instanceof File file) {
		            	droppedFiles.add(file);
		            }
		        }
	            if(!RvUtil.isNullOrEmpty(droppedFiles)) fileDropedHandle(droppedFiles);
	            return;
	        }
	        super.drop(e);
	    } catch (Exception ex) {
	        e.rejectDrop();
	        Rvlog.logger.error(Rvlog.toString(ex));
	    }     
	}

	private void fileDropedHandle(List<File> files) {
		// Uses the current application state rather than the one stored in m_appState.
		RvAppState.getCurrent().askToImport(files);
	}
	
	@Override
	protected boolean applyDrop(DropTargetDropEvent e, 
			@NotNull final TreePath destinationPath,
	        @NotNull final List<RvTreeTableNode> concernedNodes) {
		
		// Refuses an empty drag, a drop onto one of the dragged rows, and any target row that is
		// not a group structure node.
		if(concernedNodes.size() == 0) return false;
		
		// check drop location
		if (concernedNodes.contains(destinationPath.getLastPathComponent())) {
			return false;
		}

		IRvTreeTableComponent comp = this.getTreeTableComponent(destinationPath);
		if (comp instanceof RvGroupStructureNode destGsNode) {
			return this.dropData(this.getTreeTableComponents(concernedNodes), destGsNode);
		} else {
			return false;
		}

	}
	
	
	/**
	 * Runs in two passes so that nothing moves unless every element passes. An item needs the
	 * destination group to allow operation 8. A group from the same project needs operation 4. A
	 * group from another project leaves bPossible unchanged. For example, dragging an item and a
	 * same-project group onto a group that allows 8 but not 4 returns false and nothing moves.
	 */
	protected boolean dropData(@NotNull List<IRvTreeTableComponent> selectedDatalist, @NotNull RvGroupStructureNode destGsNode) {
		// Verification du type des elements
		boolean bPossible = true;
		// Verification que la destination soit modifiable
		for (IRvTreeTableComponent selectedData: selectedDatalist) {
			if (selectedData instanceof RvDEItem item) {
				bPossible = destGsNode.getItemGroup().allowsOperation(8);
			} else if(selectedData instanceof RvGroupStructureNode gsnode) {
				if(gsnode.getRelatedProject() == destGsNode.getRelatedProject()) {
					bPossible = destGsNode.getItemGroup().allowsOperation(4);
				}
			}
			if(!bPossible) break;
		}

		if (!bPossible) {
			// Annulation du drop
			return false;
		}
			
		// Group events fired by the moves below find the flag set, so this browser does not resync
		// or repaint for each of them.
		this.setActionInitiator(true);
		for (IRvTreeTableComponent selectedData: selectedDatalist) {
			if (selectedData instanceof RvDEItem item) {
				// The permission is checked again per item; items that fail are skipped while the
				// drop still returns true.
				if(destGsNode.getItemGroup().allowsOperation(8))
					RvDE.moveItem(item, destGsNode);
			} else if(selectedData instanceof RvGroupStructureNode gsnode) {
				// A group from another project is copied into the destination; within one project
				// it is moved inside the destination's structure.
				if(gsnode.getRelatedProject() != destGsNode.getRelatedProject()) 
                    RvDE.copyGroup(gsnode, destGsNode, true, null, true, null);
				else
					destGsNode.structure().moveGroupNode(gsnode, destGsNode, false);
			}
		}
		this.setActionInitiator(false);
		return true;
	}
		
	@Override
	public void onEventGroup(RvGroupStructureEvent e)
	{
        try {
			switch(e.type()) {
			case STRUCTURE_MODIFIED : 
			case GROUP_REMOVED : 
			case STRUCTURE_RESET:
				handleStructureModified(e);
				break;


			case METADATA_SET_MODIFIED : 
			case ITEM_MODIFIED : 
			case GROUP_ACTIVE_MODIFIED : 
			case GROUP_COLOR_MODIFIED : 
			case GROUP_MODIFIED_LIGHT: // Light operation
				handleLightModification();
				break;
				
			case ITEM_ADDED : 
			case ITEM_REMOVED : 
			case ITEM_MOVED : 
				handleItemStateChange(e);
				break;
				
			case GROUP_ADDED : 
				handleGroupAdded(e);
				break;
				
			case GROUP_MODIFIED : 
				handleGroupModified(e);
				break;

			case GROUPS_MODIFIED : 
				handleGroupsModified(e);
				break;
				
			case GROUPS_REMOVED : 
				handleGroupsRemoved(e);
				break;
				
			default : break;
			
			}
		} catch (Exception e1) {
			Rvlog.logger.error("error in onEventGroup");
			Rvlog.logger.error(Rvlog.toString(e1));
		}
	}

	/**
	 * A light change repaints on the Swing event thread and leaves the tree shape unchanged.
	 */
	protected void handleLightModification() {
		if(isActionInitiator()) return;
		SwingUtilities.invokeLater(() -> this.repaint());
	}

	/**
	 * Events with no group structure node are ignored; all others trigger a full resync.
	 */
	protected void handleStructureModified(RvGroupStructureEvent e) {
		if(isActionInitiator()) return;
		RvGroupStructureNode gsnode = e.getGroupStructureNode();
		if(gsnode == null) return;
		this.synchronizeHard();
	}

	protected void handleGroupModified(RvGroupStructureEvent e) {
		if(isActionInitiator()) return;
		RvGroupStructureNode gsnode = e.getGroupStructureNode();
		if(gsnode == null) return;
		// A light operation only needs a repaint; anything else rebuilds through synchronizeHard.
		if(e.isLightOperation()) {
			SwingUtilities.invokeLater(() -> this.repaint());
		} else this.synchronizeHard();
	}
	
	protected void handleGroupsModified(RvGroupStructureEvent e) {
		if(isActionInitiator()) return;
		List<RvDEItemGroup> groups = e.getConcernedGroups();
		if(RvUtil.isNullOrEmpty(groups)) return;
		if(e.isLightOperation()) {
			SwingUtilities.invokeLater(() -> this.repaint());
		} else this.synchronizeHard();
	}

	protected void handleGroupsRemoved(RvGroupStructureEvent e) {
		if(isActionInitiator()) return;
		List<RvDEItemGroup> groups = e.getConcernedGroups();
		List<RvDEItem> items = e.getConcernedItems();
		// Skipped only when both the group list and the item list are null or empty; either one
		// alone is enough to resync.
		if(RvUtil.isNullOrEmpty(groups) && RvUtil.isNullOrEmpty(items)) return;
		this.synchronizeHard();
	}
	

	/**
	 * After the resync, the new group is selected through the selection manager; a failure in
	 * either step is only logged at debug level.
	 */
	protected void handleGroupAdded(RvGroupStructureEvent e) {
		if(isActionInitiator()) return;
		RvGroupStructureNode gsnode = e.getGroupStructureNode();
		if(gsnode == null) return;
		try {
			this.synchronizeHard();
			RvSelectionManager.getCurrent().selectElement(gsnode.getItemGroup());
		} catch (Exception e1) {
			Rvlog.logger.debug(Rvlog.toString(e1));
		}
	}
	
	/**
	 * Same behaviour as handleLightModification: a queued repaint unless the browser started the
	 * change.
	 */
	protected void handleDataModification() {
		if(isActionInitiator()) return;
		SwingUtilities.invokeLater(() -> this.repaint());
	}
	
	/**
	 * Item added, removed or moved events resync only when they carry an item.
	 */
	protected void handleItemStateChange(RvGroupStructureEvent e) {
		if(isActionInitiator()) return;
		RvDEItem item = e.item();
		if(item == null) return;
		this.synchronizeHard();
	}
		
	/**
	 * Collapses every descendant first, then the node itself. Each collapse scrolls its path into
	 * view and then scrolls back to the selected row in column 0, so the view ends on the current
	 * selection. Nodes without a row in the model are skipped.
	 */
	public void collapse(RvGroupStructureNode node)
	{
		RvTreeTableModel model = this.getRvTreeTableModel();
		RvTreeTableNode ttnode = model.getTreeTableComponentNode(node, null);
		collapseChildren(node);
		if(ttnode != null) {
			TreeTableNode[] pathToRoot;
			TreePath path;
			pathToRoot = model.getPathToRoot(ttnode);
			path = new TreePath(pathToRoot);
			this.collapsePath(path);
			this.scrollPathToVisible(path);
			this.scrollCellToVisible(this.getSelectedRow(), 0);
		}
	}

	/**
	 * Post-order recursion: a child's subtree is collapsed before the child itself. A null child
	 * collection ends that branch.
	 */
	public void collapseChildren(RvGroupStructureNode gsnode) {
		if (gsnode.children() == null) {
			return;
		}
		
		Iterator<RvGroupStructureNode> iter = gsnode.children().iterator();
		RvGroupStructureNode child;
		
		while(iter.hasNext()) {
			child = iter.next();
			
			collapseChildren(child);
	
			//on replie le noeud
			RvTreeTableModel model = this.getRvTreeTableModel();
			RvTreeTableNode ttnode = model.getTreeTableComponentNode(child, null);
			if(ttnode != null) {
				TreeTableNode[] pathToRoot;
				TreePath path;
				pathToRoot = model.getPathToRoot(ttnode);
				path = new TreePath(pathToRoot);
	
				this.collapsePath(path);
				this.scrollPathToVisible(path);
				this.scrollCellToVisible(this.getSelectedRow(), 0);
	
			}
		}// end while
	}
	
	@Override
	public void valueChanged(TreeSelectionEvent e) {
		if(isActionInitiator()) return;
		List<RvTreeTableNode> selectedNodes = this.getSelectedNodes();
		if(selectedNodes.size() > 1) {
			RvSelectionManager.getCurrent().onMultipleComponentsSelected(this.getSelectedElements(), false, this);
		} else if(selectedNodes.size() == 1) {
			IRvTreeTableComponent data = this.getTreeTableComponent(selectedNodes.get(0));
			if(data == null) return;
			this.setActionInitiator(true);
			RvSelectionManager.getCurrent().onSingleComponentSelected(data);
			this.setActionInitiator(false);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String actionCommand = e.getActionCommand();
		if("NEW_GROUP_COMMAND".equals(actionCommand)) {
			IRvProject activeProject = RvSelectionManager.getActiveProject();
			RvDE activeDE = activeProject.getDE();
			int currMaxId = activeDE.getDBGroupLastId_forUserPurpose();
			RvComponentTextField  textField = new RvComponentTextField (this, 
					null, "processNewGroupCreation", 
					100, 0, "Groupe "+(currMaxId+1), 
					20, 300, 20, true);
			textField.setVisible(true);
		}
	}
	
    @Override
    protected RvTreeTableCustomRenderer getCustomRenderer(RvConfigurationManager iconManagerMtx, RvConfigurationManager resourceManager, String customType, String concernedFldName, List<String> iconOrders) {
    	RvTreeTableCustomRenderer treeTableCellRenderer;
		if("customGroup".equalsIgnoreCase(customType)){
			ImageIcon groupIcon = resourceManager != null ? RvIconHelper.setImageIcon("", resourceManager.getString("Point", "icons/treetable/point"), 16) : null;
			treeTableCellRenderer = new RvTreeTableGroupCustomRenderer(this, iconManagerMtx, iconOrders, concernedFldName, groupIcon, 500);
		} else{
			treeTableCellRenderer = new RvTreeTableCustomRenderer(this, iconManagerMtx, iconOrders, concernedFldName, 500);
		}
		return treeTableCellRenderer;
	}

	@Override
	protected RvTreeTableUserObjectStructure getTTUOS() {
		RvProjectManager projectManager = RvProjectManager.getCurrent();
		if(projectManager == null) return null;
		else return projectManager.getTreeTableUserObjectStructure(IRvProject.TreeTableType.GROUP_STRUCTURE);
	}

	@Override
	protected IRvTreeTableComponent getCurrentlySingleSelectedDataConcerningMe() {
		IRvTreeTableComponent selectedDataThatConcernsMe = null;
		RvDEItem selectedItem = RvSelectionManager.getSelectedItem();
		RvDEItemGroup selectedItemGroup = RvSelectionManager.getSelectedGroup();	
		if(selectedItemGroup != null) selectedDataThatConcernsMe = selectedItemGroup.getGroupStructureNode();
		if(selectedItem != null){
			RvDENode node = selectedItem.getFirstVisibleNode();
			if(node instanceof RvDEItemGroup group){
				selectedDataThatConcernsMe = group.getGroupStructureNode();
			}else if(node instanceof RvDEItem item){
				selectedDataThatConcernsMe = item;
			}
		}		
		return selectedDataThatConcernsMe;
	}

	/**
	 * Adding, removing or updating a project needs no action here; unloading resyncs, and an
	 * active-project change only relayouts and repaints.
	 */
	@Override
	public void projectAdded(RvEvent e) {}

	@Override
	public void projectRemoved(RvEvent e) {}

	@Override
	public void projectUpdated(RvGenericEvent e) {}
	
	@Override
	public void projectUnloaded(RvProjectEvent event){
		this.synchronizeHard();				
	};

	@Override
	public void projectIsActiveModified(RvGenericEvent e) {
		this.revalidate();
		this.repaint();		
	}

	@Override
	public void projectsLoaded(RvGenericEvent e) {
		RvConfigurationManager mgr = e.dataManager();
		@SuppressWarnings("unchecked")
		List<IRvProject> concernedProjects = (ArrayList<IRvProject>)mgr.getConfigurationItem("PROJECTS");
		boolean bLoadedDE = mgr.getBoolean("loadedDE", false);
		if(bLoadedDE && !RvUtil.isNullOrEmpty(concernedProjects)) {
			IRvProject activeProject = RvSelectionManager.getActiveProject();
			if(concernedProjects.contains(activeProject)){
				this.getRvTreeTableModel().addReferenceExpandedObject(activeProject.getDE().getActiveGroup(true).getGroupStructureNode());
			}
			RvSelectionManager.getCurrent().selectElement(null);
			this.synchronizeHard();				
		}
	}
	
	@Override
	public void onEventSelection(final RvSelectionEvent event) {
		RvSelectionEvent.SelectionEventType type = event.type(); 
		switch (type) {
		case SELECTION_CHANGED:
		case MULTI_SELECTION:
			acknowledgeSelectionModification(event, this, null, null);
			break;
		default: break;
		}
	}
	

	/**
	 * Static so other item tables can reuse it. Groups are added as their structure nodes; items
	 * are added directly, or filtered by class id when a restriction list is given. For example,
	 * with restriction [3], items of class 3 and 5 yield only the class-3 item. If nothing is
	 * selected, a null list is passed on.
	 */
	public static void acknowledgeSelectionModification(final RvSelectionEvent event, final RvTreeTable treeTableWithItems,
			final List<Integer> restrictedToTheseClassIds, final String fieldName) {
		if (treeTableWithItems == null || event == null) return;

		Collection<RvDEItem> currentlySelectedItems = event.getCurrentlySelectedItems();
		Collection<RvDEItemGroup> currentlySelectedGroups = event.getCurrentlySelectedGroups();
		List<IRvTreeTableComponent> elemsCurrentlySelected = null;
		if (!RvUtil.isNullOrEmpty(currentlySelectedGroups)) {
			if (elemsCurrentlySelected == null)
				elemsCurrentlySelected = new ArrayList<>();
			for (RvDEItemGroup group : currentlySelectedGroups)
				elemsCurrentlySelected.add(group.getGroupStructureNode());
		}

		if (!RvUtil.isNullOrEmpty(currentlySelectedItems)) {
			if (elemsCurrentlySelected == null)
				elemsCurrentlySelected = new ArrayList<>();
			if (!RvUtil.isNullOrEmpty(restrictedToTheseClassIds)) {
				for (RvDEItem item : currentlySelectedItems) {
					if (restrictedToTheseClassIds.contains(item.classId()))
						elemsCurrentlySelected.add(item);
				}
			} else
				elemsCurrentlySelected.addAll(currentlySelectedItems);
		}
		treeTableWithItems.acknowledgeSelectionModification(elemsCurrentlySelected, fieldName);
	}
	
	@Override
	public void mousePressed(MouseEvent e) {
		// In create mode, presses do not reach the base table.
		if(m_appState.createMode()) return;		
		super.mousePressed(e);
	}

	/**
	 * Row indices selected after the previous mouse release; mouseReleased compares against them
	 * for toggling.
	 */
	int[] selectedRowsBeforeMouseClick = null;
	@Override
	public void mouseReleased(MouseEvent event) {
		if(m_appState.createMode()) return;	
		Point mousePosition = event.getPoint();
        if (mousePosition != null) {
        	if(event.getButton() == MouseEvent.BUTTON1) {
        		int selectedRow = this.rowAtPoint(mousePosition);
        		if((event.isControlDown() || event.isShiftDown() ) && selectedRowsBeforeMouseClick != null) {
        			boolean include = false;
        			for(int selectedIdx:selectedRowsBeforeMouseClick) {
        				if(selectedIdx == selectedRow) {
        					removeRowSelectionInterval(selectedRow, selectedRow);
        					include = true;
        					break;
        				}
        			}
        			if(!include && selectedRow >= 0) addRowSelectionInterval(selectedRow, selectedRow);
        		} else {
					if (selectedRow >= 0)
        				setRowSelectionInterval(selectedRow, selectedRow);
        		}
        	}
        }
        selectedRowsBeforeMouseClick = this.getSelectedRows();
	}
	
	@Override
	public void keyPressed(KeyEvent event) {
		if(m_appState.createMode()) return;	
		IRvTreeTableComponent data = this.getSingleSelectionTreeTableComponent();
		if(data == null) return;
		int keyCode = event.getKeyCode();
		switch(keyCode) {
			case KeyEvent.VK_LEFT : 
				this.collapsePath(this.getPathForRow(this.getSelectedRow()));
				break;
			case KeyEvent.VK_RIGHT : 
				this.expandPath(this.getPathForRow(this.getSelectedRow()));
				break;
			default: break;
		}
	}
	
    @Override
	protected IRvMenuProvider getSelectionMenuProvider(List<RvTreeTableNode> selectedNodes){
    	if(RvUtil.isNullOrEmpty(selectedNodes)) return null;
    	if(selectedNodes.size() == 1) return super.getSelectionMenuProvider(selectedNodes);
		
    	List<RvDEElement> elements = new ArrayList<RvDEElement>();
    	for(RvTreeTableNode node: selectedNodes) {
    		IRvTreeTableComponent comp = getTreeTableComponent(node);
    		if(comp instanceof RvDEElement elem) elements.add(elem);
    		else if (comp instanceof RvGroupStructureNode groupSN) elements.add(groupSN.getItemGroup());
    	}
    	
    	return new MultiElementsMenuProvider(elements);
    }

	/**
	 * Casts each node's user object to RvTreeTableUserObject; group rows yield their item group,
	 * item rows the item, other rows nothing.
	 */
	public List<RvDEElement> getSelectedElements() {
		List<RvDEElement> elements = new ArrayList<>();
		for(RvTreeTableNode rvTreeTableNode: this.getSelectedNodes()) {
    		RvTreeTableUserObject treeTableUserObject = (RvTreeTableUserObject) rvTreeTableNode.getUserObject();
    		Object data = treeTableUserObject.getTreeTableComponent();
    		if (data instanceof RvGroupStructureNode groupSN) {
    			elements.add(groupSN.getItemGroup());
    		} else if (data instanceof RvDEItem deItem) {
    			elements.add(deItem);
    		}
        }
    	return elements;
    }
    

	/**
	 * Wraps several selected elements so the application's contextual menu manager can build one
	 * shared menu. It returns null when there is no application state or no menu manager.
	 */
	private static class MultiElementsMenuProvider extends RvDEMultiElements implements IRvMenuProvider{
		public MultiElementsMenuProvider(List<RvDEElement> elements) {
			super(elements);
		}

		@Override
		public Collection<IRvMenuItem> getContextualMenuItems(@NotNull RvContextMenuEvent e) {
			RvAppState appState = RvAppState.getCurrent();
			RvContextualMenuManager contextualMenuManager = appState != null ? appState.contextualMenuManager() : null;
			if(contextualMenuManager !=  null){
				return contextualMenuManager.getContextualMenuItems_multiDEElements(e);
			}
			return null;
		}
	}

	/**
	 * Entering create mode turns filtering off before disabling the table; leaving it re-enables
	 * the table first, then filtering.
	 */
	private void onCreateModeChanged(){
		if(m_appState.createMode()){
			this.disableFiltering();
			this.setEnabled(false);
		} else {
			this.setEnabled(true);
			this.enableFiltering();
		}
	}
}
