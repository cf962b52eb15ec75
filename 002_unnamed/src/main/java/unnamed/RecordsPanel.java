/*
 * A ScheduleDialog subclass that lists and adds the ScheduledRecords of a MainFrame2 schedule. The
 * constructor titles the inherited input and options panels and then calls initialize().
 * buildOptionsPanel lays out a matrix value row, a date label, a checkbox wired to
 * DateRowToggleListener, start/end buttons that show the inherited pickers, and an add button.
 * That button appends a new record to schedule.getRecords() and a matching six-cell row to
 * tableModel. fillTable builds the same row shape from the records already present, in column
 * order from createColumnNames. Text and layout constraints come from the static strings5 table.
 */
package unnamed;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import tuples.Matrices.Mat4f;
import net.miginfocom.swing.MigLayout;

public class RecordsPanel extends ScheduleDialog {

	public RecordsPanel(String s, MainFrame2 schedule, ClipVersion stringStore) {
		super(s, schedule, stringStore);
		
		inputPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), strings5[13], TitledBorder.CENTER, TitledBorder.TOP, null, null));
		optionsPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), strings5[4], TitledBorder.CENTER, TitledBorder.TOP, null, null));
		
		initialize(); 
		
	}

	@Override
	protected void buildOptionsPanel() {
		Mat4f e = schedule.getPositionMatrix();
		// The row counter is an AtomicInteger so that addValueRow, the layout constraints and
		// DateRowToggleListener all share one mutable row number, starting at 5.
		AtomicInteger r = new AtomicInteger(5);
		ValueRow ctd = UiHelper.addValueRow(optionsPanel, strings5[22], strings5[0], e, r);
		
		ctd.build();
		ctd.setValueEditable(true);
		ctd.setTextEditable(true);
		
		JPanel pnlDateRow2 = new JPanel();
		pnlDateRow2.setLayout(new MigLayout("", strings5[24], strings5[12]));
		
		final JLabel lblDate = new JLabel(strings5[6]);
		// Constraint strings are concatenated with r's current value, for example prefix + 5 +
		// suffix.
		optionsPanel.add(lblDate,strings5[3] + r + strings5[8]);
		lblDate.setToolTipText(getHelpText());

		selectedBox = new JCheckBox(strings5[7], true);
		optionsPanel.add(selectedBox, strings5[21] + r + strings5[17]);
		// pnlDateRow2 is not added to optionsPanel in this method. It goes only to
		// DateRowToggleListener, together with r.
		selectedBox.addActionListener(new DateRowToggleListener(this, pnlDateRow2, r));
		
		JButton btnStart = new JButton(strings5[25]);
		btnStart.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				startPicker.setVisible(true);
			}
		});
		pnlDateRow2.add(btnStart, strings5[15]);
		
		JButton btnEnd = new JButton(strings5[10]);
		btnEnd.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				endPicker.setVisible(true);
			}
		});
		pnlDateRow2.add(btnEnd, strings5[20]);
		
		JButton btnAddRecord = new JButton(strings5[14]);
		btnAddRecord.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The value row's text and matrix are read at click time, so edits made after
				// build() are captured.
				String text = ctd.textField.getText();
				boolean selected = selectedBox.isSelected();
				Date startDate = startPicker.getDate();
				Date endDate = endPicker.getDate();
				Mat4f matrix = ctd.matrix;
				// The id is the record count plus one, as text: with 3 records it is "4". Start
				// and end are picker dates in milliseconds, and the creation time comes from the
				// schedule's calendar.
				ScheduledRecord record = new ScheduledRecord( schedule.getRecords().size() + 1 + "", text, matrix, schedule.getCalendar().getTimeInMillis(), selected, startDate.getTime(), endDate.getTime());
				schedule.getRecords().add(record);
				
				// The cell order must match createColumnNames and fillTable: id, text, matrix,
				// duration, start, end.
				Object[] rowData = new Object[6];
				rowData[0] = record.getId();
				rowData[1] = record.getText();
				rowData[2] = record.getMatrix().toString();
				rowData[3] = UiHelper.formatDuration(record.getDuration());
				
				rowData[4] = DateTimeUtils.formatDateWith(new Date(record.getStart()), strings5[23]);
				rowData[5] = DateTimeUtils.formatDateWith(new Date(record.getEnd()), strings5[23]);
	            
		        tableModel.addRow(rowData);
				
			}
		});
		// r is advanced by 2 before the add button is placed. If nothing else has moved it, it
		// goes from 5 to 7.
		r.set(r.get()+2);
		optionsPanel.add(btnAddRecord, strings5[26] + r + strings5[1] + r + strings5[17]);
	}

	@Override
	protected Object[] createColumnNames() {
		return new Object[]{strings5[2], strings5[5], strings5[18], strings5[9], strings5[19], strings5[16]};
	}

	@Override
	protected void fillTable() {
		String[] stringSource = getStringSource();
		// With no records, no rows are added. Otherwise every record becomes one row, in list
		// order.
		if (schedule.getRecords().size() > 0) {

			for (Iterator it = schedule.getRecords().iterator(); it.hasNext();) {
				
				ScheduledRecord record = (ScheduledRecord) it.next();
				
				Object[] rowData = new Object[6];
				rowData[0] = record.getId();
				rowData[1] = record.getText();
				rowData[2] = record.getMatrix().toString();
				rowData[3] = UiHelper.formatDuration(record.getDuration());
				rowData[4] = DateTimeUtils.formatDateWith(new Date(record.getStart()), strings5[11]);
				rowData[5] = DateTimeUtils.formatDateWith(new Date(record.getEnd()), strings5[23]);
				
		        tableModel.addRow(rowData);
		    }
		}
	}
	private static final  String[] strings5;
	// Decodes the string table: two encoded blobs, each a run of length-prefixed chunks
	static {
		// Fills 27 slots. The first chunk of each blob is 6 or 21 characters long, with key 75 and
		// then key 20. Each later chunk length is the character that precedes the chunk.
		String[] strings = new String[27];
		int i = 0;
		String encrypted = "";
		int l = encrypted.length();
		char c = 6;
		int key = 75;
		boolean secondBlob = false;
		int offset = -1;
		while (true) {
			offset++;
			char[] chars = encrypted.substring(offset, offset + c).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
					case 0: mask = 39; break;
					case 1: mask = 104; break;
					case 2: mask = 84; break;
					case 3: mask = 3; break;
					case 4: mask = 33; break;
					case 5: mask = 20; break;
					default: mask = 36; break;
				}
				// Applies key ^ mask per position. For example, at j = 3 the mask is 3, and 75 ^ 3
				// = 72.
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			strings[i++] = new String(chars).intern();
			
			offset += c;
			if (offset < l) {
				c = encrypted.charAt(offset);
				continue;
			}
			if (secondBlob) {
				break;
			}
			secondBlob = true;
			encrypted = "";
			l = encrypted.length();
			c = 21;
			offset = -1;
			key = 20;
		} //while
		
		strings5 = strings;
		
	}

}
