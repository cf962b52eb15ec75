/*
 * Wraps a point cloud in a Java3D branch holding one Shape3D, whose per-instance ShaderAppearance
 * is spawned from the shared "PointCloudWithClash" managed appearance, so most visual switches
 * (intensity, override colour, clash flags, normals, segmentation, view-dependent sizing) are
 * shader uniform writes rather than geometry changes. The no-argument constructor binds the
 * uniform setters and seeds the uniforms before the shape is attached. The geometry constructor
 * then installs an RvPointCloudGeometry and its bounds. Point size and antialiasing live in one
 * static PointAttributes shared by all instances and refreshed from the application state once it
 * is ready.
 */
package util.pointcloud;

import app.appstate.RvAppState;

import clash.ClashConfig;

import java.util.concurrent.ScheduledFuture;

import org.apache.poi.util.NotImplemented;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.PointAttributes;
import org.jogamp.java3d.ShaderAppearance;
import org.jogamp.java3d.Shape3D;

import tuples.Col3f;
import tuples.Color4f;
import tuples.Points;

import util.RvNonTranslation;
import util.appearance.RvManagedAppearance;
import util.gen.RvBoundingBox;
import util.orga.RvConfigurationManager;

/**
 * delegating pointcloud is a delegating Simple Shape
 * 
 */
public class RvPointCloudBranchGroup extends BranchGroup {
	/** default size of a point, in pixels */
	private static final float DEFAULT_POINTSIZE = 1.0f;

	/** default point antialiasing property */
	private static final boolean DEFAULT_POINT_ANTIALIAS = false;

	protected final static PointAttributes s_defaultPattHR = new PointAttributes(DEFAULT_POINTSIZE, DEFAULT_POINT_ANTIALIAS);
	protected final static PointAttributes s_defaultPattLR = new PointAttributes(DEFAULT_POINTSIZE, DEFAULT_POINT_ANTIALIAS);
	protected final static PointAttributes s_defaultPattMR = new PointAttributes(DEFAULT_POINTSIZE, DEFAULT_POINT_ANTIALIAS);
	/**
	 * Shared by every appearance built through createAppearance, so changing its size or
	 * antialiasing changes all point clouds at once.
	 */
	protected final static PointAttributes s_defaultPatt = new PointAttributes(DEFAULT_POINTSIZE, DEFAULT_POINT_ANTIALIAS);
	protected final static double PI_INVERT = (float) (1.0 / Math.PI);

	private final static String SHADER_PROG_NAME = "PointCloud";
	private final static String SHADER_PROG_NAME_WCLASH = "PointCloudWithClash";

	public final static String POINT_CLOUD_ANTIALIASING = "POINT CLOUD ANTIALIASING";
	@Deprecated
	@NotImplemented
	public final static String POINT_CLOUD_POINT_SIZE_MR = "POINT CLOUD POINT SIZE MR";
	@Deprecated
	@NotImplemented
	public final static String POINT_CLOUD_POINT_SIZE_LR = "POINT CLOUD POINT SIZE LR";
	public final static String POINT_CLOUD_RESOLUTION = "POINTCLOUD RESOLUTION";

	public final static String POINTCLOUD_BASIS_COLOR = "3DVIEW POINT CLOUD BASIC COLOR";
	public final static String POINTCLOUD_ITEM_GAMMA_CORRECTION = "POINTCLOUD ITEM GAMMA CORRECTION";

	/**
	 * Initialised per instance before the constructor body runs; s_app is already assigned by then
	 * because the static block completes during class initialisation.
	 */
	private ShaderAppearance m_appearance = createAppearance();
	private int m_nbPointsInShape = 0;

	public int nbPointsInShape() {
		return this.m_nbPointsInShape;
	}

	private RvBoundingBox m_BB = null;
	/** the Shape3D */
	private Shape3D m_shp;
	private ScheduledFuture<?> m_uniformLoop;

