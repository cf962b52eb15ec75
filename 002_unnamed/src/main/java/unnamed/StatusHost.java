package unnamed;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;
import util.geom.RvCartesianSystem;

/**
 * Background job of a {@link PatternDetector} cutting the selection into slices along two
 * perpendicular directions, finding the circles of each slice and turning them into groups.
 */
class StatusHost extends Task {

	private final PatternDetector detector;

	StatusHost(PatternDetector detector, CellPanel panel) {
		super(panel);
		this.detector = detector;
	}

	@Override
	public Integer doInBackground() {
		super.doInBackground();
		Cache group = ToolbarHost.begin(this, detector);

		/*
		 * Search frames: U along the normal of the center frame, the normal of the first along
		 * its X axis, of the second along its Y axis
		 */
		AxisFrame center = detector.centerPose;
		Point3d orig = center.getOrigin();
		Vector3d u = center.axisZ_double();
		Vector3d v = center.axisY_double();
		v.negate();
		AxisFrame[] frames = {
				new AxisFrame(new RvCartesianSystem(orig, u, v, true, true)),
				new AxisFrame(new RvCartesianSystem(orig, u, center.axisX_double(), true, true)) };

		double w = detector.sizeX / 2;
		double h = detector.sizeY / 2;
		SceneBox[] bounds = {
				new SceneBox(detector.minDistance, -h, -w, detector.maxDistance, h, w),
				new SceneBox(detector.minDistance, -w, -h, detector.maxDistance, w, h) };
		Slot[] axes = { Slot.U, Slot.V };

		Map<TileNode, TileNode> loaded = new HashMap<TileNode, TileNode>();
		double step = PatternDetector.DEFAULT_BARRE_SPACING;

		int total = 0;
		for (SceneBox b : bounds) {
			total += (int) Math.ceil(b.lengthZ() / step) + 1;
		}

		int done = 0;

		for (int i = 0; i < frames.length; i++) {
			/*
			 * The previous slice's result, restarted for each direction
			 */
			ItemTable[] previous = null;
			String axis = axes[i].name();
			Path dir = detector.workDir != null ? detector.workDir.resolve(axis) : null;
			FileUtil.ensureExists(dir);
			FileUtil.clear(dir, false);

			int count = (int) Math.ceil(bounds[i].lengthZ() / step) + 1;
			ItemTable[] second = new ItemTable[count];

			for (int n = 0; n < count; n++) {
				done++;
				setProgress((int) Math.min(100.0 * done / total, 100));

				previous = detector.detectSegment(frames[i], bounds[i].zmin() + n * step, axis,
						bounds[i], PatternDetector.presetPoints, previous, dir, group, loaded);
				if (previous != null) {
					second[n] = previous[1];
				}
			}

			/*
			 * Only the second side takes the slice results
			 */
			detector.getSide(PatternDetector.SIDE_SECOND).setSamples(second, axes[i], step, true);
		}

		ToolbarHost.addOverlays(detector, group);

		if (!CollectionUtil.isEmptyMap(loaded)) {
			TileNode.releaseAll(loaded);
		}

		CellPanel.end(getPanel());
		return null;
	}
}
