/*
 * Vetoes tree expansion and collapse through an ExpandPolicy. Each event is turned into the node
 * at the end of its path when that is a CheckTreeNode, the path itself, the current mouse position
 * and the tree, and these are passed to the policy's check. A true result throws
 * ExpandVetoException. Collapsing the model's root item is refused in every case, whatever the
 * policy returns.
 */
package unnamed;

import java.awt.Point;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

class TreeExpandVetoListener implements TreeWillExpandListener {
    final NodeModel owner;

    private final JTree tree;

    private final ExpandPolicy policy;
    TreeExpandVetoListener(NodeModel owner, JTree target, ExpandPolicy observer) {
        this.owner = owner;
        this.tree = target;
        this.policy = observer;
    }

    @Override
    public void treeWillExpand(TreeExpansionEvent event)
            throws ExpandVetoException {
        if (shouldVeto(this.tree, policy, event))
            throw new ExpandVetoException(event);
    }

    private boolean shouldVeto(JTree source, ExpandPolicy tracker, TreeExpansionEvent event) {
        CheckTreeNode checkableNode = null;
        // getMousePosition returns null when the pointer is outside the tree, and the node stays
        // null when the last path component is not a CheckTreeNode, so the policy must accept both
        // nulls.
        Point position = source.getMousePosition();
        TreePath selected = event.getPath();
        Object lastComponent = selected.getLastPathComponent();
        if (lastComponent instanceof CheckTreeNode) {
            checkableNode = (CheckTreeNode) lastComponent;
        }

        return tracker.check(checkableNode, selected, position, source);
    }

    @Override
    public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
        Object component = event.getPath().getLastPathComponent();
        // The root item is never allowed to collapse, even when the policy allows it, so the root
        // stays expanded.
        if (shouldVeto(this.tree, policy, event) || component.equals(owner.treeModel.getRootItem())) {
            throw new ExpandVetoException(event);
        }
    }
}
