package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Closing the export window cancels the export, as the escape key does. */
class ExportWindowCloser extends WindowAdapter {

	final ExportFrame owner;

	ExportWindowCloser(ExportFrame owner) {
		this.owner = owner;
	}

	@Override
	public void windowClosing(WindowEvent e) {
		owner.close();
	}
}
