/*
 * Mouse listener for the PlanEditor table of the itinerary's kinematic elements. A press on the
 * column that columnIndex maps to strings[8] asks for confirmation, removes the element from both
 * model and itinerary, then renumbers the rest so ids, names and column 0 match their positions. A
 * press on the strings[9] column opens a small always-on-top window where an amount, unit and
 * operation set, raise or lower that element's duration. All labels and layout constraints come
 * from a 28-entry string table built once at class load.
 */
package unnamed;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import planning.my4DElement.kinematics.My4DynKinematicElement;
import tuples.Points.Point2i;

class TableMouseListener implements MouseListener {

	final PlanEditor contentPane;

	TableMouseListener(PlanEditor f) {
		contentPane = f;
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
		new Point2i(e.getX(), e.getY());
		String s = LayerFeatureWindow.getKey();
		int n = 0;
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
		My4DynKinematicElement lnk;

		j = contentPane.table.getSelectedRow();
		k = contentPane.table.getSelectedColumn();

		// The table row is used directly as the list index, so rows must stay in the same order as
		// the itinerary's element list.
		lnk = contentPane.itinerary.m_kinematicElementList.get(j);

		// Column roles are found by name through columnIndex rather than fixed positions.
		if (k == contentPane.columnIndex.get(strings[8])) {
			if (JOptionPane.showConfirmDialog(contentPane, strings[11], strings[6],
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				contentPane.model.removeRow(j);
				contentPane.itinerary.removeKinematicElement(lnk);
				n = 0;
				// Renumbering after a delete: removing row 1 of three leaves the old rows 0 and 2
				// with ids 0 and 1, and column 0 of model rows 0 and 1 is set to 0 and 1.
				for (My4DynKinematicElement l : contentPane.itinerary.getKinematicElementList()) {
					l.setId(n);
					// Each name is strings[7] followed by the new index.
					l.setName(strings[7] + n);
					contentPane.model.setValueAt(n, n, 0);
					n++;
				}
				if (s == null)
					return;
			} else {
				// Answering No ends the handler here, so the duration column check is skipped.
				return;
			}
		}
		
		// Builds a popup with the current duration, a unit box, an operation box and two buttons.
		if (k == contentPane.columnIndex.get(strings[9])) {
			JFrame f1 = new JFrame(strings[20]);

			JPanel panel1 = new JPanel();

			JPanel panel5 = new JPanel();
			panel1.add(panel5, strings[0]);
			final JTextField txtField5 = new JTextField();
			JComboBox cmbUnit5;
			JComboBox cmbOp5;

			panel5.setLayout(new MigLayout("", strings[2], strings[12]));
			panel5.setBorder(
					new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), strings[16],
							TitledBorder.CENTER, TitledBorder.TOP, null, null));

			panel5.add(new JLabel(strings[24]), strings[22]);

			long ell;
			double x;
			ell = lnk.getDuration();
			// The duration is shown in the largest unit Dates chooses for it: e.g. 180 base units
			// with a unit worth 60 shows 3.0 with that unit preselected.
			DurationUnit u = Dates.largestUnit(ell);
			x = ell / DurationUnit.toBaseUnits(1, u);
			txtField5.setText(x + "");
			txtField5.setColumns(10);
			panel5.add(txtField5, strings[18]);

			cmbUnit5 = new JComboBox(DurationUnit.values());
			cmbUnit5.setSelectedItem(u);

			panel5.add(cmbUnit5, strings[14]);

			String[] ops = new String[] { strings[17], strings[25], strings[1] };
			cmbOp5 = new JComboBox(ops);

			panel5.add(cmbOp5, strings[21]);

			JPanel panel6 = new JPanel();
			panel1.add(panel6, strings[23]);

			JButton button51 = new JButton(strings[10]);

			// Row and column captured for the OK lambda, which writes the new duration back into
			// this same cell.
			final int j0 = j, j1 = k;

			button51.addActionListener(ae -> {
				final String skey = LayerFeatureWindow.getKey();
				long ell2 = 0;
				double x2;
				// Text that is not a number makes parseDouble throw, and the window stays open.
				x2 = Double.parseDouble(txtField5.getText());
				DurationUnit u2 = (DurationUnit) cmbUnit5.getSelectedItem();
				// The entered amount in base units, truncated to long, e.g. 1.5 of a unit worth
				// 1000 gives 1500.
				long amount = (long) DurationUnit.toBaseUnits(x2, u2);
				String opstr = (String) cmbOp5.getSelectedItem();
				// strings[26] sets the duration outright, strings[5] adds the amount to the
				// current one, and strings[15] subtracts it.
				if (opstr.equals(strings[26])) {
					ell2 = amount;
					if (skey == null) {
						lnk.setDuration(ell2);
						contentPane.model.setValueAt(Dates.formatDuration(ell2), j0, j1);
						f1.setVisible(false);
						return;
					}
				}
				// When getKey returned a key, the set branch falls through to the shared update
				// below with the same ell2.
				if (opstr.equals(strings[5])) {
					ell2 = lnk.getDuration() + amount;
					if (skey == null) {
						lnk.setDuration(ell2);
						contentPane.model.setValueAt(Dates.formatDuration(ell2), j0, j1);
						f1.setVisible(false);
						return;
					}
				}
				if (opstr.equals(strings[15])) {
					ell2 = lnk.getDuration() - amount;
				}
				// Shared update: store on the element, show it formatted in the cell, then hide
				// the popup.
				lnk.setDuration(ell2);
				contentPane.model.setValueAt(Dates.formatDuration(ell2), j0, j1);
				f1.setVisible(false);
			});

			panel6.setLayout(new MigLayout("", strings[3], strings[13]));
			panel6.add(button51, strings[27]);

			JButton button52 = new JButton(strings[19]);
			// Cancel only hides the popup and leaves the element unchanged.
			button52.addActionListener(ae -> f1.setVisible(false));
			panel6.add(button52, strings[4]);

			f1.setAlwaysOnTop(true);

			f1.setBounds(100, 100, 450, 200);
			f1.add(panel1);
			f1.setLocationRelativeTo(null);
			// Closing the window disposes it, while both buttons only hide it.
			f1.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			f1.setVisible(true);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}
	
