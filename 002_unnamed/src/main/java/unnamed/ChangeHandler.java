package unnamed;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Tells the value listeners of a transform panel each change of its number field. */
class ChangeHandler implements ChangeListener {

	private final TransformPanel panel;

	ChangeHandler(TransformPanel panel) {
		this.panel = panel;
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		panel.updateLabel();
		panel.fireListeners();
	}
}
