/*
 * Maps between screen pixels and 3D points for one view, in one of two modes. Camera mode uses an
 * AxisFrame with a fixed world size per pixel. Surface mode uses a PerspectiveFrustum whose bounds
 * give the world extent. A constructor or configureFrom picks the mode, and every conversion
 * passes through the ProjectInfo2 transform between the view's local space and world space.
 * Picking gathers octree scenes from the open projects and queries each one against this
 * projection; derive builds a small projection around one pixel, and rateHit and canHit estimate a
 * box's on-screen size.
 */
package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Vectors.Vector3d;
import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point3d;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import org.jogamp.vecmath.Tuple3d;

public class ViewProjection {
	/**
	 * Camera-mode pixels are placed on the plane at local z = -SCALE by getWorldPoint.
	 */
	public static final double SCALE = 10.0;
	private PerspectiveFrustum surface;
	private AxisFrame camera;
	private boolean flipped;
	
	public void setFlipped( boolean value ) {
		flipped = value;
	}
	
	public String getDescription() {
		return description != null ? description : "";
	}
	private double getPixelScale() {
		// World units per pixel; a world width of 8.0 over 800 pixels gives 0.01, and a zero pixel
		// width gives an infinite or NaN result.
		return worldWidth / widthPixels;
	}
	/**
	 * Fields start in surface mode until one of the init methods runs.
	 */
	private int mode = MODE_SURFACE;
	private double nearClip;
	private double farClip;
	private ProjectInfo2 transform;
	public boolean usesSurface() {
		return mode == MODE_SURFACE;
	}
	public boolean usesCamera() {
		return mode == MODE_CAMERA;
	}
	public ViewProjection(@NotNull EmbeddedPanel panel, ProjectInfo2 info){
		configureFrom(panel, info);
	}
	public ViewProjection(ProjectInfo2 info, double near, double far, int width, int height, AxisFrame frame, double dPixel){
		initFromCamera(info, near, far, width, height, frame, dPixel);
	}
	public ViewProjection(ProjectInfo2 info, double near, double far, int width, int height, Mat4d frame, double dPixel){
		initFromCameraRef(info, near, far, width, height, frame, dPixel);
	}
	public ViewProjection(ProjectInfo2 info, double near, double far, int width, PerspectiveFrustum surface){
		initFromSurface(info, near, far, width, surface);
	}
	public boolean hasProjection() {
		return surface != null || camera != null;
	}
	private void initFromCamera(ProjectInfo2 info, double nearClip, double farClip, int width, int height, AxisFrame frame, double pixelScale){
		this.nearClip = nearClip;
		this.farClip = farClip;
		this.transform = info;
		this.widthPixels = width;
		this.heightPixels = height;
		this.mode = MODE_CAMERA;
		this.camera = new AxisFrame(frame);
		// Camera-mode extent follows from the pixel scale; 0.01 times 800 pixels gives a world
		// width of 8.0.
		this.worldWidth = pixelScale * widthPixels;
		this.worldHeight = pixelScale * heightPixels;
	}
	private void initFromCameraRef(ProjectInfo2 info, double nearClip, double farClip, int width, int height, Mat4d frame, double pixelScale){
		this.nearClip = nearClip;
		this.farClip = farClip;
		this.transform = info;
		this.widthPixels = width;
		this.heightPixels = height;
		this.mode = MODE_CAMERA;
		this.camera = new AxisFrame(frame);
		this.worldWidth = pixelScale * widthPixels;
		this.worldHeight = pixelScale * heightPixels;
	}
	public void initFromSurface( ProjectInfo2 info, double nearClip, double farClip, int width, PerspectiveFrustum system ){
		this.surface = system;
		this.nearClip = nearClip;
		this.farClip = farClip;
		this.transform = info;
		this.widthPixels = width;
		// Height comes from the frustum's aspect ratio; width 800 with ratio 1.6 gives 500, and a
		// null surface gives 0.
		this.heightPixels = surface != null ? (int)(width / surface.getAspectRatio()) : 0;
		this.mode = MODE_SURFACE;
		BoundingCircle bounds = surface!= null ? surface.getBounds() : null;
		// Invalid or missing bounds leave the world extent at zero, which makes later divisions by
		// worldWidth or worldHeight degenerate.
		this.worldWidth = BoundingCircle.isValid(bounds) ? bounds.getWidth() : 0.0;
		this.worldHeight = BoundingCircle.isValid(bounds) ? bounds.getHeight() : 0.0;
	}
	/**
	 * Orthographic panels are measured by unprojecting the left and right edges at mid-height; a
	 * distance of 8.0 across 800 pixels gives 0.01 world units per pixel. Other view modes take
	 * the panel's frustum instead.
	 */
	public void configureFrom(@NotNull EmbeddedPanel panel, ProjectInfo2 transform){
		Logger2[] prev = BaseViewPanel.getLoggers();
		description = panel.getTitle();
		switch(panel.getViewMode()){
		case ORTHOGRAPHIC:
			{
			int h = (int)(0.5 * panel.getHeight());
			tuples.Point3 leftLocation = (tuples.Point3) panel.screenToWorld(0, h);
			tuples.Point3 rightLocation = (tuples.Point3) panel.screenToWorld(panel.getWidth(), h);
			double dx = GeometryUtil.distance(leftLocation, rightLocation) / panel.getWidth();
			initFromCamera(transform, panel.getNearClip(), panel.getFarClip(), panel.getWidth(), panel.getHeight(), panel.getCameraMatrix(transform), dx);
			if(prev == null){
			break;
			}
			return;
			}
		default:
			break;
		}
		initFromSurface(transform, panel.getNearClip(), panel.getFarClip(), panel.getWidth(), panel.getFrustum(transform));
	}
	public Point3d getOrigin(){
		Point3d result;
		if(surface != null){
			result = surface.getOrigin();
		}else if(camera != null){
			result = camera.getOrigin();
		}else{
			result = null;
		}
		return result;
	}
	
