/*
 * Converts loosely typed values (strings, numbers, dates, files, tuples, colors) into the concrete
 * types callers need, and formats tuples, colors and measurements as text. Each converter tests
 * the input's runtime type in a fixed order and returns the first matching conversion.
 * Unrecognised input yields null or the caller's default rather than throwing. String parsing is
 * delegated to RvUtilDate and RvUtilParsing, and the point and vector converters funnel through
 * toTuple3(Object). The class holds no state and exposes only static methods.
 */
package util.gen;

import java.awt.Color;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Points;
import tuples.Tuple3;
import tuples.Vectors;

import util.HyperPath;
import util.RvUtilFile;
import util.logging.Rvlog;
import util.picking.RvPickPointInfo;
import util.units.IRvUnit;
import util.units.Measurable;
import util.units.RvMeasurement;
import util.units.UnitOfLength;

/**
 * "from value" to another format
 */
public class RvUtilFrom
{
	private RvUtilFrom()
	{
	}

	//
	// date
	//

	/**
	 * Convert something to a date... or null.
	 *
	 * @param obj obj to convert
	 * @return obj if obj is a date
	 */
	@Nullable
	public static Date toDate(@Nullable Object obj)
	{
		if (obj instanceof String)
		{
			// An empty string is rejected before any format is tried against it.
			if (((String) obj).isEmpty())
				return null;
			final var FORMATS = RvUtilDate.FORMATS;
			for (final var sFormat : FORMATS)
			{
				// A new SimpleDateFormat is built for each attempt, and the patterns in
				// RvUtilDate.FORMATS are tried in order; the first that parses wins, so order
				// matters when patterns overlap. SimpleDateFormat.parse(String) may stop before
				// the end of the text, so an earlier, shorter pattern can accept a longer string.
				final var format = new SimpleDateFormat(sFormat);
				try
				{
					return format.parse((String) obj);
				}
				catch (final ParseException e)
				{
				}
			}
			// Reached when no pattern parses the string.
			return null;
		}
		else if (obj instanceof Date)
			return (Date) obj;
		else if (obj instanceof Long)
			return new Date((Long) obj);
		// Only a Long is read as epoch milliseconds; other number types, such as Integer, fall
		// through to null.
		return null;
	}

	/**
	 * Create date from a string
	 *
	 * @param sDate
	 * @param format format for interpreting the string
	 * @return
	 * @see Date#toString()
	 * @see SimpleDateFormat
	 */
	public static Date toDate(String sDate, String format)
	{
		return RvUtilDate.getFromString(sDate, format);
	}

	@Deprecated
	public static String toStringMeters(RvMeasurement<UnitOfLength> meas, IRvUnit unitOut)
	{
		if (meas == null)
			return "null";
		// The measurement is converted from METRE into unitOut and printed without a unit label; a
		// null measurement gives the text "null".
		return unitOut.printNumberOnly(unitOut.convertFrom(meas, UnitOfLength.METRE));
	}

	public static RvMeasurement<IRvUnit> toMeasurement(@Nullable Object o)
	{
		return RvMeasurement.toMeasurement(o);
	}

	/**
	 * beware that this is not the inverse operation of {@link #toMeasurement(Object)}. <br>
	 * The representation string will loose the unit information.
	 *
	 * @param obj
	 * @return
	 */
	@Nullable
	public static String toString(Object obj)
	{
		// Objects.toString turns a null argument into the string "null".
		return Objects.toString(obj);
	}

	public static String toString(Tuple3 tuple)
	{
		return toString(tuple, "\t");
	}

	public static String toString(Tuple3 tuple, String sDelim)
	{
		if (tuple == null)
			return "null";
		// Each component is printed with four decimals using the default locale, so (1, 2.5, 3)
		// with the default tab gives "1.0000\t2.5000\t3.0000".
		return String.format("%.4f%s%.4f%s%.4f", tuple.xf(), sDelim, tuple.yf(), sDelim, tuple.zf());
	}

	public static String toString(Color c)
	{
		return toString(c, " ");
	}

	public static String toString(Color c, String sDelim)
	{
		// Components are written red, green, blue, alpha, so opaque red with the default space
		// gives "255 0 0 255".
		return String.format("%d%s%d%s%d%s%d", c.getRed(), sDelim, c.getGreen(), sDelim, c.getBlue(), sDelim, c.getAlpha());
	}

