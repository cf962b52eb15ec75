package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/** Gives a tree table its root node; also holds the run-state word tree tables read as probe and flag. */
public interface NodeSource {

	/** The run-state word, zero unless set. */
	AtomicInteger STATE = new AtomicInteger();

	ExportedTreeNode getRootNode();

	static int probe() {
		return STATE.get();
	}

	static int flag() {
		return STATE.get();
	}
}
