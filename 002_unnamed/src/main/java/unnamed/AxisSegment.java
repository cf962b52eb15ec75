package unnamed;

/** The segment drawn for an item of the plate views (its axis), owned by the item and placed under a parent. */
public class AxisSegment extends LineSegment {

	private final ProjectItem owner;

	public AxisSegment(ProjectItem owner, ApplicationState settings, String label, ProjectItem parent) {
		super(settings, owner != null ? owner.getProject() : null);
		this.owner = owner;
		setLabel(label);
		setParentItem(parent);
	}

	public ProjectItem getOwner() {
		return owner;
	}
}
