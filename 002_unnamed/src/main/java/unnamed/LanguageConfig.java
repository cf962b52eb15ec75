package unnamed;

import java.util.Locale;

/** The language of the interface chosen in the settings, as a language code. */
public final class LanguageConfig {
	/** Saved with the settings and read back from them; the system's language until then. */
	public static String language = Locale.getDefault().getLanguage();

	private LanguageConfig() {
	}
}
