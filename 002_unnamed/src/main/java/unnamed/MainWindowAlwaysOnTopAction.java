/*
 * Action that keeps the main window's always-on-top setting in step with a radio button.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JRadioButton;

class MainWindowAlwaysOnTopAction extends AbstractAction {
	
	private static final long serialVersionUID = -6886011373235917976L;	
	final MainWindow owner;

	MainWindowAlwaysOnTopAction(MainWindow mainWindow, String name) {
		super(name);
		this.owner = mainWindow;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		Object source;
		// Events from a JRadioButton are the only ones acted on: its selected state is stored in
		// the static MainWindow.alwaysOnTop and applied to the owner's frame, and events from any
		// other source are ignored.
		if ((source = e.getSource()) instanceof JRadioButton) {
			MainWindow.alwaysOnTop = ((JRadioButton) source).isSelected();
			owner.frame.setAlwaysOnTop(MainWindow.alwaysOnTop);
		}
	}
}
