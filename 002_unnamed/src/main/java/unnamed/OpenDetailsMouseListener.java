/*
 * Mouse listener for a TransformFrame table that opens a view for the selected cell, chosen by its
 * column. Columns 0 and 1 show a PointerContext at the press point for the record or scene node
 * the cell value names, and column 2 opens a LayerFeatureWindow for the named layer of the frame's
 * project.
 */
package unnamed;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import tuples.Points.Point2i;

class OpenDetailsMouseListener implements MouseListener {

	final TransformFrame owner;

	OpenDetailsMouseListener(TransformFrame e) {
		owner = e;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
		String s = LayerFeatureWindow.getKey();
		Point2i p = new Point2i(e.getX(), e.getY());
		// Button 1 proceeds only when LayerFeatureWindow.getKey() is non-null; button 3 always
		// proceeds; other buttons are ignored.
		switch (e.getButton()) {
		case MouseEvent.BUTTON1:
			if (s == null)
				return;
			break;
		case MouseEvent.BUTTON3:
			break;
		default:
			return;
		}
		int j, k;
		j = owner.table.getSelectedRow();
		k = owner.table.getSelectedColumn();
		if (k == 0) {
			int hsh;
			// Column 0 holds an int that is turned into text for findRecord, e.g. 42 becomes "42".
			hsh = (int) owner.table.getValueAt(j, k);
			DetailRecord rec;
			rec = owner.selector.findRecord(hsh + "");
			PointerContext q = new PointerContext(owner.table, rec, p.x, p.y);
			q.show();
			if (s == null)
				return;
		}
		// The column checks are separate ifs, but since k has one value at most one branch
		// matches.
		if (k == 1) {
			String t;
			t = (String) owner.table.getValueAt(j, k);
			SceneDocument node;
			node = owner.nodesByName.get(t);
			PointerContext q = new PointerContext(owner.table, node, p.x, p.y);
			q.show();
			if (s == null)
				return;
		}
		// Column 2 names a layer; the window is built with the frame's project and shown at once.
		if (k == 2) {
			String li;
			li = (String) owner.table.getValueAt(j, k);
			Detail l;
			l = owner.layersByName.get(li);
			LayerFeatureWindow mainViewFrame = new LayerFeatureWindow(owner.project, l);
			mainViewFrame.setVisible(true);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

}
