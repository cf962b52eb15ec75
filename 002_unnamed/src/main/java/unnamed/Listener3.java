package unnamed;

import java.awt.Dimension;
import java.awt.event.ActionListener;

/**
 * The host of the message and progress entries shown to the user. Subclasses build, add, replace and
 * remove the entries; the methods below give them the names that the tasks use.
 */
public abstract class Listener3 {

	public abstract ItemListener3 addFromFactory(EntryFactory2 factory, Object... data);

	public abstract ItemListener3 addEntry(ItemListener3 entry);

	public abstract void removeEntry(ItemListener3 entry, boolean done);

	public abstract void dismissEntry(ItemListener3 entry);

	public abstract void refreshPopup();

	public abstract ActionListener createListener(ItemListener3 entry);

	public abstract void showHoverPreview(ItemListener3 entry);

	public abstract ItemListener3 createFromArgs(Object... args);

	public abstract ItemListener3 createFromRequest(Request request, FileItem file);

	public abstract ItemListener3 createButtonEntry(String buttonIconPath, String text, String buttonCaption, ActionListener listener);

	public abstract ItemListener3 addFromArgs(Object... args);

	public abstract ItemListener3 addReplacing(ItemListener3 toReplace, Object... args);

	public abstract ItemListener3 replaceEntry(ItemListener3 target, ItemListener3 replacement);

	public abstract Dimension getPanelSize();

	/** An entry of the shared host built from the arguments, not yet added. */
	public static ItemListener3 create(Object... args) {
		return HoverPopupHost.getInstance().createFromArgs(args);
	}

	public static ItemListener3 createTask(Object... args) {
		return HoverPopupHost.getInstance().createFromArgs(args);
	}

	/** Adds a progress entry with its label and progress. */
	public ItemListener3 addProgress(String label, Integer progress) {
		return addFromArgs(label, progress);
	}

	/** Adds a message with a button doing the action. */
	public ItemListener3 addMessage(String title, String text, String buttonCaption, ActionListener action) {
		return addEntry(createButtonEntry(title, text, buttonCaption, action));
	}

	public ItemListener3 addAction(String text, ActionListener action) {
		return addEntry(createButtonEntry(null, text, null, action));
	}

	public ItemListener3 register(Object... args) {
		return addFromArgs(args);
	}

	/** Shows the entry with a new text and progress in place of the old one. */
	public ItemListener3 attach(ItemListener3 entry, String text, int progress) {
		return addReplacing(entry, text, Integer.valueOf(progress));
	}

	public ItemListener3 post(Object[] args) {
		return addFromArgs(args);
	}

	public ItemListener3 replace(ItemListener3 target, ItemListener3 replacement) {
		return replaceEntry(target, replacement);
	}

	public void show(ItemListener3 entry) {
		showHoverPreview(entry);
	}

	public void remove(ItemListener3 entry) {
		removeEntry(entry, true);
	}

	public void complete(ItemListener3 entry) {
		removeEntry(entry, true);
	}

	public void onDismiss(ItemListener3 entry) {
		dismissEntry(entry);
	}

	public ActionListener createActionListener(ItemListener3 entry) {
		return createListener(entry);
	}

	public void refresh() {
		refreshPopup();
	}

	/** Takes the entry off the list; {@code done} when its task has ended. */
	public void remove(ItemListener3 entry, boolean done) {
		removeEntry(entry, done);
	}
}
