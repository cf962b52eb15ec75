package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

public class ExpandableItemPanel extends JPanel implements ErrorSink, MessageEntry {
	private static final String iconBasePath, layoutConstraints;
	private static final long serialVersionUID = 7318150672720215839L;
	private List<String> items = new ArrayList<>();
	private @NotNull MessageHost listener;
	private int index = -1;

	private static final ButtonType type = ButtonType.SUBSCRIPTIONNOTIFICATION;

	private JLabel titleLabel;
	private JLabel infoLabel;
	private JButton primaryButton;
	private JButton secondaryButton;
	private JButton toggleButton;
	private JTextArea descriptionArea;
	private JLabel statusLabel;
	private JButton tertiaryButton;
	private DisplayMode mode = DisplayMode.HOVER;

	public ExpandableItemPanel(final @NotNull MessageHost panelListener) {
		setBorder(new BevelBorder(BevelBorder.RAISED, null, null, null, null));
		listener = panelListener;
		items.add(strings[7]);
		items.add(strings[36]);
		final LineBorder lineBorder = new LineBorder(new Color(0, 0, 0), 2, true);
		final EtchedBorder etchedBorder = new EtchedBorder(EtchedBorder.LOWERED, null, null);
		setBorder(etchedBorder);
		setLayout(new MigLayout(strings[1], strings[27], strings[30]));

		JPanel panel = new JPanel();
		panel.setBorder(new BevelBorder(BevelBorder.RAISED, null, null, null, null));
		add(panel, strings[26]);
		panel.setLayout(new MigLayout(strings[3], strings[15], strings[20]));

		JLabel lblIcon = new JLabel();
		lblIcon.setIcon(IconLoader.load(iconBasePath, strings[2], 14));
		panel.add(lblIcon, strings[28]);

		titleLabel = new JLabel(strings[25]);
		titleLabel.setFont(new Font(strings[34], Font.BOLD, 11));
		panel.add(titleLabel, strings[32]);

		toggleButton = new JButton();
		toggleButton.addActionListener((e) -> {
			panelListener.createActionListener(this);
		});
		toggleButton.setIcon(IconLoader.load(iconBasePath, strings[41], 16));
		toggleButton.setMaximumSize(new Dimension(40, 40));
		if (listener != null)
			toggleButton.addActionListener(listener.createActionListener(this));
		panel.add(toggleButton, strings[42]);


		JLabel createdDateLabel = new JLabel();
		String today = DateTimeUtils.dateNow();

		tertiaryButton = new JButton("");
		tertiaryButton.addActionListener((e) -> {
		});
		tertiaryButton.setIcon(IconLoader.load(strings[40], strings[11], 16));
		tertiaryButton.setMaximumSize(new Dimension(40, 40));
		tertiaryButton.setMargin(new Insets(0, 0, 0, 0));
		panel.add(tertiaryButton, strings[17]);

		createdDateLabel.setText(today);
		panel.setBackground(null);
		panel.add(createdDateLabel, strings[14]);

		statusLabel = new JLabel(strings[38]);
		panel.add(statusLabel, strings[39]);

		JPanel panel2 = new JPanel();
		JToggleButton showFirst = new JToggleButton();
		showFirst.setIcon(IconLoader.load(iconBasePath, strings[21], 16));
		showFirst.setMaximumSize(new Dimension(40, 30));
		showFirst.setToolTipText(Messages.format(strings[5]));
		showFirst.addActionListener((e) -> {
			panel2.setVisible(showFirst.isSelected());
			if (showFirst.isSelected()){
				setBorder(lineBorder);
			} else{
				setBorder(etchedBorder);
			}if (mode == DisplayMode.HOVER) {
				// auto select on click: the host shows this entry
				listener.show(this);
			}
		});
		panel.add(showFirst, strings[4]);
		add(panel2, strings[22]);

		panel2.setLayout(new MigLayout(strings[3], strings[23], strings[12]));
		JPanel first = new JPanel();
		panel2.add(first, strings[31]);

		first.setLayout(new MigLayout(strings[3], strings[43], strings[8]));
		infoLabel = new JLabel(strings[24]);
		first.add(infoLabel, strings[10]);

		secondaryButton = new JButton();
		secondaryButton.setIcon(IconLoader.load(iconBasePath, strings[29], 16));
		primaryButton = new JButton();
		primaryButton.setIcon(IconLoader.load(iconBasePath, strings[33], 16));
		first.add(primaryButton, strings[35]);
		first.add(secondaryButton, strings[18]);

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		panel2.add(scrollPane, strings[9]);

		descriptionArea = new JTextArea();
		descriptionArea.setWrapStyleWord(true);
		descriptionArea.setLineWrap(true);
		descriptionArea.setText(strings[13]);
		descriptionArea.setEditable(false);
		descriptionArea.setToolTipText(strings[0]);

		scrollPane.setViewportView(descriptionArea);
		panel2.setVisible(toggleButton.isSelected());
	}

