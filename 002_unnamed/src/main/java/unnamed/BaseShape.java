package unnamed;

/**
 * Base of the SphereItem items: an item of a project's data, shown in the views.
 */
public abstract class BaseShape extends Item3 {

	protected BaseShape() {
	}

	protected BaseShape(Settings3 appState, Project2 project) {
		super(appState, project);
	}
}
