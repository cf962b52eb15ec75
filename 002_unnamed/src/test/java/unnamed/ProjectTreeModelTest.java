package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** ProjectTreeModel: node count of the tree, the one selected node beside the root item, and the totals of both. */
class ProjectTreeModelTest {

	@Test
	void countsNodesAndReplacesSelectedNode() {
		NodeModel model = null; // its DisplayOptions need the hidden strings; the tree works without it
		ProjectTreeModel tree = new ProjectTreeModel(model);
		// hidden root + root item
		assertEquals(2, tree.getNodeCount());
		tree.addNode(new FileGroupNode("a"));
		tree.addNode(new FileGroupNode("b"));
		assertEquals(4, tree.getNodeCount());
		tree.getRootItem().setTotal(5);
		assertFalse(tree.hasSelectedNode());
		assertEquals(5, tree.getTotalSize());

		StatusNode first = new StatusNode(model);
		first.setTotal(3);
		tree.setSelectedNode(first);
		assertEquals(5, tree.getNodeCount());
		assertSame(first, tree.getRoot().getChildAt(1));
		assertEquals(8, tree.getTotalSize());

		// a second selection replaces the first in the same place
		StatusNode second = new StatusNode(model);
		second.setTotal(10);
		tree.setSelectedNode(second);
		assertEquals(5, tree.getNodeCount());
		assertSame(second, tree.getRoot().getChildAt(1));
		assertNull(first.getParent());
		assertEquals(15, tree.getTotalSize());
	}
}
