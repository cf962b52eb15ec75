/*
 * Shows the element deviation structure as a tree table and keeps it in step with that structure
 * and with the global selection. The constructor finds the column whose model field is
 * "getTaskProgress" and gives it a progress cell renderer. Structure events that add, remove or
 * rebuild call synchronizeHard, while light or per-element changes only repaint. Selecting a
 * deviation node pushes its item to the selection manager. The initiator flag is set during that
 * call, so this browser ignores events that echo its own action. Rows are built from the structure
 * through getTTUOS.
 */
package deviation;

import app.appstate.RvSelectionEvent;
import app.appstate.RvSelectionListener;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.group.RvGroupBrowser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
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

/**
 * Tree Table view of the element deviation structure
 */
public class RvElementDeviationBrowser
extends
    RvTreeTable
implements
    RvElementDeviationStructureListener,
    RvStructureFilterListener,
    ActionListener,
    RvSelectionListener
{
    /**
     * Matched against the model's field names to find the progress column.
     */
    private static final String    taskProgressMethodName      = "getTaskProgress";
    private       RvElementDeviationStructure m_deviationStructure         = null;
    /**
     * True only while this browser itself is pushing a selection. Handlers check it so they do not
     * react to their own action.
     */
    private       boolean       m_isActionInitiator         = false;
    /**
     * Stays -1 when no field matches, and then no progress renderer is installed.
     */
    private       int           m_taskProgressColumnId      = -1;

    @Override
    public void setActionInitiator(boolean val){
        m_isActionInitiator = val;
    }

    @Override
    public boolean isActionInitiator(){
        return m_isActionInitiator;
    }

    public int taskProgressColumnIndex(){
        return m_taskProgressColumnId;
    }

    public RvElementDeviationBrowser(
        RvElementDeviationStructure structure,
        RvTreeTableModel aModel,
        RvConfigurationManager resourceManager,
        boolean bSortable,
        int tableRowHeight,
        RvConfigurationManager columnRendererLinkManager, // Link column with its renderer
        RvConfigurationManager columnWidthManager, // Link column with its width
        List<RvConfigurationManager> tableTitleRenderer,
        RvConfigurationManager rendererManager
    ) {
        super(
                aModel,
                resourceManager,
                bSortable,
                tableRowHeight,
                columnRendererLinkManager,
                columnWidthManager,
                tableTitleRenderer,
                rendererManager);

        // Find the column showing the task progress
        String[] fieldNames = aModel.getFieldNames();
        if (fieldNames != null)
        {
            // Keeps the last match if several fields carry the progress name.
            for (int i = 0; i < fieldNames.length; i++)
            {
                if (fieldNames[i].equals(taskProgressMethodName))
                    m_taskProgressColumnId = i;
            }
        }

        // Create special renderer
        m_deviationStructure = structure;
        int taskProgressColInd = taskProgressColumnIndex();
        if(taskProgressColInd != -1)
        {
            RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(this);

            // Any failure while setting the renderer is only logged at debug level. The column
            // then keeps its default renderer.
            try {
                getColumnModel().
                    getColumn(taskProgressColInd).
                    setCellRenderer(pcRenderer);
            } catch (Exception e) {
                Rvlog.logger.debug(Rvlog.toString(e));
            }
        }
    }

//////////////////////////////////////////////////////////////////////////////////////////////////////////
/// RvElementDeviationStructureListener
//////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void structureModified(RvElementDeviationStructureEvent e){
        // Structural changes rebuild the whole table instead of just repainting it.
        synchronizeHard();
    }
    @Override
    public void structureModifiedLight(RvElementDeviationStructureEvent e){

        // Skips repainting for changes this browser triggered itself.
        if( isActionInitiator() )
            return ;

        repaint();
    }

    @Override
    public void elementDeviationAdded( RvElementDeviationStructureEvent e ) {
        synchronizeHard();
    }
    @Override
    public void elementDeviationRemoved( RvElementDeviationStructureEvent e ) {
        synchronizeHard();
    }
    @Override
    public void elementDeviationModified( RvElementDeviationStructureEvent e ) {
        if( isActionInitiator() )
            return ;

        repaint();
    }

//////////////////////////////////////////////////////////////////////////////////////////////////////////
/// TreeSelectionListener
//////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void valueChanged(TreeSelectionEvent e){

        if( isActionInitiator() )
            return ;

        IRvTreeTableComponent data =
                getSingleSelectionTreeTableComponent();

        // Only a single selected deviation node is forwarded. Other selections are ignored.
        if( data instanceof RvElementDeviationStructureNode) {
            final RvElementDeviationStructureNode node = (RvElementDeviationStructureNode)data;

            RvDEItem item = node.item();

            // The flag is set around selectElement so that the selection events it causes are not
            // handled again by this browser.
            setActionInitiator(true);
            RvSelectionManager.getCurrent().selectElement(item);
            setActionInitiator(false);
        }
    }
//////////////////////////////////////////////////////////////////////////////////////////////////////////
/// KeyListener
//////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void keyPressed(KeyEvent e){
    }

    @Override
    public void keyReleased(KeyEvent e){
    }

    @Override
    public void keyTyped(KeyEvent e){
    }
//////////////////////////////
/// ActionListener ///////////
//////////////////////////////
    @Override
    public void actionPerformed(ActionEvent e)
    {
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    /// RvSelectionListener
    //////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onEventSelection(RvSelectionEvent event)
    {
        RvSelectionEvent.SelectionEventType type = event.type();
        switch (type)
        {
            case SELECTION_CHANGED:
                // Hands the selection change to RvGroupBrowser with this table as the target. The
                // other two arguments are passed as null.
                RvGroupBrowser.acknowledgeSelectionModification(event, this, null, null);
                break;

            default:
                break;
        }
    }

    @Override
    protected RvTreeTableUserObjectStructure getTTUOS() {
        // Needs m_deviationStructure to be set, which the constructor does after calling super.
        return m_deviationStructure.toTreeTableUserObjectStructure();
    }

}
