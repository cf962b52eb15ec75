package unnamed;

import java.util.Date;

import app.appstate.RvAppState;
import app.project.RvProject;
import object.obj3d.volumes.RvGenericBoxItem;
import util.gen.RvBoundingBox;
import util.geom.RvCartesianSystem;

/**
 * A box placed in a local frame: the box item of object.obj3d.volumes.RvGenericBoxItem, made by the
 * factories the shape tools use.
 */
public class BoxShape extends RvGenericBoxItem {

	public BoxShape(RvAppState appState, RvProject project) {
		super(appState, project);
	}

	/** Sets the box to span [uMin, uMax] x [vMin, vMax] x [nMin, nMax] in {@code frame}. */
	public void setExtents(RvCartesianSystem frame, double uMin, double vMin, double nMin, double uMax, double vMax,
			double nMax) {
		setFromBaseCartesianPlaneXY_DUM(frame, uMin, vMin, nMin, uMax, vMax, nMax);
	}

	/** A box spanning the given extents of {@code frame}, named and optionally added to the project's data. */
	public static BoxShape create(RvCartesianSystem frame, RvProject project, double uMin, double vMin, double nMin,
			double uMax, double vMax, double nMax, String name, float transparency, boolean introduce,
			boolean informWorld, boolean draw3D, boolean drawPov, boolean drawMap) {
		RvAppState appState = RvAppState.getCurrent();
		BoxShape box = new BoxShape(appState, project);
		box.setExtents(frame, uMin, vMin, nMin, uMax, vMax, nMax);
		box.setDateCreation(new Date());
		box.name(name, false);
		box.doneCreating_DUM();
		if (appState != null) {
			box.setCreatorName(appState.userName());
		}
		box.setTransparency(transparency, false);
		if (introduce && project != null && project.getDE() != null) {
			box.introduceToDE(project.getDE().getActiveGroup(true), null, draw3D, drawPov, drawMap, informWorld);
		}
		return box;
	}

	public static BoxShape createFromExtents(RvCartesianSystem frame, RvProject project, double uMin, double vMin,
			double nMin, double uMax, double vMax, double nMax) {
		return create(frame, project, uMin, vMin, nMin, uMax, vMax, nMax, "", -1.0f, false, false, false, false, false);
	}

	/** A box centred on the origin of {@code frame}, with the given half lengths. */
	public static BoxShape createWithName(RvCartesianSystem frame, RvProject project, double halfU, double halfV,
			double halfN, String name, float transparency, boolean introduce, boolean informWorld, boolean draw3D,
			boolean drawPov, boolean drawMap) {
		return create(frame, project, -halfU, -halfV, -halfN, halfU, halfV, halfN, name, transparency, introduce,
				informWorld, draw3D, drawPov, drawMap);
	}

	/** The axis-aligned box of {@code bounds}, none for invalid bounds. */
	public static BoxShape createFromBounds(RvBoundingBox bounds, RvProject project) {
		if (!RvBoundingBox.isValid(bounds)) {
			return null;
		}
		RvCartesianSystem frame = new RvCartesianSystem();
		frame.setOrigin(bounds.center());
		return createWithName(frame, project, 0.5 * bounds.lengthX(), 0.5 * bounds.lengthY(), 0.5 * bounds.lengthZ(), "",
				-1.0f, false, false, false, false, false);
	}

	/** The box as a solid points are measured against (in the project's system). */
	public Shape asShape() {
		return new Shape() {
			@Override
			public boolean contains(double x, double y, double z) {
				return contains_raw(x, y, z);
			}

			@Override
			public double exactDistance(double x, double y, double z) {
				return Math.abs(distanceToSigned_raw(x, y, z));
			}
		};
	}
}
