package unnamed;

import java.awt.Color;

import javafx.util.Pair;

/**
 * Tuple of a color name and the color itself
 */
public class NamedColor extends Pair<String, Color>
{
	/**
	 * Constructs new tuple using the specified values. The created object is
	 * immutable, so the values can't be changed after object creation.
	 *
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	public NamedColor(final String key, final Color value)
	{
		super(key, value);
	}

	/**
	 * Returns color name of the tuple
	 *
	 * @return String value of the color name
	 */
	public String getName()
	{
		return getKey();
	}

	/**
	 * Returns Color value of the tuple
	 *
	 * @return Color value of the color
	 */
	public Color getColor()
	{
		return getValue();
	}
}
