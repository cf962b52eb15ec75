package unnamed;

import java.util.prefs.Preferences;

/** Settings of the program kept between runs in the user's preferences. */
public enum SettingKey {
	/** The folder of the project last chosen. */
	PROJECT_PATH;

	private static final Preferences PREFS = Preferences.userNodeForPackage(SettingKey.class);

	/** The value kept, or null when none is. */
	public String value() {
		return PREFS.get(name(), null);
	}

	public void set(String value) {
		if (value == null) {
			PREFS.remove(name());
		} else {
			PREFS.put(name(), value);
		}
	}
}
