/*
 * Renders a table cell as a localized ok or fail text in dark green or red. It hands the text to
 * one shared default renderer and recolours the component that renderer returns.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import util.RvTranslation;

/** Shows the "folder found" column of the survey list as a green OK or a red failure. */
class CellRenderer implements TableCellRenderer {
	final RecordTableModel model;
	private final DefaultTableCellRenderer delegate = new DefaultTableCellRenderer();

	CellRenderer(RecordTableModel model) {
		this.model = model;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// Compares the value's string form with "true", so Boolean TRUE or the text "true" counts
		// as found; null, false or any other value gives the fail text.
		boolean found = String.valueOf(value).equals(Boolean.TRUE.toString());
		String text = RvTranslation.getString(found ? "ProjectListModel.ttc.ok" : "ProjectListModel.ttc.fail");
		Component renderer = delegate.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
		// Set after the delegate call, so the colour replaces the one the delegate picked, even
		// for a selected cell.
		renderer.setForeground(found ? new Color(0.0f, 0.5f, 0.0f) : new Color(0.8f, 0.0f, 0.0f));
		return renderer;
	}
}
