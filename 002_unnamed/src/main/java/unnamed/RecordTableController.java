package unnamed;

import rv3D.NotNull;

import java.util.List;

import javax.swing.table.TableColumnModel;

import org.jdesktop.swingx.JXTable;

/**
 * RecordTableController - manages a JXTable showing the ModuleOption records of a source.
 */
public class RecordTableController {
    private RecordModel model;
    private final JXTable table;
    private final ProjectItem source;

    /**
     * Get the model.
     */
    public RecordModel getModel() {
        return model;
    }

    /**
     * Get the JXTable.
     */
    public JXTable getTable() {
        return table;
    }

    /**
     * Creates the controller for the given source.
     */
    public RecordTableController(@NotNull ProjectItem source) {
        this.source = source;
        this.model = new RecordModel(this.source);
        this.table = new JXTable(model);
        table.setDefaultEditor(BoundedValue.class, new QuantityCellEditor());
    }

    /**
     * Convenience: get the model.
     */
    public RecordModel getTableModel() {
        return getModel();
    }

    /**
     * Retrieves model's items.
     */
    public List<ModuleOption> getItems() {
        return getModel().getItems();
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
     * Clears all items from the model.
     */
    public void clear() {
        RecordModel model = getModel();
        if (model != null) model.clear();
    }

    /**
     * Adds an item.
     */
    public void addItem(ModuleOption item) {
        RecordModel model = getModel();
        if (model != null) model.addItem(item);
    }

    /**
     * Sets the model's sort column.
     */
    public void setSortColumn(int colomn) {
        model.sortColumn = colomn;
    }

    /**
     * Gets the model's sort column.
     */
    public int getIndex() {
        return model.sortColumn;
    }

    /**
     * Sets the index read back by {@link #getIndex()} (the model's sort column).
     */
    public void setIndex(int index) {
        setSortColumn(index);
    }

    /**
     * Gets the data at the given row.
     */
    public ModuleOption itemAt(int row) {
        RecordModel model = getModel();
        if (model == null) return null;
        return model.getItem(row);
    }
}
