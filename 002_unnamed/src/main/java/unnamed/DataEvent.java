/*
 * Pairs an event source with a map of named values, handed to a DataListener.
 */
package unnamed;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

/**
 * Event carrying keyed data to a {@link DataListener}.
 */
public class DataEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final Map<String, Object> data;

	public DataEvent(Object source, Map<String, Object> data) {
		super(source);
		// A null map becomes an empty one, so getData never returns null.
		this.data = data != null ? data : new HashMap<>();
	}

	public Map<String, Object> getData() {
		return data;
	}
}
