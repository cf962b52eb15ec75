package unnamed;

import java.util.Locale;

/** Gives the locale numbers and units are written in, as {@link LocaleManager} keeps it. */
public final class LocaleHandler2 {
	private static final LocaleHandler2 INSTANCE = new LocaleHandler2();

	private LocaleHandler2() {
	}

	public static LocaleHandler2 instance() {
		return INSTANCE;
	}

	public Locale getLocale() {
		return LocaleManager.getCurrentLocale();
	}
}
