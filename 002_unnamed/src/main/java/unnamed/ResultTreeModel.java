/*
 * SwingX tree-table model over CheckableTreeNode values, with a name column and a checkbox column.
 * Child lookup goes to each node's child list, and leaf nodes report no children. Column headers
 * sit in a static array that the static initializer fills and the names constructor can replace,
 * so any replacement applies to every instance. getValueAt takes the display name from an
 * ActionProvider property or from a plain String value.
 */
package unnamed;

import org.jdesktop.swingx.treetable.AbstractTreeTableModel;

public class ResultTreeModel extends AbstractTreeTableModel
{
	/**
	 * Static and shared, so a ResultTreeModel built with names changes the headers of every
	 * existing model too.
	 */
	protected static String[] columnNames;
	private static final String[] strings;

	// Decodes the string table
	static
	{
		String[] decoded = new String[3];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int partLength = 4;
		int pos = -1;
		while (true)
		{
			pos++;
			char[] chars = packed.substring(pos, pos + partLength).toCharArray();
			int index = 0;
			do
			{
				int key;
				switch (index % 7)
				{
					case 0:
						key = 30;
						break;
					case 1:
						key = 28;
						break;
					case 2:
						key = 76;
						break;
					case 3:
						key = 49;
						break;
					case 4:
						key = 83;
						break;
					case 5:
						key = 77;
						break;
					default:
						key = 110;
						break;
				}
				chars[ index ] = (char) (chars[ index ] ^ (7 ^ key));
				index++;
			}
			while (index < chars.length);
			decoded[ count++ ] = new String(chars).intern();
			pos += partLength;
			if (pos >= packedLength)
				break;
			partLength = packed.charAt(pos);
		}
		strings = decoded;
		// Decoded entries 2 and 1 become the default headers; entry 0 stays in strings as the
		// property key read in getValueAt.
		columnNames = new String[] { strings[ 2 ], strings[ 1 ] };
	}

	private CheckableTreeNode root;


	public CheckableTreeNode getRootNode()
	{
		return root;
	}


	public ResultTreeModel(CheckableTreeNode root, String[] names)
	{
		this(root);
		// A null names array keeps whatever headers are already set.
		if (names != null)
			columnNames = names;
	}
	
	public ResultTreeModel(CheckableTreeNode root)
	{
		super(root);
		this.root = root;
	}
	
	
	public int getChildCount(Object parent)
	{
		// A leaf reports zero children even if its child list has entries, which keeps this
		// consistent with isLeaf.
		if (!((CheckableTreeNode) parent).isLeafNode())
			return ((CheckableTreeNode) parent).getChildren().size();
		return 0;
	}
	
	
	public Object getChild(Object parent, int index)
	{
		return ((CheckableTreeNode) parent).getChildren().get(index);
	}

	public boolean isLeaf(Object node)
	{
		return ( (CheckableTreeNode) node ).isLeafNode();
	}
	
	public int getColumnCount()
	{
		return columnNames.length;
	}
	
	public String getColumnName(int column)
	{
		return columnNames[ column ];
	}
	
	public Class getColumnClass(int columnIndex)
	{
		// Column 0 holds the name and column 1 the checked flag; any other index gives null.
		switch (columnIndex)
		{
			case 0:
				return String.class;
			case 1:
				return Boolean.class;
		}
		return null;
	}
	
	public Object getValueAt(Object node, int column)
	{
		boolean uninverted = SwingStyles.isNotInverted();
		CheckableTreeNode cNode = (CheckableTreeNode) node;
		String name = "";
		// An ActionProvider value supplies its name through a property, a String value is used as
		// is, and any other value leaves the name empty.
		if (cNode.getValue() instanceof ActionProvider)
		{
			name = (String) ( (ActionProvider) cNode.getValue() ).getProperty(strings[ 0 ]);
			if (!uninverted && cNode.getValue() instanceof String)
				name = (String) cNode.getValue();
		}
		else if (cNode.getValue() instanceof String)
			name = (String) cNode.getValue();
		switch (column)
		{
			case 0:
				return name;
			case 1:
				// The checked flag is returned boxed as Boolean, matching getColumnClass for
				// column 1.
				return cNode.isChecked();
		}
		return null;
	}
	
	public int getIndexOfChild(Object parent, Object child)
	{
		return 0;
	}
}
