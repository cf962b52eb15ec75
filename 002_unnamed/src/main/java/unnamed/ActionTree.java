/*
 * A tree-table view that, among its node callbacks, reacts only to selection, by repainting, and
 * exposes the selected object when it is a SceneNode. Its rows come from the base class's local
 * row model, and its key callbacks do nothing.
 */
package unnamed;

import java.awt.event.KeyEvent;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreeCellRenderer;

public class ActionTree extends TreeTableBase implements NodeListener, Selectable {

	public static final String[] names;

	// decodes the packed name string
	static {
		final char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			final int mask;
			switch (i % 7) {
				case 0:
					mask = 1;
					break;
				case 1:
					mask = 17;
					break;
				case 2:
					mask = 31;
					break;
				case 3:
					mask = 87;
					break;
				case 4:
					mask = 15;
					break;
				case 5:
					mask = 79;
					break;
				default:
					mask = 74;
					break;
			}
			// Each character is XORed with a mask that cycles every 7 positions, combined with a
			// fixed constant; the result is interned as the only entry of names.
			chars[i] = (char) (chars[i] ^ (93 ^ mask));
		}
		names = new String[] {new String(chars).intern()};
	}

	public ActionTree(final FileTreeModel uiLabel, final TreeCellRenderer cellRenderer, final int treeIndex) {
		super(uiLabel, cellRenderer, treeIndex);
	}

	@Override
	public void onOpen(final ValueTriple viewData) {

	}

	@Override
	public void onSelect(final ValueTriple viewData) {
		// The repaint is skipped while the base class reports a render in progress, so a selection
		// notification raised during rendering does not start another paint.
		if (isRendering()) {

			return;
		}
		repaint();
	}

	@Override
	public void onRefresh(final ValueTriple viewData) {

	}

	@Override
	public void valueChanged(final TreeSelectionEvent e) {
	}

	public SceneNode getSelectedNode() {
		// Returns null when nothing is selected and for any selection that is not a SceneNode.
		if (getSelectedObject() instanceof SceneNode node) {
			return node;
		}
		return null;
	}

	@Override
	public void keyPressed(final KeyEvent e) {
		// Every key code falls to default and returns, so no key is handled.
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
	protected ExportedTreeNode createRowModel() {
		return getLocalRowModel();
	}

}
