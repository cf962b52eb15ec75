package unnamed;

import java.awt.Component;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

/**
 * An entry of a message or progress list (a MessagePanel): numbered by its list, found by its names (its
 * items), with a title, a message, a close button and the panel showing it in a display mode.
 */
public interface MessageEntry {

	/** The number of the entry in its list, -1 before it has one. */
	int getSelectedIndex();

	void setSelectedIndex(int index);

	ButtonType getDefaultType();

	void setMessage(String message);

	void setTitle(String title);

	String getTitle();

	/** The panel showing the entry in the given display mode. */
	JPanel createPanel(DisplayMode mode);

	void refreshPanel();

	AbstractButton getCloseButton();

	List<String> getItems();

	void addItem(String item);

	void addItems(String[] items);

	void removeItem(String item);

	void removeItems(String[] items);

	/** Takes the entry off its list. */
	void dismiss();

	HelpInfo getHelpInfo();

	void setExtra(String key, String value);

	/** The number of the entry (see getSelectedIndex). */
	default int getId() {
		return getSelectedIndex();
	}

	default void setId(int id) {
		setSelectedIndex(id);
	}

	/** The component showing the entry (see createPanel). */
	default Component createComponent(DisplayMode mode) {
		return createPanel(mode);
	}

	/** The names the entry is found by: its items. */
	default List<String> getNames() {
		return getItems();
	}
}
