package unnamed;

import app.appstate.RvAppState;
import app.deitem.RvDEItemGroup;
import rv3D.Nullable;

/**
 * A group of items of a document tree (a folder of a loaded archive): the group of app.deitem.RvDEItemGroup.
 */
public class Cache extends RvDEItemGroup {

	/** Loop switches of the item loops; set once, never empty. */
	private static final int[] FLAGS = new int[2];

	public Cache(@Nullable RvAppState appState) {
		super(appState);
	}

	public static int[] flags() {
		return FLAGS;
	}
}
