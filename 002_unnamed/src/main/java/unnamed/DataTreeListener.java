package unnamed;

/** Follows the nodes of a data tree and the selection among them; each change is ignored unless overridden. */
public interface DataTreeListener {

	/** A node changed in a way the event alone tells. */
	default void onEvent(NodeEvent event) {
		onNodeChanged(event);
	}

	default void onNodeAdded(NodeEvent event) {
	}

	default void onNodeRemoved(NodeEvent event) {
	}

	default void onNodeChanged(NodeEvent event) {
	}

	default void onSelectionAdded(NodeEvent event) {
	}

	default void onSelectionRemoved(NodeEvent event) {
	}

	default void onSelectionCleared(NodeEvent event) {
	}
}
