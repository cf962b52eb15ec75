/*
 * Shows a structure as a tree table and keeps the table in step with that structure's change
 * events. createBrowserPanel registers the tree as the structure's listener and initialises it. It
 * also attaches a filter box that reports back to the tree, and wraps both in a panel. Structure
 * changes, and any container operation other than MODIFY, rebuild the rows through synchronize,
 * while plain entry changes only repaint. Both paths are skipped while the action-initiator flag
 * is set. The constructor installs a progress renderer when the progress column index differs from
 * -1.
 */
package util.browser;

import app.RvEvent;
import app.RvGenericEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import properties.RvConstraints;

import util.components.filterbox.RvFilterBox;
import util.components.filterbox.RvStructureFilterListener;
import util.components.treeTable.RvProgressCellRenderer;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import lorranix.RvVolListManager;

public class RvTreeBrowser extends RvTreeTable implements IRvStructureListener, RvStructureFilterListener, ActionListener
{
//-----------------------------------------------------------------------------------------------------------------------------
//TASK_PROGRESS_METHOD_NAME  
//-----------------------------------------------------------------------------------------------------------------------------
private static final String TASK_PROGRESS_METHOD_NAME = "getTaskProgress";

/**
 * While true, synchronize and needsRepaint return at once, so a change this table started itself
 * neither rebuilds nor repaints it.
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
//-----------------------------------------------------------------------------------------------------------------------------
// m_taskProgressColumnId  
//-----------------------------------------------------------------------------------------------------------------------------
private int m_taskProgressColumnId = -1;


/**
 * -1, the field's initial value, means no progress column.
 */
public int taskProgressColumnIndex()
{
	return m_taskProgressColumnId;
}
//-----------------------------------------------------------------------------------------------------------------------------
// constructor  
//-----------------------------------------------------------------------------------------------------------------------------
public RvTreeBrowser(IRvStructure struct, RvConfigurationManager browserTableMaps, RvConfigurationManager resourceManager, String keyParse	)
{
	super(struct, browserTableMaps, resourceManager, keyParse);

	// determine task progress specifics
	int taskProgressColInd = taskProgressColumnIndex();

	// if column has been detected, create a renderer and set it on the appropriate column
	if(taskProgressColInd != -1)
	{
		RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(this);

		// failures while setting the renderer are logged, not propagated
		try
		{
			// getColumn takes a column-model index. An index past the current column count throws
			// here, and construction carries on without the progress renderer.
			getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
		}
		catch (Exception e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}
}
//-----------------------------------------------------------------------------------------------------------------------------
//synchronize
//-----------------------------------------------------------------------------------------------------------------------------
// rebuilds the tree table from the structure and clears the selection afterwards
protected void synchronize()
{
	if(isActionInitiator())
		return;
	
	// The structure is converted afresh on every call, so the rows reflect its current state. The
	// lambda passed last removes every currently selected path from the selection model.
	update(m_structure.toTreeTableUserObjectStructure(true), true, true, () ->
	{
		TreeSelectionModel selectionModel = getTreeSelectionModel();
		TreePath[] selectedPaths = selectionModel.getSelectionPaths();

		selectionModel.removeSelectionPaths(selectedPaths);
	});
}
//-----------------------------------------------------------------------------------------------------------------------------
//entryModified  
//-----------------------------------------------------------------------------------------------------------------------------
@Override
public void entryModified(RvGenericEvent e)
{
	// Entry changes go through needsRepaint, so they still cause a full rebuild when the event
	// carries a non-MODIFY operation.
	needsRepaint(e);
}
//-----------------------------------------------------------------------------------------------------------------------------
//structureModified  
//-----------------------------------------------------------------------------------------------------------------------------
@Override
public void structureModified(RvEvent e)
{
	// Every structure change rebuilds the rows unless this table initiated it.
	synchronize();
}
//-----------------------------------------------------------------------------------------------------------------------------
//needsRepaint  
//-----------------------------------------------------------------------------------------------------------------------------
@Override
public void needsRepaint(RvGenericEvent e)
{
	if(isActionInitiator())
		return;
	
	if(e != null)
	{
		// The event's "OP" data must be a CONTAINER_OP or the cast throws. A null event, a missing
		// op or MODIFY falls through to a repaint; any other operation rebuilds via synchronize.
		RvVolListManager.CONTAINER_OP op  = (RvVolListManager.CONTAINER_OP)e.getEventData("OP");
		if(op != null && op != RvVolListManager.CONTAINER_OP.MODIFY)
		{
			synchronize();
			return;
		}
	}

	repaint();
}
//-----------------------------------------------------------------------------------------------------------------------------
//keyPressed  
//-----------------------------------------------------------------------------------------------------------------------------
@Override
public void keyPressed(KeyEvent e) 
{
}
//--------------------------------------------------------------------------------------------------          
// keyReleased
//--------------------------------------------------------------------------------------------------          
@Override
public void keyReleased(KeyEvent e) 
{
}
//--------------------------------------------------------------------------------------------------          
// keyTyped
//--------------------------------------------------------------------------------------------------          
@Override
public void keyTyped(KeyEvent e) 
{
}
//--------------------------------------------------------------------------------------------------          
// actionPerformed
//--------------------------------------------------------------------------------------------------          
@Override
public void actionPerformed(ActionEvent e) 
{
}
//--------------------------------------------------------------------------------------------------          
// createBrowserPanel
//--------------------------------------------------------------------------------------------------          
public static JPanel createBrowserPanel(IRvStructure struct, RvConfigurationManager resourceManager, RvTreeBrowser browserTree, RvConstraints.Mig mig, String[] filterConditions)
{
	// The browser type selects the typed keys: "volume", for example, reads
	// browserTableFilterConditions_volume.
	String sType = struct.getBrowserType();

	// settle link between tree and structure
	struct.addListener(browserTree);
	
	// Icons come from the configuration manager of the structure's application state, so that
	// state must exist before this call.
	browserTree.initWithStandardIcons(struct.appState().configurationManager());
	browserTree.setAutoCreateRowSorter(true);
	browserTree.setHorizontalScrollEnabled(true);

	// With a null event this only repaints; no rebuild happens here.
	browserTree.needsRepaint(null);

	// create filter tabPane
	String browserTableFilterConditions = RvTabbedPane.browserTableFilterConditions(resourceManager, sType);
	// An entry replaces the passed filterConditions entirely: "a;b" gives two conditions. With no
	// entry the caller's array is kept.
	if(browserTableFilterConditions != null)
		filterConditions = browserTableFilterConditions.split(";");

	RvFilterBox panelFilter = new RvFilterBox(struct.appState(), filterConditions);

	// Linked both ways: the box notifies the tree of filter changes, and the tree keeps a
	// reference to the box.
	panelFilter.addListener(browserTree);
	browserTree.setFilterBox(panelFilter);
		
	// The layout comes from the caller's MiG constraints, so the cell sizes chosen in
	// addBrowserTab apply to this panel.
	JPanel panel = new JPanel(mig.construct());
	panel.add(panelFilter, "North");

	JScrollPane comp = new JScrollPane(browserTree);
	comp.setVisible(true);
	panel.add(comp, "Center");
	
	return panel;
}
@Override
protected RvTreeTableUserObjectStructure getTTUOS()
{
	return getTTUOS_FromModel();	// rows are created based on the model
	
}
}
