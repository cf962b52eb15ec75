/*
 * Shows a remote-control object structure as a tree table and keeps it in step with that
 * structure. The rows come from the structure's tree-table form, which getTTUOS supplies to the
 * base class. Structure listener events trigger a full resync, except light changes, which only
 * repaint, and skip even that while this browser is the action initiator. A mouse press selects
 * the clicked object's element in the global selection, and a right press opens a context menu for
 * it. Separate methods open driving and driving-setting panels for a scenario element.
 */
package planning.my4DElement.remoteControlObject;

import app.appstate.RvSelectionManager;
import app.de.RvDEElement;

import event.RvContextMenuEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.tree.TreePath;

import main.MySurveyAppState;

import planning.IHM.My4DAnimatedObjectDrivingPanel;
import planning.IHM.My4DAnimatedObjectDrivingSettingPanel;
import planning.RvMy4DModule;
import planning.my4DElement.scenario.My4DynScenarioElement;

import tuples.Points;

import util.components.filterbox.RvStructureFilterListener;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvConfigurationManager;

public class RvMy4DRemoteControlObjectBrowser extends RvTreeTable implements RvMy4DRemoteControlObjectStructureListener, RvStructureFilterListener, ActionListener
{
	/**
	 * Compared with the model's field names to find which column shows task progress.
	 */
	private static final String taskProgressMethodName = "getTaskProgress";

	private RvMy4DRemoteControlObjectStructure m_remoteControlStructure = null;
	/**
	 * Read by structureModifiedLight to suppress the repaint for changes this browser started
	 * itself.
	 */
	private boolean m_isActionInitiator = false;

	@Override
	public void setActionInitiator(boolean val)
	{
		m_isActionInitiator = val;
	}

	@Override
	public boolean isActionInitiator()
	{
		return m_isActionInitiator;
	}

	/**
	 * Stays -1 when no model field has the task progress name.
	 */
	private int m_taskProgressColumnId = -1;

	public int taskProgressColumnIndex()
	{
		return m_taskProgressColumnId;
	}

	public RvMy4DRemoteControlObjectBrowser(
			RvMy4DRemoteControlObjectStructure structure,
			RvTreeTableModel aModel,
			String[] tableStructure,
			RvConfigurationManager resourceManager,
			boolean bSortable,
			int tableRowHeight,
			RvConfigurationManager columnRendererLinkManager,
			RvConfigurationManager columnWidthManager,
			ArrayList<RvConfigurationManager> tableTitleRenderer,
			RvConfigurationManager rendererManager)
	{
		super(aModel, resourceManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager, tableTitleRenderer, rendererManager);

		String[] fieldNames = aModel.getFieldNames();
		// The loop has no break, so if several fields match, the last index wins, e.g. matches at
		// 2 and 5 give 5.
		if (fieldNames != null) {
			for (int i = 0; i < fieldNames.length; i++) {
				if (fieldNames[i].equals(taskProgressMethodName)) {
					m_taskProgressColumnId = i;
				}
			}
		}

		m_remoteControlStructure = structure;
	}

	public void animatedObjectDrivingSetting(RvMy4DModule module, My4DynScenarioElement remoteControlObject)
	{
		// Each call builds and shows a new, independent panel; nothing is kept in this browser.
		My4DAnimatedObjectDrivingSettingPanel panel = new My4DAnimatedObjectDrivingSettingPanel(module, remoteControlObject);
		panel.setVisible(true);
		panel.pack();
	}

	public void animatedObjectDriving(RvMy4DModule module, My4DynScenarioElement remoteControlObject)
	{
		My4DAnimatedObjectDrivingPanel panel = new My4DAnimatedObjectDrivingPanel(module, remoteControlObject);
		panel.setVisible(true);
		panel.pack();
	}

	public void actionPerformed(ActionEvent e)
	{
	}

	/**
	 * Full and incremental structure events all rebuild the table through synchronizeHard; only
	 * the light event below avoids a rebuild.
	 */
	public void structureModified(RvMy4DRemoteControlObjectStructureEvent e)
	{
		this.synchronizeHard();
	}

