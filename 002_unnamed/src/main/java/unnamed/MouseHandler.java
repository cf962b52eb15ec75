/*
 * Mouse listener for a LinkDialog table that, after a Yes confirmation, deletes the entry selected
 * in column 0. The cell's identifier is resolved through the dialog's root with findRecord before
 * the row goes, so the same record can then be removed from the dialog's items list. Model row and
 * list entry are removed together, keeping the table and items in step. The confirmation's title
 * and message come from a two-entry string table built once when the class loads.
 */
package unnamed;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JOptionPane;

import tuples.Points.Point2i;

class MouseHandler implements MouseListener {

	final LinkDialog owner;

	MouseHandler(LinkDialog o) {
		owner = o;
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
		String[] flags = FlagList.getFlags();
		new Point2i(e.getX(), e.getY());

		// Button 1 proceeds only when FlagList.getFlags() returns null; button 3 always proceeds;
		// any other button is ignored.
		switch (e.getButton()) {
		case MouseEvent.BUTTON1:
			if (flags != null)
				return;
			break;
		case MouseEvent.BUTTON3:
			break;
		default:
			return;
		}
		int k, j;
		DetailRecord rec;
		String iden;

		j = owner.table.getSelectedRow();
		k = owner.table.getSelectedColumn();
		// Only a selection in the first column triggers deletion; presses on other columns do
		// nothing.
		if (k == 0) {
			iden = (String) owner.tableModel.getValueAt(j, k);
			rec = owner.root.findRecord(iden);
			if (JOptionPane.showConfirmDialog(owner, strings[1],
					strings[0], JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				owner.tableModel.removeRow(j);
				owner.items.remove(rec);
			}
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}
	
	/**
	 * Index 0 is the confirmation title and index 1 its message, as passed to showConfirmDialog.
	 */
	private static final String[] strings;
	static {
		// parts follow each other, each one after the first is preceded by a char holding its length
		String[] decoded = new String[2];
		// Walks the packed text part by part: the first part is 23 chars long, and each later
		// part's length is read from the single char just before it.
		String packed = "";
		int total = packed.length();
		int partLength = 23;
		int pos = -1;
		int count = 0;
		while (true) {
			pos++;
			// pos starts at -1, so the first part begins at index 0 and each later part begins one
			// past its length char.
			decoded[count++] = decode(packed.substring(pos, pos + partLength));
			pos += partLength;
			if (pos >= total)
				break;
			partLength = packed.charAt(pos);
		}
		strings = decoded;
	}

	/**
	 * Each char is XORed with 81 ^ keyAt(n), so the key pattern repeats every 7 chars.
	 */
	private static String decode(String part) {
		char[] chars = part.toCharArray();
		int n = 0;
		do {
			chars[n] ^= 81 ^ keyAt(n);
			n++;
		} while (n < chars.length);
		return new String(chars).intern();
	}

	private static int keyAt(int n) {
		switch (n % 7) {
		case 0: return 23;
		case 1: return 21;
		case 2: return 14;
		case 3: return 37;
		case 4: return 33;
		case 5: return 74;
		default: return 105;
		}
	}
}
