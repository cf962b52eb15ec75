package unnamed;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jogamp.java3d.Appearance;
import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;

import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

/**
 * A straight segment item: two end points and a width (a stroke, a cut line, a handle). The boolean
 * of the getters asks for world coordinates (the item's world transform applied) instead of local ones.
 */
public class LineSegment extends ProjectItem {

	protected final Point3d start = new Point3d();
	protected final Point3d end = new Point3d();
	protected double width;
	protected String layerName = "";
	protected Unit unit;
	protected boolean renderable = true;
	protected boolean[] endFlags = new boolean[2];

	public LineSegment() {
	}

	public LineSegment(ApplicationState settings, Project2 project) {
		super(settings, project);
	}

	// end points

	public void setEndpoints(Tuple3d a, Tuple3d b, double width) {
		this.start.set(a);
		this.end.set(b);
		this.width = width;
		setDirty(true);
	}

	public void setEndpoints(Tuple3f a, Tuple3f b, double width) {
		setEndpoints(new Point3d(a), new Point3d(b), width);
	}

	public void setLine(Tuple3d a, Tuple3d b, double width) {
		setEndpoints(a, b, width);
	}

	public void setPoints(Tuple3f a, Tuple3f b, double width) {
		setEndpoints(a, b, width);
	}

	public void setCorners(Tuple3d a, Tuple3d b, double width) {
		setEndpoints(a, b, width);
	}

	public void setFromCoords(Tuple3d a, Tuple3d b, double width) {
		setEndpoints(a, b, width);
	}

	/** End point 0 or 1, in world coordinates when asked. */
	public Point3d getEndpoint(int index, boolean world) {
		Point3d p = new Point3d(index == 0 ? this.start : this.end);
		if (world) {
			Point3f f = new Point3f(p);
			getWorldTransform().transform(f);
			p.set(f);
		}
		return p;
	}

	public Point3d getEndPoint(int index, boolean world) {
		return getEndpoint(index, world);
	}

	public Point3d getCoord(int index, boolean world) {
		return getEndpoint(index, world);
	}

	/** End point 1. */
	public Point3d endPoint(boolean world) {
		return getEndpoint(1, world);
	}

	public Point3d getPoint3(int index, boolean world) {
		return getEndpoint(index, world);
	}

	public Point3f getPoint(int index, boolean world) {
		return new Point3f(getEndpoint(index, world));
	}

	public Point3f getPoint32(int index, boolean world) {
		return getPoint(index, world);
	}

	public Point3f getVertex(int index, boolean world) {
		return getPoint(index, world);
	}

	/** The middle of the segment. */
	public Point3f getLocation(boolean world) {
		Point3d a = getEndpoint(0, world);
		Point3d b = getEndpoint(1, world);
		return new Point3f((float) ((a.x + b.x) / 2), (float) ((a.y + b.y) / 2), (float) ((a.z + b.z) / 2));
	}

	/** The middle of the segment, in double precision. */
	public Point3d getPoint(boolean world) {
		return new Point3d(getLocation(world));
	}

	/** The height of the middle of the segment. */
	public double getHeight(boolean world) {
		return getLocation(world).z;
	}

	public Point3f getCenter(boolean world) {
		return getLocation(world);
	}

	public Point3f getPosition() {
		return getLocation(false);
	}

	/** The height of the middle of the segment. */
	public double getElevation() {
		return (this.start.z + this.end.z) / 2;
	}

	/** From end point 0 to end point 1. */
	public Vector3d getVector(boolean world) {
		Vector3d v = new Vector3d();
		v.sub(getEndpoint(1, world), getEndpoint(0, world));
		return v;
	}

	/** The unit direction; planar drops the height so the direction lies in the ground plane. */
	public Vector3f getDirection(boolean planar) {
		Vector3d v = getVector(false);
		if (planar) {
			v.z = 0;
		}
		Vector3f d = new Vector3f(v);
		if (d.length() > 0) {
			d.normalize();
		}
		return d;
	}

