/*
 * List selection model in which a request to select a single index that is already selected
 * removes it, so clicking a selected row can toggle it off. Any other request replaces the current
 * selection.
 */
package unnamed;

import javax.swing.DefaultListSelectionModel;

final class ToggleListSelectionModel extends DefaultListSelectionModel {

    final RecordTableModel table;

    ToggleListSelectionModel(RecordTableModel tableModel) {
        table = tableModel;
    }

    @Override
    public void setSelectionInterval(int index0, int index1) {
        toggleInterval(index0, index1);
    }

    private void toggleInterval(int index0, int index1) {
        Logger2[] registry = RecordTableModel.getRegistry();

        // Only a single-index request toggles: a range such as 2 to 5 is set even if its rows are
        // selected. Add requests replace rather than extend the selection, because both paths end
        // in super.setSelectionInterval.
        if (index0 == index1 && isSelectedIndex(index0)) {
            removeSelectionInterval(index0, index0);
            if (registry == null) {
                return;
            }
        }

        super.setSelectionInterval(index0, index1);
    }

    @Override
    public void addSelectionInterval(int index0, int index1) {
        toggleInterval(index0, index1);
    }
}