	/** when true, pointcloud shape must be colorized by matching intensity */
	private boolean m_bShowIntensity;

	private RvManagedAppearance.AttributeSetter m_amplitudeSetter;
	
	private Color4f m_overrideColorValue;
	
	private RvManagedAppearance.AttributeSetter m_iv2FrameSizeSetter;
	private RvManagedAppearance.AttributeSetter m_nearSetter;
	private RvManagedAppearance.AttributeSetter m_imWSetter;
	private RvManagedAppearance.AttributeSetter m_psSetter;
	private RvManagedAppearance.AttributeSetter m_farSizeSetter;
	private RvManagedAppearance.AttributeSetter m_budgetPtsSetter;
	private RvManagedAppearance.AttributeSetter m_ptSizeRatioSetter;
	
	private static RvManagedAppearance s_app;
	
	static {
		// Write capabilities must be granted before the attributes become part of a live scene,
		// which is why they are set here, before any appearance uses them.
		s_defaultPatt.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
		s_defaultPatt.setCapability(PointAttributes.ALLOW_ANTIALIASING_WRITE);
		RvAppState.whenReady(RvPointCloudBranchGroup::updatePointAttributes, new RvNonTranslation("Update Attributes"));
		// Must be assigned before the first instance exists, because the m_appearance field
		// initialiser calls createAppearance, which reads s_app.
		s_app = RvManagedAppearance.getFor("PointCloudWithClash");
	}

	public void showIntensity(final boolean bIntensity) {
		this.m_bShowIntensity = bIntensity;
		// Booleans reach the shader as floats, 1.0 for true and 0.0 for false, the same encoding
		// used by every flag uniform in this class.
		s_app.setUniformValue(m_appearance, "u_fShowIntensity", this.m_bShowIntensity ? 1.0f : 0.0f);
	}

	public boolean getShowIntensity() {
		return this.m_bShowIntensity;
	}

	public RvBoundingBox getBoundingBox() {
		return m_BB;
	}

	@Override
	public void detach() {
		super.detach();
		
	    if (this.m_uniformLoop != null) {
	    	// cancel(false) lets a run that is already in progress finish instead of interrupting
	    	// it.
	    	this.m_uniformLoop.cancel(false);
	    }
	}

	private static ShaderAppearance createAppearance() {
		ShaderAppearance app = s_app.spawnShaded(null);
		app.setPointAttributes(s_defaultPatt);
		return app;
	}

	public RvPointCloudBranchGroup() {
        setPickable(false);
        setCapability(BranchGroup.ALLOW_DETACH);
        setUserData("RvPointCloudBranchGroup");
		// Setters are bound once to this instance's appearance, so the frequent updates in
		// updateUniforms, setPointSizeRatio and setBlinkAmplitude go through them instead of
		// naming the uniform on each call.
		m_amplitudeSetter = s_app.geUniformValueSetter(m_appearance, "u_fAmplitude", Float.class);
		
		m_iv2FrameSizeSetter = s_app.geUniformValueSetter(m_appearance, "u_iv2FrameSize", Points.Point2i.class);
		m_nearSetter = s_app.geUniformValueSetter(m_appearance, "u_near", Float.class);
		m_imWSetter = s_app.geUniformValueSetter(m_appearance, "u_imPlateWidthInMeters", Float.class);
		m_psSetter = s_app.geUniformValueSetter(m_appearance, "u_pointSizeInMeters", Float.class);
		m_farSizeSetter = s_app.geUniformValueSetter(m_appearance, "u_farPointSizeInMeters", Float.class);
		m_budgetPtsSetter = s_app.geUniformValueSetter(m_appearance, "u_budgetPts", Integer.class);
		m_ptSizeRatioSetter = s_app.geUniformValueSetter(m_appearance, "u_ptSizeRatio", Float.class);
		
		s_app.setUniformValue(m_appearance, "u_decaySize", 1f);		
		s_app.setUniformValue(m_appearance, "u_doCircles", 1f);
		s_app.setUniformValue(m_appearance, "u_adaptSize", 1f);
		// the clash arrays start empty, which the renderer cannot send: give them the defaults
		setHasFlags(false, null);
		
		// Geometry and appearance write capabilities let setGeometry_DUM and setAppearance swap
		// them after the branch is live.
		this.m_shp = new Shape3D();
		this.m_shp.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		this.m_shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		this.m_shp.setAppearance(this.m_appearance);
		this.addChild(this.m_shp);
	}