	public Vector3f getAxis(boolean world) {
		Vector3f d = new Vector3f(getVector(world));
		if (d.length() > 0) {
			d.normalize();
		}
		return d;
	}

	/** The unit direction, as the offset from end point 0 of a unit step along the segment. */
	public Vector3f getLocalOffset(boolean world) {
		return getAxis(world);
	}

	/** The unit normal lying in the ground plane, to the left of the direction. */
	public Vector3d getNormal(boolean world) {
		Vector3d v = getVector(world);
		Vector3d n = new Vector3d(-v.y, v.x, 0);
		if (n.length() > 0) {
			n.normalize();
		}
		return n;
	}

	public double getLength(boolean world) {
		return getVector(world).length();
	}

	/** The measure shown for the segment in progress and summaries: its length. */
	public double getRatio(boolean world) {
		return getLength(world);
	}

	public double getWidth(boolean world) {
		return world ? this.width * getScale() : this.width;
	}

	/** The end points' coordinates, x, y, z of point 0 then of point 1. */
	public double[] getCoordinates(boolean world) {
		Point3d a = getEndpoint(0, world);
		Point3d b = getEndpoint(1, world);
		return new double[] { a.x, a.y, a.z, b.x, b.y, b.z };
	}

	/** The placement of the segment: its origin at end point 0. */
	public Mat4f getFrame() {
		Mat4f m = new Mat4f(getTransform());
		m.m03 += (float) this.start.x;
		m.m13 += (float) this.start.y;
		m.m23 += (float) this.start.z;
		return m;
	}

	/** The project owning the segment. */
	public Project2 getOwnerRoot() {
		return getProject();
	}

	public Mat4f getPlacement() {
		return getWorldTransform();
	}

	// names and flags

	public void setLabel(String label, boolean notify) {
		setLabel(label);
		if (notify) {
			setDirty(true);
		}
	}

	public String getLayerName() {
		return this.layerName;
	}

	public void setLayerName(String layerName, boolean notify) {
		this.layerName = layerName == null ? "" : layerName;
		if (notify) {
			setDirty(true);
		}
	}

	public Unit getUnit() {
		return this.unit;
	}

	public void setUnit(Unit unit) {
		this.unit = unit;
	}

	/** Which end points are marked (capped). */
	public void setFlags(boolean[] flags) {
		this.endFlags = flags.clone();
	}

	public void setVisible(boolean visible) {
		setVisibility(visible, false);
	}

	// scene

	public void setRenderable(boolean renderable) {
		this.renderable = renderable;
	}

	public boolean isPickable(EmbeddedPanel panel) {
		return isPickable();
	}

	public boolean isPickableNode() {
		return isPickable() && this.renderable;
	}

	public int getPickMask() {
		return isPickableNode() ? 1 : 0;
	}

	/** The menu items the segment offers where it is shown; none of its own. */
	public List<MenuItem> getRenderables(PointerContext context) {
		return null;
	}

	@Override
	public Collection<MenuItem> getItems(PointerContext context) {
		List<MenuItem> items = getRenderables(context);
		return items != null ? items : Collections.emptyList();
	}

	/** The transparency of the segment's appearance. */
	public float getOffset() {
		return 1f - this.alpha;
	}

	public Appearance createAppearance(EmbeddedPanel panel) {
		return new Appearance();
	}

	public boolean supportsIndex(SceneNodeInfo info, int index) {
		return index == 0 || index == 1;
	}

	public boolean canLink(SceneNodeInfo info) {
		return isSelectable();
	}

	public void attach(SceneNodeInfo parent) {
		this.renderable = true;
	}

	/** The key of the polygon style the segment is drawn with (see AppearanceBuilder); empty for the default. */
	protected String style = "";

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style != null ? style : "";
	}

	/** Row of the selected end point in the point tables (0 start, 1 end), -1 when none is selected. */
	private int selectedRow = -1;

	public int getSelectedRow() {
		return selectedRow;
	}

}
