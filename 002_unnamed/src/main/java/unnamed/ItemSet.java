package unnamed;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.project.RvProjectManager;
import object.obj3d.volumes.RvCircleItem;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;
import util.geom.RvUtilGeom;

/**
 * The circle where a sphere meets a plane: the circle item of 001 (as RvCircleItem.intersectionSpherePlane),
 * built from the sphere and the planar item of package unnamed.
 */
public class ItemSet extends RvCircleItem {

	public ItemSet(RvAppState appState, Project2 project) {
		super(appState, project);
	}

	/**
	 * The circle of the sphere cut by the plane of the item (through its centre, normal to the Z axis of its
	 * transform), in the sphere's project; null when the plane does not cross the sphere.
	 */
	public static ItemSet create(SphereItem sphere, ItemGroup3 plane) {
		Project2 projDest = sphere.getProject();
		double radius = sphere.getRadius(true);
		Point3d p0 = RvProjectManager.getPoint(new Point3d(plane.getCenter()), plane.getProject(), projDest);
		Mat4f m = plane.getTransform();
		Vector3d n = new Vector3d(m.m02, m.m12, m.m22);
		n.normalize();
		n = RvProjectManager.getVector(n, plane.getProject(), projDest);
		Point3d c = sphere.getCenterPoint();
		Point3d p = new Point3d();
		double d = Math.abs(RvUtilGeom.intersectionDroitePlan(p0.x, p0.y, p0.z, n.x, n.y, n.z, c.x, c.y, c.z, n.x, n.y, n.z, p));
		if (d >= radius) {
			return null;
		}
		ItemSet circle = new ItemSet(RvAppState.getCurrent(), projDest);
		circle.setCenter(p, projDest, false);
		circle.setRadius(Math.sqrt(radius * radius - d * d), false);
		circle.setNormalAxis_DUM(n);
		circle.name("Intersection " + sphere.getName() + " + " + plane.getName(), false);
		return circle;
	}

	/** Adds the circle to the active group of the current project, at the given site-structure path. */
	public boolean addTo(DocumentCatalog catalog, String nodePath) {
		return introduceToDE(RvDE.getNotLockedCurrentProjectActiveGroup(), nodePath);
	}

	/** Ends the set-up of the circle. */
	public void update() {
		doneCreating_DUM();
	}
}
