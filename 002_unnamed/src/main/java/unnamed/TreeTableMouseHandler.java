/*
 * Handles mouse presses on a tree table of RootItem nodes. First it unchecks every row except the
 * selected one. On a left press in column 1, it toggles a Page's link to the clip as a task run by
 * the dialog, or shows a message for a ChartTask. A right press opens a context menu at the
 * pointer. Row and column come from the table's selection, not from where the pointer is.
 */
package unnamed;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JOptionPane;

import org.jdesktop.swingx.JXTreeTable;

class TreeTableMouseHandler implements MouseListener {

	private final JXTreeTable treeTable;
	private final Clip treeState;
	private final ControllerBase treeView;
	private final Page treeOwner;
	private final TreeTableDialog parentWindow;

	TreeTableMouseHandler(JXTreeTable treeTable, Clip treeState, ControllerBase treeView, Page treeOwner, 
			TreeTableDialog parentWindow) {
		this.treeTable = treeTable;
		this.treeState = treeState;
		this.treeView = treeView;
		this.treeOwner = treeOwner;
		this.parentWindow = parentWindow;
	}
	
	@Override
	public void mouseReleased(MouseEvent e) {
		
	}

	@Override
    public void mousePressed(MouseEvent e) {
    	// The press position is captured up front for the context menu, which appears at those raw
    	// coordinates.
    	tuples.Points.Point2i pt = new tuples.Points.Point2i(e.getX(), e.getY());
		int row = treeTable.getSelectedRow();
		int col = treeTable.getSelectedColumn();
		boolean flag = ClipRef.isEnabledA();
		
		// with the flag set, the first pass runs before the bound check
		boolean skipFirstCheck = flag;
    	for (int i = 0; skipFirstCheck || i < treeTable.getRowCount(); i++) {
    		skipFirstCheck = false;
    		// Clearing every other row leaves at most one row checked.
    		if (i != row) {
    			javax.swing.tree.TreePath path = treeTable.getPathForRow(i);
    			CheckableTreeNode node = (CheckableTreeNode) path.getLastPathComponent();
    			node.setChecked(false);    			
    		}
    	}
    	
		javax.swing.tree.TreePath path = treeTable.getPathForRow(row);
		CheckableTreeNode node = (CheckableTreeNode) path.getLastPathComponent();
		RootItem state = (RootItem) node.getUserObject();
		if (state == null)
			return;

		switch (e.getButton()) {
			case MouseEvent.BUTTON1: {
				int colIndex = col;
				if (colIndex != 1)
					return;
				if (state instanceof Page) {
					// The cell's value is read before the toggle. true means the page was checked,
					// so the task will commit and detach instead of attaching.
					boolean state2 = ((Boolean) treeTable.getValueAt(row, col)).booleanValue();
					node.setChecked(!state2);
					final Clip aClip = this.treeState;
					final ControllerBase view = this.treeView;
					final Boolean aState = state2;
					final Page owner = this.treeOwner;
					final RootItem item = state;
					// When the page was unchecked, it applies the item as a change and attaches
					// it. When it was checked, it commits and detaches. Afterwards it refreshes
					// the view, detaches and reselects the owner if there is one, and selects the
					// page last so that it ends up selected.
					Runnable aRun = () -> {
						boolean keepAttached = ClipRef.isEnabledZ();
						if (!aState) {
								aClip.apply((ItemChange) item);
								item.attach(aClip);
							if (!keepAttached) {
								aClip.commit();
								item.detach(aClip);
							}
						}
						else {
							aClip.commit();
							item.detach(aClip);
						}
						view.update(aClip);

						if (owner != null) {
							owner.detach(aClip);
							view.select(owner);
						}
					
						view.select((Page) item);
					};
					// The checkbox flips at once, but the clip changes run later through the
					// dialog's execute.
					this.parentWindow.execute(aRun);
					
					if (!flag)
						return;
				}
				if (state instanceof ChartTask) {
					JOptionPane alert = new JOptionPane();
					// Slot 1 is passed as the message and slot 0 as the title.
					JOptionPane.showMessageDialog(this.parentWindow, 
						TreeTableMouseHandler.lookupStrings[1], TreeTableMouseHandler.lookupStrings[0], JOptionPane.INFORMATION_MESSAGE);
					
					if (flag)
						break;
				}
				return;
			}
			// Only the right button falls through to the context menu. Any other button returns
			// without further action.
			case MouseEvent.BUTTON3:
				break;
			default:
				return;
		}

		PointerContext menu = new PointerContext(e.getComponent(), state,
				pt.x, pt.y);
		menu.show();
	}

	@Override
    public void mouseExited(MouseEvent e) {
    }

	@Override
    public void mouseEntered(MouseEvent e) {
    }
	
	@Override
	public void mouseClicked(MouseEvent e) {
		
	}

    /**
     * Two strings, used as the message and title of the information dialog.
     */
    private static final String[] lookupStrings;
    static {
    	String[] strings = new String[2];
    	// each chunk is followed by the length of the next one
        String packed = "";
        int index = 0;
        // The first chunk is 11 characters. Each character is XORed with base key 5 combined with
        // a mask chosen by its position modulo 7.
        int len = 11;
        int pos = -1;
    	while (true) {
    		pos++;
    		char[] encoded = packed.substring(pos, pos + len).toCharArray();
    		int j = 0;
    		do {
    			int key = 5;
    			switch (j % 7) {
    				case 0:
    					key ^= 77;
    					break;
    				case 1:
    					key ^= 123;
    					break;
				case 2:
					key ^= 104;
					break;
				case 3:
					key ^= 121;
					break;
				case 4:
					key ^= 58;
					break;
				case 5:
					key ^= 40;
					break;
				default:
					key ^= 126;
					break;
    			}
    			encoded[j] = (char) (encoded[j] ^ key);
    			j++;
    		} while (j < encoded.length);
    		strings[index++] = new String(encoded).intern();
    		pos += len;
    		if (pos >= packed.length())
    			break;
    		len = packed.charAt(pos);
    	}
    	lookupStrings = strings;
    }
}
