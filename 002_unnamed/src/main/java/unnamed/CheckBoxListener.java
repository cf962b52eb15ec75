package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/** Shows the position fields of the camera dialog in the panel while the check box is checked. */
class CheckBoxListener implements ActionListener {

	final CameraEditDialog owner;
	private final JPanel panel;

	CheckBoxListener(CameraEditDialog owner, JPanel panel) {
		this.owner = owner;
		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (((JCheckBox) event.getSource()).isSelected()) {
			panel.add(owner.mainPanel);
		} else {
			panel.remove(owner.mainPanel);
		}
		panel.revalidate();
		panel.repaint();
	}
}
