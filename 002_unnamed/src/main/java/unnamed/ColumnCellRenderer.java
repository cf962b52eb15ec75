package unnamed;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the cells of a table's key column: the value as text, with the whole text as tooltip when the
 * column is too narrow to show it.
 */
public class ColumnCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private final JTable table;

	public ColumnCellRenderer(JTable table) {
		this.table = table;
	}

	@Override
	public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		Component c = super.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
		String text = value != null ? value.toString() : "";
		int width = this.table.getColumnModel().getColumn(column).getWidth();
		setToolTipText(getFontMetrics(getFont()).stringWidth(text) > width ? text : null);
		return c;
	}
}
