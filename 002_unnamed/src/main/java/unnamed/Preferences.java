package unnamed;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

/** Render preferences: the debug and texture renderers, and the size values kept in pairs (width/height, first/second). */
public enum Preferences {
	DEBUG, TEXTURES;

	private static final int[] screenSize = new int[2];
	private static final int[] radius = { 1, 1 };
	private static final int[] count = { 1, 1 };

	static {
		if (!GraphicsEnvironment.isHeadless()) {
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			screenSize[0] = d.width;
			screenSize[1] = d.height;
		}
	}

	private static int index(boolean second) { return second ? 1 : 0; }

	/** Screen width, or height when asked for the height. */
	public static int getScreenSize(boolean height) { return screenSize[index(height)]; }
	public static void setScreenSize(boolean height, int value) { screenSize[index(height)] = value; }
	public static int getRadius(boolean second) { return radius[index(second)]; }
	public static void setRadius(boolean second, int value) { radius[index(second)] = value; }
	public static int lookup(boolean second) { return count[index(second)]; }
	public static void store(boolean second, int value) { count[index(second)] = value; }
}
