package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Hides the folder setup dialog when the user closes it (keeping the folder as it was).
 */
class FolderSetupWindowListener extends WindowAdapter {
	private final FolderSetupDialog dialog;

	FolderSetupWindowListener(FolderSetupDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void windowClosing(WindowEvent e) {
		dialog.setVisible(false);
	}
}
