package unnamed;

/**
 * A solid made of items: an item (ProjectItem) of its own. Whether it is valid (its parts describe a closed shape)
 * is asked through isValid, which the groups whose parts may not close override.
 */
public abstract class ItemGroup3 extends ProjectItem {

	protected ItemGroup3() {
	}

	protected ItemGroup3(ApplicationState settings, Project2 project) {
		super(settings, project);
	}
}
