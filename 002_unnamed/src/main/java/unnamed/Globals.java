package unnamed;

import java.util.Collection;
import java.util.Locale;

/**
 * Small shared helpers: emptiness of collections and formatting of numbers.
 */
public final class Globals {
	private Globals() {
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	/** The value with the given number of decimals. */
	public static String format(double value, int decimals) {
		return String.format(Locale.ROOT, "%." + Math.max(0, decimals) + "f", value);
	}
}
