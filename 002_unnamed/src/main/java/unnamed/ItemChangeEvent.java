package unnamed;

/** The change of one item: the item and the kind of change. */
public class ItemChangeEvent {

	private final Item3 item;
	private final ChangeType type;

	public ItemChangeEvent(Item3 item, ChangeType type) {
		this.item = item;
		this.type = type;
	}

	public Item3 getItem() {
		return this.item;
	}

	public ChangeType getType() {
		return this.type;
	}
}
