/*
 * A tree-table view whose rows come from a DiagramContext's buildTree and which reacts to diagram
 * events by refreshing or repainting. The constructor records which header column equals the first
 * entry of the static string table; getIndex and getColumnIndex both report that column. A mouse
 * press looks up the pressed row's source. When the source is a RecordNode, its clip can become
 * the session selection, and a qualifying press opens a PointerContext for that clip. The string
 * table is filled once, in the static block.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.tree.TreePath;

import tuples.Points.Point2i;

public class DiagramTree extends TreeTableBase implements DiagramListener, Selectable, ActionListener {

	/**
	 * The dirty flag only affects onNodeUpdated: while it is true, node updates skip the repaint,
	 * and the other events still refresh.
	 */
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

	/** The column of the name header, -1 when the headers hold none. */
	public int getColumnIndex() {
		// Returns the same value as getIndex, so both stay -1 until the constructor finds a
		// matching header.
		return getIndex();
	}

	/**
	 * Assigned from strings[1] in the static block.
	 */
	private static final String defaultTitle;

	private DiagramContext context = null;
	private boolean dirty = false;
	/**
	 * This stays -1 unless a header equals strings[0].
	 */
	private int index = -1;

	public DiagramTree(DiagramContext context, FileTreeModel fileTreeModel, String[] requestHeader, PropertyMap idMap, boolean addRootChild, int pageCount, PropertyMap multimap, PropertyMap debugMap, ArrayList<PropertyMap> items, PropertyMap map) {
		super(fileTreeModel, idMap, addRootChild, pageCount, multimap, debugMap, items, map);

		// ヘッダの中に名前がひとつでも含まれていたらそれをインデックスとしておく
		DiagramContext.getString();
		// A null header array leaves index at -1.
		String[] headers = fileTreeModel.getHeaders();
		if (null != ((headers)))
		{
			// The loop does not stop at a match, so the last match wins; for example, headers {a,
			// X, X} with strings[0] equal to X give index 2.
			for(int i = 0; i < headers.length; ++i)
				if (headers[i].equals(strings[0]))
					index = i;
		}

		// getRootModel builds the rows from this context.
		this.context = context;
	}

	public void openMenu(MainFrame2 owner, ClipVersion clip) {
		// The dialog is shown before pack runs, so it is sized after it becomes visible.
		TransformEditPanel dlg = new TransformEditPanel(owner, clip);
		dlg.setVisible(true);
		dlg.pack();
	}

	public void openDialog(MainFrame2 owner, ClipVersion clip) {
		PlaybackControlFrame dlg = new PlaybackControlFrame(owner, clip);
		dlg.setVisible(true);
		dlg.pack();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	}

	@Override
	public void onNodeInserted(DiagramEvent e) {
		refresh();
	}

	@Override
	public void onNodeUpdated(DiagramEvent e) {
		// An update only repaints, and only while the view is not dirty; insert, remove, structure
		// and selection events rebuild through refresh.
		if(!isDirty()) repaint();
	}

	@Override
	public void onNodeRemoved(DiagramEvent e) {
		refresh();
	}

	@Override
	public void onStructureChanged(DiagramEvent e) {
		refresh();
	}

	@Override
	public void onSelectionChanged(DiagramEvent e) {
		refresh();
	}

	/**
	 * Walks the rows and selects and expands each one whose RecordNode holds this same clip
	 * object. A non-null getString stops the walk at the first match; otherwise later matches
	 * replace the selection. getRowCount is read again on each pass, so rows added by expandPath
	 * are also visited.
	 */
	public void selectNode(ClipVersion clip) {
		String headerNames = DiagramContext.getString();
		for(int i = 0; i < getRowCount(); ++i)
		{
			TreePath path = getPathForRow(i);
			ResultTreeNode node = (ResultTreeNode)path.getLastPathComponent();
			ObjectTransferable obj = node.getRowData();
			// The double negation reduces to "source is a RecordNode".
			if(!((!(obj.getSource() instanceof RecordNode)))) {
				// This reads as "the record is the same object as clip", an identity test rather
				// than equals.
				if(!(((RecordNode)obj.getSource()).getRecord() != clip)) {
					setRowSelectionInterval(i, i);
					expandPath(path);
					if(null != (headerNames)) break;
				}
			}
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		String headerNames = DiagramContext.getString();
		MainWindow m = (MainWindow)(Application.getWindow());
		// The selection is read only after the base handler has processed the press.
		super.mousePressed(e);
		Point2i pt = new Point2i(e.getX(), e.getY());
		int row = getSelectedRow();
		getSelectedColumn();
		ResultTreeNode node = (ResultTreeNode)getPathForRow(row).getLastPathComponent();
		ObjectTransferable obj = node.getRowData();
		ClipVersion version = null;
		// For a RecordNode row, the clip is kept for the popup, and a ConfigEvent content becomes
		// the session selection; this runs for every button, before the button filter.
		if (!(!(obj.getSource() instanceof RecordNode))) {
			version = ((RecordNode)obj.getSource()).getRecord();
			if (version.getContent() instanceof ConfigEvent) {
				SessionContext.getInstance().setSelection((ConfigEvent)version.getContent());
			}
		}
		// Button 1 logs and reaches the popup only when getString returns null, and returns
		// otherwise; button 3 always reaches it; other buttons return.
		switch(e.getButton()) {
		case MouseEvent.BUTTON1:
			if (null == ((headerNames)))
			{
				Logger2.log("");
				break;
			}
			return;
		case MouseEvent.BUTTON3:
			break;
		default:
			return;
		}
		// The popup opens at the press point only when the row held a RecordNode.
		if (!((null == (version)))) {
			new PointerContext(e.getComponent(), version, pt.x, pt.y).show();
		}
	}

	@Override
	protected ExportedTreeNode getRootModel() {
		return context.buildTree();
	}

	private static final String[] strings;
	static {
			String encoded = "";
			// There are only two slots, so at most two chunks fit.
			String[] values = new String[2];
			int count = 0;
			int step = encoded.length();
			char seed = 15;
			int indexParam = -1;

			while (true) {
					indexParam++;
					char[] chars = encoded.substring(indexParam, indexParam + seed).toCharArray();
					int mask = 7;
					int pos = 0;

					// each character is XORed with the mask and a key cycling through seven values
					do {
							int key;
							switch (pos % 7) {
									case 0:
											key = 45;
											break;
									case 1:
											key = 103;
											break;
									case 2:
											key = 35;
											break;
									case 3:
											key = 46;
											break;
									case 4:
											key = 84;
											break;
									case 5:
											key = 33;
											break;
									default:
											key = 69;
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
