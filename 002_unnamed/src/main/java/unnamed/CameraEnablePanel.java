package unnamed;

import java.awt.Component;

import javax.swing.JPanel;

/** The panel of the camera dialog's position fields: enabling it enables the fields in it. */
class CameraEnablePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	final CameraEditDialog owner;

	CameraEnablePanel(CameraEditDialog owner) {
		this.owner = owner;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (Component c : getComponents()) {
			c.setEnabled(enabled);
		}
	}
}
