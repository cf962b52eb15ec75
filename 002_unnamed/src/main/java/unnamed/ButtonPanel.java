package unnamed;

import java.awt.Container;
import java.awt.Dimension;
import java.util.Observable;

import javax.swing.JPanel;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

public class ButtonPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private JPanel buttonRow;
	public static final String labelOne;
	public static final String labelTwo;
	public static final String labelThree;
	public static final int MODE_FIRST = 1;
	public static final int MODE_SECOND = 2;
	private static String buttonLabel;
	private JToggleButton firstToggle;
	private JToggleButton secondToggle;
	private JToggleButton thirdToggle;
	private static final String[] strings;

	// decodes the string table, stored in two parts with their own keys
	static {
		String[] decoded = new String[14];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0006';
		int key = 28;
		boolean lastPart = false;
		int position = -1;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 20;
					break;
				case 1:
					mask = 74;
					break;
				case 2:
					mask = 102;
					break;
				case 3:
					mask = 62;
					break;
				case 4:
					mask = 29;
					break;
				case 5:
					mask = 83;
					break;
				default:
					mask = 86;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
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
			dataLength = "".length();
			chunkLength = '\u0012';
			position = -1;
			key = 91;
			lastPart = true;
		}
		strings = decoded;
		labelOne = strings[6];
		labelThree = strings[0];
		labelTwo = strings[11];
		buttonLabel = strings[3];
	}

	public ButtonPanel(ApplicationState settings, Container parent) {
		setBorder(null);
		try {
			this.buttonRow = new JPanel();
			setLayout(new MigLayout(
					strings[5], 
					strings[2],
					strings[9]));
			setPreferredSize(new Dimension(99, 168));
			buttonRow.setLayout(new MigLayout(strings[1], 
					strings[8], 
					strings[12]));
			add(buttonRow, strings[4]);
			this.firstToggle = new JToggleButton(buttonLabel);
			buttonRow.add(firstToggle, strings[7]);
			this.secondToggle = new JToggleButton(buttonLabel);
			buttonRow.add(secondToggle, strings[10]);
			this.thirdToggle = new JToggleButton(buttonLabel);
			buttonRow.add(thirdToggle, strings[13]);
		} catch (Exception e) {
			Logger2.log.error(e);
		}
	}

	public void onChange(Observable observedObj, Object arg) {
		refresh();
	}

	public void refresh() {
	}
}
