package unnamed;

/** A solid made of items, valid once its parts describe a closed shape: an item (Item3) of its own. */
public abstract class ItemGroup3 extends Item3 {

	protected ItemGroup3() {
	}

	protected ItemGroup3(Settings3 settings, Project2 project) {
		super(settings, project);
	}

	@Override
	public abstract boolean isValid();
}
