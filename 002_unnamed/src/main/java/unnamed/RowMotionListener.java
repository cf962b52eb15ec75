package unnamed;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/** Keeps the index of the survey table's row under the mouse, -1 off the rows. */
class RowMotionListener extends MouseMotionAdapter {
	private final SurveyTable table;

	RowMotionListener(SurveyTable table) {
		this.table = table;
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		table.lastRowIndex.set(table.rowAtPoint(e.getPoint()));
	}
}
