/*
 * One progress bar returned for every cell shows the cell's value rounded to a whole percent, 0 to
 * 100, with its percentage text painted on it.
 */
package unnamed;

import java.awt.Component;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/** Draws a progress column of a task table: a bar of the cell's percentage. */
public class ProgressCellRenderer extends JProgressBar implements TableCellRenderer {

	private static final long serialVersionUID = 1L;

	public ProgressCellRenderer(TaskTable table) {
		super(0, 100);
		setStringPainted(true);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// A value that is not a number shows as 0, and 42.6 shows as 43.
		setValue(value instanceof Number ? (int) Math.round(((Number) value).doubleValue()) : 0);
		setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		return this;
	}
}
