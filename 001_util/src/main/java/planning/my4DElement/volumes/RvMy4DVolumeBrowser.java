/*
 * Shows the planning's volume structure as a tree table and keeps it in step with structure
 * events. Structural events rebuild the tree, and light ones only repaint. A press on a volume row
 * selects its scene item globally, and a right press opens that item's context menu.
 * `locateVolumeInVolumeTab` selects a volume's row and brings the Volumes tab forward.
 * `linkVolumnToActivity` opens a dialog that checks which businesses and activities use a volume
 * and applies each checkbox toggle to the planning.
 */
package planning.my4DElement.volumes;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;

import event.RvContextMenuEvent;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JTabbedPane;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTreeTable;

import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.my4DElement.tasks.My4DTask;
import planning.my4DElement.tasks.RvMy4DActivityNode;
import planning.my4DElement.tasks.RvMy4DBusinessNode;

import tuples.Points;

import util.components.RvAlternateTableModel;
import util.components.RvAlternateTableNode;
import util.components.RvLinkagePanel;
import util.components.filterbox.RvStructureFilterListener;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvConfigurationManager;

public class RvMy4DVolumeBrowser extends RvTreeTable 
implements RvMy4DVolumeStructureListener, RvStructureFilterListener, ActionListener {
	/**
	 * Source of the rows that `getTTUOS` turns into the tree-table content.
	 */
	private RvMy4DVolumeStructure m_volumeStructure=null;
	
	/**
	 * Set while this browser is making a change itself, so the light event that comes back from
	 * that change does not cause a needless repaint.
	 */
	private boolean m_isActionInitiator=false;
	@Override
	public void setActionInitiator(boolean val) { this.m_isActionInitiator=val; }
	@Override
	public boolean isActionInitiator() { return this.m_isActionInitiator; }
	
	private final static String taskProgressMethodName="getTaskProgress";
	private int m_taskProgressColumnId=-1;
	public int taskProgressColumnIndex() { return this.m_taskProgressColumnId; }
	
	public RvMy4DVolumeBrowser(RvMy4DVolumeStructure structure, RvTreeTableModel aModel, String[] tableStructure, RvConfigurationManager resourceManager, boolean bSortable, int tableRowHeight, RvConfigurationManager columnRendererLinkManager, RvConfigurationManager columnWidthManager, ArrayList<RvConfigurationManager> tableTitleRenderer, RvConfigurationManager rendererManager) {
		super(aModel, resourceManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager, tableTitleRenderer, rendererManager);
		// Finds the column backed by "getTaskProgress". The last matching field wins, and the
		// index stays -1 when there is none.
		String[] fieldNames=aModel.getFieldNames();
		if(fieldNames!=null) {
			for(int i=0;i<fieldNames.length;i++) {
				if(fieldNames[i].equals(taskProgressMethodName)) {
					m_taskProgressColumnId=i;
				}
			}
		}
		m_volumeStructure=structure;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		
	}

	/**
	 * Creation, modification, deletion and structure changes all rebuild the tree, because rows
	 * may appear, vanish or move.
	 */
	@Override
	public void structureModified(RvMy4DVolumeStructureEvent e) {
		this.synchronizeHard();
	}
	
	@Override
	public void structureModifiedLight(RvMy4DVolumeStructureEvent e) {
		if (this.isActionInitiator()) return;
		this.repaint();
	}

	@Override
	public void volumeCreated(RvMy4DVolumeStructureEvent e) {
		this.synchronizeHard();
	}

	@Override
	public void volumeModified(RvMy4DVolumeStructureEvent e) {
		this.synchronizeHard();
	}

	@Override
	public void volumeDeleted(RvMy4DVolumeStructureEvent e) {
		this.synchronizeHard();
	}
	
	public void locateVolumeInVolumeTab(RvMy4DModule my4dModule, RvDEItem item) {
		if (item == null || my4dModule == null) return;
		RvMy4DPlanning my4dPlanning = my4dModule.getMy4DPlanning();
		// The lookup may find no volume; the overload called next then returns without doing
		// anything.
		RvMy4DVolume volume = my4dPlanning.getVolume(item);
		locateVolumeInVolumeTab(my4dModule, volume);
	}
	
	public void locateVolumeInVolumeTab(RvMy4DModule my4dModule, RvMy4DVolume volume) {
		if (volume == null || my4dModule == null) return;
		RvMy4DPlanning my4dPlanning = my4dModule.getMy4DPlanning();
		// Only rows currently shown are scanned, so a volume under a collapsed parent is not
		// found. Volumes are compared by identity, and the first match is selected and expanded.
		for(int i=0;i<this.getRowCount();i++){
			TreePath path=this.getPathForRow(i);
			RvTreeTableNode node=(RvTreeTableNode)path.getLastPathComponent();
			RvTreeTableUserObject rvTreeTableUserObject = node.getTreeTableUserObject();
			if(rvTreeTableUserObject.getTreeTableComponent() instanceof RvMy4DVolumeStructureNode) {
				RvMy4DVolumeStructureNode volumeStructNode = (RvMy4DVolumeStructureNode)rvTreeTableUserObject.getTreeTableComponent();
				RvMy4DVolume currentVolume = volumeStructNode.getVolume();
				if(currentVolume==volume) {
					setRowSelectionInterval(i, i);
					expandPath(path);
					break;
				}
			}
		}
		HashMap<String,Integer> tabbedPaneIdHashMap=my4dModule.getTabbedPaneIdHashMap();
		JTabbedPane tabPane=my4dModule.getTabPane();
		// The tab switches whether or not a row was found. The module's map must hold a "Volumes"
		// entry.
		tabPane.setSelectedIndex(tabbedPaneIdHashMap.get("Volumes").intValue());
	}

	public void linkVolumnToActivity(RvMy4DPlanning my4DPlanning, RvDEItem item){
		// An empty task serves as the hidden root. Businesses and activities below it start
		// checked when they already contain the item.
		RvAlternateTableModel model = new RvAlternateTableModel(new RvAlternateTableNode(new My4DTask(), false,false));

		RvAlternateTableNode rootEntry=model.getRootEntry();
		for(int i=0;i<my4DPlanning.getBusinessList().size();i++){
			RvMy4DBusinessNode business = my4DPlanning.getBusinessList().get(i);
			// Only businesses and activities that report `getIsMy4Data` are listed, so a business
			// toggle below reaches only these listed children.
			if (!business.getIsMy4Data()) continue;
			RvAlternateTableNode subEntry = new RvAlternateTableNode(business, business.containsVolume(item),false); 

			for(int j=0;j<business.getChildren().size();j++){
				RvMy4DActivityNode activity = (RvMy4DActivityNode)business.getChildren().get(j);
				if (!activity.getIsMy4Data()) continue;
				subEntry.getChildren().add(new RvAlternateTableNode(activity, activity.containsVolume(item),true));
			}
			rootEntry.getChildren().add(subEntry);
		}
		String title = "Fenêtre d'affectation des tâches à un volume";
		Window parentWindow = (RvAppState.getCurrent() != null)?RvAppState.getCurrent().getApplicationFrame():null;

		RvLinkagePanel activityLinkagePanel = new RvLinkagePanel( parentWindow, model, title);
		JXTreeTable treeTable = activityLinkagePanel.getTreeTable();
		treeTable.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseReleased(MouseEvent e) {}
			
			// A left press acts on the selected row and column rather than the clicked point, so it
			// relies on the table selecting the row before this listener runs; a right press uses
			// the row under the mouse.
			@Override
			public void mousePressed(MouseEvent e) {

				Points.Point2f mousePosition=new Points.Point2f((float)e.getX(),(float)e.getY());
				// A right press reads the row under the mouse. The column always comes from the
				// current selection.
				int row=treeTable.getSelectedRow();
				if(e.getButton()==MouseEvent.BUTTON3) row=treeTable.rowAtPoint(e.getPoint());
				int column=treeTable.getSelectedColumn();
				TreePath path=treeTable.getPathForRow(row);
				if(path==null) return;

				RvAlternateTableNode node=(RvAlternateTableNode) path.getLastPathComponent();
				My4DTask task=(My4DTask) ((RvAlternateTableNode) path.getLastPathComponent()).getObjet();

				switch (e.getButton()){
				case MouseEvent.BUTTON1 :{
					
					
					ArrayList<RvMy4DActivityNode> concernedActivities=new ArrayList<RvMy4DActivityNode>();
					
					// Column 1 holds the checkbox. `bValue` is the old state, and the new state is
					// its negation, written back both to the table and to the node.
					if(column==1){
						boolean bValue=(boolean)treeTable.getValueAt(row, column);
						treeTable.setValueAt(!bValue, row, column);
						node.setCheck(!bValue);
						// The box was just checked, so the volume is added. A business applies
						// this to each listed child activity and checks that child's row too.
						if(!bValue){
							
							if(task.getTaskType()==My4DTask.TaskType.ACTIVITY){

								RvMy4DActivityNode activity=(RvMy4DActivityNode)task;
								// The per-activity change fires no event;
								// `acknowledgeActivitiesModified` reports the whole batch once.
								// Example: toggling a business with three listed activities sends
								// one call holding all three.
								activity.addVolume(item,false);
								concernedActivities.add(activity);
							}else if(task.getTaskType()==My4DTask.TaskType.BUSINESS){
								for(int j=0;j<node.getChildren().size();j++){
									RvMy4DActivityNode activity=(RvMy4DActivityNode)(node.getChildren().get(j)).getObjet();
									activity.addVolume(item,false);
									concernedActivities.add(activity);
									RvAlternateTableNode chidNode=node.getChildren().get(j);
									chidNode.setCheck(!bValue);
								}
								
							}
						}else{
							
							if(task.getTaskType()==My4DTask.TaskType.ACTIVITY){
								RvMy4DActivityNode activity=(RvMy4DActivityNode)task;
								activity.removeVolume(item, false);
								concernedActivities.add(activity);
							}else if(task.getTaskType()==My4DTask.TaskType.BUSINESS){
								for(int j=0;j<node.getChildren().size();j++){
									RvMy4DActivityNode activity=(RvMy4DActivityNode)(node.getChildren().get(j)).getObjet();
									activity.removeVolume(item, false);
									concernedActivities.add(activity);
									RvAlternateTableNode chidNode=node.getChildren().get(j);
									chidNode.setCheck(!bValue);
								}
							}
						}
						if(concernedActivities.size()>0){
							my4DPlanning.acknowledgeActivitiesModified(concernedActivities);
						}
					}
					break;}
				case MouseEvent.BUTTON3:{
						// The context menu is built for the clicked task, placed at the press
						// point.
						RvContextMenuEvent ev=new RvContextMenuEvent(e.getComponent(), task, (int)mousePosition.x, (int)mousePosition.y);
						ev.showPopupMenu();
					break;}
				}
			}
			@Override
			public void mouseExited(MouseEvent e) {}
			@Override
			public void mouseEntered(MouseEvent e) {}

			@Override
			public void mouseClicked(MouseEvent e) {}
		});
		// The dialog is kept above the application frame while the user assigns tasks.
		activityLinkagePanel.setAlwaysOnTop(true);
		activityLinkagePanel.setVisible(true);
	}


	@Override
	public void mousePressed(MouseEvent e) {
		// The base class handles the press first, so the selected row and column read below are
		// the ones in place after that handling.
		super.mousePressed(e);
		Points.Point2f mousePosition=new Points.Point2f((float)e.getX(),(float)e.getY());
		int row=getSelectedRow();
		int column=getSelectedColumn();

		TreePath path=getPathForRow(row);
		if(path==null) return;
		RvTreeTableNode node=(RvTreeTableNode)path.getLastPathComponent();
		RvTreeTableUserObject rvTreeTableUserObject = node.getTreeTableUserObject();
		RvMy4DVolumeStructureNode volumeStructNode=null;
		if(rvTreeTableUserObject.getTreeTableComponent() instanceof RvMy4DVolumeStructureNode) {
			volumeStructNode = (RvMy4DVolumeStructureNode)rvTreeTableUserObject.getTreeTableComponent();
			RvDEItem item = volumeStructNode.getVolume().getItem();
			// Selecting the volume's item globally lets other views follow the row picked here.
			if(item instanceof RvDEItem) {
				RvDEItem rvDEItem = item;
				RvSelectionManager.getCurrent().selectElement(rvDEItem);
			}
			
		}
		switch (e.getButton()){

			case MouseEvent.BUTTON3:{
				// The right-press menu targets the scene item, not the volume, and is skipped for
				// rows that are not volumes.
				if(volumeStructNode!=null) {
					RvContextMenuEvent ev=new RvContextMenuEvent(e.getComponent(), volumeStructNode.getVolume().getItem(), (int)mousePosition.x, (int)mousePosition.y);
					ev.showPopupMenu();
				}
				break;}
			}
	}
	
	@Override
	protected RvTreeTableUserObjectStructure getTTUOS() {
		return m_volumeStructure.toTreeTableUserObjectStructure();
	}

	
}
