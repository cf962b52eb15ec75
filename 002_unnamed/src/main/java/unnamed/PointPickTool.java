package unnamed;

import java.util.List;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

/**
 * Picks two points and yields the direction from the first to the second (as 001
 * util.sequential.RvTwoPointSelector).
 */
public class PointPickTool extends AsyncToolAction {

	@Override
	protected List<ClassListConfig> createItems() {
		return CollectionUtil.listOf(
				new ClassListConfig(PickResult.class, new LocalizedMessage("Sequential.ttc.selectPoint"), null),
				new ClassListConfig(PickResult.class, new LocalizedMessage("Sequential.ttc.selectPoint2"), null));
	}

	@Override
	public LocalizedMessage getTitle() {
		return new LocalizedMessage("ContextualMenuManager.createLineTwoPoints");
	}

	@Override
	public String getDescription() {
		return "icons/toolbar/sequential/2points.png";
	}

	/** The second point may not be the first one again. */
	@Override
	public boolean isAcceptable(Object object) {
		if (!super.isAcceptable(object))
			return false;
		if (index == 1 && pointAt(0).equals(((PickResult) object).getPoint())) {
			Log.logger.error("Cannot select 2nd point because it's identical to the first!");
			return false;
		}
		return true;
	}

	@Override
	public Object compute() {
		return new Vector3d(GeometryUtil.directionBetween(pointAt(0), pointAt(1)));
	}

	/** The direction is handed to the caller only: nothing is selected or added. */
	@Override
	protected ToolStatus resolve(Object result) {
		return ToolStatus.SILENT;
	}

	/** The point picked at {@code i} (0 or 1), which must already be picked. */
	public Point3d pointAt(int i) {
		return ((PickResult) history.get(i)).getPoint();
	}
}