	/**
	 * A null reference converts the origin to world space; otherwise it is converted from this
	 * view's transform into the reference's.
	 */
	public Point3d getOriginIn(ProjectInfo2 reference){
		Point3d result = getOrigin();
		if(result != null){
			if(reference != null){
				result = OpenProjects.convertPoint(result, transform, reference);
			}else{
				result = ProjectInfo2.pointToWorld(result, transform);
			}
		}
		return result;
	}
	public Vector3d getViewDirection(){
		Vector3d result;
		if(surface != null){
			result = surface.getDirection();
		}else if(camera != null){
			// The camera looks along its negative Z axis.
			result = new Vector3d(camera.getAxisZ());
			result.negate();
		}else{
			result = null;
		}
		return result;
	}
	/**
	 * In camera mode every pixel shares the view direction; in surface mode the direction runs
	 * from the world origin to the given point. A null or zero-length result becomes (0,0,-1).
	 */
	public Vector3d getRayDirection(Point3d forPoint){
		Logger2[] prev = BaseViewPanel.getLoggers();
		Vector3d R;
		switch(mode)
		{
		case MODE_CAMERA:
			R = ProjectInfo2.vectorToWorld(getViewDirection(), transform);
			break; 
		case MODE_SURFACE:
		default:
			R = GeometryUtil.direction((tuples.Point3) getOriginIn(null), (tuples.Point3) forPoint);
			break;
		}
		if(R != null && R.lengthSquared() > 0.0){
			R.normalize();
			if(prev != null){
				return R;
			}
		}
		if(R == null){
			R = new Vector3d();
		}
		R.set(0.0F, 0.0F, -1.0F);
		return R;
	}
	public Vector3d getRayTo(int screenX, int screenY, ProjectInfo2 forReference){
		return ProjectInfo2.vectorToLocal(getRayDirection(getWorldPoint(screenX, screenY)), forReference);
	}
	public Point3d getPointOn(int screenX, int screenY, ProjectInfo2 forReference){
		return ProjectInfo2.pointToLocal(getWorldPoint(screenX, screenY), forReference);
	}
	// centre of the given pixel on the view plane
	public static Point2d pixelToPlane(int screenX, int screenY, int panelHeight, double panelWidth, double panelHeight1){
		// dx is world width divided by pixel width, and it is used for both axes. With 800 pixels,
		// world width 8 and world height 5, dx is 0.01, so pixel (0,0) maps to (-3.995, 2.495).
		double dx = panelWidth / panelHeight;
		return new Point2d(-0.5 * panelWidth + 0.5 * dx + dx * screenX, 0.5 * panelHeight1 - 0.5 * dx - screenY * dx);
	}
	/**
	 * Camera mode lifts the plane point to local z = -SCALE; surface mode maps it through the
	 * frustum. Both results are then converted to world space with this view's transform.
	 */
	public Point3d getWorldPoint(int screenX, int screenY){
		Point3d R;
		Point2d pixelInWorld = pixelToPlane(screenX, screenY, widthPixels, worldWidth, worldHeight);
		double dx = pixelInWorld.x;
		double dy = pixelInWorld.y;
		switch(mode)
		{
		case MODE_CAMERA:
			R = camera.localToWorld(dx, dy, -SCALE);
			break;
		case MODE_SURFACE:
		default:
			R = surface.planeToWorld(new Point2d(dx, dy));
			break;
		}
		R = ProjectInfo2.pointToWorld(R, transform);
		return R;
	}
	public Point2d toScreen(@NotNull Point3d point){
		return projectToScreen(point.x, point.y, point.z);
	}
	/**
	 * Returns null for a camera-mode point outside the near and far clip range, or when the
	 * surface cannot project it. With 800 pixels and world width 8, a local dx of 2 maps to 800 ×
	 * 0.75 = 600. Y is inverted, so positive dy moves up the screen.
	 */
	public Point2d projectToScreen(double px, double py, double pz){
		Point2d R;
		Logger2[] prev = BaseViewPanel.getLoggers();
		Point3d point = new Point3d(px, py, pz);
		point = ProjectInfo2.pointToLocal(point, transform);
		double dx;
		double dy;
		projected: {
		switch(mode)
		{
		case MODE_CAMERA:
			Point3d local = camera.worldToLocal(point);
			if(local.z > -nearClip || local.z < -farClip){
				return null;
			}
			dx = local.x;
			dy = local.y;
			if(prev == null){
			break;
			}
			break projected;
		case MODE_SURFACE:
		default:
			break;
		}
		R = surface.worldToPlane(point);
		if(R == null){
			return null;
		}
		dx = R.x;
		dy = R.y;
		}
		double  screenX = widthPixels * (0.5 + dx / worldWidth);
		double screenY = heightPixels * (0.5 - dy / worldHeight);
		R = new Point2d(screenX, screenY);
		return R;
	}
	/**
	 * Fills the reference-space points under two pixels and the ray directions through them.
	 * Camera mode converts the shared view direction; surface mode measures from the origin to
	 * each point. A null direction leaves that output vector unchanged.
	 */
	public void getRayEnds(int screenX0, int screenY0, int screenX1, int screenY1, ProjectInfo2 reference, @NotNull Point3d result0, @NotNull Point3d result1, @NotNull Vector3d direction0, @NotNull Vector3d direction1){ 
		Logger2[] prev = BaseViewPanel.getLoggers();
		Vector3d R0 = getRayTo(screenX0, screenY0, null);
		Vector3d R1 = getRayTo(screenX1,  screenY1, null);
		result0.set(getPointOn(screenX0, screenY0, reference));
		result1.set(getPointOn(screenX1, screenY1, reference));
		Point3d point =getOriginIn(reference); 
		Vector3d r;
		switch(mode){
		case MODE_CAMERA:
			r = ProjectInfo2.vectorToLocal(R0, reference);
			if(r != null){
				direction0.set(r);
			}
			r = ProjectInfo2.vectorToLocal(R1, reference);
			if(r != null){
				direction1.set(r);
				if(prev == null){
				break;
				}
			}
			return;
		case MODE_SURFACE:
		default:
			break;
		}
		r = GeometryUtil.direction(point, result0); 
		if(r != null){
			direction0.set(r);
		}
		r = GeometryUtil.direction(point, result1);
		if(r != null){
			direction1.set(r);
		}
	}

