package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

/** Shows the schedule dialog's date picker buttons while the check box is checked, hides them otherwise. */
class CheckBoxToggle implements ActionListener {

	final ScheduleDialog owner;
	private final JPanel panel;

	CheckBoxToggle(ScheduleDialog owner, JPanel panel) {
		this.owner = owner;
		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		boolean shown = ((AbstractButton) e.getSource()).isSelected();
		if (shown && panel.getParent() == null) {
			owner.optionsPanel.add(panel);
		}
		panel.setVisible(shown);
		owner.validate();
		owner.repaint(50);
	}
}
