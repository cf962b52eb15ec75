package unnamed;

import java.util.ArrayList;
import java.util.List;

/** The entries of a popup or context menu, filled by the objects the menu is for. */
public class MenuModel {

	private final List<MenuItem> items = new ArrayList<>();
	private final List<MessagePlus> messages = new ArrayList<>();
	private boolean enabled = true;
	private boolean recursive = true;

	public MenuModel setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	/** Whether the objects filling the menu also add the entries of their children. */
	public MenuModel setRecursive(boolean recursive) {
		this.recursive = recursive;
		return this;
	}

	public boolean isRecursive() {
		return this.recursive;
	}

	/** Adds an entry, or a line of text when the entry is null. */
	public MenuModel addEntry(MenuItem item, MessagePlus text) {
		if (item != null) {
			this.items.add(item);
		} else if (text != null) {
			this.messages.add(text);
		}
		return this;
	}

	public List<MenuItem> getItems() {
		return this.items;
	}

	public List<MessagePlus> getMessages() {
		return this.messages;
	}
}
