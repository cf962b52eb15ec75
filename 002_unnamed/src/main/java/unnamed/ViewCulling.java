package unnamed;

import tuples.Points.Point3d;

/** Culls boxes against the view volume of a parallel (orthographic) camera. */
final class ViewCulling {

	private ViewCulling() {
	}

	/**
	 * Whether the sphere around the box meets the view volume of the camera frame: the given world width
	 * and height across its X and Y axes, looking along its -Z axis between the near and far clips.
	 */
	static boolean isVisible(SceneBox box, AxisFrame camera, double width, double height, double near, double far) {
		if (!SceneBox.isValid(box) || camera == null) return false;
		Point3d local = camera.toLocal(box.center());
		double r = box.getRadius();
		double depth = -local.z;
		return Math.abs(local.x) <= 0.5 * width + r && Math.abs(local.y) <= 0.5 * height + r
				&& depth + r >= near && depth - r <= far;
	}
}
