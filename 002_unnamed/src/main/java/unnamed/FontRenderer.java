package unnamed;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Draws each entry of a {@link FontComboBox} in its own font; the entry without a font is an empty line.
 */
class FontRenderer extends DefaultListCellRenderer {
	private static final long serialVersionUID = 1L;
	private final FontComboBox owner;

	FontRenderer(FontComboBox owner) {
		this.owner = owner;
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value instanceof FontItem && ((FontItem) value).font != null) {
			FontItem item = (FontItem) value;
			setFont(item.font.deriveFont((float) owner.getFontSize()));
			setText(item.font.getFamily());
		} else {
			setText(" ");
		}
		return this;
	}
}
