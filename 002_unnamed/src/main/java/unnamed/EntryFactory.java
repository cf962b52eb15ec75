package unnamed;

import java.util.Collection;
import java.util.List;

import javax.swing.Icon;

/**
 * Makes the entries of the program's menus: buttons and sub-menu entries, the visible actions added to
 * a menu, and the menu of a pointer context.
 */
public final class EntryFactory {

	/** The menu of a pointer context, built on demand. */
	public static final class Entries {
		private final PointerContext context;

		private Entries(PointerContext context) {
			this.context = context;
		}

		/** A menu of the context's entries; recursive when the entries' children add theirs too. */
		public MenuModel build(boolean recursive) {
			MenuModel model = new MenuModel().setRecursive(recursive);
			Collection<MenuItem> items = context.items();
			if (items != null) {
				for (MenuItem item : items) {
					model.addEntry(item, null);
				}
			}
			return model;
		}
	}

	private EntryFactory() {
	}

	/** An entry with a label and an icon, running nothing until an action or children are set. */
	public static ButtonAction createButton(LocalizedMessage label, Icon icon) {
		ButtonAction button = new ButtonAction(label, null);
		if (icon != null) {
			button.setIcon(icon);
		}
		return button;
	}

	/** A sub-menu entry with its label and description; its children are set afterwards. */
	public static ButtonAction create(LocalizedMessage label, String description) {
		return new ButtonAction(label, description);
	}

	public static Entries create(PointerContext context) {
		return new Entries(context);
	}

	/** Adds the visible actions to the menu. */
	public static void addEntries(List<MenuItem> menu, List<? extends MenuItem> actions) {
		if (actions == null) {
			return;
		}
		for (MenuItem action : actions) {
			if (action != null && action.isVisible()) {
				menu.add(action);
			}
		}
	}
}
