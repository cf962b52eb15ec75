package unnamed;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import org.jogamp.vecmath.Tuple3d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Point3;
import tuples.Vector3;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;
import util.geom.RvCartesianSystem;

/**
 * A local frame: an origin and three axes X, Y and Z; the frame of util.geom.RvCartesianSystem under
 * the names the views and shapes use (their callers' 001 originals give the axis of each name).
 */
public class AxisFrame extends RvCartesianSystem {

	public AxisFrame() {
	}

	public AxisFrame(RvCartesianSystem other) {
		super(other);
	}

	public AxisFrame(Mat4d innerToParent) {
		super(innerToParent);
	}

	public AxisFrame(Mat4f innerToParent) {
		super(innerToParent);
	}

	public Vector3f getAxisX() {
		return axisX();
	}

	public Vector3f getAxisY() {
		return axisY();
	}

	public Vector3f getAxisZ() {
		return axisZ();
	}

	public Vector3f getAxisU() {
		return axisX();
	}

	/** The X axis: the axis across the bars that are not of axis U (001 FerraillageBarre.java:765). */
	public Vector3f getAxisW() {
		return axisX();
	}

	public Vector3f getRight() {
		return axisX();
	}

	/** The Z axis, as the 001 originals of its callers (RvEditContextManager, RvPlatineAncrageItem) read it. */
	public Vector3f getUp() {
		return axisZ();
	}

	public Vector3f getNormal() {
		return axisZ();
	}

	/** The X axis (001 RvEditContextManager currAxisX, FerraillagePanelContext newAxisX). */
	public Vector3f getForward() {
		return axisX();
	}

	public Vector3f getDirection() {
		return axisZ();
	}

	/** Sets U and V; W is their cross product. */
	public void setAxes(Vector3 u, Vector3 v, boolean normalize, boolean orthogonalize) {
		setAxis(u, v, normalize, orthogonalize);
	}

	/** Sets W; U and V are chosen in the plane normal to it. */
	public void setAxes(Vector3 w, boolean normalize) {
		setVerticalAxis(w, normalize);
	}

	/** Points the frame: U along {@code eye}, V along {@code up}. */
	public void setCameraPose(Vector3 eye, Vector3 up, boolean normalize, boolean orthogonalize) {
		setAxis(eye, up, normalize, orthogonalize);
	}

	/** Sets W (the direction, the normal); U and V are chosen in the plane normal to it. */
	public void setDirection(Vector3 w, boolean normalize) {
		setAxes(w, normalize);
	}

	public void setNormal(Vector3d w, boolean normalize) {
		setAxes(w, normalize);
	}

	public void setVector(Vector3 w, boolean normalize) {
		setAxes(w, normalize);
	}

	public void setPosition(Point3d origin) {
		setOrigin(origin);
	}

	/** The frame as text, read back by {@link #parse}. */
	public String getSummary() {
		return getAsString();
	}

	/** Sets the frame from the text of {@link #getSummary}. */
	public void parse(String text) {
		setFromString(text);
	}

	/** Turns the frame half a turn about V: U and W change sign. */
	public void flip() {
		negateXZ();
	}

	public Mat4d getTransform() {
		return getTransformInnerToParent();
	}

	public Mat4d toMatrix() {
		return getTransformInnerToParent();
	}

	/** The world point at local coordinates (u, v, w). */
	public Point3d pointAt(double u, double v, double w) {
		return localToGlobal(u, v, w);
	}

	public Point3d toPoint(double u, double v, double w) {
		return localToGlobal(u, v, w);
	}

	public Point3f transform(Point3f local) {
		return localToGlobal(local);
	}

	public Point3d toLocal(Point3d world) {
		return globalToLocal(world);
	}

	public double toWorldX(double u, double v, double w) {
		return getGlobalX(u, v, w);
	}

	public double toWorldY(double u, double v, double w) {
		return getGlobalY(u, v, w);
	}

	public double toWorldZ(double u, double v, double w) {
		return getGlobalZ(u, v, w);
	}

	/** Local U coordinate of the world point (x, y, z). */
	public double mapX(double x, double y, double z) {
		return getLocalX(x, y, z);
	}

	/** Local V coordinate of the world point (x, y, z). */
	public double mapY(double x, double y, double z) {
		return getLocalY(x, y, z);
	}

