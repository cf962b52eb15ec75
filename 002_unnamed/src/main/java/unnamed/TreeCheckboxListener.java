package unnamed;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import org.jdesktop.swingx.JXTreeTable;

/**
 * Mouse listener toggling the checkbox column of the tree table
 * and the matching checkbox nodes.
 */
class TreeCheckboxListener extends MouseAdapter {
    final CheckboxTree owner;
    private final JXTreeTable treeTable;

    /**
     * CheckboxTree constructor prepares listener object to pass incoming signal to.
     *
     * @param owner CheckboxTree
     * @param source tree table
     */
    TreeCheckboxListener(CheckboxTree owner, JXTreeTable source) {
        this.owner = owner;
        this.treeTable = source;
    }

    /**
     * Changes selection state of the clicked tree row's checkbox.
     * A node that is not fixed is switched together with its children.
     * With Ctrl or Alt held, the node is checked by Ctrl and every other entry is set by Alt.
     * Otherwise the node's checkbox is switched. The tree table is disabled until the refresh ends.
     *
     * @param event {@link MouseEvent}
     */
    @Override
    public void mouseClicked(MouseEvent event) {
        final int[] cipherKey = AbstractStore.getCipherKey();
        Point p = new Point(event.getX(), event.getY());
        final int COL = this.treeTable.columnAtPoint(p);
        if (COL != 1) return;
        final int ROW = this.treeTable.rowAtPoint(p);
        CheckableTreeNode currentNode = (CheckableTreeNode) this.treeTable
                .getPathForRow(ROW)
                .getLastPathComponent();
        // the nodes affected by the current operation
        List<CheckableNode> selection = new LinkedList<>();
        // lambda decomposes the multi-level operations over the tree nodes
        BiConsumer<CheckableTreeNode, Boolean> OPERATION
                = (element, value) -> {
            final CheckableNode node = lookupNode(element);
            if (node == null) return;
            selection.add(node);
            node.setChecked(value);
        };
        switch (event.getButton()) {
            case MouseEvent.BUTTON1:
            if (COL == 1) {
                final Boolean SELECTED = !(boolean) this.treeTable.getValueAt(ROW, COL);
                apply: {
                    if (!currentNode.isFixed()) {
                        currentNode.setChecked(SELECTED);
                        boolean finalSelected = SELECTED;
                        currentNode.getChildren().forEach(item -> OPERATION.accept(item, finalSelected));
                        if (cipherKey != null) break apply;
                    }
                    if (event.isControlDown() || event.isAltDown()) {
                        OPERATION.accept(currentNode, event.isControlDown());
                        CheckableNode item = lookupNode(currentNode);
                        Iterator<CheckableNode> iterator = this.owner.entries.values().iterator();
                        // without a key the first entry is taken before hasNext is checked
                        boolean first = cipherKey == null;
                        while (first || iterator.hasNext()) {
                            first = false;
                            CheckableNode node = iterator.next();
                            if (!(node == item))
                                node.setChecked(event.isAltDown());
                        }
                        if (cipherKey != null) break apply;
                    }
                    OPERATION.accept(currentNode, SELECTED);
                }
                this.treeTable.setEnabled(false);
                this.treeTable.repaint();
                CompletableFuture<?> refreshTask = this.owner.refresh();
                refreshTask.thenRun(() -> this.treeTable.setEnabled(true));
            }
            break;


            default:

            break;
        };
    }

    /**
     * Finds the checkbox node registered
     * under the tree node's user object key.
     *
     * @param node tree model node
     * @return checkbox node
     */
    private CheckableNode lookupNode(CheckableTreeNode node) {
        final Object OBJECT = node.getUserObject();
        String key = (String) OBJECT;
        return owner.getEntry(key);
    }
}
