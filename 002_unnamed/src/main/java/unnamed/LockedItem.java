package unnamed;

/** An item locked by a document while it is being edited there. */
public class LockedItem {

	private final ProjectDocument owner;
	private final BaseItem item;

	public LockedItem(ProjectDocument owner, BaseItem item) {
		this.owner = owner;
		this.item = item;
	}

	/** The document holding the lock, null when unknown. */
	public ProjectDocument getOwner() {
		return this.owner;
	}

	public BaseItem getItem() {
		return this.item;
	}
}
