package unnamed;

import tuples.Points.Point3d;

/** Point clouds made from the items of a project (001 RvSegmentationItemHelper). */
public final class PlanExporter {

	private PlanExporter() {
	}

	/**
	 * A point cloud node over the box of the item grown by the margin on every side (001
	 * createEmbeddingSegmentationItem); null without an item or a valid box.
	 */
	public static PointCloudNode createAnnotation(ProjectItem item, double margin) {
		if (item == null) {
			return null;
		}
		SceneBox bounds = item.getBounds();
		if (!SceneBox.isValid(bounds)) {
			return null;
		}
		bounds.grow(margin);
		Point3d min = bounds.getMin(), max = bounds.getMax();
		BoxItem box = new BoxItem(item.settings, item.getProject());
		box.setFrameExtents(new AxisFrame(), min.x, min.y, min.z, max.x, max.y, max.z);
		return new PointCloudNode(item.settings, box);
	}
}
