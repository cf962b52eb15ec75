package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Shows or hides an edition column of the export table as its check box is checked or not. */
class ColumnToggleListener implements ActionListener {

	final ExportFrame owner;
	private final int index;

	ColumnToggleListener(ExportFrame owner, int index) {
		this.owner = owner;
		this.index = index;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		owner.setColumnWidths(index, 70, 100);
	}
}
