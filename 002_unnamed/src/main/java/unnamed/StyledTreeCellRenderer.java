/*
 * Renders each tree row as one reused panel: a StatusLabel, then one icon label per property key,
 * then a text label. Render calls hide every icon label first and show only the labels that get
 * content. The status label appears when the node's source is a Cache with a non-null document,
 * showing that document's status and the Cache's highlight flag. Each key's icon comes from a
 * two-level lookup through valueSource. A highlighted Cache also turns the text bold.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.jdesktop.swingx.treetable.MutableTreeTableNode;

public class StyledTreeCellRenderer extends DefaultTreeCellRenderer {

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
		int chunkLength = 4;
		int pos = -1;
		// pos starts at -1, so the first increment lands on index 0. The char at pos after each
		// chunk gives the next chunk's length, and the increment skips it.
		while (true) {
			pos++;
			keys[count++] = decode(data.substring(pos, pos + chunkLength), 105);
			pos += chunkLength;
			if (pos >= dataLength)
				break;
			// The char's numeric value is taken as a length.
			chunkLength = data.charAt(pos);
		}
		data = "";
		dataLength = data.length();
		chunkLength = 26;
		pos = -1;
		while (true) {
			pos++;
			keys[count++] = decode(data.substring(pos, pos + chunkLength), 16);
			pos += chunkLength;
			if (pos >= dataLength)
				break;
			chunkLength = data.charAt(pos);
		}
		uiKeys = keys;
		closedIcon = (Icon) UIManager.get(uiKeys[1]);
		openIcon = (Icon) UIManager.get(uiKeys[2]);
	}
	PropertyMap valueSource;
	List<String> keys;
	/**
	 * The negative top insets shift the text label up by 2 pixels and the icon panel up by 3.
	 */
	private Border labelBorder = BorderFactory.createEmptyBorder(-2, 0, 0, 0);
	private Border panelBorder = BorderFactory.createEmptyBorder(-3, 0, 0, 0);

	JPanel panel;
	String textKey;
	int width;

	ImageIcon defaultIcon = null;
	JLabel textLabel;
	List<JLabel> labels = new ArrayList<JLabel>();

	// XORs every char with the key and a mask cycling through seven values.
	private static String decode(String chunk, int key) {
		char[] chars = chunk.toCharArray();
		int index = 0;
		do {
			int mask;
			switch (index % 7) {
			case 0:
				mask = 116;
				break;
			case 1:
				mask = 7;
				break;
			case 2:
				mask = 98;
				break;
			case 3:
				mask = 26;
				break;
			case 4:
				mask = 23;
				break;
			case 5:
				mask = 16;
				break;
			default:
				mask = 71;
				break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

	public StyledTreeCellRenderer(PropertyMap source, List<String> keyList, String textKey, ImageIcon defaultIcon, int w) {
		this.valueSource = source;
		this.keys = keyList;
		this.textKey = textKey;
		this.width = w;
		this.defaultIcon = defaultIcon;
		panel = new JPanel(new BorderLayout());
		panel.setOpaque(true);
		JPanel imgPanel = new JPanel();
		imgPanel.setOpaque(false);

		// The StatusLabel is added first, so it always sits at labels index 0.
		StatusLabel qi = new StatusLabel(this, this.defaultIcon);
		labels.add(qi);
		imgPanel.add(qi);

		// Key labels fill indexes 1 through n, in key order.
		for (String propKey : keys) {
			JLabel label = new JLabel(new ImageIcon());
			labels.add(label);
			imgPanel.add(label);
		}
		panel.add(imgPanel, uiKeys[0]);
		textLabel = new JLabel(" ");
		textLabel.setPreferredSize(new Dimension(w, 0));
		textLabel.setBorder(labelBorder);
		imgPanel.setBorder(panelBorder);
		this.setBorder(labelBorder);
		panel.add(textLabel, uiKeys[3]);
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, leaf, expanded, leaf, row, hasFocus);
		Object val = null;
		MutableTreeTableNode node = (MutableTreeTableNode) value;
		ObjectTransferable t = (ObjectTransferable) node.getUserObject();

		// The renderer is reused for every row, so each label must be hidden here, or a previous
		// row's icons would stay visible.
		for (JLabel l : labels) {
			l.setVisible(false);
		}

		StatusLabel qi = (StatusLabel) labels.get(0);
		qi.setVisible(false);

		// The status label is shown only for a Cache source whose getDocument returns a non-null
		// value.
		if (t.getSource() instanceof Cache) {
			Cache source = (Cache) t.getSource();
			ProjectDocument vv = source.getDocument();
			if (vv != null) {
				qi.setStatus(vv.getStatus());
				if (source.isHighlighted()) {
					qi.setHighlighted(true);
				} else {
					qi.setHighlighted(false);
				}
				qi.setActive(true);
				qi.setVisible(true);
			}
		}

		// Starts at 1 to skip the StatusLabel.
		int i = 1;

		for (String propKey : keys) {
			JLabel label = labels.get(i);

			val = null;
			boolean error = false;
			try {
				val = t.readData(propKey);
			} catch (Exception e) {
				error = true;
			}
			if (val != null && error == false) {
				// valueSource maps the key to a PropertyMap, and that map turns the read value
				// into an icon. For example, if key k reads value v, the icon is
				// valueSource.lookup(k).lookup(v). A null icon leaves the label hidden from the
				// reset above.
				PropertyMap source = (PropertyMap) valueSource.lookup(propKey);
				ImageIcon icon = (ImageIcon) source.lookup(val);
				if (icon != null) {
					label.setIcon(icon);
					label.setVisible(true);
				}
			}
			i++;
		}
		setOpenIcon(openIcon);
		setClosedIcon(closedIcon);
		panel.setOpaque(false);
		val = null;
		try {
			val = t.readData(textKey);
		} catch (Exception e) {
			Log.logger.debug(Log.describe(e));
		}
		if (val != null) {
			textLabel.setText(val.toString());
			Font f = textLabel.getFont();
			// The font is reset to plain on every call, so bold from a highlighted row does not
			// carry over to the next row.
			textLabel.setFont(f.deriveFont(Font.PLAIN));
			if (t.getSource() instanceof Cache) {
				Cache source = (Cache) t.getSource();
				if (source.isHighlighted() == true) {
					// The bold font is derived from f, the font taken before the plain reset.
					textLabel.setFont(f.deriveFont(Font.BOLD));
				}
			}
		} else {
			textLabel.setText(" ");
			// An empty row also gets a plain font, for the same reuse reason.
			textLabel.setFont(textLabel.getFont().deriveFont(Font.PLAIN));
		}
		return panel;
	}

}
