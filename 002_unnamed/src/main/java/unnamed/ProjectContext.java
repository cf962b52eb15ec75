package unnamed;

import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/** The objects of the running application that its settings windows work with, set at start. */
public class ProjectContext {

	private final JFrame frame;
	private final AppDirectories settings;
	private final SessionContext context;

	public ProjectContext(JFrame frame, AppDirectories settings, SessionContext context) {
		this.frame = frame;
		this.settings = settings;
		this.context = context;
	}

	public JFrame getFrame() {
		return frame;
	}

	public AppDirectories getSettings() {
		return settings;
	}

	public SessionContext getContext() {
		return context;
	}

	/** The context the application's windows are refreshed through. */
	public ProjectContext getMainContext() {
		return this;
	}

	/** Lays out and repaints every window of the application, after a change of settings. */
	public void refreshAll() {
		for (Window window : Window.getWindows()) {
			SwingUtilities.updateComponentTreeUI(window);
			window.repaint();
		}
	}
}
