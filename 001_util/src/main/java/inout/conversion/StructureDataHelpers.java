package inout.conversion;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

/**
 * Nodes of a project structure shown for a copy, and their check box rendering in a tree.
 */
public class StructureDataHelpers
{
	/**
	 * One node of the structure: its name, whether it is taken, and the name it gets in the copy
	 * when it may be renamed (null until set).
	 */
	public static class StructureData
	{
		private final String m_name;
		private final boolean m_bRenameable;
		private String m_targetName;
		private boolean m_bSelected = true;

		public StructureData(String name, boolean bRenameable)
		{
			m_name = name;
			m_bRenameable = bRenameable;
			m_targetName = bRenameable ? name : null;
		}

		public String name() { return m_name; }

		public boolean isRenameable() { return m_bRenameable; }

		public String targetName() { return m_targetName; }

		public void targetName(String name) { m_targetName = name; }

		public boolean isSelected() { return m_bSelected; }

		public void setSelected(boolean bSelected) { m_bSelected = bSelected; }

		@Override
		public String toString()
		{
			return m_targetName != null && !m_targetName.equals(m_name) ? m_name + " -> " + m_targetName : m_name;
		}
	}

	/**
	 * Shows each node of a tree of StructureData as a check box with the node's text.
	 */
	public static class StructureDataListCellRenderer implements TreeCellRenderer
	{
		private final JCheckBox m_checkBox = new SquareMarkCheckBox(this);

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
				boolean leaf, int row, boolean hasFocus)
		{
			Object data = value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) value).getUserObject() : value;
			m_checkBox.setText(String.valueOf(data));
			m_checkBox.setSelected(data instanceof StructureData && ((StructureData) data).isSelected());
			m_checkBox.setEnabled(tree.isEnabled());
			m_checkBox.setOpaque(false);
			return m_checkBox;
		}
	}
}
