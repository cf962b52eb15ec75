package unnamed;

import java.awt.Component;
import java.util.List;

import javax.swing.AbstractButton;

import notifications.NotificationsUtil.MessType;
import util.logging.Rvlog;

/**
 * A notification: a titled, numbered entry with items that shows itself in a mode, and
 * that collects the messages of a task by category.
 */
public interface ErrorSink {

	void setIndex(int index);

	int getIndex();

	ItemType getType();

	String getTitle();

	void setTitle(String title);

	void setCaption(String text);

	List<String> getItems();

	void addItem(String item);

	void addItems(String[] items);

	void removeItem(String item);

	void removeItems(String[] items);

	Component applyMode(DisplayMode mode);

	/**
	 * Refreshes the display only; must be fast.
	 */
	void notifyListener();

	AbstractButton getToggleButton();

	void notifyDismissed();

	/**
	 * Stores a message under its category.
	 */
	void onPair(String category, String text);

	default void error(String text) {
		Rvlog.logger.error(text);
		onPair(MessType.ERROR.getKey(), text);
	}

	default void warn(String text) {
		Rvlog.logger.warn(text);
		onPair(MessType.WARN.getKey(), text);
	}

	default void info(String text) {
		Rvlog.logger.info(text);
		onPair(MessType.INFO.getKey(), text);
	}

	/**
	 * Debug text is only logged, never stored.
	 */
	default void debug(String text) {
		Rvlog.logger.debug(text);
	}

	/** The items as text, one a line. */
	default String text() {
		List<String> items = getItems();
		return items == null ? "" : String.join("\n", items);
	}

	/** Removes every item. */
	default void clear() {
		List<String> items = getItems();
		if (items != null && !items.isEmpty()) {
			removeItems(items.toArray(new String[0]));
		}
	}
}
