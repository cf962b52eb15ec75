package unnamed;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

// JTable subclass used in tabbed panels to visually mark
// selected rows with a compound border.
class BorderedTable extends JTable {

    private static final long serialVersionUID = 1L;
    // Borders for selection indicator
    private Border redBorder =
        new MatteBorder(1, 0, 1, 0, Color.RED);
    private Border paddingBorder =
        new EmptyBorder(0, 1, 0, 1);
    private Border selectionBorder =
        new CompoundBorder(redBorder, paddingBorder);
    final TableTabsPanel owner;
    /**
     * Constructs a new BorderedTable with the given parent and model.
     *
     * @param owner TableTabsPanel containing this table
     * @param model Data model for this table
     */
    BorderedTable(TableTabsPanel owner, TableModel model) {
        super(model);
        this.owner = owner;
    }

    /**
     * Prepare renderer override to apply a dynamic selection border.
     */
    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component c = super.prepareRenderer(renderer, row, column);
        JComponent jc = (JComponent) c; // Cast for border access

        if (isRowSelected(row)) {
            // Apply the border to the selected row for visibility
            jc.setBorder(selectionBorder);
        }

        return c;
    }
}
