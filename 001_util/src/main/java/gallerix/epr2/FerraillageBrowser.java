/*
 * Shows a FerraillageStructure as a tree table and links table selection to FerraillageModule. The
 * constructor looks for a model column whose field name is "getTaskProgress" and, if it finds one,
 * gives that column a progress renderer. Row data comes from getTTUOS, which converts the
 * structure each time it is called. Structure events either repaint the table or resynchronize it
 * fully. A single selected FerraillageStructureNode is passed to FerraillageModule.onNodeSelected,
 * and the action-initiator flag stops the events this browser causes itself from coming back into
 * its own handlers.
 */
package gallerix.epr2;

import app.RvGenericEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.event.TreeSelectionEvent;

import util.components.filterbox.RvStructureFilterListener;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvProgressCellRenderer;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

@SuppressWarnings("serial")
public class FerraillageBrowser extends RvTreeTable implements FerraillageStructureListener, RvStructureFilterListener, ActionListener {

    /**
     * Model field name that marks the task-progress column.
     */
    private static final String taskProgressMethodName = "getTaskProgress";

    private FerraillageStructure m_structure = null;

    /**
     * Stays -1 when no column matches.
     */
    private int m_taskProgressColumnId = -1;

    public int taskProgressColumnIndex() { return m_taskProgressColumnId; }


	public FerraillageBrowser(FerraillageStructure structure, RvTreeTableModel aModel,
                            RvConfigurationManager resourceManager, boolean bSortable,
                        int tableRowHeight, RvConfigurationManager columnRendererLinkManager,
                            RvConfigurationManager columnWidthManager, List<RvConfigurationManager> tableTitleRenderer,
                            RvConfigurationManager rendererManager)
	{
        super(aModel, resourceManager, bSortable, tableRowHeight,
                columnRendererLinkManager,
                columnWidthManager,
                tableTitleRenderer,
                rendererManager);

        String[] fieldNames = aModel.getFieldNames();
        if (fieldNames != null) {
            // The loop does not break, so with duplicate names the last match wins: fields {"a",
            // "getTaskProgress", "getTaskProgress"} give 2.
            for (int i = 0; i < fieldNames.length; i++) {
                if (fieldNames[i].equals(taskProgressMethodName)) {
                    m_taskProgressColumnId = i;
                }
            }
        }

        m_structure = structure;

        // the progress cell renderer
        int taskProgressColInd = taskProgressColumnIndex();
        if (taskProgressColInd != -1) {
            RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(this);
            // If the renderer cannot be installed, the failure is only logged at debug level and
            // the column keeps its current renderer.
            try {
                getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
            }
            catch (Exception e) {
                Rvlog.logger.debug(Rvlog.toString(e));
            }
        }
    }

    public void onCageInitialized() {
        synchronizeHard();
    }

    @Override
    public void elementModified(RvGenericEvent e) {

        // A change this browser started itself needs no repaint.
        if (isActionInitiator()) {
            return;
        }

        repaint();
    }

    @Override
    public void valueChanged(TreeSelectionEvent e) {

        if (isActionInitiator()) {
            return;
        }

        IRvTreeTableComponent data = getSingleSelectionTreeTableComponent();
        // Empty selections, multiple selections and other component types are ignored.
        if (data instanceof FerraillageStructureNode) {
            FerraillageStructureNode node = ((FerraillageStructureNode) data);
            // The flag stays true while the module handles the node, so any selection or
            // modification events that call raises return early.
            setActionInitiator(true);
            Rvlog.errors("Selection of an element in the browser TODO");
            FerraillageModule.onNodeSelected(node);
            setActionInitiator(false);
        }
    }

    @Override
    public void keyPressed(KeyEvent e) {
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
    public void mousePressed(MouseEvent e)
    {
        super.mousePressed(e);
    }

    @Override
    protected RvTreeTableUserObjectStructure getTTUOS() {
        // The user-object structure is rebuilt from m_structure on each call.
        return m_structure.toTreeTableUserObjectStructure(true);
    }
}
