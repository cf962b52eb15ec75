package unnamed;

/** A node of a project's document tree that keeps properties: its project and parent node. */
public interface IPropertySaver {

	Project getProject();

	boolean hasParent();

	IPropertySaver getParent();
}
