package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.jdesktop.swingx.treetable.TreeTableNode;

/**
 * Draws a row of a tree table's tree column: the part a subclass builds for the row's object (its icons),
 * then the text of the text column in the style the subclass gives. The icon of a value column comes from
 * that column's map of values to icons.
 */
public abstract class TreeNodeRenderer extends DefaultTreeCellRenderer {

	protected final TreeTableBase owner;
	/** For each value column, its map of values to icons. */
	protected final PropertyMap renderers;
	/** The value columns shown as icons. */
	protected final List<String> columns;
	/** The column whose value is the row's text. */
	protected final String column;
	protected final int alignment;
	protected final Border cellBorder = new EmptyBorder(0, 2, 0, 2);
	protected Font baseFont;

	protected TreeNodeRenderer(TreeTableBase owner, PropertyMap renderers, List<String> columns, String column, int alignment) {
		this.owner = owner;
		this.renderers = renderers != null ? renderers : new PropertyMap();
		this.columns = columns != null ? columns : List.of();
		this.column = column;
		this.alignment = alignment;
		this.baseFont = owner != null ? owner.getFont() : getFont();
	}

	/** The part of the row drawn for its object (null: none). */
	protected abstract JComponent buildComponent(ObjectTransferable data);

	/** Shows on the label the icon of the row's value in the column; hides it without one. */
	protected void loadLabelIcon(ObjectTransferable data, JLabel l, String key) {
		Object value = data != null ? data.readData(key) : null;
		Object icons = renderers.get(key);
		ImageIcon icon = value != null && icons instanceof PropertyMap ? ((PropertyMap) icons).getValue(value, ImageIcon.class) : null;
		l.setIcon(icon);
		l.setVisible(icon != null);
	}

	/** Sets how the row's text is drawn; the base font and colour are kept by default. */
	protected void decorateRenderer(RenderStyle style, ObjectTransferable data) {
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
			int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		ObjectTransferable data = toData(value);
		RenderStyle style = new RenderStyle();
		style.font = baseFont != null ? baseFont : getFont();
		style.color = getForeground();
		decorateRenderer(style, data);
		Object text = data != null && column != null ? data.readData(column) : null;
		JLabel label = new JLabel(text != null ? text.toString() : "", alignment);
		label.setFont(style.font);
		label.setForeground(style.color);
		label.setToolTipText(style.hint);
		label.setEnabled(!style.disabled);
		label.setBorder(cellBorder);
		JPanel cell = new JPanel(new BorderLayout());
		cell.setOpaque(false);
		JComponent part = buildComponent(data);
		if (part != null) {
			cell.add(part, BorderLayout.WEST);
		}
		cell.add(label, BorderLayout.CENTER);
		return cell;
	}

	private static ObjectTransferable toData(Object value) {
		Object data = value instanceof TreeTableNode ? ((TreeTableNode) value).getUserObject()
				: value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) value).getUserObject() : value;
		return data instanceof ObjectTransferable ? (ObjectTransferable) data : null;
	}
}
