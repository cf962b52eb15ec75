package unnamed;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/** Shows a device of a list by its label; a device lying in the trash looks disabled. */
public class DeviceRenderer extends DefaultListCellRenderer {

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value instanceof ConfigEvent) {
			setText(((ConfigEvent) value).getLabel());
		}
		setEnabled(list.isEnabled() && !(value instanceof OwnedItem && ((OwnedItem) value).isTrashed()));
		return this;
	}
}