	/** The world direction of the local vector (u, v, w). */
	public Vector3d transformDir(double u, double v, double w) {
		return localToGlobal_Vector(u, v, w);
	}

	/** The local components of the world vector. */
	public Vector3d measure(Vector3d world) {
		return globalToLocal_Vector(world.x, world.y, world.z);
	}

	public Mat4d getMatrix() {
		return getTransformInnerToParent();
	}

	public void copyFrom(AxisFrame other) {
		set(other);
	}

	public Point3d getOriginPoint() {
		return getOrigin();
	}

	public Point3d getPosition() {
		return getOrigin();
	}

	public Point3f getOriginF() {
		return origin();
	}

	public Vector3d getXAxis() {
		return axisX_double();
	}

	public Vector3d getYAxis() {
		return axisY_double();
	}

	public Vector3d getZAxis() {
		return axisZ_double();
	}

	public Vector3f getXAxisF() {
		return axisX();
	}

	public Vector3f getYAxisF() {
		return axisY();
	}

	public Vector3f getZAxisF() {
		return axisZ();
	}

	public Vector3f xAxis() {
		return axisX();
	}

	public Vector3f yAxis() {
		return axisY();
	}

	public Vector3f getU() {
		return axisX();
	}

	public Vector3f getV() {
		return axisY();
	}

	public Vector3f getW() {
		return axisZ();
	}

	public Vector3d getUVector() {
		return axisX_double();
	}

	public Vector3d getVVector() {
		return axisY_double();
	}

	public Vector3d getWVector() {
		return axisZ_double();
	}

	/** The world point at local coordinates (u, v, w). */
	public Point3d localToWorld(double u, double v, double w) {
		return localToGlobal(u, v, w);
	}

	public Point3d worldToLocal(Point3d world) {
		return globalToLocal(world);
	}

	/** The local coordinates of a world point. */
	public Point3d project(Point3d world) {
		return globalToLocal(world);
	}

	/** The world point of local coordinates. */
	public Point3d unproject(Point3d local) {
		return localToGlobal(local.x, local.y, local.z);
	}

	/** World X, Y, Z of the local point (u, v, w). */
	public double xAt(double u, double v, double w) {
		return getGlobalX(u, v, w);
	}

	public double yAt(double u, double v, double w) {
		return getGlobalY(u, v, w);
	}

	public double zAt(double u, double v, double w) {
		return getGlobalZ(u, v, w);
	}

	/** Local U, V, W coordinates of the world point (x, y, z). */
	public double localX(double x, double y, double z) {
		return getLocalX(x, y, z);
	}

	public double localY(double x, double y, double z) {
		return getLocalY(x, y, z);
	}

	public double localZ(double x, double y, double z) {
		return getLocalZ(x, y, z);
	}

	public double localX(Point3 p) {
		return getLocalX(p);
	}

	public double localY(Point3 p) {
		return getLocalY(p);
	}

	public double projectX(double x, double y, double z) {
		return getLocalX(x, y, z);
	}

	public double projectY(double x, double y, double z) {
		return getLocalY(x, y, z);
	}

	public double projectZ(double x, double y, double z) {
		return getLocalZ(x, y, z);
	}

	public double projectX(Point3 p) {
		return getLocalX(p);
	}

	public double projectY(Point3 p) {
		return getLocalY(p);
	}

	public double distanceTo(double x, double y, double z) {
		return Math.abs(getLocalZ(x, y, z));
	}

	public double normalDistance(Point3 p) {
		return getLocalZ(p);
	}

	public double distanceOf(Point3 p) {
		return getLocalZ(p);
	}

	/** The Y axis, along which the bars of axis U run (001 FerraillageAxisBarres.java:178); secondaryAxis is X. */
	public Vector3f primaryAxis() {
		return axisY();
	}

	public Vector3f secondaryAxis() {
		return axisX();
	}

	/** The up axis (V) of a view frame. */
	public Vector3f getUpAxis() {
		return axisY();
	}

	/** The Y axis, the camera's up of a view frame (001 RvElementGCGenericPanel.java:673). */
	public Vector3f getViewAxis() {
		return axisY();
	}

	/** The Z axis, towards the viewer of a view frame (001 BestVisibleLocatorHelper.java:316, 503). */
	public Vector3d getBackward() {
		return axisZ_double();
	}

