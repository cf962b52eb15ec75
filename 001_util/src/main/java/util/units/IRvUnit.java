package util.units;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Pattern;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;

/**
 * A unit is designed to express measureables...that is why there is a still a dimension along it. See Measurable.java for details. <br>
 * IMPORTANT: This is a pure definition mechanism, so that we can convert between units....so it does NOT manage localization etc.
 * </p>
 * A unit definition can apply to more than 1 measurable, e.g. a surface can store LengthA * LengthB
 */
public interface IRvUnit extends Serializable {
    public enum UnitSystem {
        METRIC, IMPERIAL, NA
    }

    /**
     * @return The dimension, so that we can group incompatible kinds, even if that does NOT mean the user cannot move around. The user needs to use the translated version from the dimension
     * property. This is really only to ensure the dimensions dont get mixed up.
     */
    DimensionUniverse getDimension();

    default double relativeToDefault() {
        return 1.0;
    }

    default String prettyPrint(Number d) {
        return prettyPrint(d, this.numDecimalsDefault());
    }

    /**
     * Default should ideally be showing percent, but in Enum this is not supported so elsewhere must do that.
     *
     * @return The default number of decimals
     */
    @Deprecated
    default int numDecimalsDefault() {
        return RvUtilUnits.s_defaultDecimalPlaces;
    }

    /**
     * In order to avoid ambiguities between imperial on the surface and metric on the surface.
     *
     * @return the unit system
     */
    default UnitSystem getSystem() {
        return UnitSystem.NA;
    }

    /**
     * So that it is defined in the same way for all derived units
     *
     * @param displayedDecimals Fixed number of fraction digits
     * @return The number format
     */
    public static NumberFormat getPrettyFormat(int displayedDecimals, int nOrderMin, Locale locale) {
        NumberFormat format = NumberFormat.getInstance(locale);
        format.setMinimumFractionDigits(displayedDecimals);
        format.setMaximumFractionDigits(displayedDecimals);
        // A minimum of 2 integer digits pads with zeros, for example 5 becomes 05.
        format.setMinimumIntegerDigits(nOrderMin);
        return format;
    }

    default String prettyPrintNumberOnly(Number value) {
        return prettyPrintNumberOnly(value, this.numDecimalsDefault());
    }
    /**
     * Prints the value with the given number of decimals, followed by the short unit name.
     *
     * @param value
     * @param displayedDecimals The number of decimals
     */
    default String prettyPrint(Number value, int displayedDecimals) {
        return prettyPrint(value, displayedDecimals, 1);
    }

    default String prettyPrint(Number value, int displayedDecimals, int nOrder) {
        return prettyPrintNumberOnly(value, displayedDecimals, nOrder) + " " + this.shortTranslatedName();
    }

    default String prettyPrintNumberOnly(Number value, int displayedDecimals) {
        return prettyPrintNumberOnly(value, displayedDecimals, 1);
    }

    /**
     * Prints the number with the default number of decimals, in the units locale.
     *
     * @param val
     * @return NO thousand separator!!!!! This is not human friendly, so we avoid to produce untypeable text when we extract back the values
     */
    default String printNumberOnly(Number val) {
        NumberFormat format = getPrettyFormat(numDecimalsDefault(), 1, RvUtilUnits.getLocaleUnits());
        // Grouping is turned off so the printed text parses back, for example 1234.5 rather than
        // 1,234.5.
        format.setGroupingUsed(false);
        return prettyPrintNumberOnly(val, format, numDecimalsDefault(), 1);
    }

    /**
     * Prints the number in the units locale.
     *
     * @param nOrderMin At least this many prior-to-comma digits, will fill in with zeroes up to this point.
     * @param value
     * @param displayedDecimals
     * @return The prettyprint without the unit name
     */
    public static String prettyPrintNumberOnly(Number value, int displayedDecimals, int nOrderMin) {
        Locale l = RvUtilUnits.getLocaleUnits();

        return prettyPrintNumberOnly(value, displayedDecimals, nOrderMin, l);
    }

    /**
     * Prints the number in the given locale.
     *
     * @param nOrderMin At least this many prior-to-comma digits, will fill in with zeroes up to this point.
     * @param value
     * @param displayedDecimals
     * @return The prettyprint without the unit name
     */
    public static String prettyPrintNumberOnly(Number value, int displayedDecimals, int nOrderMin, Locale locale) {
        NumberFormat format = getPrettyFormat(displayedDecimals, nOrderMin, locale);
        return prettyPrintNumberOnly(value, format, displayedDecimals, nOrderMin);
    }

    public static double getDisplayPrecision(int displayedDecimals) {
        double precision;
        if (displayedDecimals == 0) {
            precision = 1;
        } else if (displayedDecimals == 1) {
            precision = 10;
        } else if (displayedDecimals == 2) {
            precision = 100;
        } else if (displayedDecimals == 3) {
            precision = 1E3;
        } else if (displayedDecimals == 4) {
            precision = 1E4;
        } else if (displayedDecimals == 5) {
            precision = 1E5;
        } else {
            // Above 5 decimals the power is truncated to a long; the fixed branches above avoid
            // calling Math.pow in the common cases.
            precision = (long) Math.pow(10, displayedDecimals);
        }
        return precision;

    }