	public static String toStringTupleUnits(Tuple3 pReal, @NotNull Measurable eMable, String sDelim, boolean bShowUnits)
	{
		// Coordinates of pReal are read as UnitOfLength.PIVOT values, converted into the unit
		// currently selected on eMable, then pretty-printed without their unit.
		final var meter = UnitOfLength.PIVOT;
		final var unitOut = eMable.getCurrent();
		String s = String.format("%s%s%s%s%s",
				eMable.prettyPrint(unitOut.convertFrom(pReal.xf(), meter), false), sDelim,
				eMable.prettyPrint(unitOut.convertFrom(pReal.yf(), meter), false), sDelim,
				eMable.prettyPrint(unitOut.convertFrom(pReal.zf(), meter), false));

		if (bShowUnits)
			s += " (" + eMable.getCurrent().shortTranslatedName() + ")";

		return s;
	}

	@Nullable
	public static Path toPath(@Nullable Object obj)
	{
		if (obj instanceof Path)
			return (Path) obj;
		else if (obj instanceof String)
		{
			if (((String) obj).isEmpty())
				return RvUtilFile.PATH_EMPTY;
			return Paths.get((String) obj);
		}
		else if (obj instanceof File)
			return ((File) obj).toPath();
		else if (obj instanceof HyperPath)
			return ((HyperPath) obj).getPath();
		return null;
	}

	@Nullable
	public static HyperPath toHyperPath(@Nullable Object obj)
	{
		// Only the listed types are accepted; a String, including an empty one, is handed to the
		// HyperPath constructor as is.
		if (obj instanceof Path p)
			return new HyperPath(p);
		if (obj instanceof URI uri)
			return new HyperPath(uri);
		if (obj instanceof String s)
			return new HyperPath(s);
		if (obj instanceof URL url)
			return new HyperPath(url);
		if (obj instanceof File f)
			return new HyperPath(f);
		if (obj instanceof HyperPath hp)
			return hp;
		return null;
	}

	public static double toDouble(Object obj, double def)
	{
		if (obj instanceof String)
			return RvUtilParsing.string2Number((String) obj, def).doubleValue();
		if (obj instanceof Number)
			return ((Number) obj).doubleValue();
		return def;
	}

	public static long toLong(@Nullable Object obj, long def)
	{
		if (obj instanceof String)
			return RvUtilParsing.string2Number((String) obj, def).longValue();
		if (obj instanceof Number)
			return ((Number) obj).longValue();
		if (obj instanceof Date)
			return ((Date) obj).getTime();
		return def;
	}

	public static int toInt(@Nullable Object obj, int def)
	{
		if (obj instanceof String)
			return RvUtilParsing.string2Number((String) obj, def).intValue();
		if (obj instanceof Number)
			return ((Number) obj).intValue();
		return def;
	}

	public static short toShort(@Nullable Object obj, short def)
	{
		if (obj instanceof String)
			return RvUtilParsing.string2Number((String) obj, def).shortValue();
		if (obj instanceof Number)
			return ((Number) obj).shortValue();
		return def;
	}

	public static byte toByte(@Nullable Object obj, byte def)
	{
		if (obj instanceof String)
			return RvUtilParsing.string2Number((String) obj, def).byteValue();
		// byteValue narrows like a cast, so an Integer 300 gives 44 and a Double 2.9 gives 2.
		if (obj instanceof Number)
			return ((Number) obj).byteValue();
		return def;
	}

	/**
	 * Convert the object to a boolean or null.
	 *
	 * @param obj
	 * @return
	 */
	@Nullable
	public static Boolean toBoolean(@Nullable Object obj)
	{
		if (obj instanceof Boolean)
			return (Boolean) obj;
		else if (obj instanceof String s)
		{
			// The words ignore case, but the digits must be exactly "1" or "0"; any other string,
			// such as "yes" or "2", falls through to null.
			if (s.equalsIgnoreCase("TRUE") || s.equalsIgnoreCase("ON") || s.equals("1"))
				return true;
			else if (s.equalsIgnoreCase("FALSE") || s.equalsIgnoreCase("OFF") || s.equals("0"))
				return false;
		}
		else if (obj instanceof Integer)
		{
			// Values above zero are true, while zero and negatives are false; other number types,
			// such as Short or Double, are not recognised and give null.
			if ((Integer) obj > 0)
				return true;
			return false;
		}
		else if (obj instanceof Long)
		{
			if ((Long) obj > 0)
				return true;
			return false;
		}
		return null;
	}

