package unnamed;

/** The 3D view of a FlagUtils window, showing the items in focus of the window. */
class SelectionView extends Selection {
	final FlagUtils owner;

	SelectionView(FlagUtils owner, ApplicationState config, LoadMode mode, boolean enabled, String label) {
		super(config, mode, enabled, label);
		this.owner = owner;
	}
}
