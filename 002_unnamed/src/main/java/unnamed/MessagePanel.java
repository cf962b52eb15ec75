/*
 * MessagePanel is a Swing panel that shows a bold title, a wrapping message, a close button and an
 * action button, and reports to a MessageHost. The constructor builds nested MigLayout layouts
 * from the decoded string table and lets the host supply the close button's behavior. setMessage
 * and setTitle change the text and then call refreshPanel, which repaints the panel and asks the
 * host to refresh. The panel also keeps a list of item strings, starting with two table entries,
 * and dismiss hands the panel back to the host.
 */
package unnamed;

import rv3D.Nullable;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;

import net.miginfocom.swing.MigLayout;

public class MessagePanel extends JPanel implements MessageEntry {
	private static final long serialVersionUID = -6785104035489165107L;
	private MessageHost listener;
	/**
	 * Starts at -1, meaning nothing is selected; getSelectedIndex reports any negative value as
	 * -1, so storing -5 reads back as -1.
	 */
	private int selectedIndex = -1;
	private JLabel titleLabel;
	private JTextArea messageArea;
	private static final ButtonType defaultType = ButtonType.MESSAGEWITHACTION;
	private JButton actionButton;
	/**
	 * Holds this same panel; createPanel returns it, and the constructor reads its size.
	 */
	private MessagePanel self;
	private JButton closeButton;
	/**
	 * getItems returns this list itself, so callers who change it change the panel's items.
	 */
	private List<String> items = new ArrayList<String>();
	private JPanel contentPanel;
	private static final String[] strings;

