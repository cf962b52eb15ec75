package unnamed;

/** Translates the texts of the licence windows by key, in the translations of the current locale. */
public final class I18n {

	private I18n() {
	}

	/** The text for the key, as {@link preferences.Translation#getString(String)}: "!key!" when missing. */
	public static String translate(String key) {
		return preferences.Translation.getString(key);
	}
}
