package unnamed;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/** Draws an entry of the item list: its name, the description of a built-in item as tip, items in the trash greyed. */
class ItemListDialogCellRenderer extends DefaultListCellRenderer {
	private static final long serialVersionUID = 1L;

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		setToolTipText(value instanceof DefaultItem item ? item.getDescription() : null);
		setEnabled(list.isEnabled() && !(value instanceof OwnedItem owned && owned.isTrashed()));
		return this;
	}
}
