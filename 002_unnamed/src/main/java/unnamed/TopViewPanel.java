package unnamed;

/** The top view of the workspace: the project's data seen from above, with the markers of the panoramic views. */
public class TopViewPanel extends MapCanvas {

	public TopViewPanel(ApplicationState settings, LoadMode mode, String label) {
		super(settings, mode, label);
	}

	/** The display settings the markers of the panoramic views are drawn with: the shared ones. */
	public DisplaySettings getDisplaySettings() {
		return DisplaySettings.get();
	}
}
