package unnamed;

import bibliothek.util.Path;

/**
 * A dockable showing a 3D scene of the window; the tool bar's dock toggle shows and hides the main one.
 */
public abstract class SceneDockable extends AbstractDockable {

	protected SceneDockable(WindowController owner, Path path) {
		super(owner, path);
	}
}
