package unnamed;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** A change of the selected items: what changed and the items selected now. */
public class SelectionEvent {

	private final SelectionEventType type;
	private final Set<?> items;

	public SelectionEvent(SelectionEventType type, Set<?> items) {
		this.type = type;
		this.items = items != null ? Collections.unmodifiableSet(new LinkedHashSet<>(items)) : Collections.emptySet();
	}

	public SelectionEventType getType() {
		return this.type;
	}

	public Set<?> getItems() {
		return this.items;
	}
}
