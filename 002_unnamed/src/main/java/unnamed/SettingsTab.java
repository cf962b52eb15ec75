package unnamed;

import javax.swing.ImageIcon;

/** The tabs of the preferences, in tab order: a tab's index is its ordinal. Titles and icon names are not kept (blank). */
public enum SettingsTab {
	GENERAL, SHARING, BINDINGS, INTERFACE, SYSTEM;

	public String getTitle() {
		return "";
	}

	public String getIconName() {
		return "";
	}

	/** A blank icon, 24 pixels. */
	public ImageIcon getIcon() {
		return IconLoader.load("", getIconName(), 24);
	}

	/** The tab at the index, or null outside the tabs. */
	public static SettingsTab fromIndex(int index) {
		return index >= 0 && index < values().length ? values()[index] : null;
	}
}