	/** The W coordinate of a world point: how far it lies along the frame's axis. */
	public double depth(Point3d p) {
		return getLocalZ(p.x, p.y, p.z);
	}

	public double depth(Point3f p) {
		return getLocalZ(p.x, p.y, p.z);
	}

	/** The origin of the frame. */
	public Point3f getPoint() {
		return origin();
	}

	/** Moves the origin of the frame to the point; the axes stay. */
	public void moveTo(Tuple3d point) {
		setOrigin(point);
	}

	/** The world point at local coordinates (u, v, w). */
	public Point3d toWorld(double u, double v, double w) {
		return localToGlobal(u, v, w);
	}

	/**
	 * The corners of the width x height rectangle of the frame's XY plane centred at local (u, v, w), in turn
	 * from (-width/2, -height/2), in the frame's parent system.
	 */
	public java.util.List<tuples.Points.Point3f> sample(double u, double v, double w, double width, double height) {
		double hw = 0.5 * width, hh = 0.5 * height;
		java.util.List<tuples.Points.Point3f> corners = new java.util.ArrayList<>();
		corners.add(new tuples.Points.Point3f(pointAt(u - hw, v - hh, w)));
		corners.add(new tuples.Points.Point3f(pointAt(u + hw, v - hh, w)));
		corners.add(new tuples.Points.Point3f(pointAt(u + hw, v + hh, w)));
		corners.add(new tuples.Points.Point3f(pointAt(u - hw, v + hh, w)));
		return corners;
	}

	/**
	 * A frame at origin with the normal (W) given: its U is this frame's U turned into the plane of the normal,
	 * its V the normal x U.
	 */
	public AxisFrame reframe(Point3d origin, Vector3d normal) {
		AxisFrame frame = new AxisFrame();
		frame.setOrigin(origin);
		frame.setNormal(normal, true);
		Vector3d u = GeometryUtil.rotate(getAxisX(), normal, true);
		Vector3d v = GeometryUtil.cross(normal, u);
		v.normalize();
		frame.setAxes(u, v, false, false);
		return frame;
	}

	/** The elevation of the world point above the frame's plane (its local W). */
	public double coordinate(Point3f p) {
		return getLocalZ(p);
	}

	/** The abscissa of the world point along the frame's first axis (its local U). */
	public double coordinateOf(Point3 p) {
		return getLocalX(p);
	}

	/** The ordinate of the world point along the frame's second axis (its local V). */
	public double projectPoint(Point3f p) {
		return getLocalY(p);
	}

	/** The local coordinates of the world point. */
	public Point3d locate(Point3d world) {
		return globalToLocal(world);
	}

	/** The world point of the local coordinates. */
	public Point3d place(Point3d local) {
		return localToGlobal(local);
	}

	/** The corners of the rectangle of the given sides centred on the local point, in world coordinates. */
	public java.util.List<Point3f> projectRect(double u, double v, double w, double sideU, double sideV) {
		return getRectangle(u, v, w, sideU, sideV);
	}

	public java.util.List<Point3f> cornersAt(double u, double v, double w, double sideU, double sideV) {
		return getRectangle(u, v, w, sideU, sideV);
	}

	/** The world vector of the local components. */
	public Vector3d mapVector(double u, double v, double w) {
		return localToGlobal_Vector(u, v, w);
	}

	/** The component of the world vector along the frame's normal. */
	public double depthAt(double x, double y, double z) {
		return getLocalZ_Vector(x, y, z);
	}

	/** The local coordinates of the world point. */
	public Point3d mapPoint(Point3d world) {
		return globalToLocal(world);
	}

	public Point3f mapPoint32(Point3f world) {
		return globalToLocal(world);
	}

	/** The world point of the local coordinates. */
	public Point3d localPoint(double u, double v, double w) {
		return localToGlobal(u, v, w);
	}

	public Point3d unproject(double u, double v, double w) {
		return localToGlobal(u, v, w);
	}

	public Point3d project(Point3f world) {
		return globalToLocal(new Point3d(world));
	}

	public Point3d getOriginPoint3() {
		return getOrigin();
	}

	/** Whether the other frame lies in nearly the same plane: normals within the angle (its cosine), and within the distance. */
	public boolean isOverlapping(AxisFrame other, double cosAngle, double distance) {
		return isAlmostSimilarPlane(other, cosAngle, distance);
	}
}
