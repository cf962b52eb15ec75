package util;

import java.awt.Color;

/**
 * Text helpers for Swing components that render html (labels, option panes ...).
 */
public class HTMLformat {

	private HTMLformat() {
	}

	/** @return the text as html, its line breaks becoming html line breaks */
	public static String wrap(String text) {
		if (text == null)
			return null;
		if (text.regionMatches(true, 0, "<html>", 0, 6))
			return text;
		return "<html>" + text.replace("\n", "<br>") + "</html>";
	}

	/** @return the pattern filled as by {@link String#format(String, Object...)}, as html */
	public static String format(String pattern, Object... args) {
		return wrap(String.format(pattern, args));
	}

	/** @return the colour as an html hexadecimal code, for example #FF8000 */
	public static String getRGBHexaFromColor(Color color) {
		return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
	}
}
