/*
 * Holds a non-null application state for subclasses and merges four item groups, supplied by
 * subclasses for a pointer context, into one menu list. Static helpers build ActionItem entries
 * from a title, an optional 16-pixel icon, a checked value, a flag and an action. The deprecated
 * helpers take a plain String title and the others take a LocalizedMessage.
 */
package unnamed;

import rv3D.NotNull;

import java.util.List;
import java.util.Objects;

import javax.swing.ImageIcon;

public abstract class MenuItemFactory {

	@NotNull
	private ApplicationState owner;

	@NotNull
	protected ApplicationState getOwner() {
		return owner;
	}

	public MenuItemFactory(@NotNull ApplicationState app) {
		// requireNonNull throws a NullPointerException during construction, so getOwner can never
		// return null.
		this.owner = Objects.requireNonNull(app);
	}

	@Deprecated
	public static ActionItem createItemWithIconPath(String title, String iconpath,
			boolean default实例, boolean flag, Runnable action) {
		ImageIcon icon = null;
		// A null or empty path leaves the icon null, so the item is built without an icon and
		// IconLoader is not called.
		if (iconpath != null && !iconpath.equals("")) {
			icon = IconLoader.loadIcon("", iconpath, 16);
		}

		return createItemWithIconObject(title, icon, default实例, flag, action);
	}

	public static ActionItem createItemWithText(LocalizedMessage title, String iconpath,
			boolean default实例, boolean flag, Runnable action) {
		ImageIcon icon = null;
		if (iconpath != null && !iconpath.equals("")) {
			icon = IconLoader.loadIcon("", iconpath, 16);

		}

		return createItem(title, icon, default实例, flag, action);

	}

	@Deprecated
	public static ActionItem createItemWithIconObject(String title, ImageIcon icon, boolean type,
			boolean flag, Runnable action) {

		// The flag goes to the ActionItem constructor, and the checked state is applied afterwards
		// through setChecked.
		ActionItem item = new ActionItem(title, flag, icon, action);
		item.setChecked(type);
		return item;
	}

	public static ActionItem createItem(LocalizedMessage title, ImageIcon icon, boolean type,
			boolean flag, Runnable action) {
		ActionItem item = new ActionItem(title, flag, icon, action);
		item.setChecked(type);
		return item;
	}

	public abstract List<MenuItem> getViewItems(PointerContext mouse);

	public abstract List<MenuItem> getEditItems(PointerContext mouse);

	public abstract List<MenuItem> getDebugItems(PointerContext mouse);

	public abstract List<MenuItem> getToolItems(PointerContext mouse);

	/** The items of the menu at the pointer: those of the view, edit, debug and tool groups, in that order. */
	public List<MenuItem> createItems(PointerContext mouse) {
		List<MenuItem> items = new java.util.ArrayList<>();
		// Each group provider is called exactly once per call, in the listed order, and
		// Arrays.asList accepts null elements.
		for (List<MenuItem> group : java.util.Arrays.asList(getViewItems(mouse), getEditItems(mouse), getDebugItems(mouse),
				getToolItems(mouse))) {
			// A null group is skipped, so a subclass can return null for an empty group; the
			// result is always a new mutable ArrayList.
			if (group != null) {
				items.addAll(group);
			}
		}
		return items;
	}
}
