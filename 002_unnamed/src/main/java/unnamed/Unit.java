package unnamed;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * A unit of measure; the unit enums (lengths, areas, volumes, angles) implement it.
 */
public interface Unit {

	/** The number with at most {@code maxDecimals} and at least {@code minDecimals} decimals, written for {@code locale}. */
	static String formatNumber(Number value, int maxDecimals, int minDecimals, Locale locale) {
		NumberFormat f = NumberFormat.getNumberInstance(locale);
		f.setMinimumFractionDigits(Math.min(minDecimals, maxDecimals));
		f.setMaximumFractionDigits(maxDecimals);
		return f.format(value);
	}
}
