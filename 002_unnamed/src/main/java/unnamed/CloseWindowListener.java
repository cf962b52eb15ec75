package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Closing the annotation dialog with the window cross saves before disposing, the same as Escape. */
class CloseWindowListener extends WindowAdapter {

	final ScenarioDialog dialog;

	CloseWindowListener(ScenarioDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void windowClosing(WindowEvent event) {
		dialog.exportAndClose();
	}
}
