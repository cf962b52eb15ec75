/*
 * Base tree node that carries two running long counters, a total and an elapsed amount, exposed
 * read-only through the TimedElement getters. Package code either replaces each counter outright
 * or accumulates into it, and updateCount picks between those two for the total.
 */
package unnamed;

import javax.swing.tree.DefaultMutableTreeNode;

abstract class AbstractCountingNode extends DefaultMutableTreeNode implements TimedElement {

	private long total, elapsed;
	NodeModel model;

	public AbstractCountingNode(NodeModel model) {
		this.model = model;
	}

	@Override
	public long getElapsed() {
		return elapsed;
	}

	@Override
	public long getTotal() {
		return total;
	}

	final void setElapsed(long elapsed) {
		this.elapsed = elapsed;
	}

	final void addElapsed(long elapsed) {
		this.elapsed += elapsed;
	}

	final void setTotal(long total) {
		this.total = total;
	}

	final void addTotal(long total) {
		this.total += total;
	}

	/** Sets the total to the count, or adds the count to it. */
	final void updateCount(long count, boolean add) {
		if (add) {
			addTotal(count);
		} else {
			setTotal(count);
		}
	}


}
