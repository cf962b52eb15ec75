/*
 * Shows move conflicts as rows of a tree table and keeps those rows in step with planning events.
 * Structural events call synchronizeHard. Light events only repaint, and they are skipped while
 * the browser flags itself as the action initiator. getTTUOS hands the base table a tree that the
 * shared structure builds fresh on every call. A right click on a conflict row opens a context
 * menu for whichever scenario or scenario element sits under the selected column.
 */
package planning.my4DElement.moveConflict;

import event.RvContextMenuEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.tree.TreePath;

import planning.RvMy4DPlanningEvent;
import planning.RvMy4DPlanningListener;
import planning.my4DElement.scenario.My4DynElement;
import planning.my4DElement.scenario.My4DynScenarioElement;

import tuples.Points;

import util.components.filterbox.RvStructureFilterListener;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvConfigurationManager;

/**
 * 
 * Move conflict browser components.
 * 
 */
@SuppressWarnings("rawtypes")
public class RvMy4DMoveConflictBrowser extends RvTreeTable implements RvMy4DPlanningListener, RvStructureFilterListener,
		ActionListener
{
	/** Method name to retrieve the progress of a task. */
	private static final String taskProgressMethodName = "getTaskProgress";
	/** Model associated to this browser. */
	private RvMy4DMoveConflictStructure m_moveConflictStructure = null;
	/** Flag to indicate that the browser is action initiator and callback methods must not handle events. */
	private boolean m_isActionInitiator = false;

	@Override
	public void setActionInitiator(boolean val)
	{
		// Only structureModifiedLight checks this flag; every other planning callback still reacts
		// while it is set.
		m_isActionInitiator = val;
	}

	@Override
	public boolean isActionInitiator()
	{
		return m_isActionInitiator;
	}

	/** Task progress column index (to adapt the renderer of this widget). */
	private int m_taskProgressColumnId = -1;

	/**
	 * Returns -1 when the model has no field named getTaskProgress, so any renderer keyed on this
	 * index must handle the negative value.
	 */
	public int taskProgressColumnIndex()
	{
		return m_taskProgressColumnId;
	}

	/**
	 * Constructor.
	 * 
	 * @param structure
	 * @param aModel
	 * @param tableStructure
	 * @param resourceManager
	 * @param bSortable
	 * @param tableRowHeight
	 * @param columnRendererLinkManager
	 * @param columnWidthManager
	 * @param tableTitleRenderer
	 * @param rendererManager
	 */
	public RvMy4DMoveConflictBrowser(RvMy4DMoveConflictStructure structure, RvTreeTableModel aModel,
			String[] tableStructure, RvConfigurationManager resourceManager, boolean bSortable, int tableRowHeight,
			RvConfigurationManager columnRendererLinkManager, RvConfigurationManager columnWidthManager,
			ArrayList<RvConfigurationManager> tableTitleRenderer, RvConfigurationManager rendererManager)
	{
		super(aModel, resourceManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager,
				tableTitleRenderer, rendererManager);

		/*
		 * Check the index of the column which corresponds to the task progress (if any) since it must be handled with a
		 * specific renderer.
		 */
		String[] fieldNames = aModel.getFieldNames();
		if (fieldNames != null)
		{
			for (int i = 0; i < fieldNames.length; i++)
			{
				// The loop does not break, so if the name appears more than once the last matching
				// index wins.
				if (fieldNames[i].equals(taskProgressMethodName))
				{
					m_taskProgressColumnId = i;
				}
			}
		}

		// getTTUOS reads this field, so the browser can only produce rows once it is assigned.
		m_moveConflictStructure = structure;
	}

	@Override
	public void structureModified(RvMy4DPlanningEvent e)
	{
		// Rebuilds the whole table from the structure, so any row or column state that is not kept
		// in the structure is recalculated.
		synchronizeHard();
	}

	@Override
	public void structureModifiedLight(RvMy4DPlanningEvent e)
	{
		if (isActionInitiator()) { return; }

		// Rows stay as they are and only cell values are repainted, which suits flags such as
		// hover that change without adding or removing conflicts.
		repaint();
	}

	/**
	 * 
	 * Callback for filters.
	 * 
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
	}

	@Override
	public void planningImported(RvMy4DPlanningEvent e)
	{
		synchronizeHard();
	}

	@Override
	public void activityModified(RvMy4DPlanningEvent e)
	{
		synchronizeHard();
	}

	/**
	 * Volume creation leaves the table untouched, while volume modification and deletion force a
	 * resync.
	 */
	@Override
	public void volumeCreated(RvMy4DPlanningEvent e)
	{
	}

	@Override
	public void volumeModified(RvMy4DPlanningEvent e)
	{
		synchronizeHard();
	}

	@Override
	public void volumeDeleted(RvMy4DPlanningEvent e)
	{
		synchronizeHard();
	}

	@Override
	public void activitiesModified(RvMy4DPlanningEvent e)
	{
		synchronizeHard();
	}

	/**
	 * 
	 * Called when mouse is pressed on the component.
	 * 
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	@Override
	public void mousePressed(MouseEvent e)
	{
		// The row and column below come from the table's current selection after the base
		// handling, not from the mouse coordinates; only the popup location uses the click point.
		super.mousePressed(e);

		Points.Point2f mousePosition = new Points.Point2f(e.getX(), e.getY());
		int row = getSelectedRow();
		int column = getSelectedColumn();

		// right mouse button
		switch (e.getButton())
		{
			case MouseEvent.BUTTON3:
				TreePath path = getPathForRow(row);
				RvTreeTableNode node = (RvTreeTableNode) path.getLastPathComponent();
				RvTreeTableUserObject rvTreeTableUserObject = node.getTreeTableUserObject();
				// Only rows whose component is a move conflict node react; the root and any other
				// user object get no menu.
				if (rvTreeTableUserObject.getTreeTableComponent() instanceof RvMy4DMoveConflictStructureNode)
				{
					RvMy4DMoveConflictStructureNode moveConflictNode = (RvMy4DMoveConflictStructureNode) rvTreeTableUserObject
							.getTreeTableComponent();
					RvMy4DMoveConflictElement moveConflict = moveConflictNode.moveConflict();

					// Columns map to conflict parts in this order: 1 is the first element's
					// scenario, 2 the first element, 3 the second element's scenario and 4 the
					// second element; column 0 and any higher column open nothing.
					if (column == 1)
					{
						// Scenario of the first scenario element
						My4DynElement scenario1 = moveConflict.getScenarioElementList().get(0).getParent();
						if (scenario1 != null)
						{
							RvContextMenuEvent ev = new RvContextMenuEvent(e.getComponent(), scenario1, (int) mousePosition.x,
									(int) mousePosition.y);
							ev.showPopupMenu();
						}
					}
					else if (column == 2)
					{
						// First scenario element
						My4DynElement scenarioElt1 = moveConflict.getScenarioElementList().get(0);
						if (scenarioElt1 != null)
						{
							RvContextMenuEvent ev = new RvContextMenuEvent(e.getComponent(), scenarioElt1, (int) mousePosition.x,
									(int) mousePosition.y);
							ev.showPopupMenu();
						}
					}
					else if (column == 3)
					{
						// Scenario of the second scenario element
						My4DynElement scenario2 = moveConflict.getScenarioElementList().get(1).getParent();
						if (scenario2 != null)
						{
							RvContextMenuEvent ev = new RvContextMenuEvent(e.getComponent(), scenario2, (int) mousePosition.x,
									(int) mousePosition.y);
							ev.showPopupMenu();
						}
					}
					else if (column == 4)
					{
						// Second scenario element
						My4DynElement scenarioElt2 = moveConflict.getScenarioElementList().get(1);
						if (scenarioElt2 != null)
						{
							RvContextMenuEvent ev = new RvContextMenuEvent(e.getComponent(), scenarioElt2, (int) mousePosition.x,
									(int) mousePosition.y);
							ev.showPopupMenu();
						}
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void my4DDataImported(RvMy4DPlanningEvent e)
	{
		synchronizeHard();
	}

	@Override
	public void scenarioCreated(RvMy4DPlanningEvent e)
	{
		synchronizeHard();
	}

	@Override
	public void scenarioModified(RvMy4DPlanningEvent e)
	{
		synchronizeHard();
	}

	@Override
	public void scenarioDeleted(RvMy4DPlanningEvent e)
	{
		synchronizeHard();
	}

	/**
	 * Kinematic, item, animated-object and remote-control events are ignored because none of them
	 * change the conflict rows.
	 */
	@Override
	public void kinematicCreated(RvMy4DPlanningEvent e)
	{
	}

	@Override
	public void kinematicModified(RvMy4DPlanningEvent e)
	{
	}

	@Override
	public void kinematicDeleted(RvMy4DPlanningEvent e)
	{
	}

	@Override
	public void scenariosModified(RvMy4DPlanningEvent e)
	{
		synchronizeHard();
	}

	@Override
	public void itemModified(RvMy4DPlanningEvent e)
	{
	}

	@Override
	public void animatedObjectCreated(RvMy4DPlanningEvent e)
	{
	}

	@Override
	public void animatedObjectModified(RvMy4DPlanningEvent e)
	{
	}

	@Override
	public void animatedObjectDeleted(RvMy4DPlanningEvent e)
	{
	}

	@Override
	public void remoteControlObjectCreated(RvMy4DPlanningEvent e)
	{
	}

	@Override
	public void remoteControlObjectModified(RvMy4DPlanningEvent e)
	{
	}

	@Override
	public void remoteControlObjectDeleted(RvMy4DPlanningEvent e)
	{
	}

	@Override
	protected RvTreeTableUserObjectStructure getTTUOS()
	{
		// The tree is rebuilt on every call, with one leaf per structure node under an empty root.
		// If instantiate has never run, the nodes are null and the result is a root with no
		// children.
		return m_moveConflictStructure.toTreeTableUserObjectStructure();
	}
}
