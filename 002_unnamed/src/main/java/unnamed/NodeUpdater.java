package unnamed;

import org.jogamp.java3d.Node;

/** Builds the scene node that shows a filter and brings an existing node up to date. */
public interface NodeUpdater<T> {

	/** The class of the nodes built. */
	Class<? extends Node> getNodeClass();

	T createGroup();

	/** Updates the node, built by createGroup, to the current state. */
	void updateGroup(T node);
}
