package planning.my4DElement.kinematics;

import event.RvContextMenuEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.tree.TreePath;

import tuples.Points;

import util.components.filterbox.RvStructureFilterListener;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvConfigurationManager;

/**
 * Tree table listing kinematics; it rebuilds itself on structure events and opens a kinematic's
 * context menu on right click.
 */
public class RvMy4DKinematicBrowser extends RvTreeTable implements RvMy4DKinematicStructureListener,RvStructureFilterListener,ActionListener
{

private static final String taskProgressMethodName="getTaskProgress";

private RvMy4DKinematicStructure m_kinematicStructure=null;

private boolean m_isActionInitiator=false;

@Override
public void setActionInitiator(boolean val)
	{ m_isActionInitiator=val; }

@Override
public boolean isActionInitiator()
	{ return m_isActionInitiator; }

private int m_taskProgressColumnId=-1;
public int taskProgressColumnIndex()
	{ return m_taskProgressColumnId; }


public RvMy4DKinematicBrowser(RvMy4DKinematicStructure structure,RvTreeTableModel aModel, String[] tableStructure, RvConfigurationManager resourceManager,boolean bSortable,
 				int tableRowHeight, RvConfigurationManager columnRendererLinkManager, RvConfigurationManager columnWidthManager,
				 ArrayList<RvConfigurationManager> tableTitleRenderer, RvConfigurationManager rendererManager)
	{
	super(aModel, resourceManager,bSortable,tableRowHeight,columnRendererLinkManager,columnWidthManager
		,		tableTitleRenderer,rendererManager);

	String[] fieldNames=aModel.getFieldNames();
	if (fieldNames!=null)
		{
		for(int i=0;i<fieldNames.length;i++)
			{
			// Remembers which column shows task progress; stays -1 when no field has that name.
			if (fieldNames[i].equals(taskProgressMethodName)==true)
				m_taskProgressColumnId=i;
			}
		}


	m_kinematicStructure = structure;

	}

@Override
public void actionPerformed(ActionEvent e)
	{

	}


/**
 * This method is called when the structure changed.
 * The whole table is resynchronized.
 */
@Override
public void structureModified(RvMy4DKinematicStructureEvent e)
	{
	synchronizeHard();
	}



@Override
public void structureModifiedLight(RvMy4DKinematicStructureEvent e)
	{
	// Light changes started by this browser are skipped, since the table already reflects them.
	if (isActionInitiator()==true)
		return;

	repaint();
	}


/**
 * This method is called when a kinematic is created.
 * The whole table is resynchronized.
 */
@Override
public void kinematicCreated(RvMy4DKinematicStructureEvent e)
	{
	synchronizeHard();
	}

/**
 * This method is called when a kinematic is modified.
 * The whole table is resynchronized.
 */
@Override
public void kinematicModified(RvMy4DKinematicStructureEvent e)
	{
	synchronizeHard();
	}

/**
 * This method is called when a kinematic is deleted.
 * The whole table is resynchronized.
 */
@Override
public void kinematicDeleted(RvMy4DKinematicStructureEvent e)
	{
	synchronizeHard();
	}


/**
 * This method is called when a mouse button is pressed.
 * On a right click on a kinematic row, the context menu of
 * that kinematic is shown at the mouse position.
 * @param e The mouse event.
 */
@Override
public void mousePressed(MouseEvent e)
	{
	super.mousePressed(e);
	Points.Point2f mousePosition=new Points.Point2f(e.getX(),e.getY());

	int row=getSelectedRow();
	int col=getSelectedColumn();
	switch(e.getButton())
		{
		case MouseEvent.BUTTON1 :

			break;
		case MouseEvent.BUTTON2 :
			break;
		case MouseEvent.BUTTON3 :
			{
			// The row comes from the current selection rather than the click point, so the menu
			// targets the selected row.
			TreePath path=getPathForRow(row);
			if (path!=null)
				{
				RvTreeTableNode node=(RvTreeTableNode) path.getLastPathComponent();
				RvTreeTableUserObject rvTreeTableUserObject= node.getTreeTableUserObject();
				// Only kinematic nodes get a menu; other node kinds in the tree are ignored.
				if (rvTreeTableUserObject.getTreeTableComponent() instanceof RvMy4DKinematicStructureNode)
					{
					RvMy4DKinematicStructureNode kinematicNode=(RvMy4DKinematicStructureNode)rvTreeTableUserObject.getTreeTableComponent();
					My4DynKinematic kinematic = kinematicNode.getKinematic();
					if (kinematic!=null)
					{
						RvContextMenuEvent ev = new RvContextMenuEvent(e.getComponent(),kinematic,
								(int) mousePosition.x, (int) mousePosition.y);
						ev.showPopupMenu();
					}
					}
				}


			break;
			}
		}

	}

@Override
protected RvTreeTableUserObjectStructure getTTUOS()
	{
	// Called by the table to rebuild its content, so the structure must be set before any
	// synchronization runs.
	return m_kinematicStructure.toTreeTableUserObjectStructure();
	}

}