    public static String prettyPrintNumberOnly(Number value, NumberFormat format, int displayedDecimals, int nOrderMin) {
        // round manually before formatting
        Number round;
        if (displayedDecimals > 0) {
            double precision = getDisplayPrecision(displayedDecimals);
            // For example, 2 decimals turns 1.005 into round(100.49999…)/100, which is 1.0,
            // because of the double representation. Values above about 9.2e18/precision overflow
            // Math.round's long.
            round = (double) (Math.round(value.doubleValue() * precision)) / precision;
        } else {
            // With zero or negative decimals the value is rounded to a whole number, returned as a
            // Long.
            round = Math.round(value.doubleValue());
        }
        return format.format(round);
    }

    /**
     * @return Returns the correctly translated name, based on a permanent name.
     */
    default String fullTranslatedName() {
        DimensionUniverse type = getDimension();
        String str = "RvUnit." + type.name() + "." + nameId();
        return RvTranslation.getString(str);
    }

    /**
     * Name, hard coded, for static fields and linking to it
     *
     * @return The name
     */
    public String name();

    /**
     * @return The translated short name, or empty if the unit has no name id
     */
    default String shortTranslatedName() {
        // Translate name: Get the translated name
        DimensionUniverse type = getDimension();
        String sNameID = nameId();
        if (RvUtil.isNullOrEmpty(sNameID)) {
            // Without a name id there is no translation key, and the empty short name then matches
            // any text in endsWith and contains checks.
            return "";
        } else {
            String str = "RvUnit." + type.name() + "." + nameId() + ".short";
            return RvTranslation.getString(str);
        }
    }

    /**
     * @return A unique ID to allow performant type/unit fetching, AND translation
     */
    public String nameId();

    /**
     * CAREFUL, this is the GENERIC measurable of the DIMENSION, even if this is a more specific measurable.
     *
     * @return The generic measurable
     */
    public Measurable getGenericMeasurable();

    /**
     * @param eMable
     * @return The name
     */
    @NotNull
    public static String getCurrentName(@Nullable Measurable eMable) {
        // A null measurable or a null current unit falls back to the scalar unit's name.
        IRvUnit current = eMable == null ? null : eMable.getCurrent();
        if (current == null) {
            return Unitless.SCALAR.name();
        } else {
            return current.name();
        }
    }

    /**
     * Convert external value to internal value. Return NAN in any case if we cannot do it. User can use one of the many available checks to test if the result value can be used...
     *
     * @param fValue The internal value
     * @param unitTo
     * @return the internal value for taht unit
     */
    public <T extends IRvUnit> double convertTo(Number fValue, T unitTo);

    /**
     * Convert internal value to external value. Return NAN in any case if we cannot do it. User can use one of the many available checks to test if the result value can be used...
     *
     * @param fvalue The internal value
     * @param unitFrom
     * @return the external value for the target
     */
    public <T extends IRvUnit> double convertFrom(Number fvalue, T unitFrom);

    /**
     * So that user can create easily a triple, without playing with try catch, null checks and what not
     *
     * @param fValue
     * @return The measurement
     */
    @NotNull
    public <T extends IRvUnit> RvMeasurement<T> measure(Number fValue);

    /**
     * Interprets a number, followed by the short name of this unit.
     * <p>
     *
     * @param sNumAndSuffix    The user-readable text
     * @param bNoSuffixPresent If true, the suffix is not required and the remaining text is not checked against the number pattern
     * @return The factor, or null if the suffix deosn't seem to belong to that type of unit
     */
    @Nullable
    default RvMeasurement<IRvUnit> interpretString(String sNumAndSuffix, boolean bNoSuffixPresent) {
        String st = sNumAndSuffix.trim();
        String shortTranslatedName = this.shortTranslatedName();
        if (!bNoSuffixPresent && !st.endsWith(shortTranslatedName)) {
            return null;
        } else {
            // replaceFirst matches the short name literally, and it removes the first occurrence,
            // which may not be the suffix.
            st = st.replaceFirst(Pattern.quote(shortTranslatedName), "").trim();

            // In lenient mode the number pattern check is skipped, and parsing alone decides the
            // result.
            if (bNoSuffixPresent || RvUtilUnits.NUMBER_MATCHER.matcher(st).matches()) {
                return interpretString(st);
            } else {
                return null;
            }
        }
    }

    /**
     * Parses a plain number into a measurement of this unit.
     *
     * @param sNumeric
     * @return The measurement, or null if the text is not a number
     */
    @Nullable
    default RvMeasurement<IRvUnit> interpretString(String sNumeric) {
        // NaN is used as the failure marker, so the text "NaN" itself is also rejected.
        Number n = RvUtilParsing.string2Number(sNumeric, Double.NaN);
        if (Double.isNaN(n.doubleValue())) {
            return null;
        } else {
            return new RvMeasurement<IRvUnit>(this, n.doubleValue());
        }
    }

    public IRvUnit getPivot();

}
