package unnamed;

/**
 * An update sent down the listeners of a node: its type, the node sending it and its named
 * values. A listener may stop it going on to the next listeners.
 */
public class UpdateContext {

	private final EditEventType type;
	private Object source;
	private PropertyMap parameters;
	private boolean propagating = true;

	public UpdateContext(EditEventType type, Object source) {
		this(type, source, null);
	}

	public UpdateContext(EditEventType type, Object source, PropertyMap parameters) {
		this.type = type;
		this.source = source;
		this.parameters = parameters;
	}

	public EditEventType getType() {
		return type;
	}

	public Object getSource() {
		return source;
	}

	public void setSource(Object source) {
		this.source = source;
	}

	/** Starts the dispatch: the update goes on to every listener until one stops it. */
	public void begin() {
		propagating = true;
	}

	public boolean isPropagating() {
		return propagating;
	}

	/** Makes the values ready to read: an update sent without values reads an empty set. */
	public void prepare() {
		if (parameters == null) {
			parameters = new PropertyMap();
		}
	}

	public PropertyMap getParameters() {
		return parameters;
	}
}
