package unnamed;

import javax.swing.plaf.basic.BasicComboBoxEditor;

/** The editor of the project combo box: a project chosen in the list shows as its folder, which can be typed in. */
class ComboEditor extends BasicComboBoxEditor {

	@Override
	public void setItem(Object item) {
		if (item instanceof ProjectInfo && ((ProjectInfo) item).getPath() != null) {
			super.setItem(((ProjectInfo) item).getPath().toString());
		} else {
			super.setItem(item);
		}
	}
}
