package unnamed;

import java.util.Locale;

import javax.swing.JComponent;

/**
 * The texts of the windows, looked up by key in the translations of the current locale.
 */
public final class SwingMessages {

	private SwingMessages() {
	}

	/** The text for the key, or the key itself when no translation has it. */
	public static String lookupOrDefault(String key) {
		return LocalizedMessage.hasKey(key) ? LocalizedMessage.get(key) : key;
	}

	/** The text for the key; a missing key gives "!key!". */
	public static String getText(String key) {
		return LocalizedMessage.get(key);
	}

	public static Locale getLocale() {
		return LocalizedMessage.getLocale();
	}

	public static Locale currentLocale() {
		return getLocale();
	}

	/** Switches the translations, and the windows made from now on, to the locale. */
	public static void setLocale(Locale locale) {
		Locale.setDefault(locale);
		JComponent.setDefaultLocale(locale);
		LocalizedMessage.setLocale(locale);
	}

	public static void applyLocale(Locale locale) {
		setLocale(locale);
	}
}
