/*
 * Serves every cell it is set on with one reused component, so each call sets both the text and
 * the tooltip for the cell at hand.
 */
package unnamed;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import io.LocSourceType;

/** Shows the file type of a row of a file table: its description, and its name as tooltip. */
public class FileTypeCellRenderer extends DefaultTableCellRenderer {

	private final FileTablePanel panel;

	public FileTypeCellRenderer(FileTablePanel panel) {
		this.panel = panel;
	}

	public FileTablePanel getPanel() {
		return panel;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		if (value instanceof LocSourceType) {
			LocSourceType type = (LocSourceType) value;
			// The superclass call sets colours and selection; passing the description in place of
			// the value makes it the cell's text.
			super.getTableCellRendererComponent(table, type.getDesciption(), isSelected, hasFocus, row, column);
			setToolTipText(type.getName());
		} else {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Cleared so that a file type's tooltip does not stay on the next plain cell this
			// shared component paints.
			setToolTipText(null);
		}
		return this;
	}
}
