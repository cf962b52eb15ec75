package unnamed;

import java.util.function.Supplier;

import javax.swing.JFrame;

/**
 * The running application: the main window it shows, recorded by that window when it is shown (null before).
 */
public final class Application {

	private static Supplier<JFrame> window;

	private Application() {
	}

	public static Supplier<JFrame> getWindow() {
		return window;
	}

	public static void setWindow(Supplier<JFrame> mainWindow) {
		window = mainWindow;
	}
}