	// decodes the string table, stored in two parts with their own keys
	static {
		String[] decoded = new String[19];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u001d';
		int key = 9;
		boolean lastPart = false;
		int position = -1;
		// Each pass XORs one chunk with key^mask, where the mask cycles through seven values by
		// character position. The char after a chunk gives the next chunk's length. When the first
		// part runs out, the loop switches to the second part's key and length, and it stops after
		// that part.
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 35;
					break;
				case 1:
					mask = 1;
					break;
				case 2:
					mask = 46;
					break;
				case 3:
					mask = 4;
					break;
				case 4:
					mask = 127;
					break;
				case 5:
					mask = 7;
					break;
				default:
					mask = 81;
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
			chunkLength = '\r';
			position = -1;
			key = 27;
			lastPart = true;
		}
		strings = decoded;
	}

	public MessagePanel(MessageHost listener) {
		int logLvl = DebugFlags.getLevel();
		setBorder(new BevelBorder(BevelBorder.RAISED, null, null, null, null));
		this.listener = listener;
		this.self = this;
		items.add(strings[9]);
		items.add(strings[10]);
		setLayout(new MigLayout("",
				strings[12],
				strings[2]));
		contentPanel = new JPanel();
		contentPanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		contentPanel.setOpaque(false);
		add(contentPanel, strings[8]);
		contentPanel.setLayout(new MigLayout(strings[18],
				strings[1],
				strings[4]));
		titleLabel = new JLabel(strings[6]);
		titleLabel.setFont(new Font(strings[13], Font.BOLD, 11));
		contentPanel.add(titleLabel, strings[3]);
		this.closeButton = new JButton("");
		add(closeButton, strings[17]);
		// The host builds the close button's listener for this panel, so the host decides what
		// closing does.
		closeButton.addActionListener(listener.createActionListener(this));
		messageArea = new JTextArea();
		// The panel has not been laid out yet, so its height is 0 and the minimum height here is
		// 0.
		messageArea.setMinimumSize(new Dimension(150, (int) (self.getSize().getHeight())));
		messageArea.setWrapStyleWord(true);
		messageArea.setLineWrap(true);
		messageArea.setText(strings[7]);
		messageArea.setOpaque(false);
		add(messageArea, strings[0]);
		actionButton = new JButton("");
		// This listener does nothing; real handling is attached through addActionListener.
		actionButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
			}
		});
		actionButton.setIcon(new ImageIcon(MessagePanel.class.getResource(strings[16])));
		actionButton.setSelectedIcon(new ImageIcon(MessagePanel.class.getResource(strings[5])));
		add(actionButton, strings[15]);
		// Without an AppContext instance the debug level goes up by one, which changes later
		// branches in createPanel and addItems.
		if (AppContext.getInstance() == null) {
			logLvl++;
			DebugFlags.setLevel(logLvl);
		}
	}

	@Override
	public void setSelectedIndex(int i) {
		selectedIndex = i;
	}

	@Override
	public int getSelectedIndex() {
		if (selectedIndex < 0) {
			return -1;
		}
		return selectedIndex;
	}

	@Override
	public ButtonType getDefaultType() {
		return defaultType;
	}

	@Override
	public void setMessage(String message) {
		this.messageArea.setText(message);
		refreshPanel();
	}

	@Override
	public void setTitle(String title) {
		// The title is cut to at most 25 characters in the middle and upper-cased, so getTitle
		// returns this form, not the string passed in.
		String abbr = StringUtil.abbreviateMiddle(title, 25);
		this.titleLabel.setText(abbr.toUpperCase());
		refreshPanel();
	}

	@Override
	public String getTitle() {
		return this.titleLabel.getText();
	}

	public void addActionListener(final ActionListener listener) {
		ActionListener wrapper = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Resetting the source means listeners see the MessagePanel, not the inner button,
				// as the event's origin.
				e.setSource(MessagePanel.this);
				listener.actionPerformed(e);
			}
		};
		this.actionButton.addActionListener(wrapper);
	}

	@Override
	public JPanel createPanel(DisplayMode mode) {
		int logLvl = DebugFlags.getLevel();
		// HOVER clears the close button's text and icon, and when the debug level is nonzero it
		// falls through to LIST, which sets a 16-pixel icon. Other modes leave the button
		// unchanged.
		switch (mode) {
		case HOVER:
			getCloseButton().setText("");
			getCloseButton().setIcon(null);
			if (logLvl == 0) {
				break;
			}
			// fall through
		case LIST:
			getCloseButton().setText("");
			getCloseButton().setIcon(IconLoader.load(strings[11], strings[14], 16));
			break;
		default:
			break;
		}
		getPreferredSize();

		return self;
	}

	@Override
	public void refreshPanel() {
		this.messageArea.revalidate();
		this.messageArea.repaint();
		// The host is refreshed after the message area is revalidated, so any layout it does sees
		// the new text size.
		listener.refresh();
		this.repaint();
	}

	@Override
	public AbstractButton getCloseButton() {
		return this.closeButton;
	}

	public AbstractButton getActionButton() {
		return this.actionButton;
	}

	public void setToolTip(String toolTip) {
		this.actionButton.setToolTipText(toolTip);
	}

	/** Shows the icon found at the resource path on the action button; none when there is none there. */
	public void setLabel(String iconPath) {
		java.net.URL url = iconPath == null ? null : MessagePanel.class.getResource(iconPath);
		this.actionButton.setIcon(url == null ? null : new ImageIcon(url));
	}

	public void setButtonText(String text) {
		this.actionButton.setText(text);
	}

	public void setButton(String text, Icon icon) {
		this.actionButton.setText(text);
		this.actionButton.setIcon(icon);
	}

	@Override
	public List<String> getItems() {
		return items;
	}

	@Override
	public void addItem(String item) {
		// Duplicates are kept; removeItem takes out only the first equal entry.
		items.add(item);
	}

	@Override
	public void addItems(String[] items) {
		int logLvl = DebugFlags.getLevel();
		boolean skipCheck = logLvl != 0;
		for (int n = 0; skipCheck || n < items.length; n++) {
			skipCheck = false;
			this.items.add(items[n]);
		}
	}

	@Override
	public void removeItem(String item) {
		items.remove(item);
	}

	@Override
	public void removeItems(String[] items) {
		int mode = DebugFlags.getMode();
		boolean skipCheck = mode == 0;
		for (int n = 0; skipCheck || n < items.length; n++) {
			skipCheck = false;
			this.items.remove(items[n]);
		}
	}

	@Override
	public void doLayout() {
		super.doLayout();
		// Stores the size computed by this layout as an explicit preferred size, which later
		// getPreferredSize calls return.
		setPreferredSize(getPreferredSize());
	}

	@Override
	public void dismiss() {
		// The panel does not remove itself; the host's onDismiss decides what happens to it.
		listener.onDismiss(this);
	}

	@Override
	@Nullable
	public HelpInfo getHelpInfo() {
		return null;
	}

	@Override
	public void setExtra(String key, String val) {
	}
}