	/**
	 * A null colour always clears the override (doOverrideColor 0, a zero colour, remembered value
	 * null) and returns false. A non-null colour is applied only when isBetter accepts it, so
	 * until cleared the override can only move to a larger Y component. With a stored Y of 0.4, a
	 * colour with Y 0.6 is applied and returns true, while Y 0.3 leaves the uniforms untouched and
	 * returns false. The alpha sent is always 0.
	 */
	public boolean overrideColorOnAllPoints(Col3f color) {
		boolean better = isBetter(color, m_overrideColorValue);
		
		if (color == null || better) {
			final Color4f value = (color == null) ? new Color4f() : new Color4f(color.x, color.y, color.z, 0.0f);
			final boolean bDoOverride = (color == null) ? false : true;

			s_app.setUniformValue(m_appearance, "doOverrideColor", bDoOverride ? 1f : 0f);
			s_app.setUniformValue(m_appearance, "overrideColor", value);
			m_overrideColorValue = (color == null) ? null : value;
		}
		
		return better;
	}

	private static boolean isBetter(Col3f color, Color4f previous) {
		if (color != null && (previous == null || color.getY() > previous.getY())) {
			return true;
		}
		return false;
	}

	/**
	 * The bounding box is created even for a null geometry and then stays empty. Segmentation is
	 * switched off after the geometry is installed.
	 */
	public RvPointCloudBranchGroup(final RvPointCloudGeometry geom, final boolean showIntensity) {
		this();
		
		showIntensity(showIntensity);
		m_BB = new RvBoundingBox();
		if(geom != null)
			m_BB.add(geom.pointsBoundingBox);
		setGeometry_DUM(geom);
		setHasSegmentation(false);
	}

	/** shader case */
	public void setGeometry_DUM(RvPointCloudGeometry geom) {
		// With a null geometry, the point count drops to 0 and the appearance is reset, but the
		// shape keeps its previous geometry and user data.
		String geometrykey =  geom != null ? geom.getUserData() :  null;
		this.m_nbPointsInShape = geom != null ? geom.nbPointsInShape : 0;
		
		this.m_shp.setAppearance(this.m_appearance);
		final Geometry geometry =  geom != null ? geom.geom : null;
		if (geometry != null) {
			// Replaces the geometry only when it is a different object, so passing the same
			// geometry again only refreshes the user-data key.
			if (this.m_shp.getGeometry() != geometry) {
				this.m_shp.setGeometry(geometry);
			}
			this.m_shp.setUserData(geometrykey);
		}
	}

	public void setAppearance(Appearance appearance) {
		if (this.m_shp != null) {
			this.m_shp.setAppearance(appearance);
		}
	}

	/**
	 * Keeps the current antialiasing setting and takes only the high-resolution point size from
	 * the application state.
	 */
	public static void updatePointAttributes(RvAppState appState) {
		boolean bEnableAntialiasing = s_defaultPatt.getPointAntialiasingEnable();
		float pointSize = appState.getPointCloudPointSizeHR();
		updatePointAttributes(pointSize, bEnableAntialiasing);
	}

	public static void updatePointAttributes(float pointSize, boolean bEnableAntialiasing) {
		updatePointSize(pointSize);
		updatePointAntialiasing(bEnableAntialiasing);
	}

