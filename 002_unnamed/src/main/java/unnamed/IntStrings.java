package unnamed;

import java.awt.Color;
import java.nio.file.Path;

import util.gen.RvUtilFrom;

/** Conversions of values to and from text, as {@link RvUtilFrom}. */
public final class IntStrings {
	private IntStrings() {
	}

	/** True for an integer in text, with an optional sign. */
	public static boolean isInteger(String text) {
		return RvUtilFrom.isInteger(text);
	}

	/** True for a number of an integer type (not float or double). */
	public static boolean isWholeNumber(Number number) {
		return RvUtilFrom.isIntegerType(number);
	}

	/** The colour as its components in text. */
	public static String colorText(Color color) {
		return RvUtilFrom.toString(color);
	}

	/** A path from a path, a file or a text; null for anything else. */
	public static Path toPath(Object value) {
		return RvUtilFrom.toPath(value);
	}
}
