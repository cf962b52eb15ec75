package unnamed;

import java.io.File;

/** Small checks shared by the tools: files that must exist, the mode a tool works in, default field sets. */
public final class Checks {

	/** The fields of a shape that has no editor fields of its own: none beyond the common ones. */
	public static final Registry3[] BASIC_FIELD_DEFS = new Registry3[0];

	private Checks() {
	}

	/** Whether the file exists; a missing one is logged. */
	public static boolean checkExists(String path) {
		boolean exists = path != null && !path.isEmpty() && new File(path).exists();
		if (!exists) {
			Log.Logger2.warn("missing file: " + path);
		}
		return exists;
	}

	/** Whether the mode picks landmarks: a mode working without a 3D model. */
	public static boolean isLandmarkMode(Registry3 mode) {
		return mode != null && !mode.hasModel();
	}

	/** The property group stored under the name among the item's properties, null if it has none. */
	public static PropertyMap lookup(ProjectItem item, String name) {
		Object group = item.getProperties().get(name);
		return group instanceof PropertyMap ? (PropertyMap) group : null;
	}
}
