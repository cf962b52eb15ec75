/*
 * A tree-table view over a TreeContext, refreshed on tree insert, remove, structure and selection
 * events and repainted on node updates while not dirty. The constructor records the header column
 * that equals strings[0]; getIndex and getColumnIndex both return it. A press is filtered by
 * button first. The pressed row's path is then looked up, and a DetailHolder source with a
 * non-null Detail gets a PointerContext at the press point.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.tree.TreePath;

import tuples.Points.Point2i;

public class TreeView extends TreeTableBase implements TreeModelListener3, Selectable, ActionListener {

	@Override
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	public int getIndex() {
		return index;
	}

	/** The index of the header column that indexes the rows (-1: none). */
	public int getColumnIndex() {
		// Returns the same field as getIndex.
		return index;
	}

	/**
	 * Assigned from strings[1] in the static block.
	 */
	private static final String defaultTitle;

	private TreeContext context = null;
	private boolean dirty = false;
	/**
	 * This stays -1 when the headers are null or none of them equals strings[0].
	 */
	private int index = -1;

	public TreeView(TreeContext context, FileTreeModel fileTreeModel, String[] requestHeader, PropertyMap idMap, boolean addRootChild, int pageCount, PropertyMap multimap, PropertyMap debugMap, ArrayList<PropertyMap> items, PropertyMap map) {
		super(fileTreeModel, idMap, addRootChild, pageCount, multimap, debugMap, items, map);

		// ヘッダの中に名前がひとつでも含まれていたらそれをインデックスとしておく
		Detail.getStrings();
		String[] headers = fileTreeModel.getHeaders();
		if (null != ((headers)))
		{
			// The last matching column wins because the loop continues after a match.
			for(int i = 0; i < headers.length; ++i)
				if (headers[i].equals(strings[0]))
					index = i;
		}

		this.context = context;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	}

	@Override
	public void onNodeInserted(TreeEvent e) {
		refresh();
	}

	@Override
	public void onNodeUpdated(TreeEvent e) 
	{
		// Node updates repaint only while the view is not dirty.
		if(!isDirty()) repaint();
	}

	@Override
	public void onNodeRemoved(TreeEvent e) {
		refresh();
	}

	@Override
	public void onStructureChanged(TreeEvent e) {
		refresh();
	}

	@Override
	public void onSelectionChanged(TreeEvent e) {
		refresh();
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Here the base handler runs before Detail.getStrings is read, the reverse of TableView's
		// order.
		super.mousePressed(e);
		String[] names = Detail.getStrings();
		Point2i pt = new Point2i(e.getX(), e.getY());
		int row = getSelectedRow();
		getSelectedColumn();
		// Button 1 continues only when Detail.getStrings returned non-null; button 3 always
		// continues; other buttons return.
		switch(e.getButton()) {
		case MouseEvent.BUTTON1:
			if (null != ((names)))
				break;
			return;
		case MouseEvent.BUTTON3:
			break;
		default:
			return;
		}
		TreePath path = getPathForRow(row);
		// A null path for the selected row skips the popup entirely.
		if (null != (path))
		{
			ResultTreeNode node = (ResultTreeNode)path.getLastPathComponent();
			ObjectTransferable obj = node.getRowData();
			if (obj.getSource() instanceof DetailHolder) {
				Detail detail = ((DetailHolder)obj.getSource()).getDetail();
				// A DetailHolder without a Detail opens nothing.
				if (!((null == detail))) {
					new PointerContext(e.getComponent(), detail, pt.x, pt.y).show();
				}
			}
		}
	}

	@Override
	protected ExportedTreeNode getRootModel() {
		return context.buildTree();
	}

	private static final String[] strings;
	static {
			String encoded = "";
			String[] values = new String[2];
			int count = 0;
			int step = encoded.length();
			char seed = 15;
			int indexParam = -1;

			while (true) {
					indexParam++;
					char[] chars = encoded.substring(indexParam, indexParam + seed).toCharArray();
					int mask = 57;
					int pos = 0;

					// each character is XORed with the mask and a key cycling through seven values
					do {
							int key;
							switch (pos % 7) {
									case 0:
											key = 35;
											break;
									case 1:
											key = 57;
											break;
									case 2:
											key = 96;
											break;
									case 3:
											key = 84;
											break;
									case 4:
											key = 7;
											break;
									case 5:
											key = 74;
											break;
									default:
											key = 38;
											break;
							}

							chars[pos] = (char)(chars[pos] ^ (mask ^ key));
							pos++;
					} while (pos < chars.length);

					values[count++] = new String(chars).intern();

					indexParam += seed;
					if (indexParam < step) {
							seed = encoded.charAt(indexParam);
					} else {
							break;
					}
			}

			strings = values;
			defaultTitle = strings[1];
	}

}
