package unnamed;

import java.util.EventObject;

/**
 * Change of a node of a diagram.
 */
public class DiagramEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final Object node;

	public DiagramEvent(DiagramContext source, Object node) {
		super(source);
		this.node = node;
	}

	public Object getNode() {
		return node;
	}
}
