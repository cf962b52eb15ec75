/*
 * One-shot observer that expands the tree's first row once the model's root gains children, then
 * unregisters itself.
 */
package unnamed;

import java.util.Observable;
import java.util.Observer;

import javax.swing.JTree;
import javax.swing.SwingUtilities;

class TreeExpandObserver implements Observer {
    final NodeModel target;

    private final JTree tree;
    TreeExpandObserver(NodeModel owner, JTree processed) {
        this.target = owner;
        this.tree = processed;
    }

    @Override
    public void update(Observable observable, Object argument) {
        // Does nothing while the root is empty or row 0 is already expanded, so the observer stays
        // registered until an update actually expands the row.
        if (target.treeModel.getChildCount(target.treeModel.getRoot()) > 0) {
            if (!tree.isExpanded(0)) {
                tree.expandRow(0);
                // Revalidate and repaint are deferred to the event dispatch thread; the observer
                // then removes itself so later updates are ignored.
                SwingUtilities.invokeLater(() -> {
                    synchronized (this) {
                        tree.revalidate();
                        tree.repaint();
                    }
                });

                target.deleteObserver(this);
            }
        }
    }
}
