package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An event carrying named values; the typed getters return the carried value of that type.
 */
public class WorkspaceEvent {

	private final Map<String, Object> values = new LinkedHashMap<>();
	private boolean consumed;

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public Object get(String key) {
		return values.get(key);
	}

	private <T> T find(Class<T> type) {
		for (Object v : values.values()) {
			if (type.isInstance(v)) {
				return type.cast(v);
			}
		}
		return null;
	}

	public ProjectItem getItem() {
		return find(ProjectItem.class);
	}

	public ChangeType getType() {
		return find(ChangeType.class);
	}

	public WorkspaceChange getKind() {
		return find(WorkspaceChange.class);
	}

	public ExecutionContext getTarget() {
		return find(ExecutionContext.class);
	}

	public void consume() {
		consumed = true;
	}

	public boolean isConsumed() {
		return consumed;
	}

	private boolean completed;

	/** Whether the views already took the change in full and need not rebuild; false unless set. */
	public boolean isCompleted() {
		return completed;
	}

}
