package unnamed;

import javax.swing.tree.DefaultMutableTreeNode;

abstract class AbstractCountingNode extends DefaultMutableTreeNode implements TimedElement {

	private long total, elapsed;
	TreeController model;

	public AbstractCountingNode(TreeController model) {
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


}
