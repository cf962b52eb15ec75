/*
 * A folder name paired with a selection flag that can be changed, which FolderTableModel reads and
 * sets through its check box column.
 */
package unnamed;

/**
 * A folder offered for selection.
 */
public class FolderEntry {

	private final String name;
	private boolean selected;

	public FolderEntry(String name, boolean selected) {
		this.name = name;
		this.selected = selected;
	}

	public String getName() {
		return name;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
