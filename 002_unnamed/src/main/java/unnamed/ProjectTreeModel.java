/*
 * A Swing tree model whose hidden DefaultMutableTreeNode root holds a StatusNode at index 0 and,
 * once one is set, a selected TimedElement at index 1. Totals and counts add the selected node's
 * figures to the status node's. Changed nodes go through addChanged into flushChanges, which
 * recounts the owner's active items and then fires change events, first for all nodes together and
 * then grouped by parent. nodeChanged reposts itself to the event dispatch thread when called from
 * any other thread.
 */
package unnamed;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

final class ProjectTreeModel extends DefaultTreeModel {

	private StatusNode rootItem;
	private TimedElement selectedNode;
	/**
	 * The host instance of this model
	 */
	final NodeModel owner;

	final boolean hasSelectedNode() {
		return selectedNode != null;
	}

	public ProjectTreeModel(final NodeModel parent) {
		super(new DefaultMutableTreeNode());
		owner = parent;
		rootItem = new StatusNode(parent);
		// Inserting at index 0 keeps the status node first, which the index 1 used by
		// setSelectedNode depends on.
		insertNodeInto(rootItem, getRoot(), 0);
	}

	@Override
	public DefaultMutableTreeNode getRoot() {
		return (DefaultMutableTreeNode) super.getRoot();
	}

	public StatusNode getRootItem() {
		return rootItem;
	}

	@Override
	public void nodeChanged(final TreeNode node) {

		// Calls from other threads are deferred to the event dispatch thread, where Swing expects
		// model events to be fired.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> {
				ProjectTreeModel.super.nodeChanged(node);
			});
			return;
		}
		super.nodeChanged(node);

	}

	public TimedElement getSelectedNode() {
		return selectedNode;
	}

	public long getTotalSize() {
		if (hasSelectedNode()) {
			return selectedNode.getTotal() + rootItem.getTotal();
		} else {
			return rootItem.getTotal();
		}
	}

	public long getTotalCount() {
		if (hasSelectedNode()) {
			return selectedNode.getTotalCount() + rootItem.getTotalCount();
		} else {
			return rootItem.getTotalCount();
		}
	}

	public int getNodeCount() {
		return countNodes(getRoot());
	}

	private int countNodes(final Object root) {
		// Counts the node itself plus all descendants, so with only the status node under the
		// hidden root getNodeCount returns 2.
		int v = 1;
		for (int i = 0, len = getChildCount(root); i < len; i++) {
			v += countNodes(getChild(root, i));
		}
		return v;
	}

	public synchronized void addNode(final FileGroupNode node) {
		insertNodeInto(node, getRootItem(), getRootItem().getChildCount());
	}

	public synchronized void setSelectedNode(final TimedElement cacheData) {
		if (hasSelectedNode()) {
			// The previous selection is removed first, so the root holds one selected entry at
			// index 1.
			removeNodeFromParent(selectedNode);
			selectedNode = cacheData;
			insertNodeInto(selectedNode, getRoot(), 1);
		} else {
			selectedNode = cacheData;
			insertNodeInto(selectedNode, getRoot(), 1);
		}
	}

	private void applyToNodes(final DisplayOptions uiSettings, final boolean flat) {
		if (hasSelectedNode()) {
			getSelectedNode().accept(uiSettings, flat);
		}
		// The status node is always visited with flat set to true, whatever flat was passed.
		getRootItem().accept(uiSettings, true);
	}

	Set<TimedElement> pendingChanges = null;

	public void addChanged(final TimedElement cd) {

		// Locks on the tree's root object. A change that arrives while no set exists is flushed at
		// once; changes added after that stay in the set until flushChanges runs again.
		synchronized (root) {
			if (pendingChanges == null) {
				pendingChanges = new HashSet<>(100);
				pendingChanges.add(cd);
				flushChanges();
			} else {
				pendingChanges.add(cd);
			}
		}
	}

	void flushChanges() {
		// Taking the set and nulling the field lets the next addChanged start a new batch.
		final Set<TimedElement> toChange = pendingChanges;
		pendingChanges = null;
		owner.activeCount = 0;
		for (int i = 0, len = owner.items.size(); i < len; i++) {
			if (owner.items.get(i).isActive()) {
				owner.activeCount++;
			}
		}
		// One change event covers all pending nodes, with null path and indices.
		fireTreeNodesChanged(this, null, null, toChange.toArray());

		Map<Optional<Object>, List<TimedElement>> map = toChange.stream()
				.collect(Collectors.groupingBy(cd -> Optional.ofNullable(cd.getParent())));

		map.forEach((parent, cds) -> {
			parent.ifPresent((p) -> {

			});

			if (parent.isPresent()) {
				int[] idxs = new int[cds.size()];

				for (int i = 0; i < idxs.length; i++) {
					// Each child's index under its parent is looked up so nodesChanged can name
					// them; nodes without a parent get one nodeChanged call each.
					idxs[i] = ((TreeNode) parent.get()).getIndex(cds.get(i));
				}

				super.nodesChanged((TreeNode) parent.get(), idxs);

			} else {
				cds.forEach(x -> super.nodeChanged(x));
			}

		});
	}

}
