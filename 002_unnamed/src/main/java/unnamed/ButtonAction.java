package unnamed;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * A menu entry that may hold a sub-menu of entries, and runs its action when clicked.
 */
public class ButtonAction extends ActionItem {

	private final List<MenuItem> children = new ArrayList<>();

	public ButtonAction(LocalizedMessage label, String description) {
		this(label, description, null);
	}

	public ButtonAction(LocalizedMessage label, String description, Runnable action) {
		super(label, description, action);
	}

	public List<MenuItem> getChildren() {
		return children;
	}

	public void setChildren(List<? extends MenuItem> items) {
		children.clear();
		if (items != null) {
			children.addAll(items);
		}
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	public void actionPerformed(ActionEvent event) {
		getAction().run();
	}
}
