package unnamed;

import javax.swing.plaf.basic.BasicComboBoxEditor;

/**
 * The editor of a {@link FontComboBox}: shows the font name and gives back the entry of the name typed.
 */
class FontEditor extends BasicComboBoxEditor {
	private final FontComboBox owner;

	FontEditor(FontComboBox owner) {
		this.owner = owner;
	}

	@Override
	public void setItem(Object item) {
		editor.setText(item instanceof FontItem && ((FontItem) item).font != null ? ((FontItem) item).font.getFamily()
				: item == null ? "" : item.toString());
	}

	/** The entry of the typed name when the box has one, else the text. */
	@Override
	public Object getItem() {
		String text = editor.getText();
		for (int i = 0; i < owner.getItemCount(); i++) {
			Object item = owner.getItemAt(i);
			if (item instanceof FontItem && ((FontItem) item).font != null && ((FontItem) item).font.getFamily().equals(text)) {
				return item;
			}
		}
		return text;
	}
}
