/*
 * A tree-table over a FileTreeModel that also keeps an ApplicationState as its data source. When
 * the tree selection lands on a Layer, it re-sends that layer as a node-added event to every
 * listener registered with the data source. The rendering flag is raised around that broadcast,
 * and the node callbacks return early while it is set. Drops count as allowed only for a Layer
 * whose file path exists on disk, and drop() rejects the event.
 */
package unnamed;

import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreeCellRenderer;

public class FileTree extends TreeTableBase
		implements DataTreeListener, Selectable, ActionListener {

	public static final String[] names;

	// decodes the packed name string
	static {
		final char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			final int mask;
			switch (i % 7) {
				case 0:
					mask = 57;
					break;
				case 1:
					mask = 57;
					break;
				case 2:
					mask = 60;
					break;
				case 3:
					mask = 24;
					break;
				case 4:
					mask = 20;
					break;
				case 5:
					mask = 56;
					break;
				default:
					mask = 27;
					break;
			}
			// Each character is XORed with a mask that cycles every 7 positions, combined with a
			// fixed constant.
			chars[i] = (char) (chars[i] ^ (77 ^ mask));
		}
		names = new String[] {new String(chars).intern()};
	}

	private ApplicationState dataSource = null;

	public ApplicationState getDataSource() {
		return dataSource;
	}

	public FileTree(final ApplicationState uiLabel, final FileTreeModel tn,
			final TreeCellRenderer cellRenderer, final int treeIndex) {
		super(tn, cellRenderer, treeIndex);
		dataSource = uiLabel;
	}

	@Override
	public boolean isDropAllowed() {
		// The base check runs first; if it refuses, that answer is returned without looking at the
		// selection.
		final boolean result = super.isDropAllowed();
		if (!result) {
			return result;
		}

		boolean dropAllowed = false;
		Exportable node = getSelectedObject();
		if (node instanceof Layer) {
			final String fullPath = ((Layer) node).getFilePath();
			// Example: a Layer with a null path, or with a path to a file that does not exist,
			// gives false, and any selection that is not a Layer also gives false.
			dropAllowed = (fullPath != null && new File(fullPath).exists());
		}
		return dropAllowed;
	}

	@Override
	public void drop(DropTargetDropEvent event) {
		event.rejectDrop();
	}

	@Override
	public void onNodeAdded(final NodeEvent act) {
		// Notifications that arrive while the rendering flag is set are ignored; valueChanged sets
		// that flag around its own broadcast.
		if (isRendering()) {
			return;
		}

	}

	@Override
	public void onNodeRemoved(final NodeEvent act) {
		if (isRendering()) {
			return;
		}
	}

	@Override
	public void onNodeChanged(final NodeEvent act) {
		if (isRendering()) {
			return;
		}
		this.repaint();
	}

	@Override
	public void valueChanged(final TreeSelectionEvent e) {
		final Exportable vl = getSelectedObject();
		if (vl instanceof Layer) {
			// The flag is raised before notifying listeners and lowered after, so callbacks that
			// check isRendering can tell the event came from this selection.
			setRendering(true);
			final NodeEvent act = new NodeEvent(vl, null);
			for (final DataTreeListener k : dataSource.getEvents().getListeners()) {
				k.onNodeAdded(act);
			}

			setRendering(false);
		}

	}

	@Override
	public void keyPressed(final KeyEvent e) {
		switch (e.getKeyCode()) {
			default:
				return;
		}
	}

	@Override
	public void keyReleased(final KeyEvent e) {

	}

	@Override
	public void keyTyped(final KeyEvent e) {

	}

	@Override
	public void actionPerformed(final ActionEvent e) {

	}

	@Override
	protected ExportedTreeNode createRowModel() {
		// Rows come from the tree model's row model, not from the base class's local one.
		return getTreeModel().getRowModel();
	}

}
