/*
 * Shows a clash structure as a tree table and keeps its selection in step with the application's
 * selection. The constructor registers the browser with the structure, and each structure event
 * leads to a heavyUpdate that reads the structure's tree-table form. Picking a row sends the row's
 * element to the selection manager. Selection events from the manager are mapped back to structure
 * nodes. The action-initiator flag is raised while the browser itself drives a selection.
 */
package clash;

import app.appstate.RvSelectionEvent;
import app.appstate.RvSelectionListener;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.event.TreeSelectionEvent;

import util.RvTranslation;
import util.components.filterbox.RvStructureFilterListener;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * Browser for containers
 *
 */
public class RvClashBrowser extends RvTreeTable implements IRvClashStructureListener, RvStructureFilterListener, ActionListener, RvSelectionListener {

    private static final String	TASK_PROGRESS_METHOD_NAME = "getTaskProgress";

    /**
     * The clash structure
     */
    private RvClashStructure m_clashStructure = null;

    // if set to true, this indicates that we are taking a selection action on the tree
    private boolean m_isActionInitiator = false;

    @Override
    public void setActionInitiator(boolean val) {
        // Set only around the selectElement call in valueChanged; isActionInitiator exposes it
        // while set.
        m_isActionInitiator = val;}

    @Override
    public boolean isActionInitiator() { return m_isActionInitiator;
    }

    /**
     * Constructor
     *
     * @param aModel
     */

    public RvClashBrowser (final RvClashStructure structure, final RvTreeTableModel aModel,
                           final RvConfigurationManager resourceManager, final boolean bSortable, int MIN_ROW_HEIGHT, final RvConfigurationManager columnRendererLinkManager, final RvConfigurationManager columnWidthManager,  final List<RvConfigurationManager> tableTitleRenderer, final RvConfigurationManager rendererManager) {
        super(aModel, resourceManager, bSortable,MIN_ROW_HEIGHT,  columnRendererLinkManager, columnWidthManager,   tableTitleRenderer, rendererManager);


        // The structure must be non-null, and registering here routes its change events to
        // structureModified.
        this.m_clashStructure = structure;
        this.m_clashStructure.addClashStructureListener(this);
    }

    @Override
    protected RvTreeTableUserObjectStructure getTTUOS() {
        return m_clashStructure.toTreeTableUserObjectStructure();
    }


    @Override
    public void  valueChanged(TreeSelectionEvent e){
        IRvTreeTableComponent data = getSingleSelectionTreeTableComponent();
        // Only a single selected clash node is handled, and one with no linked element selects
        // nothing.
        if(data instanceof RvClashStructureNode node)
        {
            final ClashDEElement clashElem = node.elem();
            // Set before the selectElement call and cleared after it, so isActionInitiator is true
            // only while that call runs.
            setActionInitiator(true);
           if(clashElem.getElement() != null)
               RvSelectionManager.getCurrent().selectElement(clashElem.getElement());
            setActionInitiator(false);
        }//nothing for the moment

    }



    @Override
    public void actionPerformed(ActionEvent e) {
        // Only logs a debug line; no action is taken.
        Rvlog.logger.debug("function actionPerformed : TODO");
    }

    @Override
    public void onEventSelection(RvSelectionEvent event) {
        final RvSelectionEvent.SelectionEventType type = event.type();
        // Only selection changes are handled. Groups are mapped before items, and elements with no
        // node in the structure are skipped.
        if (type == RvSelectionEvent.SelectionEventType.SELECTION_CHANGED) {
            final Collection<RvDEItem> currentlySelectedItems = event.getCurrentlySelectedItems();
            final Collection<RvDEItemGroup> currentlySelectedGroups = event.getCurrentlySelectedGroups();

            List<IRvTreeTableComponent> elemsCurrentlySelected = new ArrayList<>();
            if (!RvUtil.isNullOrEmpty(currentlySelectedGroups)) {
                for (RvDEItemGroup group : currentlySelectedGroups) {
                    RvClashStructureNode clashNode = m_clashStructure.getRelatedNode(group);
                    if (clashNode != null) {

                        elemsCurrentlySelected.add(clashNode);
                    }
                }
            }

            if (!RvUtil.isNullOrEmpty(currentlySelectedItems)) {
                for (RvDEItem item : currentlySelectedItems) {
                    RvClashStructureNode clashNode = m_clashStructure.getRelatedNode(item);
                    if (clashNode != null) {

                        elemsCurrentlySelected.add(clashNode);
                    }
                }
            }
            // The list may be empty when nothing selected maps to a clash node.
            acknowledgeSelectionModification(elemsCurrentlySelected, null);
          }
    }

    public String getBrowserName() {
        return RvTranslation.getString("RvClashStructure.browserName");
    }

    public String getBrowserTip() {
        return RvTranslation.getString("RvClashStructure.browserTip");
    }

    @Override
    public void structureModified(RvClashStructureEvent e) {
        // The event's content is not read; every structure change leads to heavyUpdate with a null
        // argument.
        heavyUpdate(null);
    }




}
