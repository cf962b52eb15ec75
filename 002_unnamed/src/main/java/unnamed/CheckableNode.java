package unnamed;

/**
 * A store entry: its index and name, and whether it is checked in the tree.
 */
public class CheckableNode {

	public final int index;
	public final String name;
	private boolean checked;

	public CheckableNode(int index, String name) {
		this.index = index;
		this.name = name;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void setChecked(Boolean checked) {
		this.checked = Boolean.TRUE.equals(checked);
	}
}