	/**
	 * Convenience method for avoiding nullness.
	 *
	 * @param obj
	 * @param def
	 * @return
	 * @see #toBoolean(Object)
	 */
	@NotNull
	public static boolean toBoolean(Object obj, boolean def)
	{
		final var res = toBoolean(obj);
		// A null result from toBoolean(Object), meaning unrecognised input, is replaced by def.
		return (res == null) ? def : res;
	}

	@Nullable
	public static Tuple3 toTuple3(Object obj)
	{
		if (obj instanceof Tuple3)
			return (Tuple3) obj;
		else if (obj instanceof RvPickPointInfo)
			return ((RvPickPointInfo) obj).getPoint();
		else if (obj instanceof String)
			return toTuple3((String) obj);
		// Strings are routed to toTuple3(String); any other type gives null.
		return null;
	}

	@Nullable
	public static Points.Point3d toPoint3d(Object obj)
	{
		final var t = toTuple3(obj);
		return (t == null) ? null : t.toPoint3d();
	}

	@Nullable
	public static Vectors.Vector3d toVector3d(Object obj)
	{
		final var p = toTuple3(obj);
		return (p == null) ? null : p.toVector3d();
	}

	/**
	 * Interpret the pasted string in xyz format separated with ; space or tab
	 *
	 * @param s
	 * @return
	 * @see #toPoint3d(Object)
	 */
	@Nullable
	public static Tuple3 toTuple3(@Nullable String s)
	{
		if (s == null)
			return null;

		Tuple3 tuple = null;
		// Runs of spaces, semicolons and tabs act as a single delimiter, so "1; 2\t3" splits into
		// three parts.
		String[] parts = s.split("[ ;\t]+");
		final var aD = new double[3];
		try
		{
			// Only the first three parts are read; missing ones stay 0 and extra ones are ignored,
			// so "4;5" yields (4, 5, 0).
			for (int i = 0; (i < 3 && i < parts.length); i++)
				aD[i] = RvUtilParsing.string2Number(parts[i]).doubleValue();
			tuple = new Points.Point3d(aD);
		}
		catch (final NumberFormatException e)
		{
			// A NumberFormatException from parsing is logged, and null is returned instead of a
			// partial tuple.
			Rvlog.logger.error(String.format("Could not parse pasted string as tuple \"%s\"", s));
		}
		return tuple;
	}

	//
	// other
	//

	public static boolean isFloat(@NotNull String str)
	{
		try
		{
			// Acceptance follows Float.parseFloat, so text such as "NaN", "Infinity" or "1e3"
			// counts as a float.
			Float.parseFloat(str);
			return true;
		}
		catch (final NumberFormatException e)
		{
		}
		return false;
	}

	public static boolean isIntegerType(@Nullable Object o)
	{
		if (!(o instanceof Number))
			return false;
		return isIntegerType((Number) o);
	}

	public static boolean isIntegerType(@Nullable Number num)
	{
		if (num == null)
			return false;
		// Any Number other than Double and Float counts as integral, including BigDecimal and
		// custom Number subclasses.
		if (num instanceof Double || num instanceof Float)
			return false;
		return true;
	}

	/**
	 * ex: 1.0, 3.0
	 *
	 * @param num
	 * @return
	 */
	public static boolean isIntValue(Number num)
	{
		// True when dropping the fraction leaves the value unchanged: 3.0 gives 3 == 3.0, while
		// 3.5 gives 3 != 3.5.
		if (num.intValue() == num.doubleValue())
			return true;
		return false;
	}

	/**
	 * @param str
	 * @return <code>true</code> if safe integer string
	 */
	public static boolean isInteger(String str)
	{
		if (RvUtil.isNullOrEmpty(str))
			return false;
		int i = 0;
		final var length = str.length();
		// One leading sign is allowed, but a sign on its own is not an integer.
		if (str.charAt(0) == '-' || str.charAt(0) == '+')
		{
			if (length == 1)
				return false;
			i++;
		}
		for (; i < length; i++)
		{
			final var c = str.charAt(i);
			// Only characters are checked, so digit strings of any length pass, and
			// Character.isDigit also accepts non-ASCII digits.
			if (!Character.isDigit(c))
				return false;
		}
		return true;
	}
}
