package unnamed;

import java.io.PrintWriter;
import java.util.Locale;
import java.util.Observer;

import util.units.DimensionUniverse;
import util.units.Measurable;
import util.units.RvMeasurement;
import util.units.IRvUnit;
import util.units.RvUtilUnits;

/** The locale of texts and units, and the observers of unit settings; kept by {@link RvUtilUnits}. */
public final class LocaleManager {
	private LocaleManager() {
	}

	public static Locale getCurrentLocale() {
		return RvUtilUnits.getLocaleUnits();
	}

	/** Sets the locale of texts only (001 RvUtilUnits.setLang); the locale of units stays. */
	public static void setLocale(Locale locale) {
		RvUtilUnits.setLang(locale);
	}

	public static void apply(Locale locale) {
		setLocale(locale);
	}

	/** Sets the locale of both texts and units. */
	public static void setActive(Locale locale) {
		RvUtilUnits.setLocaleBoth(locale);
	}

	/** Goes back to the given locale, as when a settings dialog is cancelled. */
	public static void revertTo(Locale locale) {
		setLocale(locale);
	}

	/** The observer is told of every change of any unit setting. */
	public static void register(Observer observer) {
		RvUtilUnits.observe(observer);
	}

	/** The observer is told of changes to the settings of every measurable of the given measurables' dimensions. */
	public static void addObserver(Observer observer, Measurable... measurables) {
		for (Measurable m : measurables) {
			RvUtilUnits.observe(observer, m.getDimension().getMeasurables());
		}
	}

	/** A length in metres, in the user's unit. */
	public static RvMeasurement<IRvUnit> toLength(double metres) {
		return RvUtilUnits.metersToUser(metres);
	}

	/** The spinner text of a number of decimals: "default" for null, or for the default count if asked. */
	public static String toSpinnerValue(Integer decimals, boolean markDefault) {
		return RvUtilUnits.getStringNumDecimals(decimals, markDefault);
	}

	/** Writes the user's unit preferences into a report section. */
	public static void writeSection(Section section, PrintWriter writer) {
		RvUtilUnits.writeUserConfigLines(pw -> {
		}, writer);
	}

	/** The decimals of the format (the global count plus 2 for a dimensionless one), or the global count (the one shown as "default") for null. */
	public static Integer getPrecision(ValueFormat format) {
		if (format != null) {
			Measurable m = format.getMeasurable();
			return m.getDimension() == DimensionUniverse.NONE ? m.getCurrent().numDecimalsDefault() + 2 : m.getNumDecimals();
		}
		final String marked = RvUtilUnits.getStringNumDecimals(null, false);
		for (int i = 0; i <= 64; i++) {
			if (marked.equals(RvUtilUnits.getStringNumDecimals(i, true))) {
				return i;
			}
		}
		return null;
	}

	/** Sets the decimals of the format (null: the global count), as RvUtilUnits.setDisplayedDecimals. */
	public static void setPrecision(ValueFormat format, Integer decimals) {
		RvUtilUnits.setDisplayedDecimals(format == null ? null : format.getMeasurable(), decimals);
	}
}
