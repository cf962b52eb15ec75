package unnamed;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

// Custom JTable subclass that overrides renderer to highlight alternate rows
// with a light gray background when not selected.
class HighlightTable extends JTable {

    private static final long serialVersionUID = 1L;
    final TableTabsPanel parent;

    HighlightTable(TableTabsPanel parent, TableModel model) {
        super(model);
        this.parent = parent;
    }

    /**
     * Prepare cell rendering with alternate background color for unselected rows.
     */
    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
        Component c = super.prepareRenderer(renderer, row, col);

        if (!isRowSelected(row)) {
            c.setBackground(row % 2 == 0
                ? getBackground() // Default background
                : Color.LIGHT_GRAY);
        }

        return c;
    }
}
