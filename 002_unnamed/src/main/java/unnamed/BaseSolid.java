package unnamed;

/**
 * Base of the LatheSolid items: an item of a project's data, shown in the views.
 */
public abstract class BaseSolid extends Item3 {

	protected BaseSolid() {
	}

	protected BaseSolid(Settings3 appState, Project2 project) {
		super(appState, project);
	}
}
