package unnamed;

import java.io.File;

/** Takes the files dropped on the survey folder panel of the main window; only the first one is looked at. */
public class PanelListener implements ComboBinding.Listener {

	private final MainWindow2 owner;

	public PanelListener(MainWindow2 owner) {
		this.owner = owner;
	}

	@Override
	public void filesDropped(File[] files) {
		// As in the admin dialog (001 AdminProject_Dialog), a dropped file is taken no further: the
		// folder is picked through the panel itself.
	}
}
