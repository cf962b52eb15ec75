/*
 * Shows the scenario structure as a tree table whose rows each hold a scenario or a scenario
 * element. As a listener of that structure, it calls synchronizeHard for scenario and structural
 * changes, only repaints for light changes, and ignores temporary edits. getTTUOS hands the base
 * table a tree freshly built from the stored structure. Mouse presses select the clicked element's
 * 4D item, and a right click opens a context menu chosen from the row's type and the clicked
 * column.
 */
package planning.my4DElement.scenario;

import algo.IRvElement4D;

import app.appstate.RvSelectionManager;
import app.de.RvDEElement;

import event.RvContextMenuEvent;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JTabbedPane;
import javax.swing.tree.TreePath;

import planning.RvMy4DModule;
import planning.helper.IRvTopChrono;
import planning.my4DElement.kinematics.My4DynKinematic;

import tuples.Points;

import util.components.filterbox.RvStructureFilterListener;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvConfigurationManager;

import view.pov.IRvMenuProvider;

public class RvMy4DynScenarioBrowser extends RvTreeTable implements
    RvMy4DynScenarioStructureListener,
    RvStructureFilterListener,
    ActionListener {

    /**
     * Model field name that marks the progress column; it is matched with equals, so case and
     * spelling must be exact.
     */
    private static final String taskProgressMethodName = "getTaskProgress";

    private RvMy4DynScenarioStructure m_scenarioStructure = null;

    /**
     * Set by whoever starts an action through this browser; while it is true, light structure
     * events skip the repaint.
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
     * Index of the progress column among the model's field names, or -1 when none matches.
     */
    private int m_taskProgressColumnId = -1;

    public int taskProgressColumnIndex() {
        return m_taskProgressColumnId;
    }

    public RvMy4DynScenarioBrowser(
        RvMy4DynScenarioStructure structure,
        RvTreeTableModel aModel,
        String[] tableStructure,
        RvConfigurationManager resourceManager,
        boolean bSortable,
        int tableRowHeight,
        RvConfigurationManager columnRendererLinkManager,
        RvConfigurationManager columnWidthManager,
        @SuppressWarnings("rawtypes") ArrayList<RvConfigurationManager> tableTitleRenderer,
        RvConfigurationManager rendererManager) {
        super(aModel,
            resourceManager,
            bSortable,
            tableRowHeight,
            columnRendererLinkManager,
            columnWidthManager,
            tableTitleRenderer,
            rendererManager);

        // The loop does not break, so if several names match, the last one wins. Example:
        // {"getName","getTaskProgress","getStart"} gives 1; with no match the index stays -1.
        String[] fieldNames = aModel.getFieldNames();
        if (fieldNames != null) {
            for (int i = 0; i < fieldNames.length; i++) {
                if (fieldNames[i].equals(taskProgressMethodName)) {
                    m_taskProgressColumnId = i;
                }
            }
        }

        m_scenarioStructure = structure;

    }

    /**
     * Permet d'afficher l'element pass en parametre dans l'onglet "Sceanario"
     * 
     * @param module
     * @param dynElt
     */
    public void locateDynEltInScenarioTab(RvMy4DModule module, My4DynElement dynElt) {

        // With either argument null, nothing is selected and the tab is not switched.
        if (dynElt == null || module == null) {
            return;
        } else {
            // trouver l'objet en question
            for (int i = 0; i < getRowCount(); i++) {
                TreePath path = getPathForRow(i);
                RvTreeTableNode node = (RvTreeTableNode) path.getLastPathComponent();
                RvTreeTableUserObject rvTreeTableUserObject = node.getTreeTableUserObject();

                // Both branches compare by reference, so a distinct instance that only equals
                // dynElt is not matched.
                if (rvTreeTableUserObject.getTreeTableComponent() instanceof My4DynScenario) {
                    My4DynScenario currentScenario = (My4DynScenario) rvTreeTableUserObject.getTreeTableComponent();

                    if (currentScenario == dynElt) {
                        setRowSelectionInterval(i, i);
                        expandPath(path);
                        break;
                    }
                } else if (rvTreeTableUserObject.getTreeTableComponent() instanceof My4DynScenarioElement) {
                    My4DynScenarioElement currentScenarioElt = (My4DynScenarioElement) rvTreeTableUserObject.getTreeTableComponent();
                    if (currentScenarioElt == dynElt) {
                        setRowSelectionInterval(i, i);
                        expandPath(path);
                        break;
                    }
                }
            }

            // selection de l'onglet scenario
            HashMap<String, Integer> tabbedPaneIdHashMap = module.getTabbedPaneIdHashMap();
            JTabbedPane tabPane = module.getTabPane();
            tabPane.setSelectedIndex(tabbedPaneIdHashMap.get("Scénarios"));

        }

    }

    @Override
    public void keyTyped(KeyEvent e) {

    }

    @Override
    public void actionPerformed(ActionEvent e) {

    }

    /**
     * Scenario creation, modification and deletion, like structural changes, all trigger the same
     * full synchronizeHard.
     */
    @Override
    public void structureModified(RvMy4DynScenarioStructureEvent e) {
        synchronizeHard();
    }

    @Override
    public void structureModifiedLight(RvMy4DynScenarioStructureEvent e) {
        // A light change only needs a repaint, skipped while this browser is the initiator.
        if (isActionInitiator()) {
            return;
        }
        repaint();
    }

    @Override
    public void scenarioCreated(RvMy4DynScenarioStructureEvent e) {
        synchronizeHard();
    }

    @Override
    public void scenarioModified(RvMy4DynScenarioStructureEvent e) {
        synchronizeHard();
    }

    /**
     * Temporary scenario edits cause neither a resync nor a repaint.
     */
    @Override
    public void scenarioModifiedTemporary(RvMy4DynScenarioStructureEvent e) {

    }

    @Override
    public void scenarioDeleted(RvMy4DynScenarioStructureEvent e) {
        synchronizeHard();
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Position is kept as floats and cast back to int for the popup, so the menu opens at the
        // press point in the source component's coordinates.
        Points.Point2f mousePosition = new Points.Point2f(e.getX(), e.getY());
        // TODO: find a more clean way to pick the object
        Point point = new Point(e.getX(), e.getY());
        int row = rowAtPoint(point);
        int column = columnAtPoint(point);

        TreePath path = getPathForRow(row);
        // A press with no tree path for the row under it does nothing, not even a selection.
        if (path == null)
            return;

        RvTreeTableNode node = (RvTreeTableNode) path.getLastPathComponent();
        RvTreeTableUserObject rvTreeTableUserObject = node.getTreeTableUserObject();

        // For any button, pressing an element row whose transformable item is an RvDEElement makes
        // that item the current application selection.
        if (rvTreeTableUserObject.getTreeTableComponent() instanceof My4DynScenarioElement) {
            My4DynScenarioElement my4DynScenarioElement = (My4DynScenarioElement) rvTreeTableUserObject.getTreeTableComponent();

            IRvElement4D transformableItem = my4DynScenarioElement.getTransformableItem();
            if (transformableItem instanceof RvDEElement) {
                RvSelectionManager.getCurrent().selectElement((RvDEElement) transformableItem);
            }
        }

        // Only the right button (BUTTON3) opens a menu; other buttons stop after the selection
        // above.
        switch (e.getButton()) {
            case MouseEvent.BUTTON3:

                IRvMenuProvider menuProvider;

                if (rvTreeTableUserObject.getTreeTableComponent() instanceof My4DynScenario) {
                    My4DynScenario scenario = (My4DynScenario) rvTreeTableUserObject.getTreeTableComponent();
                    // Scenario rows map columns to menus: 3 uses the top chrono anchor if it is a
                    // menu provider, 0 uses the scenario itself, and any other column exits the
                    // switch with no menu.
                    if (column == 3) {    // Click on the chronogram column
                        IRvTopChrono task = scenario.getTopChronoAnchor();
                        if (task instanceof IRvMenuProvider) {
                            menuProvider = (IRvMenuProvider) task;
                        } else {
                            break;
                        }
                    } else if (column == 0) {    // Click on the first column
                        // The cast requires the scenario to implement IRvMenuProvider; otherwise a
                        // ClassCastException is thrown.
                        menuProvider = (IRvMenuProvider) scenario;
                    } else {
                        break;
                    }

                    if (menuProvider != null) {
                        RvContextMenuEvent ev =
                            new RvContextMenuEvent(e.getComponent(), menuProvider, (int) mousePosition.x, (int) mousePosition.y);
                        ev.showPopupMenu();
                    }

                } else if (rvTreeTableUserObject.getTreeTableComponent() instanceof My4DynScenarioElement) {
                    // Element rows map columns to menus: 0 is the element itself, 1 its
                    // transformable item, 2 its kinematic; nulls and other columns show nothing.
                    // Each cast requires the object to be a menu provider.
                    My4DynScenarioElement scenarioElt = (My4DynScenarioElement) rvTreeTableUserObject.getTreeTableComponent();
                    if (column == 0) {
                        menuProvider = (IRvMenuProvider) scenarioElt;
                        RvContextMenuEvent ev =
                            new RvContextMenuEvent(e.getComponent(), menuProvider, (int) mousePosition.x, (int) mousePosition.y);
                        ev.showPopupMenu();

                    } else if (column == 1) {
                        IRvElement4D transforItem = scenarioElt.getTransformableItem();
                        if (transforItem != null) {
                            menuProvider = (IRvMenuProvider) transforItem;
                            RvContextMenuEvent ev =
                                new RvContextMenuEvent(e.getComponent(), menuProvider, (int) mousePosition.x, (int) mousePosition.y);
                            ev.showPopupMenu();
                        }
                    } else if (column == 2) {
                        My4DynKinematic kinematic = scenarioElt.getKinematic();
                        if (kinematic != null) {
                            menuProvider = (IRvMenuProvider) kinematic;
                            RvContextMenuEvent ev =
                                new RvContextMenuEvent(e.getComponent(), menuProvider, (int) mousePosition.x, (int) mousePosition.y);
                            ev.showPopupMenu();
                        }
                    }
                }
                break;
            case MouseEvent.BUTTON1:
            default:
                break;
        }
    }

    /**
     * Builds a new user-object tree from m_scenarioStructure on every call, so it reflects the
     * structure's current root.
     */
    @Override
    protected RvTreeTableUserObjectStructure getTTUOS() {
        return m_scenarioStructure.toTreeTableUserObjectStructure();
    }
}
