package unnamed;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/** Shows the status of a row of a task or file table: its text, centred, also as tooltip. */
public class StatusCellRenderer extends DefaultTableCellRenderer {

	private final Object owner;

	public StatusCellRenderer(Object owner) {
		this.owner = owner;
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	public Object getOwner() {
		return this.owner;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		setToolTipText(value == null ? null : value.toString());
		return this;
	}
}
