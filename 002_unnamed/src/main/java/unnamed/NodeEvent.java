package unnamed;

/** A change of a node of a data tree: the node, and the data that changed with it when known. */
public class NodeEvent {

	private final Object node;
	private final Object data;

	public NodeEvent(Object node, Object data) {
		this.node = node;
		this.data = data;
	}

	public Object getNode() {
		return this.node;
	}

	public Object getData() {
		return this.data;
	}
}
