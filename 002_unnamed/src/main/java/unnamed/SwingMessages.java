package unnamed;

import java.util.Locale;

import preferences.Translation;

/**
 * The texts of the windows, looked up by key in the translations of the current locale.
 */
public final class SwingMessages {

	private SwingMessages() {
	}

	/** The text for the key, as {@link Translation#getString(String)}: "!key!" when missing, null before the bundle is loaded. */
	public static String lookupOrDefault(String key) {
		return Translation.getString(key);
	}

	/** The text for the key, as {@link #lookupOrDefault(String)}. */
	public static String getText(String key) {
		return Translation.getString(key);
	}

	public static Locale getLocale() {
		return LocalizedMessage.getLocale();
	}

	public static Locale currentLocale() {
		return getLocale();
	}

	/** Switches the translations, and the windows made from now on, to the locale. */
	public static void setLocale(Locale locale) {
		Translation.setLocalemsg(locale);
	}

	public static void applyLocale(Locale locale) {
		setLocale(locale);
	}
}
