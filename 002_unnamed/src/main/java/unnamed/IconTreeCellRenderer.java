/*
 * Renders each tree row as one reused panel that holds a row of icon labels and a text label. The
 * constructor builds one icon label per property key. Each render call reads those keys and
 * textKey from the node's ObjectTransferable user object, then refills the labels. A key that
 * yields a value shows the source SceneNode's icon, scaled to iconSize. The open and closed icons
 * come from UIManager lookups in the static initializer, which uses the decoded uiKeys.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.jdesktop.swingx.treetable.MutableTreeTableNode;

public class IconTreeCellRenderer extends DefaultTreeCellRenderer { 
	private static final long serialVersionUID = 1L;
	private static final Icon closedIcon;
	private static final Icon openIcon;
	private static final String[] uiKeys;

	// The UI keys are stored encoded in two blocks, each chunk prefixed by its length.
	static {
		String[] keys = new String[4];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = 26;
		int pos = -1;
		// pos starts at -1, so the first increment lands on index 0. After each chunk, the char at
		// pos gives the next chunk's length, and the increment steps past it. The loop ends once
		// pos reaches the end of data.
		while (true) {
			pos++;
			keys[count++] = decode(data.substring(pos, pos + chunkLength), 62);
			pos += chunkLength;
			if (pos >= dataLength)
				break;
			// The char's numeric value is taken as a length, not as text.
			chunkLength = data.charAt(pos);
		}
		data = "";
		dataLength = data.length();
		chunkLength = 26;
		pos = -1;
		while (true) {
			pos++;
			keys[count++] = decode(data.substring(pos, pos + chunkLength), 45);
			pos += chunkLength;
			if (pos >= dataLength)
				break;
			chunkLength = data.charAt(pos);
		}
		uiKeys = keys;
		closedIcon = (Icon) UIManager.get(uiKeys[2]);
		openIcon = (Icon) UIManager.get(uiKeys[0]);
	}
	JPanel panel;
	List<String> keys;
	String textKey;
	int width;
	int iconSize;
	JLabel textLabel;
	List<JLabel> labels;

	// XORs every char with the key and a mask cycling through seven values.
	private static String decode(String chunk, int key) {
		char[] chars = chunk.toCharArray();
		int index = 0;
		do {
			int mask;
			switch (index % 7) {
			case 0:
				mask = 114;
				break;
			case 1:
				mask = 32;
				break;
			case 2:
				mask = 33;
				break;
			case 3:
				mask = 102;
				break;
			case 4:
				mask = 44;
				break;
			case 5:
				mask = 67;
				break;
			default:
				mask = 33;
				break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

	public IconTreeCellRenderer(List<String> keyList, String textKey, int w, int iconSize) {
		this.iconSize = 16;
		this.labels = new ArrayList<JLabel>();
		this.keys = keyList;
		this.textKey = textKey;
		this.width = w;
		this.iconSize = iconSize;
		panel = new JPanel(new BorderLayout());
		panel.setOpaque(true);
		JPanel imgPanel = new JPanel();
		imgPanel.setOpaque(false);
		// Labels are added in key order, so labels.get(i) belongs to the i-th key when rendering.
		for (String propKey : keys) {
			JLabel label = new JLabel(new ImageIcon());
			labels.add(label);
			imgPanel.add(label);
		}
		panel.add(imgPanel, uiKeys[3]);
		textLabel = new JLabel(" ");
		// Only the width w is meant to matter here; the height is given as 0.
		textLabel.setPreferredSize(new Dimension(w, 0));
		panel.add(textLabel, uiKeys[1]);
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		// The base call updates this renderer's own state, but the component returned is panel.
		super.getTreeCellRendererComponent(tree, value, leaf, expanded, leaf, row, hasFocus);
		MutableTreeTableNode node = (MutableTreeTableNode) value;
		// The user object must be an ObjectTransferable, or this cast throws ClassCastException.
		ObjectTransferable t = (ObjectTransferable) node.getUserObject();
		int i = 0;
		for (String propKey : keys) {
			JLabel label = labels.get(i);
			Object val = null;
			boolean error = false;
			try {
				val = t.readData(propKey);
			} catch (Exception e) {
				error = true;
			}
			// A null value or a failed read clears the icon but leaves the label's visibility as
			// it was last set.
			if (val != null && error == false) {
				// Every key that has a value gets the same source icon at the current iconSize.
				// The label is hidden when that icon is null.
				Icon icon = ((SceneNode) t.getSource()).getScaledIcon(iconSize);
				label.setVisible(icon != null);
				if (icon != null) {
					label.setIcon(icon);
				}
			} else {
				label.setIcon(null);
			}
			i++;
		}
		setOpenIcon(openIcon);
		setClosedIcon(closedIcon);
		panel.setOpaque(false);
		Object val = null;
		try {
			// A failed read is logged at debug level and then handled like a null value.
			val = t.readData(textKey);
		} catch (Exception e) {
			Log.logger.debug(Log.describe(e));
		}
		if (val != null) {
			textLabel.setText(val.toString());
		} else {
			// A single space matches the constructor's initial text.
			textLabel.setText(" ");
		}
		return panel;
	}

	/**
	 * This takes effect on the next render call only.
	 */
	public void setIconSize(int size) {
		this.iconSize = size;
	}
}
