package unnamed;

import java.awt.Component;
import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Path;

import javax.swing.JOptionPane;

/** The styles of the list cells, and opening a written file for the user to see it. */
public class CellStyles {

	/**
	 * Opens the file with the desktop's viewer, or with inFolder the folder that holds it; a non-empty
	 * message is shown over the parent first.
	 */
	public static boolean open(Path file, boolean inFolder, String message, Component parent) {
		if (message != null && !message.isEmpty()) {
			JOptionPane.showMessageDialog(parent, message);
		}
		if (file == null || !Desktop.isDesktopSupported()) {
			return false;
		}
		Path target = inFolder && file.getParent() != null ? file.getParent() : file;
		try {
			Desktop.getDesktop().open(target.toFile());
			return true;
		} catch (IOException | UnsupportedOperationException e) {
			Log.Logger2.warn(e.getMessage());
			return false;
		}
	}
}
