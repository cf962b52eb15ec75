package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

/** Shows the date row of a records panel while its check box is selected. */
class DateRowToggleListener implements ActionListener {
	final RecordsPanel owner;
	final JPanel dateRow;
	final AtomicInteger row;

	DateRowToggleListener(RecordsPanel owner, JPanel dateRow, AtomicInteger row) {
		this.owner = owner;
		this.dateRow = dateRow;
		this.row = row;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		dateRow.setVisible(((AbstractButton) e.getSource()).isSelected());
		owner.revalidate();
		owner.repaint();
	}
}
