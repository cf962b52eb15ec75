package unnamed;

import object.obj3d.volumes.RvSphereItem;
import app.appstate.RvAppState;
import io.project.IRvProject;

/**
 * A ball-shaped region of a project, the one around a point within a radius that radius queries
 * of a store keep the items of (see AbstractStore#queryNear): the sphere item of 001.
 */
public class RadiusRegion extends RvSphereItem {

	public RadiusRegion(RvAppState appState, Project2 project) {
		super(appState, project);
	}

	/** Ends the set-up of the region once its centre and radius are set. */
	public void update() {
		doneCreating_DUM();
	}

	/** The project the region's shape is expressed in. */
	public IRvProject getShape() {
		return getRelatedProject();
	}
}
