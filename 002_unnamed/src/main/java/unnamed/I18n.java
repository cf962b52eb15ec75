package unnamed;

/** Translates the texts of the licence windows by key, in the translations of the current locale. */
public final class I18n {

	private I18n() {
	}

	/** The text for the key, or the key itself when no translation has it. */
	public static String translate(String key) {
		return LocalizedMessage.hasKey(key) ? LocalizedMessage.get(key) : key;
	}
}