	public void structureModifiedLight(RvMy4DRemoteControlObjectStructureEvent e)
	{
		// Returns early when this browser raised the change itself, so it does not repaint in
		// response to its own edit.
		if (isActionInitiator()) {
			return;
		}
		this.repaint();
	}

	public void remoteControlObjectCreated(RvMy4DRemoteControlObjectStructureEvent e)
	{
		this.synchronizeHard();
	}

	public void remoteControlObjectModified(RvMy4DRemoteControlObjectStructureEvent e)
	{
		this.synchronizeHard();
	}

	public void remoteControlObjectDeleted(RvMy4DRemoteControlObjectStructureEvent e)
	{
		this.synchronizeHard();
	}

	public void browseToAnimatedObject(My4DynScenarioElement remoteControlObject)
	{
		// Scans only the rows the table currently counts and stops at the first match, so an
		// object under a collapsed node is not reached.
		for (int i = 0; i < getRowCount(); i++)
		{
			TreePath path = getPathForRow(i);
			RvTreeTableNode node = (RvTreeTableNode) path.getLastPathComponent();
			RvTreeTableUserObject rvTreeTableUserObject = node.getTreeTableUserObject();
			if (rvTreeTableUserObject.getTreeTableComponent() instanceof RvMy4DRemoteControlObjectStructureNode)
			{
				RvMy4DRemoteControlObjectStructureNode RvMy4DRemoteControlObjectStructureNode = (RvMy4DRemoteControlObjectStructureNode) rvTreeTableUserObject.getTreeTableComponent();
				My4DynScenarioElement currentRemoteControlObject = RvMy4DRemoteControlObjectStructureNode.getRemoteControlObject();
				// Compares by reference, so an equal but distinct element does not match.
				if (currentRemoteControlObject == remoteControlObject)
				{
					// Selects only the matching row.
					setRowSelectionInterval(i, i);
					// Expands the matched node so its children become visible after it is
					// selected.
					expandPath(path);
					return;
				}
			}
		}
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		MySurveyAppState appState = (MySurveyAppState) m_structure.appState();

		// perform default action
		super.mousePressed(e);

		// Event coordinates are relative to the clicked component and later place the context
		// menu.
		Points.Point2f mousePosition = new Points.Point2f(e.getX(), e.getY());

		// get the row index that contains the clicked point
		int row = this.getSelectedRow();

		this.getSelectedColumn();

		TreePath path = getPathForRow(row);
		RvTreeTableNode node = (RvTreeTableNode) path.getLastPathComponent();
		RvTreeTableUserObject rvTreeTableUserObject = node.getTreeTableUserObject();

		My4DynScenarioElement remoteControlObject = null;
		if (rvTreeTableUserObject.getTreeTableComponent() instanceof RvMy4DRemoteControlObjectStructureNode)
		{
			RvMy4DRemoteControlObjectStructureNode remoteControlObjectNode = (RvMy4DRemoteControlObjectStructureNode) rvTreeTableUserObject.getTreeTableComponent();
			remoteControlObject = remoteControlObjectNode.getRemoteControlObject();

			// Only items that are RvDEElement are pushed to the global selection; other items
			// leave it unchanged.
			if (remoteControlObject.getTransformableItem() instanceof RvDEElement)
			{
				RvSelectionManager.getCurrent().selectElement((RvDEElement) remoteControlObject.getTransformableItem());
			}
		}

		// Selection above happens for any button, while only the right button opens the context
		// menu, and only on a remote-control object row.
		switch (e.getButton())
		{
			case MouseEvent.BUTTON3: // context menu query
				if (remoteControlObject != null)
				{
					RvContextMenuEvent ev = new RvContextMenuEvent(e.getComponent(), remoteControlObject, (int) mousePosition.x, (int) mousePosition.y);
					ev.showPopupMenu();
				}
				break;
		}
	}

	@Override
	protected RvTreeTableUserObjectStructure getTTUOS()
	{
		// Builds the tree-table content fresh from the stored structure on each call.
		RvTreeTableUserObjectStructure treeTableUOS = m_remoteControlStructure.toTreeTableUserObjectStructure();
		return treeTableUOS;
	}
}
