package unnamed;

/**
 * A device or profile offered for selection; it may belong to a project.
 */
public interface Element2 {

	ProjectInfo2 getProjectInfo();

	long getGroupId();

	default boolean matches(Element2 other) {
		return other != null && (other == this || other.getGroupId() == getGroupId());
	}
}
