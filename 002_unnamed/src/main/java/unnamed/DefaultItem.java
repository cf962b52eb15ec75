/*
 * Holds one profile entry whose project, parent, origin, name and description are fixed in the
 * constructor; only its group id is read from elsewhere, from the parent.
 */
package unnamed;

/**
 * The built-in profile entry, not tied to a project unless one is given.
 */
public class DefaultItem implements Element2 {

	private final ProjectInfo2 projectInfo;
	private final Element2 parent;
	private final ItemOrigin origin;
	private final String name;
	private final String description;

	public DefaultItem(ProjectInfo2 projectInfo, Element2 parent, ItemOrigin origin, String name, String description) {
		this.projectInfo = projectInfo;
		this.parent = parent;
		this.origin = origin;
		this.name = name;
		this.description = description;
	}

	@Override
	public ProjectInfo2 getProjectInfo() {
		return projectInfo;
	}

	@Override
	public long getGroupId() {
		// Read from the parent on each call, so it follows the parent's current value; an entry
		// without a parent gets 0.
		return parent != null ? parent.getGroupId() : 0L;
	}

	public Element2 getParent() {
		return parent;
	}

	public ItemOrigin getOrigin() {
		return origin;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return name;
	}
}
