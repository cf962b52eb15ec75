package unnamed;

import tuples.Matrices.Mat4d;

/**
 * A named section of an item definition that builds an item from its properties,
 * placed by its transform in its group.
 */
public abstract class Effect {

	protected final String name;
	public XmlProperties properties = new XmlProperties();
	public Mat4d transform = new Mat4d();
	public String group;

	protected Effect(String name) {
		this.name = name;
		this.transform.setIdentity();
	}

	public String getName() {
		return name;
	}

	/**
	 * The item this section describes, built for the project.
	 */
	public ProjectItem createItem(boolean xmlTrace, ApplicationState settings, Project2 project, boolean interactive, boolean register) {
		return build(xmlTrace, settings, project, interactive, register);
	}

	/**
	 * Builds the item this section describes.
	 */
	protected abstract ProjectItem build(boolean xmlTrace, ApplicationState settings, Project2 project, boolean interactive, boolean register);
}
