package unnamed;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import util.HyperPath;

/** Opens the log file of the latest import when its label in the dashboard is clicked; shows a hand over it. */
public class PathMouseListener extends MouseAdapter {

	private final Dashboard dashboard;
	private final FileEntry entry;

	public PathMouseListener(Dashboard dashboard, FileEntry entry) {
		this.dashboard = dashboard;
		this.entry = entry;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		HyperPath.open(entry.getPath());
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		dashboard.frame.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	@Override
	public void mouseExited(MouseEvent e) {
		dashboard.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}
}
