package unnamed;

import java.awt.Color;

import javafx.util.Pair;
import tuples.Col3f;

/**
 * Tuple of a color name and the color itself
 */
public class NamedColor extends Pair<String, Color>
{
	/** The named colours the appearances use. */
	public static final NamedColor COLOR_WHITE = new NamedColor("white", Color.WHITE);
	public static final NamedColor COLOR_RED = new NamedColor("red", Color.RED);
	public static final NamedColor COLOR_GREEN = new NamedColor("green", Color.GREEN);
	public static final NamedColor COLOR_DARK_GREEN = new NamedColor("dark green", new Color(0, 100, 0));
	public static final NamedColor COLOR_BLUE = new NamedColor("blue", Color.BLUE);
	public static final NamedColor COLOR_YELLOW = new NamedColor("yellow", Color.YELLOW);
	public static final NamedColor COLOR_LIGHT_GRAY = new NamedColor("light gray", Color.LIGHT_GRAY);
	public static final NamedColor COLOR_DARK_GRAY = new NamedColor("dark gray", Color.DARK_GRAY);
	public static final NamedColor COLOR_BLACK = new NamedColor("black", Color.BLACK);

	private static final NamedColor[] VALUES = { COLOR_WHITE, COLOR_RED, COLOR_GREEN, COLOR_DARK_GREEN, COLOR_BLUE,
			COLOR_YELLOW, COLOR_LIGHT_GRAY, COLOR_DARK_GRAY, COLOR_BLACK };

	/** The named colours above. */
	public static NamedColor[] values()
	{
		return VALUES.clone();
	}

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

	/** The colour as a vector of its components (0 to 1). */
	public Col3f getVector()
	{
		return new Col3f(getColor());
	}
}
