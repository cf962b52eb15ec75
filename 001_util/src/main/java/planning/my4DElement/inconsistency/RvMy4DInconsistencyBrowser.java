/*
 * Shows inconsistencies as a tree table whose rows come from an inconsistency structure, and keeps
 * the table current by listening to planning events. Events that change the structure, imported
 * planning or data, activities, or modified or deleted volumes call the inherited synchronizeHard;
 * light structure changes only repaint, and the remaining listener and key callbacks do nothing. A
 * right click on column index 2 of an inconsistency row opens a context menu for that row's
 * inconsistency object. locateInconsistencyObjectInInconsistencyTab selects and expands a given
 * object's row, then switches the module's tab pane to the inconsistency tab.
 */
package planning.my4DElement.inconsistency;

import event.RvContextMenuEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JTabbedPane;
import javax.swing.tree.TreePath;

import planning.RvMy4DModule;
import planning.RvMy4DPlanningEvent;
import planning.RvMy4DPlanningListener;
import planning.helper.IRvMy4DInconsistency;

import tuples.Points;

import util.components.filterbox.RvStructureFilterListener;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvConfigurationManager;

/**
 * this browser tracks and displays inconsistencies and provides means of accessing its source.
 */
public class RvMy4DInconsistencyBrowser extends RvTreeTable implements RvMy4DPlanningListener,
		RvStructureFilterListener, ActionListener {

	/**
	 * constants
	 */
	private static final String taskProgressMethodName = "getTaskProgress";
	/**
	 * members
	 */
	private RvMy4DInconsistencyStructure m_inconsistencyStructure = null;
	/**
	 * When true, structureModifiedLight returns without repainting; only setActionInitiator
	 * changes the flag.
	 */
	private boolean m_isActionInitiator = false;

	@Override
	public void setActionInitiator(boolean val) {
		m_isActionInitiator = val;
	}

	@Override
	public boolean isActionInitiator() {
		return m_isActionInitiator;
	}

	/**
	 * Index of the field named getTaskProgress in the model's field names, or -1; only the
	 * constructor assigns it.
	 */
	private int m_taskProgressColumnId = -1;

	/**
	 * gets the task progress column index
	 *
	 * @return the column index, or -1 if there is no such column
	 */
	public int taskProgressColumnIndex() {
		return m_taskProgressColumnId;
	}

	/**
	 * constructor
	 *
	 * @param structure
	 * @param aModel
	 * @param tableStructure
	 * @param resourceManager
	 * @param bSortable
	 * @param tableRowHeight
	 */

	public RvMy4DInconsistencyBrowser(RvMy4DInconsistencyStructure structure, RvTreeTableModel aModel,
			String[] tableStructure, RvConfigurationManager resourceManager, boolean bSortable, int tableRowHeight,
			RvConfigurationManager columnRendererLinkManager, RvConfigurationManager columnWidthManager,
			ArrayList<RvConfigurationManager> tableTitleRenderer, RvConfigurationManager rendererManager) {
		super(aModel, resourceManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager,
				tableTitleRenderer, rendererManager);
		String[] fieldNames = aModel.getFieldNames();
		// Every field name is scanned without stopping, so with duplicates the last match wins;
		// e.g. {"getName","getTaskProgress"} gives index 1, while a null array or no match leaves
		// -1.
		if (fieldNames != null) {
			for (int i = 0; i < fieldNames.length; i++) {
				if (fieldNames[i].equals(taskProgressMethodName))
					m_taskProgressColumnId = i;
			}
		}
		m_inconsistencyStructure = structure;

	}

	/**
	 * RvMy4DPlanningListener-Interface implementation
	 */

	@Override
	public void structureModified(RvMy4DPlanningEvent e) {
		// Full structure events rebuild through the inherited synchronizeHard, the same call used
		// for imports, activity changes and volume changes or deletions.
		synchronizeHard();

	}

	@Override
	public void structureModifiedLight(RvMy4DPlanningEvent e) {
		// While this browser is marked as the initiator, light changes skip even the repaint;
		// otherwise only the painting is refreshed and synchronizeHard is not called.
		if (isActionInitiator()) {
			return;
		}
		repaint();
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	}

	@Override
	public void planningImported(RvMy4DPlanningEvent e) {
		synchronizeHard();

	}

	@Override
	public void activityModified(RvMy4DPlanningEvent e) {
		synchronizeHard();

	}

	/**
	 * Creating a volume, unlike modifying or deleting one, leaves the table as it is.
	 */
	@Override
	public void volumeCreated(RvMy4DPlanningEvent e) {
	}

	@Override
	public void volumeModified(RvMy4DPlanningEvent e) {
		synchronizeHard();

	}

	@Override
	public void volumeDeleted(RvMy4DPlanningEvent e) {
		synchronizeHard();

	}

	@Override
	public void activitiesModified(RvMy4DPlanningEvent e) {
		synchronizeHard();

	}

	public void locateInconsistencyObjectInInconsistencyTab(RvMy4DModule module,
			IRvMy4DInconsistency inconsistencyObj) {
		/**
		 * locates this object in inconsistency tab in my4D and marks its first occurrence
		 */

		if (inconsistencyObj == null || module == null) {
			// With either argument null, nothing is selected and the tab stays as it is.
			return;
		}

		/**
		 * locate it and expand its tree node
		 */
		for (int i = 0; i < this.getRowCount(); i++) {
			// Only the table's current rows are scanned, and matching is by identity (==), not
			// equals; the loop stops at the first hit, so only that row is selected.
			TreePath path = this.getPathForRow(i);
			RvTreeTableNode node = (RvTreeTableNode) path.getLastPathComponent();
			RvTreeTableUserObject rvTreeTableUserObject = node.getTreeTableUserObject();
			if (rvTreeTableUserObject.getTreeTableComponent() instanceof RvMy4DInconsistencyStructureNode) {
				RvMy4DInconsistencyStructureNode inconsistencyNode = (RvMy4DInconsistencyStructureNode) rvTreeTableUserObject
						.getTreeTableComponent();
				IRvMy4DInconsistency currentInconsistencyObject = inconsistencyNode.inconsistency()
						.getInconsistencyObject();
				if (currentInconsistencyObject == inconsistencyObj) {
					this.setRowSelectionInterval(i, i);

					// Expanding the matched row's path shows its children.
					this.expandPath(path);
					break;
				}
			}
		}

		/**
		 * switch to inconsistencies tab in my4D
		 */
		HashMap<String, Integer> tabbedPaneIdHashMap = module.getTabbedPaneIdHashMap();
		// The tab switch happens even when no row matched.
		JTabbedPane tabPane = module.getTabPane();

		// The tab index is looked up by its title key in the module's map.
		tabPane.setSelectedIndex(tabbedPaneIdHashMap.get("Incoh\u00e9rences").intValue());
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// The superclass handles the press first.
		super.mousePressed(e);
		// The pointer position is stored as float coordinates and cast back to int for the popup,
		// relative to the clicked component.
		Points.Point2f mousePosition = new Points.Point2f(e.getX(), e.getY());
		// Row and column are those of the cell under the pointer; -1 outside any cell, where a
		// right click does nothing.
		int row = this.rowAtPoint(e.getPoint());
		int column = this.columnAtPoint(e.getPoint());
		// Only the right button over a real row goes on; column is not checked for -1 here, since
		// it must equal 2 further down.
		if (e.getButton() == MouseEvent.BUTTON3 && row >= 0) {
			// Rechte Maustaste wurde gedrückt
			TreePath path = this.getPathForRow(row);
			RvTreeTableNode node = (RvTreeTableNode) path.getLastPathComponent();
			RvTreeTableUserObject rvTreeTableUserObject = node.getTreeTableUserObject();
			if (rvTreeTableUserObject.getTreeTableComponent() instanceof RvMy4DInconsistencyStructureNode) {
				RvMy4DInconsistencyStructureNode inconsistencyNode = (RvMy4DInconsistencyStructureNode) rvTreeTableUserObject
						.getTreeTableComponent();
				// The menu opens only for the column with index 2; a right click elsewhere on the
				// row does nothing.
				if (column == 2) {
					// context menu depends on inconsistency object
					IRvMy4DInconsistency inconsistencyObj = inconsistencyNode.inconsistency().getInconsistencyObject();
					// Rows whose element has no inconsistency object get no menu.
					if (inconsistencyObj != null) {
						RvContextMenuEvent ev = new RvContextMenuEvent(e.getComponent(), // source
								inconsistencyObj, // userData
								(int) mousePosition.x, (int) mousePosition.y);
						ev.showPopupMenu();
					}
				}
			}
		}

	}

	@Override
	public void my4DDataImported(RvMy4DPlanningEvent e) {
		synchronizeHard();

	}

	@Override
	public void scenarioCreated(RvMy4DPlanningEvent e) {
	}

	@Override
	public void scenarioModified(RvMy4DPlanningEvent e) {
	}

	@Override
	public void scenarioDeleted(RvMy4DPlanningEvent e) {
	}

	@Override
	public void kinematicCreated(RvMy4DPlanningEvent e) {
	}

	@Override
	public void kinematicModified(RvMy4DPlanningEvent e) {
	}

	@Override
	public void kinematicDeleted(RvMy4DPlanningEvent e) {
	}

	@Override
	public void scenariosModified(RvMy4DPlanningEvent e) {
	}

	@Override
	public void itemModified(RvMy4DPlanningEvent e) {

	}

	@Override
	public void animatedObjectCreated(RvMy4DPlanningEvent e) {
	}

	@Override
	public void animatedObjectModified(RvMy4DPlanningEvent e) {
	}

	@Override
	public void animatedObjectDeleted(RvMy4DPlanningEvent e) {
	}

	@Override
	public void remoteControlObjectCreated(RvMy4DPlanningEvent e) {
	}

	@Override
	public void remoteControlObjectModified(RvMy4DPlanningEvent e) {
	}

	@Override
	public void remoteControlObjectDeleted(RvMy4DPlanningEvent e) {
	}

	@Override
	protected RvTreeTableUserObjectStructure getTTUOS() {
		// Each call builds a fresh tree structure from the current inconsistency structure; the
		// field is set in the constructor and must not be null here.
		return m_inconsistencyStructure.toTreeTableUserObjectStructure();
	}

}
