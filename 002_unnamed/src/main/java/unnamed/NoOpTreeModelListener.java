/*
 * Tree model listener whose four callbacks are all empty, so registering it receives model events
 * without reacting to them.
 */
package unnamed;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

class NoOpTreeModelListener implements TreeModelListener {
    /**
     * The owning NodeModel; none of the callbacks read it.
     */
    final NodeModel source;

    NoOpTreeModelListener(NodeModel owner) {
        this.source = owner;
    }

    @Override
    public void treeNodesInserted(TreeModelEvent event) {
    }

    @Override
    public void treeNodesChanged(TreeModelEvent event) {
    }

    @Override
    public void treeStructureChanged(TreeModelEvent event) {
    }

    @Override
    public void treeNodesRemoved(TreeModelEvent event) {
    }
}