	private static final String[] strings;
	static {
		// Fills 28 entries from two packed runs: the first starts with a 13-char part and seed 89,
		// and the second continues at the returned index with an 11-char first part and seed 121.
		String[] decoded = new String[28];
		int count = unpack("", 13, 89, decoded, 0);
		unpack("", 11, 121, decoded, count);
		strings = decoded;
	}

	// parts follow each other, each one after the first is preceded by a char holding its length
	private static int unpack(String packed, int firstLength, int seed, String[] out, int count) {
		int total = packed.length();
		int partLength = firstLength;
		int pos = -1;
		while (true) {
			// pos starts at -1 so the first part begins at index 0; the returned count is the next
			// free slot in out.
			pos++;
			out[count++] = decode(packed.substring(pos, pos + partLength), seed);
			pos += partLength;
			if (pos >= total)
				return count;
			partLength = packed.charAt(pos);
		}
	}

	private static String decode(String part, int seed) {
		char[] chars = part.toCharArray();
		int n = 0;
		do {
			// Each char is XORed with the seed and keyAt(n), whose pattern repeats every 7
			// positions.
			chars[n] ^= seed ^ keyAt(n);
			n++;
		} while (n < chars.length);
		return new String(chars).intern();
	}

	private static int keyAt(int n) {
		switch (n % 7) {
		case 0: return 106;
		case 1: return 28;
		case 2: return 2;
		case 3: return 41;
		case 4: return 63;
		case 5: return 126;
		default: return 95;
		}
	}
}
