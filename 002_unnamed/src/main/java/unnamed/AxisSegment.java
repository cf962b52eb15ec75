package unnamed;

/** The segment drawn for an item of the plate views (its axis), owned by the item and placed under a parent. */
public class AxisSegment extends LineSegment {

	private final Item3 owner;

	public AxisSegment(Item3 owner, ApplicationState settings, String label, Item3 parent) {
		super(settings, owner != null ? owner.getProject() : null);
		this.owner = owner;
		setLabel(label);
		setParentItem(parent);
	}

	public Item3 getOwner() {
		return owner;
	}
}
