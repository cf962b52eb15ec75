package unnamed;

/**
 * Base of the BillboardVertex items: an item of a project's data, shown in the views.
 */
public abstract class BaseShape2 extends Item3 {

	protected BaseShape2() {
	}

	protected BaseShape2(Settings3 appState, Project2 project) {
		super(appState, project);
	}
}
