package unnamed;

import java.util.List;

import javafx.util.Pair;

import javax.swing.table.TableColumnModel;

import org.jdesktop.swingx.JXTable;

/**
 * PairTableController - manages a JXTable showing a model of pairs.
 */
public class PairTableController {
    private PairModel model = new PairModel();
    private final JXTable table = new JXTable(model);

    /**
     * Get the model.
     */
    public PairModel getModel() {
        return model;
    }

    /**
     * Get the JXTable.
     */
    public JXTable getTable() {
        return table;
    }

    /**
     * Default constructor.
     */
    public PairTableController() {
        table.setDefaultEditor(BoundedValue.class, new QuantityCellEditor());
    }

    /**
     * Convenience: get the model.
     */
    public PairModel getTableModel() {
        return getModel();
    }

    /**
     * Retrieves model's pairs.
     */
    public List<Pair<ProjectItem, ModuleOption>> getPairs() {
        return getModel().getPairs();
    }

    /**
     * Hide a table column by width
     */
    public void hideColumn(int i) {
        if (getModel() == null) return;
        TableColumnModel cm = getTable().getColumnModel();
        cm.getColumn(i).setPreferredWidth(0);
        cm.getColumn(i).setMinWidth(0);
        cm.getColumn(i).setMaxWidth(0);
    }

    /**
     * Clears all pairs from the model.
     */
    public void clear() {
        PairModel model = getModel();
        if (model != null) model.clear();
    }

    /**
     * Adds a pair.
     */
    public void addPair(Pair<ProjectItem, ModuleOption> pair) {
        PairModel model = getModel();
        if (model != null) model.addPair(pair);
    }

    /**
     * Sets the model's index.
     */
    public void setIndex(int index) {
        model.index = index;
    }

    /**
     * Gets the pair at the given row.
     */
    public Pair<ProjectItem, ModuleOption> pairAt(int row) {
        PairModel model = getModel();
        if (model == null) return null;
        return model.getPair(row);
    }

    /**
     * Gets the model's current pair.
     */
    public Pair<ProjectItem, ModuleOption> getCurrentPair() {
        return getModel().getCurrent();
    }
}
