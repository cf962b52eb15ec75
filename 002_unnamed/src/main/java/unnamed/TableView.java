/*
 * A tree-table view over a TimelineModel that listens for row, column, cell, header, footer and
 * selection events. Most structural events call refresh. A row update only repaints, and only
 * while the view is not dirty. Group, move, resize, scroll, zoom and column-update events are
 * ignored. The constructor records the header column that equals strings[1] and, when Logger2 has
 * no instance, installs a five-slot array through TimeSlot.setStrings. A press on a TimelineItem
 * row opens a PointerContext for the clip reference behind the pressed column, with columns 1 to 4
 * mapped onto the period's first two items.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import tuples.Points.Point2i;

public class TableView extends TreeTableBase implements KeyframeListener, Selectable, ActionListener {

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
	 * Assigned from strings[0] in the static block, unlike the other views, which take strings[1].
	 */
	private static final String defaultTitle;

	/**
	 * getRootModel builds the rows from this model.
	 */
	private TimelineModel context = null;
	private boolean dirty = false;

	private int index = -1;

	public TableView(TimelineModel context, FileTreeModel fileTreeModel, String[] requestHeader, PropertyMap idMap, boolean addRootChild, int pageCount, PropertyMap multimap, PropertyMap debugMap, ArrayList<PropertyMap> items, PropertyMap map) {
		super(fileTreeModel, idMap, addRootChild, pageCount, multimap, debugMap, items, map);

		// ヘッダの中に名前がひとつでも含まれていたらそれをインデックスとしておく
		TimeSlot.getStrings();
		String[] headers = fileTreeModel.getHeaders();
		if (null != ((headers)))
		{
			// The last match wins; for example, headers {X, Y, X} with strings[1] equal to X give
			// index 2.
			for(int i = 0; i < headers.length; ++i)
				if (headers[i].equals(strings[1]))
					index = i;
		}

		this.context = context;

		// This runs after the header scan, so it never changes index; new String[5] holds five
		// null entries.
		if(Logger2.getInstance() == null)
		{
			TimeSlot.setStrings(new String[5]);
		}
	}

	@Override
	public void onRowInserted(EventData e) {
		refresh();
	}

	@Override
	public void onRowUpdated(EventData e) {
		// The repaint is skipped while the view is dirty; row insertion and removal rebuild
		// instead.
		if(!isDirty()) repaint();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	}

	@Override
	public void onRowRemoved(EventData e) {
		refresh();
	}

	@Override
	public void onColumnInserted(EventData e) {
		refresh();
	}

	/**
	 * Column updates are ignored, while column insertion and removal refresh.
	 */
	@Override
	public void onColumnUpdated(EventData e) {
	}

	@Override
	public void onColumnRemoved(EventData e) {
		refresh();
	}

	@Override
	public void onCellInserted(EventData e) {
		refresh();
	}

	@Override
	public void onCellUpdated(EventData e) {
		refresh();
	}

	/**
	 * Unlike DiagramTree, the row's node is read only after the button filter, so ignored presses
	 * never touch the row data.
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		String[] modeNames = TimeSlot.getStrings();
		super.mousePressed(e);
		Point2i pt = new Point2i(e.getX(), e.getY());
		int row = getSelectedRow();
		int col = getSelectedColumn();
		// Button 1 continues only when TimeSlot.getStrings returned non-null; button 3 always
		// continues; other buttons return.
		switch(e.getButton()) {
		case MouseEvent.BUTTON1:
			if (null != ((modeNames)))
				break;
			return;
		case MouseEvent.BUTTON3:
			break;
		default:
			return;
		}
		ResultTreeNode node = (ResultTreeNode)getPathForRow(row).getLastPathComponent();
		ObjectTransferable obj = node.getRowData();
		// Columns 1 and 3 read a ClipVersion at item 0 or 1 and use its ClipRef; columns 2 and 4
		// cast item 0 or 1 directly to ClipRef; any other column does nothing.
		if (obj.getSource() instanceof TimelineItem) {
			TimeSlot timeSlot = ((TimelineItem)obj.getSource()).getPeriod();
			if (col == 1) {
				ClipVersion version = (ClipVersion)timeSlot.getItems().get(0);
				ClipRef clipRef0 = version.getClipRef();
				// A null reference returns at once, so no popup is shown.
				if (null == (clipRef0)) {
					return;
				}
				new PointerContext(e.getComponent(), clipRef0, pt.x, pt.y).show();
				// col holds one value, so the later column checks cannot match anyway; this return
				// only ends the method early.
				if (null == ((modeNames)))
					return;
			}
			if (col == 2) {
				ClipRef clipRef0 = (ClipRef)timeSlot.getItems().get(0);
				if (null == (clipRef0))
					return;
				new PointerContext(e.getComponent(), clipRef0, pt.x, pt.y).show();
				if (null == ((modeNames)))
					return;
			}
			if (col == 3) {
				ClipVersion version = (ClipVersion)timeSlot.getItems().get(1);
				ClipRef clipRef0 = version.getClipRef();
				if (null == (clipRef0))
					return;
				new PointerContext(e.getComponent(), clipRef0, pt.x, pt.y).show();
				if (null == ((modeNames)))
					return;
			}
			if (col == 4) {
				ClipRef clipRef0 = (ClipRef)timeSlot.getItems().get(1);
				// Column 4 is the last check, so it needs no early return and simply skips the
				// popup on null.
				if (!((null == (clipRef0)))) {
					new PointerContext(e.getComponent(), clipRef0, pt.x, pt.y).show();
				}
			}
		}
	}

	@Override
	protected ExportedTreeNode getRootModel() {
		return context.buildTree();
	}

	@Override
	public void onHeaderInserted(EventData e) {
		refresh();
	}

	@Override
	public void onHeaderUpdated(EventData e) {
		refresh();
	}

	@Override
	public void onFooterChanged(EventData e) {
		refresh();
	}

	@Override
	public void onHeaderRemoved(EventData e) {
		refresh();
	}

	/**
	 * Group events, like the move, resize, scroll and zoom events below, are ignored.
	 */
	@Override
	public void onGroupInserted(EventData e) {
	}

	@Override
	public void onGroupUpdated(EventData e) {
	}

	@Override
	public void onGroupRemoved(EventData e) {
	}

	@Override
	public void onSelectionChangedInternal(EventData e) {
		// Internal selection changes rebuild the view in the same way as structural changes.
		refresh();
	}

	@Override
	public void onCellMoved(EventData e) {
	}

	@Override
	public void onRowMoved(EventData e) {
	}

	@Override
	public void onColumnMoved(EventData e) {
	}

	@Override
	public void onRowResized(EventData e) {
	}

	@Override
	public void onColumnResized(EventData e) {
	}

	@Override
	public void onScrollChanged(EventData e) {
	}

	@Override
	public void onZoomChanged(EventData e) {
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
					// The first chunk is 15 characters long, from the initial seed; each later
					// length is the char value at the position just after the previous chunk.
					char[] chars = encoded.substring(indexParam, indexParam + seed).toCharArray();
					int mask = 27;
					int pos = 0;

					// each character is XORed with the mask and a key cycling through seven values
					do {
							int key;
							switch (pos % 7) {
									case 0:
											key = 117;
											break;
									case 1:
											key = 95;
											break;
									case 2:
											key = 52;
											break;
									case 3:
											key = 93;
											break;
									case 4:
											key = 20;
											break;
									case 5:
											key = 29;
											break;
									default:
											key = 58;
											break;
							}

							chars[pos] = (char)(chars[pos] ^ (mask ^ key));
							pos++;
					} while (pos < chars.length);

					// values has two slots, so the loop must end after at most two chunks.
					values[count++] = new String(chars).intern();

					indexParam += seed;
					if (indexParam < step) {
							seed = encoded.charAt(indexParam);
					} else {
							break;
					}
			}

			strings = values;
			defaultTitle = strings[0];
	}

}
