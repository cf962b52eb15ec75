package unnamed;

import java.awt.Dimension;
import java.awt.event.ActionListener;

/**
 * The host of the message and progress entries shown to the user. Subclasses build, add, replace and
 * remove the entries; the methods below give them the names that the tasks use.
 */
public abstract class MessageHost {

	public abstract MessageEntry addFromFactory(PopupEntryFactory factory, Object... data);

	public abstract MessageEntry addEntry(MessageEntry entry);

	public abstract void removeEntry(MessageEntry entry, boolean done);

	public abstract void dismissEntry(MessageEntry entry);

	public abstract void refreshPopup();

	public abstract ActionListener createListener(MessageEntry entry);

	public abstract void showHoverPreview(MessageEntry entry);

	public abstract MessageEntry createFromArgs(Object... args);

	public abstract MessageEntry createFromRequest(Request request, FileItem file);

	public abstract MessageEntry createButtonEntry(String buttonIconPath, String text, String buttonCaption, ActionListener listener);

	public abstract MessageEntry addFromArgs(Object... args);

	public abstract MessageEntry addReplacing(MessageEntry toReplace, Object... args);

	public abstract MessageEntry replaceEntry(MessageEntry target, MessageEntry replacement);

	public abstract Dimension getPanelSize();

	/** An entry of the shared host built from the arguments, not yet added. */
	public static MessageEntry create(Object... args) {
		return HoverPopupHost.getInstance().createFromArgs(args);
	}

	public static MessageEntry createTask(Object... args) {
		return HoverPopupHost.getInstance().createFromArgs(args);
	}

	/** Adds a progress entry with its label and progress. */
	public MessageEntry addProgress(String label, Integer progress) {
		return addFromArgs(label, progress);
	}

	/** Adds a message with a button doing the action. */
	public MessageEntry addMessage(String title, String text, String buttonCaption, ActionListener action) {
		return addEntry(createButtonEntry(title, text, buttonCaption, action));
	}

	public MessageEntry addAction(String text, ActionListener action) {
		return addEntry(createButtonEntry(null, text, null, action));
	}

	public MessageEntry register(Object... args) {
		return addFromArgs(args);
	}

	/** Shows the entry with a new text and progress in place of the old one. */
	public MessageEntry attach(MessageEntry entry, String text, int progress) {
		return addReplacing(entry, text, Integer.valueOf(progress));
	}

	public MessageEntry post(Object[] args) {
		return addFromArgs(args);
	}

	public MessageEntry replace(MessageEntry target, MessageEntry replacement) {
		return replaceEntry(target, replacement);
	}

	public void show(MessageEntry entry) {
		showHoverPreview(entry);
	}

	public void remove(MessageEntry entry) {
		removeEntry(entry, true);
	}

	public void complete(MessageEntry entry) {
		removeEntry(entry, true);
	}

	public void onDismiss(MessageEntry entry) {
		dismissEntry(entry);
	}

	public ActionListener createActionListener(MessageEntry entry) {
		return createListener(entry);
	}

	public void refresh() {
		refreshPopup();
	}

	/** Takes the entry off the list; {@code done} when its task has ended. */
	public void remove(MessageEntry entry, boolean done) {
		removeEntry(entry, done);
	}
}
