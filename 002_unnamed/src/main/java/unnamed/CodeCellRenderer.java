package unnamed;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows an entry of a code combo box (a string triple) by its first element, its name.
 */
public class CodeCellRenderer extends DefaultListCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected,
			boolean focused) {
		Object shown = value instanceof String[] && ((String[]) value).length > 0 ? ((String[]) value)[0] : value;
		return super.getListCellRendererComponent(list, shown, index, selected, focused);
	}
}
