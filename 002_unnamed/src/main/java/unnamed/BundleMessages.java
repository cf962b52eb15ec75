package unnamed;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import util.RvTranslation;

/** The messages of the administration tool: its own resource bundle, added to the translation lookups. */
public class BundleMessages extends RvTranslation {

	private static final String BUNDLE_NAME = "PROGRAMDATA.lang";

	/** Loaded when the class is first used, at {@link #install()}. */
	private static ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, s_locale);

	public static void install() {
		addFunction(BundleMessages::lookup);
	}

	/** The text of the key, null when the bundle has none. */
	private static String lookup(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}
}