	public static void updatePointSize(float pointSize) {
		s_defaultPatt.setPointSize(pointSize);
	}

	public static void updatePointAntialiasing(boolean bEnableAntialiasing) {
		s_defaultPatt.setPointAntialiasingEnable(bEnableAntialiasing);
	}

	public void updateAppearance(float pointSize, boolean bEnableAntialiasing, double gammaCorrection, Col3f basisColor, RvConfigurationManager blockColorMgr) {
		// no more use PointAttributes
	}
	
	public static boolean isAntialiasActive() {
		return s_defaultPatt.getPointAntialiasingEnable();
	}

	public static PointAttributes getDefautlPatt() {
		return s_defaultPatt;
	}
	
	/**
	 * realSize feeds u_pointSizeInMeters and mySize feeds u_farPointSizeInMeters; each value goes
	 * through the setter bound in the constructor.
	 */
	public void updateUniforms(Points.Point2i frameSize, float imagePlateWidthInMeters, float near, float realSize, float mySize, int budgetPts) {
		m_iv2FrameSizeSetter.setIfDifferent(frameSize);
		
		m_imWSetter.setIfDifferent(imagePlateWidthInMeters);
		m_nearSetter.setIfDifferent(near);
		m_psSetter.setIfDifferent(realSize);
		m_farSizeSetter.setIfDifferent(mySize);
		m_budgetPtsSetter.setIfDifferent(budgetPts);
	}
	
	public void setPointSizeRatio(double pointSizeRatio) {
		// The uniform is a float, so the double ratio is narrowed here.
		m_ptSizeRatioSetter.setIfDifferent((float)pointSizeRatio);
	}

	public void setBlinkAmplitude(float clashAmplitude) {
		// Rebinds the setter when it is null, so the call still reaches the uniform if the
		// constructor's binding produced none.
		if(m_amplitudeSetter == null) {
			m_amplitudeSetter = s_app.geUniformValueSetter(m_appearance, "u_fAmplitude", Float.class);
		}
		
		m_amplitudeSetter.setIfDifferent(clashAmplitude);
	}

	/**
	 * With value true, conf must be non-null, since its thresholds, colours, blend flag and colour
	 * count are all read. With false, conf is ignored and the clash uniforms get ClashConfig's
	 * defaults and a colour count of 0.
	 */
	public void setHasFlags(boolean value, ClashConfig conf) {
		if (value) {
			s_app.setUniformValue(m_appearance, "u_hasGpuFlags", 1f);
			s_app.setUniformValue(m_appearance, "u_clashThresholds01", conf.thresholds01());
			s_app.setUniformValue(m_appearance, "u_clashColors", conf.colors());
			s_app.setUniformValue(m_appearance, "u_shouldBlendClashes", RvManagedAppearance.boolToFloat(conf.blend()));	
			s_app.setUniformValue(m_appearance, "u_numColors", conf.numColors());	
		}
		else {
			s_app.setUniformValue(m_appearance, "u_hasGpuFlags", 0f);
			s_app.setUniformValue(m_appearance, "u_clashThresholds01", ClashConfig.DefaultThresholds01);
			s_app.setUniformValue(m_appearance, "u_clashColors", ClashConfig.DefaultColors);
			s_app.setUniformValue(m_appearance, "u_shouldBlendClashes", RvManagedAppearance.FalseF);	
			s_app.setUniformValue(m_appearance, "u_numColors", 0);	
		}
	}

	/** Do cache management mainly */
	public void release() {
		// Hands this instance's appearance back to the shared managed appearance; the Shape3D
		// still references it afterwards.
		s_app.free(m_appearance);
	}

	public void setHasNormals(boolean value) {
		s_app.setUniformValue(m_appearance, "u_hasNormals", value ? 1f : 0f);
	}
	
	public void setHasSegmentation(boolean value) {
		s_app.setUniformValue(m_appearance, "u_hasSegmentation", value ? 1f : 0f);
	}
}
