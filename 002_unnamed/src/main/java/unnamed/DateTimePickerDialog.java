package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;

/**
 * A class for creating Date Time Picker Dialog
 */
public class DateTimePickerDialog extends JDialog {

	public static final  int MODE_CREATE = 0;
	public static final int MODE_EDIT = 1;
	public static final int  MODE_VIEW = 2;
	private boolean confirmed;
	private Calendar calendar;
	private JSpinner hourSpinner;
	private JSpinner minuteSpinner;
	private JSpinner secondSpinner;
	private static final String[] labels;
	static {
		// decodes the obfuscated string table, stored as length-prefixed chunks in two parts
		String[] decoded = new String[23];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\u001a';
		int position = -1;
		int baseKey = 10;
		boolean lastPart = false;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do {
				int indexKey;
				switch (index % 7) {
					case 0:
						indexKey = 57;
						break;
					case 1:
						indexKey = 65;
						break;
					case 2:
						indexKey = 63;
						break;
					case 3:
						indexKey = 61;
						break;
					case 4:
						indexKey = 51;
						break;
					case 5:
						indexKey = 41;
						break;
					default:
						indexKey = 114;
						break;
				}
				chars[index] = (char) (chars[index] ^ (baseKey ^ indexKey));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < dataLength) {
				chunkLength = data.charAt(position);
				continue;
			}
			if (lastPart) {
				break;
			}
			data = "";
			dataLength = data.length();
			chunkLength = '\u0006';
			position = -1;
			baseKey = 16;
			lastPart = true;
		}
		labels = decoded;
	}

	/**
	 * @param mode
	 */
	public DateTimePickerDialog(int mode) {
		this(mode, new Date());
	}

	/**	 * @param mode
	 * @param modal
	 */
	public DateTimePickerDialog(int mode, boolean modal) {
		this(mode, new Date(), modal);
	}

	/**	 * @param mode
	 * @param date
	 */
	public DateTimePickerDialog(int mode, Date date) {
		this(mode, date, true);
	}

	/**
	 * @param mode
	 * @param date
	 * @param modal
	 */
	public DateTimePickerDialog(int mode, Date date, boolean modal) {
		String[] stringSource = ScheduleDialog.getStringSource();
		confirmed = false;
		if (mode == MODE_CREATE) {
			setTitle(labels[2]);
		}
		if (mode != MODE_CREATE || stringSource == null) {
			if (mode == MODE_EDIT) {
				setTitle(labels[16]);
				if (stringSource == null) setTitle(labels[0]);
			} else setTitle(labels[0]);
		}
		setModal(true);
		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new MigLayout("", labels[22], labels[3]));
		setContentPane(contentPanel);
		JPanel pickerPanel = new JPanel();
		contentPanel.add(pickerPanel, labels[5]);
		new JButton(labels[14]);
		pickerPanel.setLayout(new MigLayout("", labels[15], labels[7]));
		pickerPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), labels[19], TitledBorder.CENTER, TitledBorder.TOP, null, null));
		calendar = Calendar.getInstance();
		calendar.setTime(date);
		JPanel datePanel = new JPanel();
		JXDatePicker picker = new JXDatePicker();
		picker.setDate(calendar.getTime());
		picker.setFormats(new DateFormat[] { new SimpleDateFormat(labels[4]) });
		datePanel.add(picker);
		if (mode != MODE_EDIT)
			pickerPanel.add(datePanel, labels[17]);
		JPanel timePanel = new JPanel();
		timePanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		timePanel.add(new JLabel(labels[1]));
		HourSpinnerModel hourModel = new HourSpinnerModel(this, calendar.get(Calendar.HOUR_OF_DAY));
		hourSpinner = new JSpinner(hourModel);
		timePanel.add(hourSpinner);
		timePanel.add(new JLabel(labels[10]));
		MinuteSpinnerModel minuteModel = new MinuteSpinnerModel(this, calendar.get(Calendar.MINUTE));
		minuteSpinner = new JSpinner(minuteModel);
		timePanel.add(minuteSpinner);
		timePanel.add(new JLabel(labels[6]));
		SecondSpinnerModel secondModel = new SecondSpinnerModel(this, calendar.get(Calendar.SECOND));
		secondSpinner = new JSpinner(secondModel);
		timePanel.add(secondSpinner);
		if (mode != MODE_CREATE)
			pickerPanel.add(timePanel, labels[8]);
		JPanel buttonsPanel = new JPanel();
		contentPanel.add(buttonsPanel, labels[20]);
		JButton okButton = new JButton(labels[9]);
		okButton.addActionListener(e -> {
			confirmed = true;
			Calendar datePicked = Calendar.getInstance();
			datePicked.setTime(picker.getDate());
			calendar.set(datePicked.get(Calendar.YEAR), datePicked.get(Calendar.MONTH), datePicked.get(Calendar.DATE),
					((Number) hourSpinner.getValue()).intValue(), ((Number) minuteSpinner.getValue()).intValue(),
					((Number) secondSpinner.getValue()).intValue());
			dispose();
		});
		buttonsPanel.setLayout(new MigLayout("", labels[18], labels[21]));
		buttonsPanel.add(okButton, labels[13]);
		JButton cancelButton = new JButton(labels[11]);
		cancelButton.addActionListener(e -> {
			confirmed = false;
			dispose();
		});
		buttonsPanel.add(cancelButton, labels[12]);
		pack();
		/* centre dialog on screen */
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation(((int) screenSize.getWidth() - getWidth()) / 2, ((int) screenSize.getHeight() - getHeight()) / 2);
		setAlwaysOnTop(true);
		setVisible(modal);
		if (Logger2.getCurrent() == null) ScheduleDialog.setStringSource(new String[1]);
	}
	// End of constructor

	/**
	 * @return
	 * <code>true</code> for confirmed
	 */
	public boolean isConfirmed() {
		return confirmed;
	}
	
	public Date getDate() {
		return calendar.getTime();
	}

	/** The date and time picked. */
	public Date getSelectedDate() {
		return getDate();
	}
}
