package unnamed;

/** An item added to, changed in or removed from a container. */
public class ItemEvent {

	private final Object item;

	public ItemEvent(Object item) {
		this.item = item;
	}

	public Object getItem() {
		return this.item;
	}
}
