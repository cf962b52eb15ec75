package unnamed;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

/**
 * An event of a task tree, carrying its values by name.
 */
public class TaskEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final transient Map<String, Object> properties;

	public TaskEvent(Object source, Map<String, Object> properties) {
		super(source);
		this.properties = properties != null ? properties : new HashMap<>();
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public Map<String, Object> getContext() {
		return properties;
	}
}
