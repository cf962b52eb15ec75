package unnamed;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;

/** What the screen supports for the program's windows. */
public final class DisplaySupport {

	private DisplaySupport() {
	}

	/**
	 * True when windows cannot be made translucent here (no screen, or the default screen lacks uniform
	 * translucency), so dialogs stay opaque.
	 */
	public static boolean keepsDialogOpaque() {
		if (GraphicsEnvironment.isHeadless()) {
			return true;
		}
		GraphicsDevice screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		return !screen.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT);
	}
}
