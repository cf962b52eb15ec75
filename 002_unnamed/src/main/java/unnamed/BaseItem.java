package unnamed;

import java.nio.file.Path;

import app.project.RvProject;
import pov.RvLocator;
import rv3D.NotNull;
import rv3D.Nullable;

/**
 * A station of a project (its panoramic image, depth data and pose): the locator of pov.RvLocator.
 */
public class BaseItem extends RvLocator {

	public BaseItem() {
	}

	public BaseItem(@NotNull String name) {
		super(name);
	}

	public BaseItem(@Nullable Path file) {
		super(file);
	}

	public BaseItem(@Nullable Path file, @Nullable RvProject project, boolean load) {
		super(file, project, load);
	}

	public BaseItem(RvLocator source) {
		super(source);
	}
}