	/**
	 * Collects octree scenes from the open projects' cache managers and hands them to collect with
	 * this projection.
	 */
	public List<PickResult> pick(int pixelX, int pixelY, BaseViewPanel panel, Predicate<PickableElement> selectionFilter, double pixelRadius, boolean all){
		List<OctreeScene> trees = new ArrayList<OctreeScene>(); 
		Logger2[] prev = BaseViewPanel.getLoggers();
		OpenProjects ctx = OpenProjects.getInstance();
		boolean checkNext = prev != null;
		for(Iterator<ProjectInfo2> i = ctx.getProjectInfos().iterator(); !checkNext || i.hasNext(); checkNext = true){
			ProjectInfo2 info = i.next();
			if(!info.isActive() && prev != null){
				continue;
			}
			CacheManager md = info.getCacheManager();
			OctreeScene v = md != null ? md.getScene() : null; 
			if(v == null && prev != null){
				continue;
			}
			trees.add(v);
		}
		return collect(pixelX, pixelY, panel, pixelRadius, selectionFilter, trees, all);
	}
	/**
	 * An empty tree list gives an empty result. The filter is wrapped so it only tests
	 * PickableElement nodes, each tree's project transform is passed along, and hits are appended
	 * in tree order.
	 */
	private List<PickResult> collect(int px, int py, BaseViewPanel panel, double fuzz, Predicate<PickableElement> filter, List<OctreeScene> trees, boolean all){
		Logger2[] prev = BaseViewPanel.getLoggers();
		List<PickResult> result = new ArrayList<PickResult>();
		if(CollectionUtil.isEmpty((Collection) trees)){
			return result;
		}
		boolean checkNext = prev != null;
		for(Iterator<OctreeScene> j = trees.iterator(); !checkNext || j.hasNext(); checkNext = true){
			OctreeScene tree = j.next();
			List<PickResult> hits;
			if(tree == null && prev != null){
				continue;
			}
			Project2 p = tree.getProject();
			hits = tree.query(px, py, panel, this, filter == null ? null : n -> n instanceof PickableElement && filter.test((PickableElement) n), fuzz, p != null ? p.getTransform(false) : null, all);
			if(!CollectionUtil.isEmpty((Collection) hits)){
				result.addAll(hits);
			}
		}
		return result;
	}
	/**
	 * Builds a projection that covers a square of pixels around a screen point, at least 1 pixel
	 * wide.
	 */
	public ViewProjection derive(int screenX, int screenY, ProjectInfo2 forTransform, double pixels){
		Point3d local = getOriginIn(forTransform);
		Vector3d ray = getRayTo(screenX, screenY, forTransform);
		int size = (int)Math.max(pixels, 1);
		ViewProjection R;
		double dXY = 0.5 * pixels;
		Point3d forward;
		Point3d backward;
		AxisFrame aligned;
		AxisFrame camera2;
		double dAperture;
		PerspectiveFrustum system;
		switch(mode)
		{
		case MODE_CAMERA:
			 forward = new Point3d();
			 backward = new Point3d();
			 Vector3d direction1 = new Vector3d();
			 Vector3d direction2 = new Vector3d();
			getRayEnds(screenX, screenY, 0, 0, forTransform, forward, backward, direction1, direction2);
			// The new camera keeps the current axes but moves its origin to
			// GeometryUtil.closestPointOnRay for the pixel's ray, and it keeps the same pixel
			// scale.
			local = GeometryUtil.closestPointOnRay(forward, local, direction1, false);
			 aligned = camera; 
			 camera2 = new AxisFrame(aligned);
			camera2.setOrigin((Tuple3d) local);
			R = new ViewProjection(transform, nearClip, farClip, size, size, camera2, getPixelScale());
			break;
		case MODE_SURFACE:
		default:
			Vector3d reversed = new Vector3d(ray);
			reversed.negate();
			AxisFrame R1 = new AxisFrame();
			R1.setOrigin((Tuple3d) local);
			R1.setDirection(reversed, true);
			// Half aperture for the narrow frustum; 4 pixels at a scale of 0.01 gives atan(0.02),
			// about 0.02 radians.
			dAperture = Math.atan(dXY * getPixelScale());
			system = new PerspectiveFrustum(local, ray, R1.getYAxis(), dAperture, dAperture, nearClip, farClip);
			R = new ViewProjection(transform, nearClip, farClip, size, system);
			break; 
		}
		return R;
	}
	/**
	 * Returns an estimated on-screen size in pixels. Zero means not visible or out of range;
	 * Integer.MAX_VALUE means the box is at or around the eye. It also returns 0 for an invalid
	 * box or when there is no projection.
	 */
	public int rateHit(SceneBox hf){
		int R = 0;
		if(SceneBox.isValid(hf) && hasProjection()){
			Point3d point;
			double radius = hf.getRadius();
			if(surface != null){
				point = hf.center();
				if(flipped){
					Point3d worldOrigin = surface.getOrigin();
					double dAir = GeometryUtil.distanceXYZ(point.x, point.y, point.z, worldOrigin.x, worldOrigin.y, worldOrigin.z) - radius;
					// In flipped mode only distance matters: a box closer than MIN_DISTANCE rates
					// maximal, one beyond the pick range rates 0, and otherwise the rating is
					// diameter over distance in pixels.
					if(dAir < FeatureFlags.MIN_DISTANCE){
						R = Integer.MAX_VALUE;
					}else if(dAir > (ApplicationState.getInstance() != null ? ApplicationState.getInstance().getPickRange() : SettingsManager.getRangeB())){
					}else{
					// Diameter 1 at distance 10 gives 0.1, and at 0.01 world units per pixel that
					// is 10 pixels.
					double dPixels = 2.0 * (0.5 * hf.getDiameter() / dAir); 
					R = (int)(dPixels / getPixelScale()); 
					}
				}else if(surface.containsSphere(point.x, point.y, point.z, radius)){
				Point3d worldOrigin = surface.getOrigin();
				double dAir = GeometryUtil.distanceXYZ(point.x, point.y, point.z, worldOrigin.x, worldOrigin.y, worldOrigin.z) - radius; 
				if(dAir < FeatureFlags.MIN_DISTANCE){
					R = Integer.MAX_VALUE;
				}else{
				Vector3d normal = surface.getDirection();
				double dAxial = GeometryUtil.dot(point.x - worldOrigin.x, point.y - worldOrigin.y, point.z - worldOrigin.z, normal.x, normal.y, normal.z);
				// dRadial is the axial distance to the box's near side and dAxial the distance to
				// its far side. Both are clamped away from zero so the division cannot blow up.
				double dRadial = dAxial - radius;
				if(Math.abs(dRadial) < FeatureFlags.EPSILON) dRadial = FeatureFlags.EPSILON;
				dAxial += radius;
				if(Math.abs(dAxial) < FeatureFlags.EPSILON) dAxial = FeatureFlags.EPSILON;
				double dPixel = 2.0 * (0.5 * hf.getDiameter() / dRadial); 
				// A box entirely behind the origin rates 0; one straddling the origin plane rates
				// maximal.
				if(dAxial < 0.0){
					R = 0;
				}else if(dRadial < 0){
					R = Integer.MAX_VALUE;
				}else{
					R = (int)(dPixel / getPixelScale());
				}
				}
				}else{
				R = 0;
				}
			}else if(ViewCulling.isVisible(hf, camera, worldWidth, worldHeight, nearClip, farClip)){
					
			// Camera mode ignores distance: radius 0.5 at 0.01 per pixel gives 100 pixels.
			double	dPixel = (1.0 / getPixelScale())*2.0 * radius; 
			R = (int)(dPixel);
				}
		}
		return R;
	}
	/**
	 * A non-positive renderPixels disables the size test; otherwise the rating must be strictly
	 * greater.
	 */
	public boolean canHit(SceneBox hf, int renderPixels){
		return renderPixels <= 0 || rateHit(hf) > renderPixels;
	}
	/**
	 * minDistance is shared across calls, so a run of calls tracks the nearest hit so far; in
	 * closestOnly mode it also caps the intersection search.
	 */
	public PickResult pickItem(@NotNull PickableElement element, @Nullable Predicate<PickableElement> selectionFilter, Mat4d worldTransform, boolean closestOnly, int renderPixels, List<PickResult> result, @NotNull DoubleValue minDistance){
		Logger2[] prev = BaseViewPanel.getLoggers();
		PickResult R = null; 
		SceneBox hf = element.getBounds(); 
		if(SceneBox.isValid(hf)){
			if(selectionFilter == null || selectionFilter.test(element)){
				if(canHit(hf, renderPixels)){
					Point3d eye = getOrigin();
					RecordFormat point = element.intersect(eye, getViewDirection(), closestOnly ? minDistance.getValue() : Double.POSITIVE_INFINITY);
					if(point != null){
						R = new PickResult(point, EventType.MOUSE_ANY);
						R.setElement(element, element.getTag());
						double distance = GeometryUtil.distance((tuples.Point3) eye, (tuples.Point3) R.getLocation());
						// Distance is measured before worldTransform is applied to the
						// intersection record below.
						boolean better = distance < minDistance.getValue(); 
						if(better)
							minDistance.setValue(distance);
						// In closestOnly mode a better hit is placed at the front of result;
						// otherwise every hit is appended.
						if(closestOnly){
							if(better){
								if(result.isEmpty()){
									result.add(R);
									if(prev != null){
									point.transform(worldTransform);
									return R;
									}
								}
								result.set(0, R);
								if(prev == null){
									result.add(R);
								}
							}
						}else{
							result.add(R);
						}
						point.transform(worldTransform);
					}
				}
				
			}
		}
		return R;
	}
	/**
	 * Integer tags for the two modes; usesSurface and usesCamera compare against them.
	 */
	private static final int MODE_SURFACE = 1;
	private static final int MODE_CAMERA = 0;
	private double worldWidth;
	private double worldHeight;
	private int widthPixels;
	private int heightPixels;
	private String description;
}
