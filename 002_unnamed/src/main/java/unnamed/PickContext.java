package unnamed;

import java.awt.Component;
import java.awt.Container;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Transform3D;

import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

/**
 * Pick rays through one or two screen positions of a 3D view: from the eye through the pixel on the
 * image plate, in world coordinates. Where the view holds no 3D canvas, the screen plane is taken
 * as the world's x-y plane seen along -z.
 */
public class PickContext {

	/** Eye point the rays start from. */
	public final Point3d origin;
	public final Point3d source;
	/** World position of the (first given) screen point on the image plate. */
	public final Point3d nearPoint;
	/** Unit direction of the ray through the (first given) screen point. */
	public final Vector3d direction;
	public final Vector3d rayVector;
	/** Unit direction of the ray through the second screen point (the drag position). */
	public final Vector3d dragDirection;
	public final Vector3d startDirection;
	public final Vector3d endDirection;
	/** The document or project the pick is made in. */
	public final Object document;
	private final Point3d start;
	private final Point3d end;

	public PickContext(Object view, Point2d first, Point2d second, Object document) {
		this.document = document;
		Canvas3D canvas = canvasOf(view);
		Point2d a = first != null ? first : second;
		Point2d b = second != null ? second : first;
		Point3d eye = new Point3d();
		start = platePoint(canvas, a, eye);
		end = platePoint(canvas, b, new Point3d());
		origin = eye;
		source = origin;
		nearPoint = new Point3d(start);
		startDirection = directionTo(eye, start);
		endDirection = directionTo(eye, end);
		direction = startDirection;
		rayVector = new Vector3d(direction);
		dragDirection = endDirection;
	}

	public Point3d getStart() {
		return new Point3d(start);
	}

	public Point3d getEnd() {
		return new Point3d(end);
	}

	private static Canvas3D canvasOf(Object view) {
		if (view instanceof Canvas3D) return (Canvas3D) view;
		if (view instanceof Container) {
			for (Component c : ((Container) view).getComponents()) {
				Canvas3D canvas = canvasOf(c);
				if (canvas != null) return canvas;
			}
		}
		return null;
	}

	/** World position of the screen point on the image plate; the eye is written to eye. */
	private static Point3d platePoint(Canvas3D canvas, Point2d screen, Point3d eye) {
		if (screen == null) return new Point3d();
		if (canvas == null) {
			eye.set(screen.x, screen.y, 1);
			return new Point3d(screen.x, screen.y, 0);
		}
		Point3d p = new Point3d();
		canvas.getPixelLocationInImagePlate((int) Math.round(screen.x), (int) Math.round(screen.y), p);
		canvas.getCenterEyeInImagePlate(eye);
		Transform3D toWorld = new Transform3D();
		canvas.getImagePlateToVworld(toWorld);
		toWorld.transform(p);
		toWorld.transform(eye);
		return p;
	}

	private static Vector3d directionTo(Point3d eye, Point3d target) {
		Vector3d d = new Vector3d(target.x - eye.x, target.y - eye.y, target.z - eye.z);
		if (d.lengthSquared() == 0) d.set(0, 0, -1);
		d.normalize();
		return d;
	}
}
