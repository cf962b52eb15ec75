/*
 * Clears the core's model manager dialog field when the watched window closes, so that field is
 * null afterwards.
 */
package main;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ModelManagerDialogCloseListener extends WindowAdapter {
	final MySurvey_Core core;

	ModelManagerDialogCloseListener(MySurvey_Core core) {
		super();
		this.core = core;
	}

	@Override
	public void windowClosed(WindowEvent e) {
		this.core.m_dlgModelManager = null;
	}

}