	@Override
	public void setTitle(String title) {
		title = StringUtil.abbreviateMiddle(title, 24);
		titleLabel.setText(title);
		notifyListener();
	}

	@Override
	public String getTitle() {
		return titleLabel.getText();
	}

	public void setHeading(String text) {
			infoLabel.setText(strings[37] + text);
	}

	public void setStatus(String text) {
		statusLabel.setText(text);
	}

	public void setDescription(String text) {
		descriptionArea.setText(text);
	}

	public void addPrimaryListener(final ActionListener listener) {
		primaryButton.addActionListener(listener);
	}

	public void setPrimaryTooltip(final String tooltip) {
		primaryButton.setToolTipText(tooltip);
	}

	public Component getPrimaryButton() {
		return primaryButton;
	}

	public void addSecondaryListener(final ActionListener listener) {
		secondaryButton.addActionListener(listener);
	}

	public void setSecondaryTooltip(final String tooltip) {
		secondaryButton.setToolTipText(tooltip);
	}

	public Component getSecondaryButton() {
		return secondaryButton;
	}

	public void addTertiaryListener(final ActionListener listener) {
		tertiaryButton.addActionListener(listener);
	}

	public void setTertiaryTooltip(final String tooltip) {
		tertiaryButton.setToolTipText(tooltip);
	}

	public Component getTertiaryButton() {
		return tertiaryButton;
	}

	@Override
	public void setIndex(final int index2) {
		index = index2;
	}

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public ItemType getType() {
		return type;
	}

	@Override
	public Component applyMode(final DisplayMode newMode) {
		mode = newMode;
		switch (mode) {
		case LIST:
			getToggleButton().setText("");
			getToggleButton().setIcon(IconLoader.load(strings[6], strings[16], 16));

			break;
		case HOVER:
			getToggleButton().setText("");
			getToggleButton().setIcon(null);
			break;
		default:
			break;

		}

		this.setAlignmentX(Component.LEFT_ALIGNMENT);
		this.getPreferredSize();
		setOpaque(false);
		return this;
	}

	@Override
	public void notifyListener() {
		listener.refresh();
	}

	@Override
	public AbstractButton getToggleButton() {
		return toggleButton;
	}

	@Override
	public List<String> getItems() {
		return items;
	}

	@Override
	public void addItem(final String item) {
		items.add(item);
	}

	@Override
	public void addItems(final String[] items2) {
		for (final String t : items2)
			items.add(t);
	}

	@Override
	public void removeItems(final String[] items2) {
		for (final String t : items2)
			items.remove(t);
	}

	@Override
	public void removeItem(final String item) {
		items.remove(item);
	}

	@Override
	public void onPair(final String string, final String name) {
	}

	public @Nullable
	HelpInfo getExtra() {
		return null;
	}

	@Override
	public void notifyDismissed() {
		listener.onDismiss(this);
	}

	@Override
	public void setCaption(final String t) {
		setDescription(t);
	}

	// the same entry under the names of MessageEntry (the message list's entries)
	@Override
	public int getSelectedIndex() {
		return getIndex();
	}

	@Override
	public void setSelectedIndex(final int index2) {
		setIndex(index2);
	}

	@Override
	public ButtonType getDefaultType() {
		return type;
	}

	@Override
	public void setMessage(final String message) {
		setCaption(message);
	}

	@Override
	public JPanel createPanel(final DisplayMode newMode) {
		applyMode(newMode);
		return this;
	}

	@Override
	public void refreshPanel() {
		notifyListener();
	}

	@Override
	public AbstractButton getCloseButton() {
		return getToggleButton();
	}

	@Override
	public void dismiss() {
		notifyDismissed();
	}

	@Override
	public HelpInfo getHelpInfo() {
		return getExtra();
	}

	@Override
	public void setExtra(final String key, final String value) {
		onPair(key, value);
	}

	private static final String[] strings;

	// decodes the string table
	static {
		String[] decoded = new String[44];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\u0007';
		int offset = -1;
		int key = 10;
		boolean lastPart = false;
		while (true) {
			offset++;
			char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
			int pos = 0;
			do {
				int mask;
				switch (pos % 7) {
				case 0:
					mask = 62;
					break;
				case 1:
					mask = 74;
					break;
				case 2:
					mask = 39;
					break;
				case 3:
					mask = 14;
					break;
				case 4:
					mask = 25;
					break;
				case 5:
					mask = 123;
					break;
				default:
					mask = 18;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ (key ^ mask));
				pos++;
			} while (pos < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((offset += chunkLength) < dataLength) {
				chunkLength = data.charAt(offset);
				continue;
			}
			if (lastPart)
				break;
			// the table continues in a second block with its own key
			data = "";
			dataLength = data.length();
			chunkLength = '\u001c';
			offset = -1;
			key = 96;
			lastPart = true;
		}
		strings = decoded;
		iconBasePath = strings[19];
		layoutConstraints = strings[3];
	}
}
