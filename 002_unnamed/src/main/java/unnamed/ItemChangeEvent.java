package unnamed;

/** The change of one item: the item and the kind of change. */
public class ItemChangeEvent {

	private final ProjectItem item;
	private final ChangeType type;

	public ItemChangeEvent(ProjectItem item, ChangeType type) {
		this.item = item;
		this.type = type;
	}

	public ProjectItem getItem() {
		return this.item;
	}

	public ChangeType getType() {
		return this.type;
	}
}
