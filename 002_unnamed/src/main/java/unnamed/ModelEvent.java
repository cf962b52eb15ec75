package unnamed;

/** A change of a node of the document model: the node, and the content it shows. */
public class ModelEvent {

	private final Object node;
	private final Object content;

	public ModelEvent(Object node, Object content) {
		this.node = node;
		this.content = content;
	}

	public Object getNode() {
		return this.node;
	}

	public Object getContent() {
		return this.content;
	}
}
