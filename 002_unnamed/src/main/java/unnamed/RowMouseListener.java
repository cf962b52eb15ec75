package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** Opens the popup of a survey table's row on the popup trigger; forgets the hovered row when the mouse leaves. */
class RowMouseListener extends MouseAdapter {
	private final SurveyTable table;

	RowMouseListener(SurveyTable table) {
		this.table = table;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		showPopup(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		showPopup(e);
	}

	@Override
	public void mouseExited(MouseEvent e) {
		table.lastRowIndex.set(-1);
	}

	private void showPopup(MouseEvent e) {
		int row = table.rowAtPoint(e.getPoint());
		if (e.isPopupTrigger() && row >= 0) {
			table.handleRowMouse(table.convertRowIndexToModel(row), e);
		}
	}
}
