package unnamed;

/**
 * A row of a result tree standing for an object group.
 */
public class GroupNode implements Exportable {
	private final ObjectGroup group;

	public GroupNode(ObjectGroup group) {
		this.group = group;
	}

	public ObjectGroup getGroup() {
		return group;
	}
}
