package unnamed;

/** The view of the overview map: a selection view of the project's data seen from above. */
public class MapCanvas extends Selection {

	public MapCanvas(Settings3 settings, LoadMode mode, String label) {
		super(settings, mode, true, label);
	}
}
