package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class ColorChooserDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	JPanel panel;

	private JFrame owner = null;

	private static final String[] texts;

	// Decodes the string table used by this class.
	static {
		String[] decoded = new String[5];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char partLength = '\u0006';
		int position = -1;
		int key = 111;
		boolean lastPart = false;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + partLength).toCharArray();
			int index = 0;
			// at least one character is always decoded
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 117;
					break;
				case 1:
					mask = 67;
					break;
				case 2:
					mask = 31;
					break;
				case 3:
					mask = 10;
					break;
				case 4:
					mask = 91;
					break;
				case 5:
					mask = 49;
					break;
				default:
					mask = 44;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			position += partLength;
			if (position < dataLength) {
				partLength = data.charAt(position);
				continue;
			}
			if (lastPart) {
				break;
			}
			data = "";
			dataLength = data.length();
			partLength = '\r';
			position = -1;
			key = 48;
			lastPart = true;
		}
		texts = decoded;
	}

	public static void main(String[] args) {
		EventQueue.invokeLater(() -> {
			try {
				new ColorChooserDialog().setVisible(true);
			} catch (Exception e) {
				Log.logger.error(e);
			}
		});
	}

	public static boolean isMouseOver(final Component c) {
		final Point mouse = MouseInfo.getPointerInfo().getLocation();
		final Rectangle bounds = c.getBounds();
		bounds.setLocation(c.getLocationOnScreen());
		return bounds.contains(mouse);
	}

	/**
	 * Create the dialog.
	 */
	public ColorChooserDialog() {
		this.setUndecorated(true);
		this.setResizable(false);
		this.setType(Type.UTILITY);
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.setBounds(100, 100, 421, 120);

		int state = ColorPickerPanel.getState();
		this.panel = new JPanel();
		this.panel.addMouseListener(new HideFrameOnExitListener(this));
		panel.setBorder(BorderFactory.createMatteBorder(3, 3, 3, 3, Color.black));

		setContentPane(panel);
		panel.setLayout(new MigLayout(texts[4], texts[0], texts[1]));

		JColorChooser pane = new JColorChooser();

		AbstractColorChooserPanel[] panels = new AbstractColorChooserPanel[pane.getChooserPanels().length];

		AbstractColorChooserPanel customPanel;
		customPanel = findChooserPanel(pane, texts[2]);
		panels[0] = customPanel;

		ChangeListener listener = e -> {

		};

		pane.getSelectionModel().addChangeListener(listener);

		customPanel = panels[0];
		panel.add(customPanel, texts[3]);
		if (Logger2.getInstance() == null) {
			state++;
			ColorPickerPanel.setState(state);
		}
	}

	public static AbstractColorChooserPanel findChooserPanel(JColorChooser pane, String name) {
		AbstractColorChooserPanel[] panels = pane.getChooserPanels();
		// the bounds check before the first element depends on the shared state
		boolean checkBounds = ColorPickerPanel.getState() == 0;
		for (int i = 0;; i++) {
			if (checkBounds && i >= panels.length) {
				return null;
			}
			if (panels[i].getClass().getName().equals(name)) {
				return panels[i];
			}
			checkBounds = true;
		}
	}
}
