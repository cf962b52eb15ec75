package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.util.Strings;

public class Dashboard implements Supplier<JFrame> {

	private JPanel content;
	private JLabel textLabel;
	final JFrame frame;
	private JLabel pathLabel;	
	
	public Dashboard(Component parentComponent, final FileEntry entry) {

		int count = entry.getMessageCount();
		frame = new JFrame(strings[1] + count + strings[15]);
		Logger2[] settings = MainWindow.getSettings();
		content = new JPanel();

		frame.setContentPane(content);
		content.setBorder(new EmptyBorder(5, 5, 5, 5));
		content.setLayout(new MigLayout("", strings[6], strings[0]));

		Dimension csize = Toolkit.getDefaultToolkit().getScreenSize();

		JPanel infoPane = new JPanel();
		infoPane.setLayout(new MigLayout("", strings[12], strings[2]));
		content.add(infoPane, strings[10]);

		textLabel = new JLabel(strings[3]);
		infoPane.add(textLabel, strings[14]);

		Path fileName = entry.getPath().getFileName();
		String logFileNAme = String.valueOf(fileName);

		pathLabel = new JLabel(strings[13] + logFileNAme + strings[9]);

		pathLabel.setToolTipText(entry.getPath().toString());
		infoPane.add(pathLabel, strings[11]);

		pathLabel.addMouseListener(new PathMouseListener(this, entry));

		JPanel scrollableMessagePanel = new JPanel();
		
		JScrollPane scrollPane = new JScrollPane(scrollableMessagePanel);
		scrollPane.setViewportBorder(new LineBorder(new Color(0, 0, 0)));
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		JScrollBar vsb = scrollPane.getVerticalScrollBar();
		vsb.setUnitIncrement(vsb.getUnitIncrement()*10);
		
		scrollableMessagePanel.setLayout(new BoxLayout(scrollableMessagePanel, BoxLayout.Y_AXIS));
		int count2 = entry.getMessageCount();
		this.setMessage(strings[17] + count2);
		addSections(entry.getCatalog(), scrollableMessagePanel);
		scrollableMessagePanel.add(Box.createVerticalGlue());

		content.add(scrollPane, strings[8]);

		JLabel lblMessageList = new JLabel(strings[4]);
		lblMessageList.setHorizontalAlignment(SwingConstants.CENTER);
		scrollPane.setColumnHeaderView(lblMessageList);

		JPanel buttonPanel = new JPanel();
		content.add(buttonPanel, strings[5]);
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.add(Box.createHorizontalGlue());

		JButton btnOk = new JButton(LocalizedMessage.format(strings[7]));
		btnOk.addActionListener(event -> frame.setVisible(false));
		buttonPanel.add(btnOk);

		frame.pack();
		frame.setLocationRelativeTo(parentComponent);

		Dimension dimension = new Dimension(csize.width / 3, 2 * csize.height / 3);
		frame.setSize(dimension);

		if (Logger2.getCurrent() == null) {
			MainWindow.setSettings(new Logger2[5]);
		}
	}

	public void show() {
		frame.setVisible(true);
		frame.toFront();
		frame.repaint();
		frame.requestFocus();
	}

	private void addSections(Catalog catalog, JPanel scrollableMessagePanel) {
		Logger2[] settings = MainWindow.getSettings();
		for (Category category : Category.values()) {

			if (catalog == null) {
				Log.logger.error(strings[16]);
				return;
			}

			List<Item> status = catalog.getItems(category);
			List<Item> items = new ArrayList<>();

			int count = 0;
			for (Item item : status) {
				if (!item.isSkipped()) {
					++count;
					items.add(item);
				}
			}
			if (count != 0) {
				addGroup(scrollableMessagePanel, category, count, items);
			}
		}
	}

	private void addGroup(JPanel scrollableMessagePanel, Category type, int count, List<Item> items) {
		CheckSummaryPanel renderer = new CheckSummaryPanel(type);
		StringBuilder message = new StringBuilder();
		List<Integer> lines = new ArrayList<>();
		message.append(CheckSummaryPanel.formatCount(count));
		Logger2[] settings = MainWindow.getSettings();
		String prev = "";
		for (Item item: items) {
			if (!Strings.isEmpty(prev) && !prev.equals(item.getGroupKey())) {
				if (Strings.isNotEmpty(prev)) {
					message.append(CheckSummaryPanel.formatGroupKey(prev));
					message.append(CheckSummaryPanel.formatLines(lines));
				}
				lines.clear();
			}
			lines.add(item.getLineNumber());
			prev = item.getGroupKey();
		}
		message.append(CheckSummaryPanel.formatGroupKey(prev));
		message.append(CheckSummaryPanel.formatLines(lines));
		renderer.setContent(message.toString());
		scrollableMessagePanel.add(renderer);
	}

	public void setMessage(String s) {
		this.setMessageLines(new String[] { s });
	}

	public String getMessage() {
		return textLabel.getText();
	}

	public void setMessageLines(String[] messages) {
		Logger2[] settings = MainWindow.getSettings();
		StringBuilder htmlMessages = new StringBuilder("");
		for (String message : messages) {
			htmlMessages.append(message + "\n");
		}
		textLabel.setText(htmlMessages.toString());
		textLabel.repaint();
	}

	@Override
	public JFrame get() {
		return frame;
	}
	
	private static final String[] strings;
	static {
		// The string table is stored in two encoded parts, each split into length-prefixed chunks.
		String[] decoded = new String[18];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0013';
		int pos = -1;
		int key = 98;
		boolean secondPart = false;
		while (true) {
			pos++;
			decoded[count++] = decode(data.substring(pos, pos + chunkLength), key);
			pos += chunkLength;
			if (pos < dataLength) {
				chunkLength = data.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			data = "";
			dataLength = "".length();
			chunkLength = ' ';
			pos = -1;
			key = 39;
			secondPart = true;
		}
		strings = decoded;
	}

	private static String decode(String chunk, int key) {
		char[] chars = chunk.toCharArray();
		int index = 0;
		do {
			int mask;
			switch (index % 7) {
				case 0:
					mask = 1;
					break;
				case 1:
					mask = 73;
					break;
				case 2:
					mask = 96;
					break;
				case 3:
					mask = 3;
					break;
				case 4:
					mask = 58;
					break;
				case 5:
					mask = 68;
					break;
				default:
					mask = 94;
					break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}
}
