/*
 * Renders the application's 3D scene in a Java 3D canvas and keeps its camera, lights, picking
 * helpers and a Java2D overlay consistent. The view platform stores the camera pose in a float
 * system, while the public methods work in a common system or, when a project is passed, in that
 * project's data system. getLookAt and the private setLookAt convert between the two with the
 * project manager's matrices, and the look-at setters and moveTo all end in that private
 * setLookAt, which also moves hooked lights and the buster, refreshes displayed octree content and
 * raises events. Each frame Java 3D calls preRender (GL setup, pre-render listeners, frame-rate
 * wait), then postRender (overlay, FPS), then postSwap (post-render listeners, end time). Display
 * and content requests go to the RvScenegraphManagerLight built in the constructor, and nothing
 * built here is part of the universe until addRootToUniverse attaches the root.
 */
package view.gen;

import algo.primitives.RvFrustum;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.project.RvProject;
import app.project.RvProjectManager;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2ES1;
import com.jogamp.opengl.GL2GL3;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.GLException;

import demolition.RvClippingManager;

import io.project.IRvProject;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.DoubleStream;

import javax.swing.SwingUtilities;

import object.misc.RvPovItem;
import object.misc.RvSnapshotItem;

import octree.PickPointCloudParameters;
import octree.RvOctreeContext;
import octree.RvOctreeContextGroup;

import org.jogamp.java3d.AmbientLight;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Background;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.DepthComponentInt;
import org.jogamp.java3d.DirectionalLight;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.J3DGraphics2D;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PointLight;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Raster;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TriangleArray;
import org.jogamp.java3d.View;
import org.jogamp.java3d.utils.picking.PickCanvas;
import org.jogamp.java3d.utils.picking.PickIntersection;
import org.jogamp.java3d.utils.picking.PickResult;
import org.jogamp.java3d.utils.universe.SimpleUniverse;

import pov.RvLocator;
import pov.RvPov;
import pov.StationType;

import properties.AbstractTool;

import rv3D.NoDiscard;
import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import tuples.Col3f;
import tuples.Color4f;
import tuples.Matrices;
import tuples.Point3;
import tuples.Points;
import tuples.Vectors;

import ui.edition.RvManipulatorManager;

import util.RvTranslation;
import util.cursor.RvCursor3D;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvCoordinateSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvParamDraw2D;
import util.graphics.RvUtilJava2D;
import util.images.ImageCreator;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.picking.RvPickPointInfo;
import util.picking.RvPickingManager;

import view.pov.RvPanelPointOfView;
import view.threed.RvCanvas3DRenderListener;
import view.threed.RvPanel3D;

public class RvCanvas3D extends Canvas3D {

    /**
     * Defaults for the view's clip planes in virtual-world units. The constructor starts from the
     * first two; when a configuration manager is given, VIEW3D panels fall back to
     * BACK_CLIP_DISTANCE_DEFAULT and every other panel to the shorter
     * BACK_CLIP_DISTANCE_POV_DEFAULT if the configured key is missing.
     */
    public static final double FRONT_CLIP_DISTANCE_DEFAULT = 1e-1;
    public static final double BACK_CLIP_DISTANCE_DEFAULT = 600D;
    public static final double BACK_CLIP_DISTANCE_POV_DEFAULT = 136D;

    /**
     * pickTolerance maps PICK_MAGNETISM to m_pickToleranceMagnetism (20) and PICK_PRECISE, the
     * default branch, to m_pickTolerance (5).
     */
    public enum PickToleranceType {
        PICK_PRECISE, PICK_MAGNETISM
    }

    /**
     * Angle in degrees, converted with deg2rad in rotateLookAt; its sine, about 0.0872 for 5, is
     * the lowest height the up axis may reach during a locked pitch step.
     */
    private static final double POLE_LIMIT = 5D;
    private RvParamDraw2D paramDrawDistanceInfo;
    private RvParamDraw2D paramDrawDisplayedItemsInfo;
    private RvParamDraw2D paramDrawPanelBorder;
    /**
     * Fraction of the larger canvas side used as the orientation helper's size; with 0.10 on a
     * 1000 by 800 canvas the helper box is 100 pixels wide.
     */
    private static double orientationHelperPercent = 0.10D;
    public static final double distViseeDefault = 20D;
    /**
     * Labels are read from the translation table once, when the enum is initialised.
     * setProjectionMode maps ORTHOGRAPHIC to Java 3D parallel projection and PERSPECTIVE to
     * perspective projection, and the orientation helper shows the translated label on 3D panels.
     */
    public enum ProjectionMode {
        PERSPECTIVE(RvTranslation.getString("Canvas3D.projection.perspective")),
        ORTHOGRAPHIC(RvTranslation.getString("Canvas3D.projection.orthographic"));
        private String m_translateName;
        public String getTranslate() { return m_translateName; }
        ProjectionMode(String name) {
            this.m_translateName = name;
        }
    }
    /**
     * Selects the label set in drawOrientationHelper: ESON uses the translated compass and up
     * words, while XYZ, the default held in m_helperType, uses the Cartesian axis labels.
     */
    public enum OrientationHelperType {
        ESON, XYZ
    }
    private OrientationHelperType m_helperType = OrientationHelperType.XYZ;
    public void setOrientationHelperType(OrientationHelperType helperType) {
        this.m_helperType = helperType;
    }
    public int id() { return m_id; }
    public void setDrawOrientationHelper(boolean val) { this.m_bDrawOrientationHelper = val; }
    public void setDrawCustomCursor(boolean val) { this.m_bDrawCustomCursor = val; }
    public void setWithDisplayedItemsInfo(boolean val) { this.m_bWithDisplayedItemsInfo = val; }
    public ProjectionMode projectionMode() { return m_projectionMode; }
    public double getDefaultFieldOfView() { return m_defaultFieldOfView; }
    /**
     * Only the stored default changes; the View's current field of view is left as it is.
     */
    public void setDefaultFielOfView(double val) { m_defaultFieldOfView = val; }
    /**
     * Stores the factor first, because the private scaleByIntensity reads it. The point light is
     * recoloured from m_pointLightColor, while the ambient light and every directional light share
     * the scaled m_directionalLightColor. Colours are multiplied and not clamped here, so a factor
     * of 2 turns (0.6, 0.6, 0.6) into (1.2, 1.2, 1.2).
     */
    public void setLightIntensity(float val) {
        this.m_lightIntensity = val;
        if( m_pointLight != null ) {
            this.m_pointLight.setColor(scaleByIntensity(this.m_pointLightColor));
        }
        Col3f lightCol = scaleByIntensity(this.m_directionalLightColor);
        if( m_lightA != null) {
            m_lightA.setColor(lightCol);
        }
        if( m_lightDs != null ) {
            for(DirectionalLight lightD : m_lightDs) {
                lightD.setColor(lightCol);
            }
        }
    }
    private Col3f scaleByIntensity(Col3f lightCol) {
        return scaleByIntensity(lightCol, this.m_lightIntensity);
    }
    /**
     * Works on a copy, so the stored base colours stay unscaled and each later intensity change
     * starts from the originals; every channel is multiplied by the factor, e.g. (1, 0.5, 0) at
     * 0.5 gives (0.5, 0.25, 0).
     */
    public static Col3f scaleByIntensity(Col3f lightCol, float fIntensity) {
        lightCol = new Col3f(lightCol);
        lightCol.x = lightCol.x * fIntensity;
        lightCol.y = lightCol.y * fIntensity;
        lightCol.z = lightCol.z * fIntensity;
        return lightCol;
    }
    /**
     * Depth is the negated local z of the common-system point in the camera frame kept up to date
     * by the private setLookAt, because the camera looks down its local -Z. Both bounds are
     * strict: with front 0.1 and back 600, a point 5 units straight ahead has local z -5, depth 5,
     * and returns true, while a point exactly 600 ahead returns false.
     */
    public boolean fallsBetweenClipPlanes(double x, double y, double z) {
        double depth = -m_cartesianInCommonSys.getLocalZ(x, y, z);
        if( depth > frontClipDistance() && depth < backClipDistance() ) {
            return true;
        }
        return false;
    }
    public int getProjectionPolicy() { return m_projectionPolicy; }
    public RvScenegraphManagerLight getSceneGraphManager() { return m_sceneGraphManager; }
    public RvDisplay3DManager getDisplay3DManager() { return m_display3DManager; }
    /**
     * Both matrices come from the current project manager and are null when there is none; the
     * conversion methods below treat a null matrix as identity and skip that step.
     */
    public Matrices.Mat4d getMatrixCommonToFloat() {
        RvProjectManager projectManager = RvProjectManager.getCurrent();
        return projectManager != null ? projectManager.getMatrixCommonToFloat() : null;
    }
    public Matrices.Mat4d getMatrixFloatToCommon() {
        RvProjectManager projectManager = RvProjectManager.getCurrent();
        return projectManager != null ? projectManager.getMatrixFloatToCommon() : null;
    }
    /**
     * Clamps the request to 0.1..60 frames per second and stores the minimum frame period in
     * nanoseconds for the wait in preRender. 30 fps gives about 33,333,333 ns, and any request
     * above 60 is treated as 60.
     */
    public void setFrameRate(float fps) {
        fps = RvUtil.clamp(fps, 0.1f, 60f);
        this.m_timeDelay = (long) ((1f / fps) * 1000000000);
    }
    /**
     * Computed in postRender from the time elapsed since preRender started, so it includes the
     * frame-rate wait and reflects the cap set by setFrameRate.
     */
    public int getFPS() {
        return m_fps;
    }

    /**
     * Static entry so callers without a canvas still get an appearance: a null canvas yields a
     * copy of the default appearance and a debug log, otherwise the canvas's own
     * RvDisplay3DManager builds it from status, keys, colour, assembly flag and the forced
     * semi-transparency flag.
     */
    public static Appearance getAppearanceInstance(RvAppState.ElementStatus status, String key, String behaviorType, boolean isAssemblyPart, String textureKey, Color col, RvCanvas3D canvas, boolean bForceSemiTransparency) {
        if (canvas == null) {
            Rvlog.logger.debug("canvas should not be null...........");
            return RvDisplay3DManager.getCopyDefaultAppearance();
        }
        return canvas.m_display3DManager.getAppearanceInstance(status, key, behaviorType, isAssemblyPart, textureKey, col, canvas, bForceSemiTransparency);
    }
    /**
     * Without a canvas the basis colour is only converted to Col3f; with one, the static
     * RvDisplay3DManager lookup also weighs status, key and appearance. getPointColor,
     * getPointColor2D and getMaterialColor below follow the same null-canvas rule, the 2D variant
     * returning the basis colour unchanged.
     */
    public static Col3f getLineColor(RvAppState.ElementStatus status, String key, Color basisColor, Appearance app, RvCanvas3D canvas) {
        if (canvas == null)
            return RvDisplay3DManager.Color2DToCol3f(basisColor);
        RvDisplay3DManager m_display3DManager = canvas.m_display3DManager;
        return RvDisplay3DManager.getLineColor(status, key, basisColor, app);
    }
    public static Col3f getPointColor(RvAppState.ElementStatus status, String key, Color basisColor, Appearance app, RvCanvas3D canvas) {
        if (canvas == null)
            return RvDisplay3DManager.Color2DToCol3f(basisColor);
        RvDisplay3DManager m_display3DManager = canvas.m_display3DManager;
        return RvDisplay3DManager.getPointColor(status, key, basisColor, app);
    }
    public static Color getPointColor2D(RvAppState.ElementStatus status, String key, Color basisColor, Appearance app, RvCanvas3D canvas) {
        if (canvas == null)
            return basisColor;
        RvDisplay3DManager m_display3DManager = canvas.m_display3DManager;
        return RvDisplay3DManager.getPointColor2D(status, key, basisColor, app);
    }
    public static Col3f getMaterialColor(RvAppState.ElementStatus status, boolean isAssemblyPart, String key, Color basisColor, RvCanvas3D canvas) {
        if (canvas == null)
            return RvDisplay3DManager.Color2DToCol3f(basisColor);
        RvDisplay3DManager m_display3DManager = canvas.m_display3DManager;
        return RvDisplay3DManager.getMaterialColor(status, isAssemblyPart, key, basisColor, canvas);
    }
    public boolean allowsSelectionColor() { return m_bAllowsSelectionColor; }
    public void setAllowsSelectionColor(boolean val) { m_bAllowsSelectionColor = val;}
    /**
     * Shared across all canvases: each construction increments it and copies the new value into
     * m_id, so the first canvas gets id 1 and later ones count upward.
     */
    public static int globalIdCounter = 0;
    private int m_id = 0;
    /**
     * Nanosecond time stamps for frame pacing: m_timeFinished is set at the end of postSwap, and
     * m_timeDelay is the minimum gap preRender waits for before starting a new frame; the default
     * of 16,666,667 ns is about one sixtieth of a second.
     */
    private long m_timeFinished = System.nanoTime();
    private long m_timeDelay = 16666667L;
    private static final long serialVersionUID = -3755861062026626704L;
    private boolean m_bDrawOrientationHelper = false;
    private boolean m_bDrawCustomCursor = true;
    private boolean m_bWithDisplayedItemsInfo = false;
    private static final String orientationHelper_WEST = RvTranslation.getString("Canvas3D.west");
    private static final String orientationHelper_EAST = RvTranslation.getString("Canvas3D.east");
    private static final String orientationHelper_NORTH = RvTranslation.getString("Canvas3D.north");
    private static final String orientationHelper_SOUTH = RvTranslation.getString("Canvas3D.south");
    private static final String orientationHelper_UP = RvTranslation.getString("Canvas3D.up");
    private static final String orientationHelper_DOWN = RvTranslation.getString("Canvas3D.down");

    private static final String orientationHelper_WEST_Cartesian = "-X";
    private static final String orientationHelper_EAST_Cartesian = "X";
    private static final String orientationHelper_NORTH_Cartesian = "Y";
    private static final String orientationHelper_SOUTH_Cartesian = "-Y";
    private static final String orientationHelper_UP_Cartesian = "Z";
    private static final String orientationHelper_DOWN_Cartesian = "-Z";

    private static final Font fontDefault;
    static {
        // Builds the bold 12-point Consolas font used for the orientation helper labels; only the
        // family and size entries of the map reach the Font constructor.
        Map<TextAttribute,Object> TextAttributeDefault = new Hashtable<> ();
        TextAttributeDefault.put(TextAttribute.FAMILY, "Consolas");
        TextAttributeDefault.put(TextAttribute.FOREGROUND, Color.WHITE);
        TextAttributeDefault.put(TextAttribute.SIZE, new Float(12));
        fontDefault = new Font(
                (String)TextAttributeDefault.get(TextAttribute.FAMILY),
                Font.BOLD,
                (int)((float)(Float)TextAttributeDefault.get(TextAttribute.SIZE))
        );
    }

    public static final double LIGHT_P_OFFSET_Y = -2D;
    public static final String ID_LIGHT_D_0 = "LIGHT D 0";
    public static final String ID_LIGHT_D_1 = "LIGHT D 1";
    public static final String ID_LIGHT_D_2 = "LIGHT D 2";
    public static final String ID_LIGHT_P_0 = "LIGHT P 0";

    private ProjectionMode m_projectionMode = ProjectionMode.PERSPECTIVE;
    /**
     * Returned by pickTolerance and pickToleranceOverlay; setPickCanvas applies only
     * m_pickTolerance to the PickCanvas.
     */
    private float m_pickTolerance = 5.0f;
    private float m_pickToleranceOverlay = 4.0f;
    private float m_pickToleranceMagnetism = 20f;
    /**
     * Field of view values in radians. The constructor may replace them from configuration, where
     * the limits are given in degrees, and setFieldOfView clamps every request into [m_fovMin,
     * m_fovMax].
     */
    private double m_defaultFieldOfView = 2.5132741228718345;
    private double m_fovMin = Math.PI / 40d;
    private double m_fovMax = 2.5132741228718345;
    /**
     * Handed to the view platform in the constructor, narrowed to float.
     */
    private double m_activationRadius = 1e4;
    @Nullable
    private RvConfigurationManager m_paramManager = null;
    /**
     * When true, the private setLookAt re-aims the directional lights or moves the point light to
     * the eye after every camera change; the constructor turns the directional hook off, while the
     * point light hook stays on.
     */
    private boolean m_bHookDirectionalLightToViewer = true;
    private boolean m_bHookPointLightPositionToViewer = true;
    @NotNull
    private final AmbientLight m_lightA;
    @NotNull
    private final PointLight m_pointLight;
    private boolean m_pointLightIsOn = true;
    @NotNull
    private final List<DirectionalLight> m_lightDs;
    /**
     * Base light colours, kept unscaled; setLightIntensity derives the actual light colours from
     * them.
     */
    private Col3f m_directionalLightColor = new Col3f(1.0f, 1.0f, 1.0f);
    private Col3f m_pointLightColor = new Col3f(1.0f, 1.0f, 1.0f);
    private float m_lightIntensity = 1.0f;
    /**
     * Radius of the sphere around the virtual-world origin inside which the background applies.
     */
    private double m_backgroundApplicationBound = 1e5;
    @Deprecated
    private double m_distVisee = distViseeDefault;
    @Deprecated
    private double m_lastDistVisee = m_distVisee;
    @Deprecated
    private Points.Point3d m_rotationPivot;
    private SimpleUniverse m_universe;
    private BranchGroup m_root = null;
    private TransformGroup m_tgRoot = null;
    /**
     * Camera frame in the common system, updated on every successful look-at change and read by
     * fallsBetweenClipPlanes.
     */
    private RvCartesianSystem m_cartesianInCommonSys = new RvCartesianSystem();
    /**
     * Mirrors the View's projection policy; setProjectionPolicy updates both, and
     * getClickedDirection branches on it.
     */
    private int m_projectionPolicy = View.PERSPECTIVE_PROJECTION;
    private RvScenegraphManagerLight m_sceneGraphManager = null;
    private RvDisplay3DManager m_display3DManager;

    private RvConfigurationManager m_objectManager = new RvConfigurationManager();
    private Background m_background = new Background();
    private PickCanvas m_pickCanvas = null;
    private boolean m_bAllowPointCloudPicking = true;
    private boolean m_bLockPosition = false;
    private RvPov m_pov = null;
    @Nullable
    private RvPanel m_panel = null;
    private int m_fps = 0;

    private Image m_overlayCache;

    /**
     * Holder for the transparent triangle from createBuster; it hangs under m_root rather than
     * m_tgRoot, so the common-to-float transform of m_tgRoot is not applied to it.
     */
    private TransformGroup m_busterShape;

    protected boolean m_bAllowsSelectionColor = true;

    /**
     * Created lazily by addRenderListener; preRender and postSwap iterate over copies so listeners
     * may remove themselves while being called.
     */
    private ArrayList<RvCanvas3DRenderListener> m_renderListeners;

    /**
     * GL handle captured on the first preRender; while it stays null, prepareGL runs again on the
     * next frame.
     */
    private GL m_gl;

    public RvCanvas3D(@NotNull GraphicsConfiguration gcfg, boolean offScreenFlag, @Nullable RvConfigurationManager paramManager, @Nullable RvPanel panel) {
        super(gcfg, offScreenFlag);
        m_bDrawCustomCursor=true;
        m_bDrawOrientationHelper = RvGraphicalSettings.DISPLAY_ORIENTATION_HELPER;
        m_display3DManager = new RvDisplay3DManager();
        globalIdCounter++;
        this.m_id = globalIdCounter;
        this.m_panel = panel;
        // The panel learns about its canvas immediately, before lights and the scene graph manager
        // exist.
        if (this.m_panel!=null) this.m_panel.setCanvas_DUM(this);

        this.m_paramManager = paramManager;
        // Starts from the defaults; the configuration branch only overrides them when a
        // configuration manager is given.
        double frontClipDistance = FRONT_CLIP_DISTANCE_DEFAULT;
        double backClipDistance = BACK_CLIP_DISTANCE_DEFAULT;
        if (m_paramManager != null) {
            this.m_activationRadius = (double)m_paramManager.getConfigurationItem("RICH FRAME ACTIVATION RADIUS");
            // VIEW3D panels read their own back clip key with BACK_CLIP_DISTANCE_DEFAULT as
            // fallback; every other case, including a null panel, reads the rich frame key with
            // BACK_CLIP_DISTANCE_POV_DEFAULT as fallback.
            if (panel != null && panel.frameType() == RvAppState.FrameType.VIEW3D)
                backClipDistance = m_paramManager.getDouble("3DVIEW BACK CLIP DISTANCE", BACK_CLIP_DISTANCE_DEFAULT);
            else
                backClipDistance = m_paramManager.getDouble("RICH FRAME BACK CLIP DISTANCE", BACK_CLIP_DISTANCE_POV_DEFAULT);

            // These casts require the items to exist with the matching type, Double here and Col3f
            // for the colours below; a missing or differently typed item raises an exception
            // during construction.
            m_defaultFieldOfView = (double)m_paramManager.getConfigurationItem("RICH FRAME FOV DEFAULT");
            // The front clip distance is only configurable for frames other than VIEW3D; VIEW3D
            // keeps FRONT_CLIP_DISTANCE_DEFAULT.
            if (panel == null || (panel.frameType() != RvAppState.FrameType.VIEW3D) ) {
                frontClipDistance = (double) m_paramManager.getConfigurationItem("RICH FRAME FRONT CLIP DISTANCE");
            }
            m_backgroundApplicationBound = (double)m_paramManager.getConfigurationItem("RICH FRAME BACKGROUND APPLICATION BOUND");
            // getDefaultDistVisee only needs m_paramManager, which is already set at this point.
            this.setDistVisee((float)this.getDefaultDistVisee());
            // Configuration stores the limits in degrees; 60 becomes about 1.047 radians.
            m_fovMin = ((double) m_paramManager.getConfigurationItem("RICH FRAME FOV MIN") * Math.PI / 180d);
            m_fovMax = ((double) m_paramManager.getConfigurationItem("RICH FRAME FOV MAX") * Math.PI / 180d);
            this.m_directionalLightColor = (Col3f)m_paramManager.getConfigurationItem("RICH FRAME DIRECTIONAL LIGHT COLOR");
            this.m_pointLightColor = (Col3f)m_paramManager.getConfigurationItem("RICH FRAME POINT LIGHT COLOR");
        }
        // The universe is created only after configuration is read, because the view and platform
        // settings below use the loaded values.
        m_universe = new SimpleUniverse(this);
        m_universe.getViewer().getView().setProjectionPolicy(m_projectionPolicy);
        m_universe.getViewer().getView().setTransparencySortingPolicy(View.TRANSPARENCY_SORT_GEOMETRY);
        // Java 3D freezes the depth buffer for transparent objects by default; turning that off
        // lets transparent geometry write depth, alongside the geometry transparency sort set just
        // above.
        setDepthBufferFreezeTransparent(false);
        m_universe.getViewingPlatform().getViewPlatform().setActivationRadius((float)m_activationRadius);

        View view = getView();
        view.setBackClipDistance(backClipDistance);
        view.setFrontClipDistance(frontClipDistance);
        view.setFieldOfView(m_defaultFieldOfView);
        // VIRTUAL_EYE makes both clip distances count from the eye in virtual-world units.
        view.setFrontClipPolicy(View.VIRTUAL_EYE);
        view.setBackClipPolicy(View.VIRTUAL_EYE);

        // Capabilities must be set before the branch goes live in addRootToUniverse; after that
        // only these children and bounds operations remain allowed on the root.
        m_root = new BranchGroup();
        m_root.setCapability(BranchGroup.ALLOW_DETACH);
        m_root.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        m_root.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        m_root.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        m_root.setCapability(BranchGroup.ALLOW_BOUNDS_READ);
        m_root.setCapability(BranchGroup.ALLOW_BOUNDS_WRITE);
        // The directional and point lights and the scene graph manager's root hang under this
        // transform group, which carries the common-to-float matrix, so content placed in common
        // coordinates ends up in the float virtual world.
        m_tgRoot = RvScenegraphHelper.createTG("", true);
        m_tgRoot.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_root.addChild(m_tgRoot);

        // The current project manager is dereferenced without a check, so one must exist when a
        // canvas is built.
        RvProjectManager projectManager = RvProjectManager.getCurrent();
        Matrices.Mat4d matCommonToFloat = projectManager.getMatrixCommonToFloat();
        if( matCommonToFloat != null) {
            Transform3D t = new Transform3D();
            t.set(matCommonToFloat);
            m_tgRoot.setTransform(t);
        }

        // Replaces the instance created at field initialisation; the capabilities let
        // setBackgroundColors swap the gradient image later, after the branch is live.
        m_background = new Background();
        m_background.setCapability(Background.ALLOW_COLOR_READ);
        m_background.setCapability(Background.ALLOW_COLOR_WRITE);
        m_background.setCapability(Background.ALLOW_IMAGE_WRITE);
        m_background.setCapability(Background.ALLOW_APPLICATION_BOUNDS_READ);
        m_background.setCapability(Background.ALLOW_APPLICATION_BOUNDS_WRITE);
        m_background.setApplicationBounds(new BoundingSphere(new Points.Point3d(0,0,0), this.m_backgroundApplicationBound));
        m_background.setImageScaleMode(Background.SCALE_FIT_ALL);
        m_root.addChild(m_background);

        // Infinite influencing bounds so every light reaches all geometry regardless of distance
        // from the origin.
        double influenceRange = Double.POSITIVE_INFINITY;
        m_lightA = new AmbientLight();
        m_lightA.setCapability(AmbientLight.ALLOW_STATE_READ);
        m_lightA.setCapability(AmbientLight.ALLOW_STATE_WRITE);
        m_lightA.setCapability(AmbientLight.ALLOW_COLOR_READ);
        m_lightA.setCapability(AmbientLight.ALLOW_COLOR_WRITE);
        m_lightA.setCapability(AmbientLight.ALLOW_INFLUENCING_BOUNDS_READ);
        m_lightA.setCapability(AmbientLight.ALLOW_INFLUENCING_BOUNDS_WRITE);
        m_lightA.setInfluencingBounds(new BoundingSphere(new Points.Point3d(0,0,0), influenceRange));
        // The ambient light shares the directional colour; setLightIntensity at the end of the
        // constructor scales it.
        m_lightA.setColor(m_directionalLightColor);
        m_lightA.setEnable(true);
        m_root.addChild(m_lightA);

        m_lightDs = new ArrayList<> ();

        DirectionalLight ligthD = new DirectionalLight();
        ligthD.setCapability(DirectionalLight.ALLOW_STATE_READ);
        ligthD.setCapability(DirectionalLight.ALLOW_STATE_WRITE);
        ligthD.setCapability(DirectionalLight.ALLOW_DIRECTION_READ);
        ligthD.setCapability(DirectionalLight.ALLOW_DIRECTION_WRITE);
        ligthD.setCapability(DirectionalLight.ALLOW_COLOR_READ);
        ligthD.setCapability(DirectionalLight.ALLOW_COLOR_WRITE);
        ligthD.setCapability(DirectionalLight.ALLOW_INFLUENCING_BOUNDS_READ);
        ligthD.setCapability(DirectionalLight.ALLOW_INFLUENCING_BOUNDS_WRITE);

        ligthD.setInfluencingBounds(new BoundingSphere(new Points.Point3d(0,0,0), influenceRange));
        ligthD.setColor(m_directionalLightColor);
        // The single directional light starts disabled, so hasDirectionalLights returns false and
        // adjustDirectionalLights does nothing until setWithDirectionalLights(true).
        ligthD.setEnable(false);
        addToRootTG(ligthD);
        m_lightDs.add(ligthD);
        this.m_bHookDirectionalLightToViewer = false;
        this.m_pointLight = new PointLight();
        this.m_pointLight.setCapability(PointLight.ALLOW_STATE_WRITE);
        this.m_pointLight.setCapability(PointLight.ALLOW_POSITION_READ);
        this.m_pointLight.setCapability(PointLight.ALLOW_POSITION_WRITE);

        this.m_pointLight.setColor(m_pointLightColor);
        // Starts at the origin of the common system; with the position hook on, each look-at
        // change moves it to the eye.
        this.m_pointLight.setPosition(new Points.Point3f(0f, 0f, 0f));
        this.m_pointLight.setInfluencingBounds(new BoundingSphere(new Points.Point3d(), influenceRange));
        addToRootTG(this.m_pointLight);

        // The manager is registered for project and selection events right away, and its root is
        // placed under m_tgRoot so its content gets the common-to-float transform.
        m_sceneGraphManager = new RvScenegraphManagerLight(this);
        RvProjectManager.getCurrent().addProjectListener(m_sceneGraphManager);
        RvSelectionManager.getCurrent().addSelectionListener(m_sceneGraphManager);
        addToRootTG(m_sceneGraphManager.getRoot());

        // Applies m_lightIntensity to all three kinds of light now that they exist.
        setLightIntensity(m_lightIntensity);

        m_objectManager = new RvConfigurationManager();

        // Overlay styles: the distance label and the displayed-items box both use white 15-point
        // Serif text on a dark fill at 50% opacity, and differ only in edge colour, black versus
        // light grey.
        Hashtable<TextAttribute,Object> TextAttributeDefault = new Hashtable<>();
        TextAttributeDefault.put(TextAttribute.FAMILY, "Serif");
        TextAttributeDefault.put(TextAttribute.FOREGROUND, Color.white);
        TextAttributeDefault.put(TextAttribute.SIZE, new Float(15));

        Paint fillPaint = new Color(50, 50, 50);
        Paint hedgePaint = Color.BLACK;
        Stroke fillStroke = null;
        Stroke hedgeStroke = null;
        Composite fillComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
        Composite hedgeComposite = null;
        paramDrawDistanceInfo = new RvParamDraw2D(
                fillPaint,
                hedgePaint,
                fillStroke,
                hedgeStroke,
                fillComposite,
                hedgeComposite,
                TextAttributeDefault
        );

        Hashtable<TextAttribute,Object> TextAttributeDefault1 = new Hashtable<>();
        TextAttributeDefault1.put(TextAttribute.FAMILY, "Serif");
        TextAttributeDefault1.put(TextAttribute.FOREGROUND, Color.white);
        TextAttributeDefault1.put(TextAttribute.SIZE, new Float(15));

        Paint fillPaint1 = new Color(50, 50, 50);
        Paint hedgePaint1 = new Color(200,200,200);
        Stroke fillStroke1 = null;
        Stroke hedgeStroke1 = null;
        Composite fillComposite1 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
        Composite hedgeComposite1 = null;
        paramDrawDisplayedItemsInfo = new RvParamDraw2D(
                fillPaint1,
                hedgePaint1,
                fillStroke1,
                hedgeStroke1,
                fillComposite1,
                hedgeComposite1,
                TextAttributeDefault1
        );

        // A border style exists only when the panel has a custom colour at construction time;
        // applyCustomName refreshes its colours later but never creates it.
        if(m_panel != null && m_panel.customColor() != null) {
            Paint _fillPaint = m_panel.customColor();
            Paint _hedgePaint = m_panel.customColor();
            Stroke _fillStroke = null;
            Stroke _hedgeStroke = new BasicStroke(3.0F);
            Composite _fillComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
            Composite _hedgeComposite = null;
            paramDrawPanelBorder = new RvParamDraw2D(
                    _fillPaint,
                    _hedgePaint,
                    _fillStroke,
                    _hedgeStroke,
                    _fillComposite,
                    _hedgeComposite,
                    null
            );
        }

        // Added to m_root directly, so its transform is set without the common-to-float matrix of
        // m_tgRoot.
        this.m_busterShape = createBuster();
        m_root.addChild(m_busterShape);
    }

    // Fully transparent triangle, moved along with the viewer near the back clip plane
    private static TransformGroup createBuster() {
        // Three vertices with per-vertex RGBA colour, every alpha set to 0; the appearance draws
        // the triangle as antialiased 0.1-wide lines with culling turned off.
        TriangleArray triangle = new TriangleArray(3, TriangleArray.COORDINATES | TriangleArray.COLOR_4);
        Points.Point3d[] trianglePoints = { new Points.Point3d(1D, 0D, 0D), new Points.Point3d(0D, 0D, 1D), new Points.Point3d(0D, 1D, 0D) };
        triangle.setCoordinates(0, trianglePoints);
        Color4f[] cols = new Color4f[3];
        for(int i=0; i<3;i++)
            cols[i] = new Color4f(0f, 0f, 0f, 0f);
        triangle.setColors(0, cols);
        Appearance app = new Appearance();
        app.setLineAttributes(new LineAttributes(0.1f, LineAttributes.PATTERN_SOLID, true));
        app.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_LINE, PolygonAttributes.CULL_NONE, 0f));
        TransformGroup buster = new TransformGroup();
        // Transform write is needed because updateBusterShape moves the triangle after the branch
        // is live.
        buster.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        buster.addChild(new Shape3D(triangle, app));
        return buster;
    }

    /**
     * Requires m_paramManager to be non-null, which the constructor ensures by calling it only
     * inside its configuration branch. Falls back to distViseeDefault, 20, when the key is absent.
     */
    public double getDefaultDistVisee() {
        if (this.m_paramManager.containsConfigurationItem("RICH FRAME DIST VISEE"))
            return (double)m_paramManager.getConfigurationItem("RICH FRAME DIST VISEE");
        return RvCanvas3D.distViseeDefault;
    }
    public float pickTolerance(PickToleranceType pickType) {
        switch (pickType) {
            case PICK_MAGNETISM: return m_pickToleranceMagnetism;
            case PICK_PRECISE: default: return m_pickTolerance;
        }
    }
    public float pickToleranceOverlay() { return m_pickToleranceOverlay; }
    /**
     * Builds a 1024 by 1024 vertical gradient from the top to the bottom colour; SCALE_FIT_ALL,
     * set in the constructor, stretches it to the canvas whatever its size.
     */
    public void setBackgroundColors(Color colorTop, Color colorBottom) {
        Col3f top = new Col3f(colorTop);
        Col3f bottom = new Col3f(colorBottom);
        ImageCreator.Gradient gradient = ImageCreator.create(1024, 1024, top, bottom);
        m_background.setImage(gradient.buildJ3D());
    }

    public SimpleUniverse  universe() {
        return m_universe;
    }
    public BranchGroup root() {
        return m_root;
    }
    /**
     * These accessors delegate to the scene graph manager without checking for null.
     */
    public TransformGroup miscGroupTG() {
        return m_sceneGraphManager.generalMiscGroupTG();
    }
    public BranchGroup getLocatorRepParent() { return m_sceneGraphManager.locatorRepParentBG(); }
    public void clearLocatorRepParent() { m_sceneGraphManager.clearLocatorRepParentBG(); }

    /**
     * The position is converted from the project's data system to common and set as is; because
     * the light sits under m_tgRoot, the scene graph applies the common-to-float step.
     */
    public void setPointLightPosition(Points.Point3d position, IRvProject project) {
        Points.Point3d positionInCommonSystem = IRvProject.data2Common(position, project);
        if( m_pointLight != null) {
            m_pointLight.setPosition(
                    (float) positionInCommonSystem.x, (float) positionInCommonSystem.y, (float) positionInCommonSystem.z);
        }
    }

    /**
     * Builds a camera basis with w opposite the view direction, v the up vector and u their cross
     * product, then walks the light list in order, covering at most three lights. Each light
     * present receives the view direction converted to the common system through the given
     * project, none when called from setLookAt. Nothing happens unless at least one directional
     * light is enabled.
     */
    private void adjustDirectionalLights(Vectors.Vector3d dir, Vectors.Vector3d haut, IRvProject project) {
        if( !hasDirectionalLights() ) return;
        Vectors.Vector3d w = new Vectors.Vector3d(dir);
        w.negate();
        Vectors.Vector3d v = haut;
        Vectors.Vector3d u = RvUtilGeom.produitVectoriel(v,w);
        int ind = 0;
        if( m_lightDs.size() > ind ) {
            Vectors.Vector3d lightDirection = RvUtilGeom.additionne(w, v, -1d);
            lightDirection.normalize();

            Vectors.Vector3d dirInCommonSystem = IRvProject.data2Common_Vector(dir.x, dir.y, dir.z, project);
            m_lightDs.get(ind).setDirection((float) dirInCommonSystem.x, (float) dirInCommonSystem.y, (float) dirInCommonSystem.z);
            ind++;
        }
        if( m_lightDs.size() > ind ) {
            Vectors.Vector3d lightDirection = RvUtilGeom.additionne(w, RvUtilGeom.additionne(u, v, 1d), 1d);
            lightDirection.normalize();
            Vectors.Vector3d dirInCommonSystem = IRvProject.data2Common_Vector(dir.x, dir.y, dir.z, project);
            m_lightDs.get(ind).setDirection((float) dirInCommonSystem.x, (float) dirInCommonSystem.y, (float) dirInCommonSystem.z);
            ind++;
        }
        if( m_lightDs.size() > ind ) {
            Vectors.Vector3d lightDirection  = RvUtilGeom.additionne(w, RvUtilGeom.additionne(u, v, 1d), -1d);
            lightDirection.normalize();
            Vectors.Vector3d dirInCommonSystem = IRvProject.data2Common_Vector(dir.x, dir.y, dir.z, project);
            m_lightDs.get(ind).setDirection((float) dirInCommonSystem.x, (float) dirInCommonSystem.y, (float) dirInCommonSystem.z);
            ind++;
        }
    }
    public boolean pointLightIsOn() {return m_pointLightIsOn; }
    /**
     * Keeps the flag and the Java 3D light in step; the flag is what pointLightIsOn reports.
     */
    public void setPointLightIsOn(boolean val) {
        this.m_pointLightIsOn = val;
        if( m_pointLight != null) {
            m_pointLight.setEnable(val);
        }
    }
    public void setWithDirectionalLights(boolean val) {
        for(DirectionalLight ligthD : m_lightDs) {
            ligthD.setEnable(val);
        }
    }
    /**
     * True as soon as one directional light is enabled; with the list built in the constructor
     * that is the single light created disabled.
     */
    public boolean hasDirectionalLights() {
        for(DirectionalLight ligthD : m_lightDs) {
            if( ligthD.getEnable() ) return true;
        }
        return false;
    }
    public boolean hookPointLightPositionToViewer() {
        return m_bHookPointLightPositionToViewer;
    }
    public void setHookPointLightPositionToViewer(boolean val) {
        this.m_bHookPointLightPositionToViewer = val;
    }
    public boolean allowPickedStructurePicking() {
        return m_bAllowPointCloudPicking;
    } public void setAllowPickedStructurePicking(boolean val) {
        m_bAllowPointCloudPicking = val;
    }
    @Nullable
    public RvPanel panel() { return m_panel; }
    /**
     * Read from the Java 3D View, in radians.
     */
    public double fieldOfView() {
        return this.getView().getFieldOfView();
    }
    /**
     * Clamps into [fieldOfViewMin, fieldOfViewMax] and dispatches the FOV change event only when
     * the stored value actually changed, so a repeated request beyond a limit fires nothing. With
     * the minimum at PI/40, a request of 0.01 stores about 0.0785.
     */
    public void setFieldOfView(double fov) {
        double fovB = this.fieldOfView();
        double fovToSet = RvUtil.clamp(fov, this.fieldOfViewMin(), this.fieldOfViewMax());
        this.getView().setFieldOfView(fovToSet);
        if (fovB != fieldOfView()) {
            if (this.m_panel != null) panel().dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_FOV_CHANGE);
        }
    }
    public double backClipDistance() {
        return this.getView().getBackClipDistance();
    }
    public double frontClipDistance() {
        return this.getView().getFrontClipDistance();
    }
    /**
     * Plain pass-throughs to the View; they are not clamped and do not notify the panel.
     */
    public void setBackClipDistance(double val) { this.getView().setBackClipDistance(val); }
    public void setFrontClipDistance(double val) { this.getView().setFrontClipDistance(val); }
    public double fieldOfViewMin() {
        return m_fovMin;
    }
    public void setFieldOfViewMin(double fov) {
        this.m_fovMin = fov;
    }
    public double fieldOfViewMax() {
        return m_fovMax;
    }
    public void setFieldOfViewMax(double fov) {
        this.m_fovMax = fov;
    }
    @Deprecated
    public boolean lockPosition() {
        return this.m_bLockPosition;
    }
    @Deprecated
    public void setLockPosition(boolean val) {
        m_bLockPosition = val;
    }
    public RvPov getPointOfView() { return this.m_pov; }
    public void setPointOfView_DUM(RvPov aPov) { this.m_pov = aPov; }

    @Deprecated
    public double distVisee() { return m_distVisee; }
    @Deprecated
    public double lastDistVisee() { return m_lastDistVisee; }

    @Deprecated
    public void setDistVisee(float dist) {
        m_lastDistVisee = m_distVisee;
        m_distVisee = dist;
    }

    @Deprecated
    public void setRotationPivot(Points.Point3d P, IRvProject project) {
        setRotationPivot(P.x, P.y, P.z, project);
        // Recomputes the target distance as the distance from the current eye to the new pivot,
        // both in the common system.
        Points.Point3d pos = this.viewPositionInCommonSystem();
        double distance = RvUtilGeom.distance(this.getRotationPivot(null), pos);
        this.setDistVisee((float)distance);
    }
    @Deprecated
    public void setRotationPivot(double x, double y, double z, IRvProject project) {
        // Stored in the common system; getRotationPivot converts back to the given project's data
        // system, or returns common values for null.
        m_rotationPivot = IRvProject.data2Common(x, y, z, project);
    }
    @Deprecated
    public Points.Point3d getRotationPivot(IRvProject project) {
        return IRvProject.common2Data(m_rotationPivot, project);
    }
    public PickCanvas pickCanvas() {
        return m_pickCanvas;
    }

    /**
     * Parallel projection also switches the screen scale policy to explicit, which is what lets
     * setParallelProjectionScreenScale take effect.
     */
    public void setProjectionPolicy(int policy) {
        this.m_projectionPolicy = policy;
        m_universe.getViewer().getView().setProjectionPolicy(m_projectionPolicy);
        if( m_projectionPolicy == View.PARALLEL_PROJECTION) {
            m_universe.getViewer().getView().setScreenScalePolicy(View.SCALE_EXPLICIT);
        }
    }
    /**
     * Java 3D applies this value only under the explicit screen scale policy that
     * setProjectionPolicy sets for parallel projection.
     */
    public void setParallelProjectionScreenScale(double scale) {
        m_universe.getViewer().getView().setScreenScale(scale);
    }
    public double getParallelProjectionScreenScale() {
        return m_universe.getViewer().getView().getScreenScale();
    }
    /**
     * Runs after the buffer swap: flushes the toolkit, gives every post-render listener a turn and
     * ORs their answers, so one true is enough to force the panel to redraw. The list is copied
     * first because a listener may remove itself, as the ones from runOnNextRender do.
     * m_timeFinished, read by the frame-rate wait in preRender, is updated only after this pass;
     * the early return and any exception skip it. Exceptions are logged at debug level and not
     * rethrown.
     */
    public void postSwap() {
        try {
            Toolkit.getDefaultToolkit().sync();
            if (m_renderListeners == null) return;
            boolean dorepaint = false;
            CopyOnWriteArrayList<RvCanvas3DRenderListener> listeners = new CopyOnWriteArrayList<> (this.m_renderListeners);
            for (RvCanvas3DRenderListener listener : listeners) {
                boolean eventResult = listener.onRenderPhase(RvCanvas3DRenderListener.Phases.POST_RENDER);
                dorepaint |= eventResult;
            }
            if (dorepaint) {
                m_panel.forcePanelToRedraw();
            }
            m_timeFinished = System.nanoTime();
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
    }
    /**
     * Reads colour and depth of the current frame through the 3D graphics context into a raster
     * the size of the canvas; a zero width or height returns null before any read.
     */
    public BufferedImage getBufferedImage() {
        if (getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        ImageComponent2D readImageComponent = new ImageComponent2D(ImageComponent2D.FORMAT_RGB, getWidth(), getHeight());
        DepthComponentInt depthComponent = new DepthComponentInt(this.getWidth(), this.getHeight());
        Raster ras = new Raster(new Points.Point3f(0, 0, 0), Raster.RASTER_COLOR_DEPTH, 0, 0, this.getWidth(), this.getHeight(), readImageComponent, depthComponent);
        this.getGraphicsContext3D().readRaster(ras);
        BufferedImage bImage = ras.getImage().getImage();
        return bImage;
    }

    /**
     * Reaches the view through m_universe, so it can only be called once the universe exists, as
     * in the constructor.
     */
    public void setDepthBufferFreezeTransparent(boolean val) {
        m_universe.getViewer().getView().setDepthBufferFreezeTransparent(val);
    }

    /**
     * Copies the panel's current custom colour into the border style; nothing happens if no border
     * style was created in the constructor.
     */
    public void applyCustomName() {
        if(this.paramDrawPanelBorder != null && m_panel != null && m_panel.customColor() != null) {
            this.paramDrawPanelBorder.setFillPaint(m_panel.customColor());
            this.paramDrawPanelBorder.setHedgePaint(m_panel.customColor());
        }
    }

    /**
     * Frames all displayed items, with bounds taken in the common system, unless the canvas has no
     * panel, navigation is locked or nothing valid is displayed.
     */
    public void useSuggestedLookAtIfAllowed(boolean bFireEvent) {
        if (m_panel == null)
            return;
        if (this.lockPosition()) {
            return;
        }
        RvBoundingBox boundsInCommonSys = m_sceneGraphManager.getCurrentDisplayedItemsBB(true, true);

        if (!boundsInCommonSys.isValid())
            return;
        this.useSuggestedLookAt(boundsInCommonSys, (IRvProject)null, bFireEvent);
    }
    public void useSuggestedLookAt(RvBoundingBox bounds, IRvProject refProject, boolean bFireEvent) {
        useSuggestedLookAt(bounds, 1.0d, refProject, bFireEvent);
    }
    /**
     * Keeps the current viewing direction and backs the eye away from the box centre by
     * ratioOffset times the largest box side. For a 10 by 4 by 2 box centred at the origin, ratio
     * 1 and direction (0, 0, -1), the eye lands at (0, 0, 10). The centre becomes the rotation
     * pivot and the eye-to-centre distance becomes distVisee. Invalid boxes and panels whose frame
     * type is not VIEW3D are refused with an error log.
     */
    public void useSuggestedLookAt(RvBoundingBox bounds, double ratioOffset, IRvProject refProject, boolean bFireEvent) {

        if (bounds == null || !bounds.isValid())  {
            Rvlog.logger.error("Trying to lookAt invalid BB.");
            return;
        }

        if (this.m_panel != null && this.m_panel.frameType() != RvAppState.FrameType.VIEW3D) {
            Rvlog.logger.error("WARNING : Cannot change camera position on this panel : frameType is " + this.m_panel.frameType());
            return;
        }
        Points.Point3d lower = bounds.min();
        Points.Point3d upper = bounds.max();
        Points.Point3d center = RvUtilGeom.centre(lower, upper);

        // Floors the span at 1 so a flat or point-sized box still gets a visible offset.
        double envergureMinAllowed = 1.0d;
        double envergure = Math.max(bounds.lengthX(), Math.max(bounds.lengthY(), bounds.lengthZ()));
        envergure = Math.max(envergure, envergureMinAllowed);

        double ratioEnvergureStandard = 1.0d;
        Vectors.Vector3d dir = new Vectors.Vector3d();
        Points.Point3d oeil = new Points.Point3d();
        Vectors.Vector3d haut = new Vectors.Vector3d();
        getLookAtParameters(dir, oeil, haut, null);

        Points.Point3d aPointInSight = IRvProject.data2Common(center, refProject);
        Points.Point3d eye = RvUtilGeom.additionne(aPointInSight, new Vectors.Vector3d(dir), -ratioOffset * ratioEnvergureStandard * envergure);

        this.setLookAt(eye, null, aPointInSight, null, true, bFireEvent);
        this.setDistVisee((float) RvUtilGeom.distance(eye, aPointInSight));
        this.setRotationPivot(aPointInSight.x, aPointInSight.y, aPointInSight.z, null);
    }
    public void setLookAt(Points.Point3d eye, IRvProject eyeRefProject, Points.Point3d aPointInSight, IRvProject aPointInSightRefProject, boolean bOptimizeRendering, boolean bFireEvent) {
        // Without a panel the vertical axis defaults to +Y.
        Vectors.Vector3d yDefault = m_panel != null ? m_panel.defaultVerticalAxis() : new Vectors.Vector3d(0, 1, 0);
        this.setLookAt(eye, eyeRefProject, aPointInSight, aPointInSightRefProject, yDefault, null, bOptimizeRendering, bFireEvent);
    }
    public void setLookAt(Points.Point3d eye, IRvProject eyeRefProject, Points.Point3d aPointInSight, IRvProject aPointInSightRefProject, Vectors.Vector3d verticalAxis, IRvProject verticalAxisRefProject, boolean bOptimizeRendering, boolean bFireEvent) {
        Matrices.Mat4d mtxTmp = calculateLookAtMatrix(eye, eyeRefProject, aPointInSight, aPointInSightRefProject, verticalAxis, verticalAxisRefProject);
        this.setLookAt(mtxTmp, null, bOptimizeRendering, bFireEvent);
    }
    /**
     * After moving, optionally lets the panel optimise its rendering, then reports a viewer move
     * to the current app state whether or not bFireEvent is set.
     */
    public void setLookAt(Matrices.Mat4d lookAtMtx, IRvProject mtxRefProject, boolean bOptimizeRendering, boolean bFireEvent) {
        this.setLookAt(lookAtMtx, mtxRefProject, bFireEvent);
        if (bOptimizeRendering && m_panel != null) {
            m_panel.optimizeRendering();
        }
        RvAppState.ifCurrent(as -> as.processChangeInApplication(RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, this.m_panel));
    }
    /**
     * Rebuilds this camera from another canvas's eye, direction and up, all in the common system;
     * the target is the point one unit along the direction.
     */
    public void copyLookAt(RvCanvas3D canvas, boolean bOptimizeRendering, boolean bFireEvent) {
        Vectors.Vector3d dir = new Vectors.Vector3d();
        Points.Point3d oeil = new Points.Point3d();
        Vectors.Vector3d haut = new Vectors.Vector3d();

        canvas.getLookAtParameters(dir, oeil, haut);
        Points.Point3d aPointInSight = RvUtilGeom.additionne(oeil, new Vectors.Vector3d(dir));
        this.setLookAt(oeil, null, aPointInSight, null, haut, null, bOptimizeRendering, bFireEvent);
    }
    /**
     * When a project with a data-to-common matrix is given, the matrix is taken as a data-system
     * pose and premultiplied into the common system; otherwise it is used as a common-system pose.
     */
    public void setLookAt(@NotNull Matrices.Mat4d mtx, IRvProject mtxRefProject, boolean bFireEvent) {
        Matrices.Mat4d mtxDataToCommon = mtxRefProject != null ? mtxRefProject.getMatDataToCommon(false) : null;
        Matrices.Mat4d mtxToConsider = mtx;
        if (mtxDataToCommon != null) {
            mtxToConsider = new Matrices.Mat4d(mtxDataToCommon);
            mtxToConsider.mul(mtx);
        }
        Transform3D transf = new Transform3D();
        transf.set(mtxToConsider);
        this.setLookAt(transf, bFireEvent);
    }
    /**
     * Applies the transform without the internal event, then fires with the caller's prior pose,
     * so listeners see a change from prior even when the camera already stood at transf.
     */
    public void setLookAtAndForceFireLookAt(Transform3D transf, Transform3D prior) {
        Matrices.Mat4d priorLookAt = new Matrices.Mat4d();
        prior.get(priorLookAt);
        Matrices.Mat4d newLookAt = new Matrices.Mat4d();
        transf.get(newLookAt);
        setLookAt(transf, false);
        this.fireLookAtChanged_Forced(priorLookAt, newLookAt);
    }
    private void fireLookAtChanged(Matrices.Mat4d priorLookAt, Matrices.Mat4d newLookAt) {
        fireLookAtChanged_Forced(priorLookAt, newLookAt);
    }

    /**
     * Queues a camera-moved event carrying both poses on the scene graph manager; nothing is sent
     * without one.
     */
    private void fireLookAtChanged_Forced(Matrices.Mat4d priorLookAt, Matrices.Mat4d newLookAt) {
        if (this.m_sceneGraphManager != null) {
            RvScenegraphManagerLight.RvCameraPositionChangedEvent event = new RvScenegraphManagerLight.RvCameraPositionChangedEvent();
            event.previousLookAt= priorLookAt;
            event.newLookAt= newLookAt;
            this.m_sceneGraphManager.pushEvent(event);
        }
    }
    /**
     * Returns null for a zero-sized canvas. Java 3D's field of view is horizontal, so the vertical
     * half angle is derived from the aspect ratio: with a field of view of PI/2 on 800 by 600, the
     * half angles are PI/4 and atan(0.75), about 0.644. Eye, direction and up are in
     * forThisProject's data system when given, else common, and the canvas is attached as user
     * data.
     */
    public RvFrustum createFrustum(IRvProject forThisProject) {
        int height = this.getHeight();
        int width = this.getWidth();
        if( height == 0 || width == 0) {
            return null;
        }
        Vectors.Vector3d direction = new Vectors.Vector3d();
        Points.Point3d eye = new Points.Point3d();
        Vectors.Vector3d up = new Vectors.Vector3d();
        this.getLookAtParameters(direction, eye, up, forThisProject);

        double halfThetaX = .5d * this.fieldOfView();
        double halfThetaY = Math.atan( Math.tan(halfThetaX) * height/width);

        RvFrustum frustum = new RvFrustum(eye, direction, up, halfThetaX, halfThetaY, this.frontClipDistance(), this.backClipDistance());
        frustum.setUserData(this);
        return frustum;
    }
    private void addToRootTG(Node node) {
        if( node!= null ) {
            m_tgRoot.addChild(node);
        }
    }
    /**
     * Optionally compiles the root, then attaches it to the universe; from then on it is live and
     * only capability-allowed changes are possible. Adding it again would give the branch a second
     * parent, which Java 3D rejects.
     */
    public void addRootToUniverse(boolean bCompile) {

        if (bCompile) m_root.compile();
        this.universe().addBranchGraph(m_root);
    }
    /**
     * Creates the PickCanvas on the first call only, with geometry intersection info so
     * getPickedIntersection can read coordinates; the tolerance is reapplied on every call.
     */
    public void setPickCanvas() {
        if (m_pickCanvas == null) {
            m_pickCanvas = new PickCanvas(this, m_root);
            m_pickCanvas.setMode(PickCanvas.GEOMETRY_INTERSECT_INFO);
        }
        m_pickCanvas.setTolerance(m_pickTolerance);
    }
    public Points.Point2d get3DTo2DPoint(Point3 ptCommon) {
        if (ptCommon==null) return null;
        return get3DTo2DPoint(ptCommon.xd(), ptCommon.yd(), ptCommon.zd());
    }
    /**
     * Common-system point to pixel: common to float with the project manager's matrix (skipped
     * when there is none), float virtual world to image plate, then image plate to pixel. The same
     * Point3d is transformed in place along the chain.
     */
    public Points.Point2d get3DTo2DPoint(double x, double y, double z) {
        Transform3D worldToImagePlate = new Transform3D();
        this.getVworldToImagePlate(worldToImagePlate);
        Points.Point3d coordInCommonSys = new Points.Point3d(x, y, z);
        Points.Point3d coordInImagePlate = coordInCommonSys;
        Matrices.Mat4d matCommonToFloat = getMatrixCommonToFloat();
        if( matCommonToFloat != null) {
            matCommonToFloat.transform(coordInImagePlate);
        }
        worldToImagePlate.transform(coordInImagePlate);
        Points.Point2d p = new Points.Point2d();
        getPixelLocationFromImagePlate(coordInImagePlate, p);
        return p;
    }
    public Points.Point3d get2DTo3DPoint(Points.Point2d pixelP) {
        if (pixelP == null)
            return null;
        return this.get2DTo3DPoint((int)pixelP.x, (int)pixelP.y);
    }
    /**
     * Reverse of get3DTo2DPoint: the pixel is placed on the image plate, taken into the virtual
     * world and converted from float to common. The result lies on the image plate, not on scene
     * geometry, so it serves as a point on the ray through that pixel.
     */
    public Points.Point3d get2DTo3DPoint(int pixelX, int pixelY) {
        Points.Point3d aPointOnTheAxisVW = new Points.Point3d();
        getPixelLocationInImagePlate(pixelX, pixelY, aPointOnTheAxisVW );
        Transform3D imagePlateToVworld = new Transform3D();
        this.getImagePlateToVworld(imagePlateToVworld);
        imagePlateToVworld.transform(aPointOnTheAxisVW);
        Matrices.Mat4d matFloatToCommon = this.getMatrixFloatToCommon();
        if( matFloatToCommon != null) {
            matFloatToCommon.transform(aPointOnTheAxisVW);
        }
        return aPointOnTheAxisVW;
    }
    /**
     * The view platform holds the pose in the float system; premultiplying by float-to-common
     * returns it in the common system. Without a project manager matrix the raw transform is
     * returned unchanged.
     */
    public Transform3D getLookAt() {
        Transform3D lookAt = this.getRawLookAt();
        Matrices.Mat4d matFloatToCommon = getMatrixFloatToCommon();
        if( matFloatToCommon == null) {
            return lookAt;
        }
        Matrices.Mat4d lookAtMtx = new Matrices.Mat4d();
        lookAt.get(lookAtMtx);
        Matrices.Mat4d mtx = new Matrices.Mat4d(matFloatToCommon);
        mtx.mul(lookAtMtx);
        lookAt.set(mtx);
        return lookAt;
    }
    /**
     * Reads a pose from a view transform: the eye is the transformed origin, the direction the
     * transformed -Z and up the transformed +Y, both normalised. Vector transforms use only the
     * rotation part, so the translation does not leak into direction or up; any null output is
     * skipped.
     */
    public static void getLookAt(Transform3D viewTransform, Vectors.Vector3f direction, Points.Point3f eye, Vectors.Vector3f up) {
        if (eye != null) {
            eye.set((float) (0d), (float) (0d), (float) (0d));
            viewTransform.transform(eye);
        }
        if (direction != null) {
            direction.set((float) (0d), (float) (0d), (float) (-1d));
            viewTransform.transform(direction);
            direction.normalize();
        }
        if (up != null) {
            up.set((float) (0d), (float) (1d), (float) (0d));
            viewTransform.transform(up);
            up.normalize();
        }
    }
    /**
     * Double-precision twin of the float version above, with the same axes and the same null
     * handling.
     */
    public static void getLookAt(@NotNull Transform3D viewTransform, @Nullable Vectors.Vector3d direction, @Nullable Points.Point3d eye, @Nullable Vectors.Vector3d up) {

        if (eye != null) {
            eye.set((float) (0d), (float) (0d), (float) (0d));
            viewTransform.transform(eye);
        }
        if (direction != null) {
            direction.set( 0d, 0d, -1d);
            viewTransform.transform(direction);
            direction.normalize();
        }
        if (up != null) {
            up.set( 0d, 1d, 0d);
            viewTransform.transform(up);
            up.normalize();
        }
    }
    /**
     * Raw view platform transform in the float system, copied into a new Transform3D.
     */
    private Transform3D getRawLookAt() {
        Transform3D lookAt = new Transform3D();
        m_universe.getViewingPlatform().getViewPlatformTransform().getTransform(lookAt);
        return lookAt;
    }

    /**
     * Central camera update: reads the prior pose in common terms, converts the new common pose to
     * float and writes it to the view platform, then refreshes the camera frame used by
     * fallsBetweenClipPlanes. If any of that throws, it logs for a named panel and returns before
     * lights, buster or events are touched.
     */
    private void setLookAt(Transform3D transfInCommonSys, boolean bFireEvent) {
        Transform3D priorTransfInCommonSys = this.getLookAt();
        Matrices.Mat4d priorLookAtInCommonSys = new Matrices.Mat4d();
        priorTransfInCommonSys.get(priorLookAtInCommonSys);

        Matrices.Mat4d newLookAtInCommonSys = new Matrices.Mat4d();
        transfInCommonSys.get(newLookAtInCommonSys);
        try {
            Matrices.Mat4d mtx = newLookAtInCommonSys;
            Matrices.Mat4d matCommonToFloat = getMatrixCommonToFloat();
            if( matCommonToFloat != null) {
                mtx = new Matrices.Mat4d(matCommonToFloat);
                mtx.mul(newLookAtInCommonSys);
            }
            Transform3D transf = new Transform3D();
            transf.set(mtx);

            Points.Point3d c = new Points.Point3d();
            mtx.transform(c);

            this.setViewingPlatformTransform(transf);
            if( m_cartesianInCommonSys == null) {
                m_cartesianInCommonSys = new RvCartesianSystem(newLookAtInCommonSys);
            } else {
                m_cartesianInCommonSys.setMatInnerToParentCS(newLookAtInCommonSys);
            }
        } catch (Throwable e) {
            if (m_panel != null && m_panel.customName() != null) {
                Rvlog.logger.error("ERROR trying to set lookAt to panel " + m_panel.customName());
            }

            return;
        }

        // Read back after the write so the lights follow the pose actually stored.
        Vectors.Vector3d dir = new Vectors.Vector3d();
        Points.Point3d oeil = new Points.Point3d();
        Vectors.Vector3d haut = new Vectors.Vector3d();
        this.getLookAtParameters(dir, oeil, haut);

        if( this.m_bHookDirectionalLightToViewer ) {
            this.adjustDirectionalLights(dir, haut, null);
        }
        if( this.m_bHookPointLightPositionToViewer ) {
            Points.Point3d lightPos = new Points.Point3d(oeil);
            this.setPointLightPosition(lightPos, null);
        }
        // Places the buster at local z 0.1 minus the back clip distance, e.g. -599.9 for a back
        // distance of 600, which is just inside the back clip plane ahead of the eye.
        this.updateBusterShape(newLookAtInCommonSys, 0.1-this.backClipDistance());

        // Displayed octree content is recomputed only for changes beyond 1e-6 in some matrix
        // element, while the orientation event below uses exact equality, so a tiny change
        // dispatches the event without a content update.
        if (m_panel != null && !priorLookAtInCommonSys.epsilonEquals(newLookAtInCommonSys, 0.000001d)) {
            m_panel.updateOctreeItemAndPointCloudDisplayed(false);
        }
        if (bFireEvent) {
            this.fireLookAtChanged(priorLookAtInCommonSys, newLookAtInCommonSys);
        }
        if (this.m_panel != null && !priorLookAtInCommonSys.equals(newLookAtInCommonSys)) {
            m_panel.dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_ORIENT_CHANGE);
        }
    }

    private void updateBusterShape(@NotNull
                                   Matrices.Mat4d newLookAtInCommonSys, double distance) {
        Matrices.Mat4d m = RvMatrixTransformation.createIdentityMatrix();
        RvMatrixTransformation.setTranslation(m, 0d,0d,distance);
        Transform3D t2 = new Transform3D(RvMatrixTransformation.prod(new Matrices.Mat4d[]{newLookAtInCommonSys, m}));
        m_busterShape.setTransform(t2);
    }

    /**
     * Writes in the float system; callers convert from common first.
     */
    private void setViewingPlatformTransform(Transform3D transf) {
        m_universe.getViewingPlatform().getViewPlatformTransform().setTransform(transf);
    }
    /**
     * Writes the current raw transform back unchanged; the write counts as a scene graph change,
     * which makes Java 3D render another frame so postRender redraws the overlay, as
     * invalidateOverlay relies on.
     */
    public void scheduleRedrawViaLookAt() {
        Transform3D raw = this.getRawLookAt();

        this.setViewingPlatformTransform(raw);
    }

    private void getLookAtParameters(Vectors.Vector3d direction, Points.Point3d eye, Vectors.Vector3d up) {
        getLookAt(this.getLookAt(), direction, eye, up);
    }
    /**
     * Fills the given outputs in the common system, then, if a project with a data-to-common
     * matrix is given, replaces each non-null output by its data-system version; null outputs stay
     * null.
     */
    public void getLookAtParameters(@Nullable Vectors.Vector3d direction, @Nullable Points.Point3d eye, @Nullable Vectors.Vector3d up, @Nullable IRvProject inThisProjectDataSystem) {
        getLookAtParameters(direction, eye, up);
        if (inThisProjectDataSystem == null || !inThisProjectDataSystem.matrixDataToCommonExists())
            return;
        Vectors.Vector3d directionInDataSyst = direction != null ? inThisProjectDataSystem.common2Data_Vector(direction.x, direction.y, direction.z): null;
        Points.Point3d eyeInDataSyst = eye != null ? inThisProjectDataSystem.common2Data(eye.x, eye.y, eye.z) : null;
        Vectors.Vector3d upInDataSyst = up != null ? inThisProjectDataSystem.common2Data_Vector(up.x, up.y, up.z) : null;
        if (directionInDataSyst != null && direction != null)
            direction.set(directionInDataSyst);
        if (eyeInDataSyst != null && eye != null)
            eye.set(eyeInDataSyst);
        if (upInDataSyst != null && up != null)
            up.set(upInDataSyst);
    }
    /**
     * Frustum frame at the current eye in the common system; with bZenith it is passed through
     * RvMatrixTransformation.standVerticalInMotor.
     */
    public Matrices.Mat4d calculateFrustumToCommon(boolean bZenith) {
        Points.Point3d eye = new Points.Point3d();
        Vectors.Vector3d dir = new Vectors.Vector3d();
        Vectors.Vector3d up = new Vectors.Vector3d();
        getLookAtParameters(dir, eye, up, null);
        Matrices.Mat4d mtx = RvFrustum.createFrustumMatrix(eye, up, dir);
        return bZenith ? RvMatrixTransformation.standVerticalInMotor(mtx) : mtx;
    }
    @NoDiscard
    public Vectors.Vector3d getClickedDirection(int pixelPosX, int pixelPosY, @Nullable IRvProject inThisProjectDataSystem) {
        Vectors.Vector3d clickedDir = getClickedDirection(get2DTo3DPoint(pixelPosX, pixelPosY));
        return IRvProject.common2Data(clickedDir, inThisProjectDataSystem);
    }
    /**
     * Uses the first intersection of the pick result; its virtual-world coordinates are in the
     * float system and are converted to common. Returns null when there is no result or
     * intersection.
     */
    public Points.Point3d getPickedIntersection(PickResult pickResult) {
        PickIntersection pi = pickResult!= null ? pickResult.getIntersection(0) : null;
        if( pi == null) return null;

        Points.Point3d pickedPointInCommonSystem = new Points.Point3d();
        pickedPointInCommonSystem.set(pi.getPointCoordinatesVW());

        Matrices.Mat4d matFloatToCommon = this.getMatrixFloatToCommon();
        if( matFloatToCommon != null) {
            matFloatToCommon.transform(pickedPointInCommonSystem);
        }
        return pickedPointInCommonSystem;
    }

    /**
     * Expects a common-system point such as get2DTo3DPoint returns. In parallel projection every
     * pixel shares the view direction; in perspective the ray runs from the eye through the point.
     * A zero-length result, e.g. a point at the eye, falls back to (0, 0, -1).
     */
    public Vectors.Vector3d getClickedDirection(Points.Point3d pointInVWCoordinates) {
        Transform3D lookAt = this.getLookAt();
        Vectors.Vector3d direction = new Vectors.Vector3d();
        Points.Point3d eye = new Points.Point3d();
        Vectors.Vector3d up = new Vectors.Vector3d();
        getLookAt(lookAt, direction,eye,up);

        Vectors.Vector3d clickedDirection = null;
        switch(getProjectionPolicy()) {
            case View.PARALLEL_PROJECTION :
                clickedDirection = direction;
                break;
            case View.PERSPECTIVE_PROJECTION :
            default:
                clickedDirection = new Vectors.Vector3d(pointInVWCoordinates.x - eye.x, pointInVWCoordinates.y - eye.y, pointInVWCoordinates.z - eye.z);
                break;
        }
        if (clickedDirection.lengthSquared() > 0) {
            clickedDirection.normalize();
        } else {
            clickedDirection.set(0.0f, 0.0f, -1.0f);
        }
        return clickedDirection;
    }

    public Points.Point3d getMousePointAt(int pixelPosX, int pixelPosY, IRvProject inThisProjectDataSystem) {
        Points.Point3d ptVW = this.get2DTo3DPoint(pixelPosX, pixelPosY);
        return IRvProject.common2Data(ptVW, inThisProjectDataSystem);
    }
    /**
     * Measures the screen distance between the point and the point one unit along the camera's up
     * vector, both projected; if they land 50 pixels apart the result is 50. In perspective the
     * value falls as the point moves away from the eye.
     */
    public double getNbPixelsPerMeter(Points.Point3d atThatPosition, IRvProject inThisProjectDataSystem) {

        Vectors.Vector3d direction = new Vectors.Vector3d();
        Vectors.Vector3d up = new Vectors.Vector3d();
        Points.Point3d eye = new Points.Point3d();
        this.getLookAtParameters(direction, eye, up);

        Points.Point3d atThatPositionInCommonSystem = IRvProject.data2Common(atThatPosition, inThisProjectDataSystem);
        Points.Point2d positionPix = this.get3DTo2DPoint(atThatPositionInCommonSystem);
        Points.Point3d positionUpOneMeter = RvUtilGeom.additionne(atThatPositionInCommonSystem, up);
        Points.Point2d positionUpOneMeterPix = this.get3DTo2DPoint(positionUpOneMeter);

        return RvUtilGeom.distance(positionPix, positionUpOneMeterPix);
    }

    /**
     * Unit view direction in the common system.
     */
    public Vectors.Vector3d getTowards() {
        Vectors.Vector3d direction = new Vectors.Vector3d();
        Vectors.Vector3d up = new Vectors.Vector3d();
        Points.Point3d eye = new Points.Point3d();
        this.getLookAtParameters(direction, eye, up);
        return direction;
    }

    /**
     * Projects the point reached by stepping from the eye along the direction; in perspective any
     * positive length of the same direction lands on the same pixel.
     */
    public Points.Point2d getImagePlateCoordinates(Vectors.Vector3d aDirection, IRvProject project) {
        Points.Point3d eyeInCommonSystem = this.getCameraCoordinates(null);
        Vectors.Vector3d aDirectionInCommonSystem = IRvProject.data2Common(aDirection, project);
        Points.Point3d pointAt = RvUtilGeom.additionne(eyeInCommonSystem, aDirectionInCommonSystem);
        Points.Point2d anImagePlateCoordinat = this.get3DTo2DPoint(pointAt);
        return anImagePlateCoordinat;
    }
    public Points.Point2d getImagePlateCoordinates(Points.Point3d P, IRvProject project) {
        return this.get3DTo2DPoint(IRvProject.data2Common(P, project));
    }
    public Points.Point2d getImagePlateCoordinates(double x, double y, double z, IRvProject project) {
        return this.get3DTo2DPoint(IRvProject.data2Common(x,y,z, project));
    }
    public Points.Point2d getImagePlateCoordinates(Points.Point3f P, IRvProject project) {
        return this.get3DTo2DPoint(IRvProject.data2Common(P, project));
    }

    /**
     * Eye in the project's data system, or in the common system when project is null.
     */
    public Points.Point3d getCameraCoordinates(IRvProject project) {
        Points.Point3d eye = new Points.Point3d();
        this.getLookAtParameters(null, eye, null);
        return IRvProject.common2Data(eye, project);
    }

    /**
     * Returns null when any input is null; each input is converted from its own project's data
     * system to common before the matrix is built.
     */
    public Matrices.Mat4d calculateLookAtMatrix(Points.Point3d eye, IRvProject eyeRefProject, Points.Point3d aPointInSight, IRvProject aPointInSightRefProject, Vectors.Vector3d verticalAxis, IRvProject verticalAxisRefProject) {
        if (eye == null || aPointInSight == null || verticalAxis == null)
            return null;
        Points.Point3d eyeInCommonSystem = IRvProject.data2Common(eye, eyeRefProject);
        Points.Point3d aPointInSightInCommonSystem = IRvProject.data2Common(aPointInSight, aPointInSightRefProject);
        Vectors.Vector3d verticalAxisInCommonSystem = IRvProject.data2Common(verticalAxis, verticalAxisRefProject);
        return calculateLookAtMatrix(eyeInCommonSystem.x, eyeInCommonSystem.y, eyeInCommonSystem.z, aPointInSightInCommonSystem.x, aPointInSightInCommonSystem.y, aPointInSightInCommonSystem.z, verticalAxisInCommonSystem.x, verticalAxisInCommonSystem.y, verticalAxisInCommonSystem.z);
    }

    /**
     * Builds a camera pose from eye, target and a preferred vertical. The sight vector is
     * normalised, e.g. eye at the origin and target (3, 4, 0) give norm 5 and v (0.6, 0.8, 0);
     * identical eye and target return null. Z is set against the part of v left by
     * projectionSurPlan with the vertical, X from Y and Z, then Z against v with its X part
     * removed and Y rebuilt from Z and X.
     */
    private Matrices.Mat4d calculateLookAtMatrix(double eyex, double eyey, double eyez, double aPointInSightx, double aPointInSighty, double aPointInSightz, double defaultVerticalAxisx, double defaultVerticalAxisy, double defaultVerticalAxisz) {
        double dirTargetx = (aPointInSightx - eyex);
        double dirTargety = (aPointInSighty - eyey);
        double dirTargetz = (aPointInSightz - eyez);
        double norm2 = (dirTargetx*dirTargetx+dirTargety*dirTargety+dirTargetz*dirTargetz);
        if( norm2 == 0d ) return null;
        double norm = Math.sqrt(norm2);
        double vx = dirTargetx/norm, vy= dirTargety/norm, vz= dirTargetz/norm;
        Vectors.Vector3d v = new Vectors.Vector3d(vx,vy, vz);
        Vectors.Vector3d dir0 = new Vectors.Vector3d(0.0d, 0.0d, 0.0d);
        Points.Point3d eye0 = new Points.Point3d(0.0d, 0.0d, 0.0d);
        Vectors.Vector3d up0 = new Vectors.Vector3d(0.0d, 0.0d, 0.0d);
        this.getLookAtParameters(dir0, eye0, up0);
        dir0.normalize();

        Vectors.Vector3d Ydefault = new Vectors.Vector3d(defaultVerticalAxisx,defaultVerticalAxisy,defaultVerticalAxisz);
        Vectors.Vector3d vPrime = RvUtilGeom.projectionSurPlan(v, Ydefault, false);
        // Looking straight along the vertical leaves a zero projection, so +X is used as the
        // vertical instead and the projection below is non-zero again.
        if( vPrime.lengthSquared() == 0) {
            Ydefault = new Vectors.Vector3d(1.0d,0.0d,0.0d);
            Ydefault.normalize();
        }

        Vectors.Vector3d Z = new Vectors.Vector3d(-dir0.x, -dir0.y, -dir0.z);
        Vectors.Vector3d Y = new Vectors.Vector3d(Ydefault);
        Vectors.Vector3d X = RvUtilGeom.produitVectoriel(Y,Z);

        vPrime = RvUtilGeom.projectionSurPlan(v, Ydefault, false);
        vPrime.normalize();

        Z.set(-vPrime.x, -vPrime.y, -vPrime.z);
        X = RvUtilGeom.produitVectoriel(Y,Z);

        Vectors.Vector3d vSeconde = RvUtilGeom.projectionSurPlan(v, X, false);
        vSeconde.normalize();

        Z.set(-vSeconde.x, -vSeconde.y, -vSeconde.z);
        Y = RvUtilGeom.produitVectoriel(Z, X);

        Matrices.Mat4d mtx = RvMatrixTransformation.createMatrix(eyex, eyey, eyez, X, Y, Z);
        return mtx;
    }
    /**
     * Keeps the other canvas's eye, read in the common system, and aims this camera at pointAt.
     */
    public void setLookAtDirection(RvCanvas3D canvas, Points.Point3d pointAt, IRvProject pointAtRefProject, boolean bOptimizeRendering, boolean bFireEvent) {
        Points.Point3d eyeInCommonSystem = new Points.Point3d();
        canvas.getLookAtParameters(null, eyeInCommonSystem, null);
        this.setLookAt(eyeInCommonSystem, null, pointAt, pointAtRefProject, bOptimizeRendering, bFireEvent);
    }
    /**
     * Reads pose and flags from configuration items; OPTIMIZE RENDERING must be present because it
     * is unboxed, while FIRE EVENT defaults to true.
     */
    public void setLookAt(RvConfigurationManager mgr) {
        Points.Point3d eye = (Points.Point3d)mgr.getConfigurationItem("EYE");
        IRvProject eyeRefProject = (IRvProject)mgr.getConfigurationItem("EYE REF PROJECT");
        Points.Point3d aPointInSight = (Points.Point3d)mgr.getConfigurationItem("POINT IN SIGHT");
        IRvProject pointAtRefProject = (IRvProject)mgr.getConfigurationItem("POINT AT REF PROJECT");
        boolean bOptimizeRendering = (boolean)mgr.getConfigurationItem("OPTIMIZE RENDERING");
        boolean bFireEvent = mgr.getBoolean("FIRE EVENT", true);
        this.setLookAt(eye, eyeRefProject, aPointInSight, pointAtRefProject, bOptimizeRendering, bFireEvent);
    }

    /**
     * Keeps the current orientation and replaces only the translation, in the common system.
     */
    public void moveTo(Points.Point3d here, IRvProject project, boolean bFireEvent) {
        Points.Point3d hereInCommonSystem = IRvProject.data2Common(here, project);
        Transform3D t = getLookAt();
        t.setTranslation(new Vectors.Vector3d(hereInCommonSystem));
        this.setLookAt(t, bFireEvent);
    }

    public void moveTo(Points.Point3f here, IRvProject project, boolean bFireEvent) {
        Points.Point3d hereInCommonSystem = IRvProject.data2Common(here, project);
        // Already converted to common, so no project is passed on.
        this.moveTo(hereInCommonSystem, null, bFireEvent);
    }
    public void setScreenScale(double screenScale) {
        this.setParallelProjectionScreenScale(screenScale);
    }
    /**
     * Applies a new parallel-projection screen scale, then reapplies a look-at rebuilt from the
     * camera frame taken before the change, which also raises the camera events when bFireEvent is
     * set.
     */
    public void setScreenScale(Points.Point2i screenAnchor, double screenScale, boolean bFireEvent) {
        Vectors.Vector3d dir = new Vectors.Vector3d();
        Points.Point3d oeil = new Points.Point3d();
        Vectors.Vector3d haut = new Vectors.Vector3d();
        Transform3D T = this.getLookAt();
        getLookAt(T, dir, oeil, haut);
        Matrices.Mat4d mtx = new Matrices.Mat4d();
        T.get(mtx);
        RvCartesianSystem cartesian = new RvCartesianSystem(mtx);
        Points.Point2d P1pix = this.get3DTo2DPoint(cartesian.localToGlobal(0f, 0f, 0f));
        Points.Point2d P2pix = this.get3DTo2DPoint(cartesian.localToGlobal(1f, 0f, 0f));
        double nbPixelsPerMeter = RvUtilGeom.distance(P1pix,P2pix);

        Transform3D tBefore = new Transform3D();
        this.getImagePlateToVworld(tBefore);
        Points.Point3d mouseLocationBefore = new Points.Point3d();
        this.getPixelLocationInImagePlate(screenAnchor.x, screenAnchor.y, mouseLocationBefore);
        tBefore.transform(mouseLocationBefore);
        Points.Point3d mouseLocationBeforeInCartesian = cartesian.globalToLocal(mouseLocationBefore.x, mouseLocationBefore.y, mouseLocationBefore.z);
        this.setParallelProjectionScreenScale(screenScale);
        Transform3D tAfter = new Transform3D();
        this.getImagePlateToVworld(tAfter);
        Points.Point3d mouseLocationAfter = new Points.Point3d();
        this.getPixelLocationInImagePlate(screenAnchor.x, screenAnchor.y, mouseLocationAfter);
        tAfter.transform(mouseLocationAfter);
        Points.Point3d mouseLocationAfterInCartesian = cartesian.globalToLocal(mouseLocationAfter.x, mouseLocationAfter.y, mouseLocationAfter.z);
        float deltaU = (float)(mouseLocationAfterInCartesian.x-mouseLocationBeforeInCartesian.x);
        float deltaV = (float)(mouseLocationAfterInCartesian.y-mouseLocationBeforeInCartesian.y);

        int offsetXpix = screenAnchor.x-this.getWidth()/2;
        int offsetYpix = screenAnchor.y-this.getHeight()/2;
        deltaU = (float)(offsetXpix/nbPixelsPerMeter);
        deltaU = 0f;
        deltaV = 0f;
        Points.Point3d oeilInCartesian = cartesian.globalToLocal(oeil.x, oeil.y, oeil.z);
        oeilInCartesian.x +=deltaU;
        oeilInCartesian.y +=deltaV;
        Points.Point3d oeilNew = cartesian.localToGlobal(oeilInCartesian.x, oeilInCartesian.y, oeilInCartesian.z);
        cartesian.setOrigin(oeilNew);
        this.setLookAt(cartesian.getTransformInnerToParent(), null, bFireEvent);

    }
    /**
     * Width of the image plate at the front clip distance: with front 0.1 and a field of view of
     * PI/2, 2 * 0.1 * tan(PI/4) gives 0.2.
     */
    public double getImagePlateWidthInMeters() {
        return 2*this.frontClipDistance()*Math.tan(this.fieldOfView()/2d);
    }
    /**
     * Maps the bottom-left pixel (0, height) and the top-right pixel (width, 0) onto the image
     * plate, expresses both in the camera frame and returns the width and height between them.
     */
    public Points.Point2d getImagePlateRange3D() {
        Transform3D T = this.getLookAt();
        Matrices.Mat4d mtx = new Matrices.Mat4d();
        T.get(mtx);
        RvCartesianSystem cartesian = new RvCartesianSystem(mtx);
        Points.Point3d panelBG = this.get2DTo3DPoint(0,this.getHeight());
        Points.Point3d panelinCartesianBG = cartesian.globalToLocal(panelBG.x, panelBG.y, panelBG.z);
        Points.Point3d panelHD = this.get2DTo3DPoint(this.getWidth(), 0);
        Points.Point3d panelinCartesianHD = cartesian.globalToLocal(panelHD.x, panelHD.y, panelHD.z);
        return new Points.Point2d(panelinCartesianHD.x-panelinCartesianBG.x, panelinCartesianHD.y-panelinCartesianBG.y);
    }

    /**
     * Shifts a pose within its own view plane: the offset (-deltaX, deltaY, 0) is mapped through
     * mtx, built from the camera axes, and added to the translation. With bKeepSameAltitude the Y
     * component of the translation keeps its value, so the eye does not rise or fall along Y.
     * Orientation is unchanged, and a null pose gives null.
     */
    @Nullable
    public static Matrices.Mat4d translateLookAt(@Nullable Matrices.Mat4d refLookAt, float deltaX, float deltaY, boolean bKeepSameAltitude) {
        if( refLookAt == null) return null;
        Vectors.Vector3d directionReference = new Vectors.Vector3d();
        Points.Point3d eyeReference = new Points.Point3d();
        Vectors.Vector3d upReference = new Vectors.Vector3d();

        getLookAt(new Transform3D(refLookAt), directionReference, eyeReference, upReference );
        Vectors.Vector3d axisY = upReference;
        axisY.normalize();
        Vectors.Vector3d axisZ = new Vectors.Vector3d();
        axisZ.set(-directionReference.x, -directionReference.y, -directionReference.z);
        axisZ.normalize();
        Vectors.Vector3d axisX = RvUtilGeom.produitVectoriel(axisY, axisZ);
        axisX.normalize();

        double dX = deltaX;
        double dY = deltaY;
        Matrices.Mat4d mtx = RvMatrixTransformation.getTransformationMatrix(eyeReference, axisX, axisY, axisZ);
        Vectors.Vector3d deltaMove = new Vectors.Vector3d(-dX, dY, 0d);
        mtx.transform(deltaMove);

        mtx.m03+=deltaMove.x;
        if (!bKeepSameAltitude)
            mtx.m13+=deltaMove.y;
        mtx.m23+=deltaMove.z;
        return mtx;
    }

    /**
     * Turns the camera about a pivot taken distVisee ahead of the eye, using deltaXAngle about the
     * canonical Y axis and deltaYAngle about the camera X axis. In free mode the eye is carried
     * around the pivot: the eye-to-pivot offset is rotated and added back to the pivot. With
     * m_bLockPosition set, the eye keeps its place and only the pitch step is computed, limited
     * near the pole.
     */
    @Deprecated
    public Matrices.Mat4d rotateLookAt(Transform3D refLookAt, float deltaXAngle, float deltaYAngle) {
        Vectors.Vector3d directionReference = new Vectors.Vector3d();
        Points.Point3d eyeReference = new Points.Point3d();
        Vectors.Vector3d upReference = new Vectors.Vector3d();
        getLookAt(refLookAt, directionReference, eyeReference, upReference );
        Vectors.Vector3d axisY = upReference;
        axisY.normalize();
        Vectors.Vector3d axisZ = new Vectors.Vector3d();
        axisZ.set(-directionReference.x, -directionReference.y, -directionReference.z);
        axisZ.normalize();

        Vectors.Vector3d axisX = RvUtilGeom.produitVectoriel(axisY, axisZ);

        axisX.normalize();

        float distVisee = (float) this.distVisee();
        Points.Point3d pointViseToConsider = new Points.Point3d(eyeReference.x + distVisee* directionReference.x, eyeReference.y + distVisee* directionReference.y, eyeReference.z + distVisee* directionReference.z);

        Vectors.Vector3d axisYcanonique = RvUtilGeom.axisY();
        Matrices.Mat4d mtxTmp = RvMatrixTransformation.rotate(axisYcanonique, deltaXAngle, axisX, axisY, axisZ);
        Matrices.Mat4d resultMtx1 = RvMatrixTransformation.getTransformationMatrix(eyeReference, axisX, axisY, axisZ);

        Vectors.Vector3d PQ = new Vectors.Vector3d();
        Vectors.Vector3d QP = new Vectors.Vector3d();
        Points.Point3d Pprime = new Points.Point3d();
        Points.Point3d Qprime = new Points.Point3d();

        if (!m_bLockPosition) {
            PQ = new Vectors.Vector3d(pointViseToConsider.x-resultMtx1.m03, pointViseToConsider.y-resultMtx1.m13, pointViseToConsider.z-resultMtx1.m23);
            mtxTmp.transform(PQ);
            Qprime.set(resultMtx1.m03 + PQ.x, resultMtx1.m13 + PQ.y, resultMtx1.m23 + PQ.z);
        }
        if (!m_bLockPosition) {
            QP = new Vectors.Vector3d(resultMtx1.m03-pointViseToConsider.x, resultMtx1.m13-pointViseToConsider.y, resultMtx1.m23-pointViseToConsider.z);
            mtxTmp.transform(QP);
            Pprime.set(pointViseToConsider.x + QP.x, pointViseToConsider.y + QP.y, pointViseToConsider.z + QP.z);

            resultMtx1.m03 = Pprime.x;
            resultMtx1.m13 = Pprime.y;
            resultMtx1.m23 = Pprime.z;
        }

        if(m_bLockPosition) {
            // next estimates the up axis height after the step, and the limit is sin(5°), about
            // 0.0872. For up height 0.1 and a step of 0.05, next is about 0.05, so when axisZ.y
            // and the step differ in sign the loop cuts the step by 5% per pass; after 27 passes
            // it is about 0.0125 and next about 0.0875, which ends the loop.
            double next = (deltaYAngle>0)?axisY.y-Math.sin(deltaYAngle):axisY.y+Math.sin(deltaYAngle);
            double limit = Math.sin(RvUtilGeom.deg2rad(POLE_LIMIT));
            // Near the pole, shrink the vertical rotation step until it stays above the limit
            if( next < limit && Math.signum(axisZ.y)!=Math.signum(deltaYAngle)) while( next < limit && Math.abs(deltaYAngle)>1e-4) {
                deltaYAngle *= 0.95D;
                next = (deltaYAngle>0)?axisY.y-Math.sin(deltaYAngle):axisY.y+Math.sin(deltaYAngle);
            }
            // Steps that shrank to 1e-4 or less are dropped.
            if (Math.abs(deltaYAngle)>1e-4)
                mtxTmp = RvMatrixTransformation.rotate(axisX, deltaYAngle, axisX, axisY, axisZ);
        }
        else {
            mtxTmp = RvMatrixTransformation.rotate(axisX, deltaYAngle, axisX, axisY, axisZ);
        }
        Matrices.Mat4d resultMtx = new Matrices.Mat4d();

        resultMtx.m00 = axisX.x ;		resultMtx.m10 = axisX.y; resultMtx.m20 = axisX.z;
        resultMtx.m01 = axisY.x ;		resultMtx.m11 = axisY.y; resultMtx.m21 = axisY.z;
        resultMtx.m02 = axisZ.x ;		resultMtx.m12 = axisZ.y; resultMtx.m22 = axisZ.z;
        resultMtx.m03 = resultMtx1.m03 ;		resultMtx.m13 = resultMtx1.m13; 	resultMtx.m23 = resultMtx1.m23;
        resultMtx.m33 = 1d;

        if (!m_bLockPosition) {
            PQ = new Vectors.Vector3d(pointViseToConsider.x-resultMtx.m03, pointViseToConsider.y-resultMtx.m13, pointViseToConsider.z-resultMtx.m23);
            mtxTmp.transform(PQ);
            Qprime.set(resultMtx.m03 + PQ.x, resultMtx.m13 + PQ.y, resultMtx.m23 + PQ.z);
        }
        if (!m_bLockPosition) {
            QP = new Vectors.Vector3d(resultMtx.m03-pointViseToConsider.x, resultMtx.m13-pointViseToConsider.y, resultMtx.m23-pointViseToConsider.z);
            mtxTmp.transform(QP);
            Pprime.set(pointViseToConsider.x + QP.x, pointViseToConsider.y + QP.y, pointViseToConsider.z + QP.z);

            resultMtx.m03 = Pprime.x;
            resultMtx.m13 = Pprime.y;
            resultMtx.m23 = Pprime.z;
        }
        return resultMtx;
    }

    /**
     * The pivot is the point distVisee ahead of the eye along the view direction; eye (0, 0, 0),
     * direction (0, 0, -1) and 10 give pivot (0, 0, -10).
     */
    @Nullable
    public static Matrices.Mat4d rotateLookatAround(@Nullable Matrices.Mat4d refLookAt, Vectors.Vector2d deltaAngle, double distVisee) {
        if( refLookAt == null) return null;
        Vectors.Vector3d directionReference = new Vectors.Vector3d();
        Points.Point3d eyeReference = new Points.Point3d();
        Transform3D transform =  new Transform3D(refLookAt);
        getLookAt(transform, directionReference, eyeReference, null);
        Points.Point3d pointViseToConsider = new Points.Point3d(eyeReference.x + distVisee* directionReference.x, eyeReference.y + distVisee* directionReference.y, eyeReference.z + distVisee* directionReference.z);
        return rotateLookatAround(refLookAt, deltaAngle, pointViseToConsider);
    }
    /**
     * Orbits the eye around the given pivot: first deltaAngle.x about the canonical Y axis, then
     * deltaAngle.y about the camera X axis, each time rotating the pivot-to-eye offset and adding
     * it back to the pivot. A null pose gives null.
     */
    @Nullable
    public static Matrices.Mat4d rotateLookatAround(@Nullable Matrices.Mat4d refLookAt, Vectors.Vector2d deltaAngle, Points.Point3d pointViseToConsider) {
        Vectors.Vector3d directionReference = new Vectors.Vector3d();
        Points.Point3d eyeReference = new Points.Point3d();
        Vectors.Vector3d upReference = new Vectors.Vector3d();
        if (refLookAt == null)
            return null;
        Transform3D transform = new Transform3D(refLookAt);
        getLookAt(transform, directionReference, eyeReference, upReference );

        Vectors.Vector3d axisYcanonique = RvUtilGeom.axisY();

        Vectors.Vector3d axisY = upReference;
        axisY.normalize();
        Vectors.Vector3d axisZ = new Vectors.Vector3d();
        axisZ.set(-directionReference.x, -directionReference.y, -directionReference.z);
        axisZ.normalize();
        Vectors.Vector3d axisX = RvUtilGeom.produitVectoriel(axisY, axisZ);
        axisX.normalize();

        Matrices.Mat4d mtxTmp = RvMatrixTransformation.rotate(axisYcanonique, deltaAngle.x, axisX, axisY, axisZ);
        Matrices.Mat4d resultMtx1 = RvMatrixTransformation.getTransformationMatrix(eyeReference, axisX, axisY, axisZ);

        Vectors.Vector3d PQ = new Vectors.Vector3d(pointViseToConsider.x-resultMtx1.m03, pointViseToConsider.y-resultMtx1.m13, pointViseToConsider.z-resultMtx1.m23);
        Vectors.Vector3d QP = new Vectors.Vector3d(resultMtx1.m03-pointViseToConsider.x, resultMtx1.m13-pointViseToConsider.y, resultMtx1.m23-pointViseToConsider.z);
        Points.Point3d Pprime = new Points.Point3d();
        Points.Point3d Qprime = new Points.Point3d();

        mtxTmp.transform(PQ);
        Qprime.set(resultMtx1.m03 + PQ.x, resultMtx1.m13 + PQ.y, resultMtx1.m23 + PQ.z);

        mtxTmp.transform(QP);
        Pprime.set(pointViseToConsider.x + QP.x, pointViseToConsider.y + QP.y, pointViseToConsider.z + QP.z);

        resultMtx1.m03 = Pprime.x;
        resultMtx1.m13 = Pprime.y;
        resultMtx1.m23 = Pprime.z;

        mtxTmp = RvMatrixTransformation.rotate(axisX, deltaAngle.y, axisX, axisY, axisZ);

        Matrices.Mat4d resultMtx = RvMatrixTransformation.getTransformationMatrix(RvUtilGeom.zero(), axisX, axisY, axisZ);
        resultMtx.m03 = resultMtx1.m03 ;		resultMtx.m13 = resultMtx1.m13; 	resultMtx.m23 = resultMtx1.m23;
        resultMtx.m33 = 1d;

        PQ = new Vectors.Vector3d(pointViseToConsider.x-resultMtx.m03, pointViseToConsider.y-resultMtx.m13, pointViseToConsider.z-resultMtx.m23);
        mtxTmp.transform(PQ);
        Qprime.set(resultMtx.m03 + PQ.x, resultMtx.m13 + PQ.y, resultMtx.m23 + PQ.z);
        QP = new Vectors.Vector3d(resultMtx.m03-pointViseToConsider.x, resultMtx.m13-pointViseToConsider.y, resultMtx.m23-pointViseToConsider.z);
        mtxTmp.transform(QP);
        Pprime.set(pointViseToConsider.x + QP.x, pointViseToConsider.y + QP.y, pointViseToConsider.z + QP.z);
        resultMtx.m03 = Pprime.x;
        resultMtx.m13 = Pprime.y;
        resultMtx.m23 = Pprime.z;
        return resultMtx;
    }

    public String toString() {
        return "Canvas for " + RvUtil.defaultIfNull(panel(), RvPanel::customName, "no panel");
    }

    /**
     * Syncs the toolkit after painting so buffered graphics reach the screen without waiting for
     * the window system's own flush.
     */
    public void paint(Graphics g) {
        super.paint(g);
        Toolkit.getDefaultToolkit().sync();
    }

    /**
     * Set at the start of each preRender and read in postRender.
     */
    private long timeStarted;

    /**
     * Draws the overlay when the global setting is on, then derives FPS from the time since
     * preRender started: 20 ms gives 50, and the int cast truncates, so 30 ms gives 33.
     */
    public void postRender() {
        if (RvAppState.SETTING_DRAW_OVERLAY) {
            drawOverlay();
        }
        double timeTaken = (System.nanoTime() - timeStarted);
        m_fps = (int) (1.0 / (timeTaken / 1E09));
    }
    /**
     * Skipped without a panel or while it is busy; the J3DGraphics2D is flushed without waiting
     * and disposed after each pass.
     */
    private void drawOverlay() {
        if (m_panel == null) return;
        if (m_panel.isBusy()) return;
        J3DGraphics2D g2D = this.getGraphics2D();
        drawOverlay(g2D);
        g2D.flush(false);
        g2D.dispose();
    }
    /**
     * Layers are painted in call order, later ones on top: scene graph overlay, rotation pivot,
     * distance label, app contributors active for this panel, displayed-items box, magnetised
     * point, custom cursor, orientation helper, then manipulator. The items box and orientation
     * helper fetch their own Graphics2D instead of using g2D.
     */
    private void drawOverlay(Graphics2D g2D) {
        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        if (m_sceneGraphManager != null) m_sceneGraphManager.drawOverlay(g2D);

        RvAppState theAppState = m_panel.getAppState();
        this.drawRotationPivotSupportData(g2D);
        this.drawDistanceInfo(g2D, theAppState);

        theAppState.forAllOverlayContributor(drawable -> {
            if( drawable.isActive(this.m_panel) ) drawable.drawOverlay(g2D, this.m_panel.frameType(), this.m_panel);
        });
        this.drawPanelRelatedSupportData();
        final RvPanelStateManager panelStateMgr = m_panel.getStateManager();
        this.drawMagnetizationSupportData(g2D, panelStateMgr);
        if( m_bDrawCustomCursor )
            this.drawCursorRelatedSupportData(g2D, panelStateMgr);
        if (m_bDrawOrientationHelper)
            this.drawOrientationHelperOverlay();
        RvManipulatorManager manipulatorMgr = RvManipulatorManager.getInstance();
        this.drawManipulatorOverlay(g2D, manipulatorMgr);
    }
    /**
     * Draws only when a manager exists, holds a matrix and is loaded.
     */
    private void drawManipulatorOverlay(Graphics2D g2D, RvManipulatorManager manipulatorMgr) {
        if (manipulatorMgr == null || manipulatorMgr.getMatrix() == null || !manipulatorMgr.isLoaded)
            return;
        manipulatorMgr.drawOverlay(this, g2D);
    }
    /**
     * Draws only while the panel state manager holds a magnetised point, using its magnet type.
     */
    private void drawMagnetizationSupportData(Graphics2D g2D, final RvPanelStateManager panelStateMgr) {
        if (panelStateMgr != null && panelStateMgr.currentMagnetizedPoint != null) {
            RvPickingManager.drawOverlayMagnetizedPoint(panelStateMgr.currentMagnetizedPoint, panelStateMgr.currentMagnetType, this, g2D);
        }
    }
    /**
     * Draws a ring cursor at the mouse, circles of radius 19 and 18 and then 2 and 1, when
     * RvUtil.isAnyFieldTrue(1L, ...) holds for the panel's action flags and the mouse position is
     * valid. If the item being edited needs a real cloud point, the rings appear only while the
     * panel state manager contributes one.
     */
    private void drawCursorRelatedSupportData(Graphics2D g2D, final RvPanelStateManager panelStateMgr) {
        long actionsFlag = m_panel.getActionsToPerformFlag();
        if (RvUtil.isAnyFieldTrue(1L, actionsFlag) && m_panel.isValidMousePosition()) {
            Composite composite = RvDisplay3DManager.fillCompositeTranslucide;
            java.awt.geom.Point2D mousePos = this.m_panel.mousePosition();
            if (mousePos != null && panelStateMgr != null) {
                RvEditContextManager editCtxtMr = RvEditContextManager.getCurrent();
                RvDEItem itemInEdition = editCtxtMr.concernedDENode() instanceof RvDEItem ? (RvDEItem) editCtxtMr.concernedDENode() : null;
                boolean bNeedRealPoint = itemInEdition != null ? itemInEdition.currentStateRequiresAPointOfTheCloud(editCtxtMr, this) : false;
                if (!bNeedRealPoint || panelStateMgr.isContributingPoint()) {
                    Points.Point2d aPoint2D = new Points.Point2d(mousePos.getX(), mousePos.getY());
                    RvUtilJava2D.drawCircleVertex(aPoint2D.x, aPoint2D.y, 19, g2D, Color.BLACK, Color.WHITE, true, false, composite);
                    RvUtilJava2D.drawCircleVertex(aPoint2D.x, aPoint2D.y, 18, g2D, Color.WHITE, Color.WHITE, true, true, composite);
                    RvUtilJava2D.drawCircleVertex(aPoint2D.x, aPoint2D.y, 2, g2D, Color.BLACK, Color.WHITE, true, false, composite);
                    RvUtilJava2D.drawCircleVertex(aPoint2D.x, aPoint2D.y, 1, g2D, Color.WHITE, Color.WHITE, true, true, composite);
                }
            }
        }
    }
    /**
     * Lists the panel's overlay lines in a 500-pixel wide box anchored at (12, 12) with 10-pixel
     * margins, only when displayed-items info is enabled and there is at least one line.
     */
    private void drawPanelRelatedSupportData() {
        if( m_bWithDisplayedItemsInfo ) {
            List<String> overlayInfo = m_panel.getOverlayInfo(true);
            if( overlayInfo != null && overlayInfo.size() > 0 ) {
                int m_textAreaWidth = 500;
                int m_textAreaHeight = 100 * overlayInfo.size();
                int marginx = 10;
                int marginy = 10;
                Points.Point2d textAnchor = new Points.Point2d(12, 12);
                String info = String.join("\n", overlayInfo);
                this.setOverlayInfoSection(info, m_textAreaWidth, m_textAreaHeight, textAnchor, marginx, marginy, paramDrawDisplayedItemsInfo);
            }
        }
    }
    /**
     * Shows the camera-to-target distance next to the 3D cursor target, only on the canvas of the
     * cursor's pivot panel and only when the panel asks for mouse distance info.
     */
    private void drawDistanceInfo(@NotNull
            Graphics2D g2D, @Nullable
            RvAppState theAppState) {

        if (m_panel.drawMouseDistanceInfo() && theAppState != null && theAppState.cursor3D() != null) {
            RvCursor3D curs3d = theAppState.cursor3D();
            RvPanel pivotPanel = curs3d.pivotPanel();
            if (pivotPanel == null || pivotPanel.canvas() != this) return;
            Points.Point3d c = this.getCameraCoordinates(null);
            Points.Point3d target = curs3d.target();
            double d = RvUtilGeom.distance(c, target);
            String dStr = RvUtil.getStringDistance(d);
            RvUtilJava2D.drawTextInfo(target, dStr, true, true, null, null, 10, 10, 5, paramDrawDistanceInfo, this, g2D, false);
        }
    }
    /**
     * While the mouse drags a rotation outside create mode, not on a POV frame, and with flag 32
     * or 16 set in the action flags, marks the pivot with an orange circle and joins it to the
     * mouse with a dashed white line.
     */
    private void drawRotationPivotSupportData(Graphics2D g2D) {
        if (m_rotationPivot != null && m_panel.frameType() != RvAppState.FrameType.POV) {
            RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
            long actionsToPerformFlag = m_panel.getActionsToPerformFlag();
            boolean bCreateModeIsOn = editContextManager.createModeIsOn();
            if (editContextManager.mouseIsDragged && !bCreateModeIsOn
                    && m_panel.getMouseDraggedMoveMode() == CameraManipulator.NavAction.ROTATE
                    && (RvUtil.isAnyFieldTrue(32L, actionsToPerformFlag) || RvUtil.isAnyFieldTrue(16L, actionsToPerformFlag))) {
                RvUtilJava2D.drawCircleVertex(m_rotationPivot.x, m_rotationPivot.y, m_rotationPivot.z, 10, this, g2D, Color.DARK_GRAY, Color.ORANGE, true, true, RvDisplay3DManager.fillCompositeSelected);
                Point mousePos = m_panel.getMousePosition();
                if (mousePos != null && m_panel.isValidMousePosition()) {
                    Points.Point3d eye = new Points.Point3d();
                    this.getLookAtParameters(null, eye, null);
                    // Skip the line when the eye sits on the pivot
                    if (RvUtilGeom.distanceCarree(m_rotationPivot, eye) > 0.001f) {
                        Points.Point2d pivot = this.get3DTo2DPoint(m_rotationPivot.x, m_rotationPivot.y, m_rotationPivot.z);
                        Points.Point2d mousePressed = new Points.Point2d(mousePos.getX(), mousePos.getY());
                        // A single dash entry is used for both dash and gap, giving 5 pixels on
                        // and 5 off.
                        float[] dash1 = {5.0f};
                        Stroke hedgeStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 5.0f, dash1, 0.0f);
                        RvParamDraw2D param = new RvParamDraw2D(Color.WHITE, Color.WHITE, null, hedgeStroke, null, null, null);
                        RvUtilJava2D.drawLine(g2D, mousePressed, pivot, param);
                    }
                }
            }
        }
    }
    /**
     * Measures the wrapped text height for the given width, then fills and edges a rectangle grown
     * by the margins on every side before drawing the text. With anchor (12, 12), margins 10,
     * width 500 and text 40 high, the box spans (2, 2) to (522, 62). Does nothing when no
     * Graphics2D is available.
     */
    public void setOverlayInfoSection(String info, int textAreaWidth, int textAreaHeight, Points.Point2d textAnchor, int marginx, int marginy, RvParamDraw2D param) {
        Graphics2D draw = this.getGraphics2D();
        if (draw == null) return;
        float height = RvUtilJava2D.getHeightTextMultiline(draw, info, textAreaWidth, param.textAttributeMap());
        RvUtilJava2D.drawRectangle(draw, new Points.Point2d(textAnchor.x - marginx, textAnchor.y - marginy), textAreaWidth + 2 * marginx, (int) height + 2 * marginy, RvAppState.DrawingStyle.FILLED_AND_HEDGE, param);
        RvUtilJava2D.drawTextMultiline(draw, info, textAnchor, textAreaWidth, param.textAttributeMap());
    }
    /**
     * No-op when the mode is unchanged. Orthographic derives the screen scale from the current
     * field of view as tan(fov/2) * 0.1, so PI/2 gives 0.1; both modes set the front clip distance
     * to 0.001 and then schedule a display update.
     */
    public void setProjectionMode(ProjectionMode projectionMode) {
        if (m_projectionMode == projectionMode) return;
        m_projectionMode = projectionMode;
        switch (m_projectionMode) {
            case ORTHOGRAPHIC: {
                double fovBefore = this.fieldOfView();
                this.setProjectionPolicy(View.PARALLEL_PROJECTION);
                this.setScreenScale(Math.tan(fovBefore * .5d) * .1d);
                this.setFrontClipDistance(0.001d);
                break;
            }
            case PERSPECTIVE: default:
                this.setProjectionPolicy(View.PERSPECTIVE_PROJECTION);
                this.setFrontClipDistance(0.001d);
                break;
        }
        this.updateItemsAndOctreeNodesDisplayed(false);
    }
    /**
     * Without a panel every attribute is allowed.
     */
    public boolean allowAppearanceAttribute(String attribName) {
        if (m_panel == null) return true;
        return m_panel.allowAppearanceAttribute(attribName);
    }
    /**
     * Null is refused; the same listener can be added more than once, and removeRenderListener
     * takes out one entry per call.
     */
    public boolean addRenderListener(RvCanvas3DRenderListener listener) {
        if (listener == null) return false;
        if (m_renderListeners == null) {
            m_renderListeners = new ArrayList<>();
        }
        return m_renderListeners.add(listener);
    }
    public boolean removeRenderListener(@NotNull RvCanvas3DRenderListener listener) {
        // onRemoved is called only when an entry was actually removed.
        if (m_renderListeners == null) return false;
        if (m_renderListeners.remove(listener)) {
            listener.onRemoved(this);
            return true;
        }
        return false;
    }
    /**
     * Wraps the task in a one-shot listener: pre-render tasks run from preRender, post-render ones
     * from postSwap. After running, the listener removes itself, which both loops allow because
     * they iterate over copies; it always answers false, so it never forces a panel redraw.
     */
    public void runOnNextRender(boolean onPrePhase, Runnable whatToDo) {
        RvCanvas3DRenderListener listener = new RvCanvas3DRenderListener() {
            @Override
            public boolean onRenderPhase(RvCanvas3DRenderListener.Phases phase) {
                boolean isPrePhase = phase == RvCanvas3DRenderListener.Phases.PRE_RENDER;
                if (isPrePhase == onPrePhase) {
                    whatToDo.run();
                    RvCanvas3D.this.removeRenderListener(this);
                }
                return false;
            }
        };
        this.addRenderListener(listener);
    }
    @Override
    public void preRender() {
        if (m_gl == null) {
            prepareGL();
        }
        timeStarted = System.nanoTime();
        if (m_renderListeners != null) {
            CopyOnWriteArrayList<RvCanvas3DRenderListener> listeners = new CopyOnWriteArrayList<>(this.m_renderListeners);
            for (RvCanvas3DRenderListener listener : listeners) {
                listener.onRenderPhase(RvCanvas3DRenderListener.Phases.PRE_RENDER);
            }
        }
        // Frame rate limit
        while (System.nanoTime() - m_timeFinished < m_timeDelay) {
            Thread.yield();
        }
        super.preRender();
    }
    /**
     * Enables program point size and point sprites once per context when not already on. A
     * GLException is swallowed; if it comes from getCurrentGL, m_gl stays null and the next frame
     * tries again.
     */
    private void prepareGL() {
        try {
            Rvlog.logger.debug("prepareGL for panel " + this.customName());
            m_gl = GLContext.getCurrentGL();
            if (!m_gl.glIsEnabled(GL2GL3.GL_VERTEX_PROGRAM_POINT_SIZE)) {
                m_gl.glEnable(GL2GL3.GL_VERTEX_PROGRAM_POINT_SIZE);
                m_gl.glEnable(GL2ES1.GL_POINT_SPRITE);
            }
        } catch (GLException e) {
        }
    }
    /**
     * Switches only when the canvas's current cursor maps to a different key; a null key leaves
     * the cursor alone.
     */
    public void setCursor(String cursorKeyToApply, RvCursorManager cursorMgr) {
        if (cursorKeyToApply == null) return;
        if (!cursorMgr.getRvCursorId(this.getCursor()).equals(cursorKeyToApply)) {
            this.setCursor(cursorMgr.getRvCursorById(cursorKeyToApply).cursor());
        }
    }
    @Override
    public void setCursor(Cursor cursor) {
        if (SwingUtilities.isEventDispatchThread()) {
            super.setCursor(cursor);
        } else {
            SwingUtilities.invokeLater(() -> super.setCursor(cursor));
        }
    }
    /**
     * Picks a cursor key by priority: a highlighted POV locator, then item creation or update, a
     * hovered snapshot, a selected element, a point pick, else CROSS. A locator gives POINT AT
     * unless it was picked through a point-of-view panel or is still unconverted, in which case
     * CROSS stays. Nothing happens while the canvas is not showing.
     */
    public void updateCursorWRTtheSituation(boolean bPickAPoint, boolean bCreateOrUpdateItemIsOn, boolean bFoundPoint, RvDEElement selectedElement, RvDEItem hoveredItem, RvPovItem highlightedPovItem, Object highlightedPovItemPickedDetail, RvCursorManager cursorMgr) {
        if (!this.isShowing()) return;
        RvLocator highlightedLocator = highlightedPovItem != null ? highlightedPovItem.locator() : null;
        String cursorKeyToApply = "CROSS";
        if (highlightedLocator != null) {
            boolean bLocatorImpcomplete = !(highlightedPovItemPickedDetail instanceof RvPanelPointOfView) && !highlightedLocator.statusIs(RvLocator.PublicationStatus.UNCONVERTED);
            if (bLocatorImpcomplete) {
                cursorKeyToApply = "POINT AT";
            }
        } else if (bCreateOrUpdateItemIsOn) {
            cursorKeyToApply = this.determineCursorForCreation(bFoundPoint, selectedElement);
        } else if (hoveredItem instanceof RvSnapshotItem) {
            cursorKeyToApply = "POINT AT";
        } else if (selectedElement != null) {
            cursorKeyToApply = "MOVING";
        } else if (bPickAPoint) {
            cursorKeyToApply = "EDIT";
        }
        this.setCursor(cursorKeyToApply, cursorMgr);
    }
    /**
     * NO MATCH when the selected element needs a real cloud point and none was found; NONE for a
     * valid selected item; otherwise EDIT, or NO MATCH when the element may not be edited in this
     * panel. Without a selection the key stays CROSS.
     */
    private String determineCursorForCreation(boolean bFoundPoint, RvDEElement selectedElement) {
        String cursorKeyToApply = "CROSS";
        boolean bARealPointIsRequired = selectedElement != null && selectedElement.currentStateRequiresAPointOfTheCloud(RvEditContextManager.getCurrent(), this);
        if (bARealPointIsRequired && !bFoundPoint) {
            cursorKeyToApply = "NO MATCH";
        } else if (selectedElement != null) {
            if (selectedElement instanceof RvDEItem && ((RvDEItem) selectedElement).isValid()) {
                cursorKeyToApply = "NONE";
            } else {
                cursorKeyToApply = m_panel != null && !selectedElement.allowsEditingInPanel(m_panel) ? "NO MATCH" : "EDIT";
            }
        }
        return cursorKeyToApply;
    }
    public RvDEItem getFirstFoundOverlayPickedItem(int pixelPosX, int pixelPosY) {
        return m_sceneGraphManager.getFirstFoundOverlayPickedItem(pixelPosX, pixelPosY);
    }
    /**
     * Sized from the larger canvas side: 1000 by 800 gives a 100-pixel helper, 80-pixel axes and a
     * 20-pixel margin, centred at (930, 70) near the top-right corner. The axes of the current
     * coordinate system, or the world axes, are attached to a point 100 units ahead of the eye and
     * projected; the east end uses the negated X axis, north the Z axis and up the Y axis.
     */
    public void drawOrientationHelperOverlay() {
        Graphics2D draw = this.getGraphics2D();
        java.awt.geom.AffineTransform identity = new AffineTransform();
        identity.setToIdentity();

        int canvasWidth = this.getWidth(), maxLength = Integer.max(canvasWidth, this.getHeight());
        double orientationHelperSize = orientationHelperPercent * maxLength;
        double orientationHelperAxisSize = 0.8d * orientationHelperSize;
        double orientationHelperOffset = 0.20d * orientationHelperSize;
        Vectors.Vector3d direction = new Vectors.Vector3d();
        Points.Point3d eye = new Points.Point3d();
        Vectors.Vector3d up = new Vectors.Vector3d();
        this.getLookAtParameters(direction, eye, up);
        RvCoordinateSystem currentCS = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
        Vectors.Vector3d axisX = currentCS != null ? currentCS.axisX_double() : RvUtilGeom.axisX();
        Vectors.Vector3d axisY = currentCS != null ? currentCS.axisY_double() : RvUtilGeom.axisY();
        Vectors.Vector3d axisZ = currentCS != null ? currentCS.axisZ_double() : RvUtilGeom.axisZ();

        double F = 100;
        Points.Point3d origin3d = RvUtilGeom.additionne(eye, direction, F);
        Points.Point3d east3d = RvUtilGeom.additionne(origin3d, axisX, -1d);
        Points.Point3d north3d = RvUtilGeom.additionne(origin3d, axisZ, 1d);
        Points.Point3d up3d = RvUtilGeom.additionne(origin3d, axisY, 1d);

        Points.Point2d origin2d = this.get3DTo2DPoint(origin3d);
        Points.Point2d east2d = this.get3DTo2DPoint(east3d);
        Points.Point2d north2d = this.get3DTo2DPoint(north3d);
        Points.Point2d up2d = this.get3DTo2DPoint(up3d);
        Vectors.Vector2d originEast2d = RvUtilGeom.vecteur(origin2d,east2d);
        Vectors.Vector2d originNorth2d = RvUtilGeom.vecteur(origin2d,north2d);
        Vectors.Vector2d originUp2d = RvUtilGeom.vecteur(origin2d,up2d);

        Points.Point2d u2d = this.get3DTo2DPoint(RvUtilGeom.additionne(origin3d, up, 1d));
        Vectors.Vector2d orignU2d = RvUtilGeom.vecteur(origin2d, u2d);

        double length2d = Math.sqrt(orignU2d.x*orignU2d.x + orignU2d.y*orignU2d.y);
        // Scales so that one unit along the camera's up vector spans half the axis size, 40 pixels
        // in the example, whatever the depth of the reference point.
        double scaleToApply = orientationHelperAxisSize / (2*length2d);
        double cx = canvasWidth - orientationHelperOffset - .5d * orientationHelperSize;
        double cy = orientationHelperOffset + .5d * orientationHelperSize;
        drawOrientationHelper(draw, new Points.Point2d(cx, cy), scaleToApply, originEast2d, originNorth2d, originUp2d, 10, m_helperType);
        // Only 3D panels also show the projection mode and the navigation lock state below the
        // helper, shifted left by 2.5 pixels per character of the mode label.
        if (this.panel() instanceof RvPanel3D) {
            String projectionModeLabel = m_projectionMode.getTranslate();
            RvUtilJava2D.drawTextLayout(draw, projectionModeLabel, new Points.Point2d(cx - projectionModeLabel.length()*2.5d,cy+.5d*orientationHelperSize),
            new Font("Consolas", Font.BOLD, 10), true, Color.WHITE, Color.BLACK, 2.0f, 0f, null);

            RvUtilJava2D.drawTextLayout(draw, ((this.lockPosition()) ? RvTranslation.getString("Canvas3D.navigation.locked") : RvTranslation.getString("Canvas3D.navigation.free")), new Points.Point2d(cx - projectionModeLabel.length()*2.5d,cy+.5d*orientationHelperSize + 15),
                    new Font("Consolas", Font.BOLD, 10), true, Color.WHITE, Color.BLACK, 2.0f, 0f, null);
        }
    }
    /**
     * Draws three 2-pixel axis lines from the centre, then a label at each end lying more than
     * distPixThreshold pixels out, so axes pointing almost straight at the viewer lose their
     * label. Colours come from the current app state's configuration, or red, green and blue
     * without one.
     */
    private static void drawOrientationHelper(Graphics2D draw, Points.Point2d helperOrigin, double scaleToApply, Vectors.Vector2d east2d, Vectors.Vector2d north2d, Vectors.Vector2d up2d, int distPixThreshold, OrientationHelperType helperType) {
        Points.Point2d eastPt2d = RvUtilGeom.additionne(helperOrigin, east2d, scaleToApply);
        Points.Point2d northPt2d = RvUtilGeom.additionne(helperOrigin, north2d, scaleToApply);
        Points.Point2d upPt2d = RvUtilGeom.additionne(helperOrigin, up2d, scaleToApply);
        RvAppState appState = RvAppState.getCurrent();
        Col3f colorAxisX = (appState!=null) ? (Col3f) appState.configurationManager().getConfigurationItem("NAVIGATION TRIEDRE COLOR AXIS X") : RvDisplay3DManager.COLOR_RED;
        Col3f colorAxisY = (appState!=null) ? (Col3f) appState.configurationManager().getConfigurationItem("NAVIGATION TRIEDRE COLOR AXIS Y") : RvDisplay3DManager.COLOR_GREEN;
        Col3f colorAxisZ = (appState!=null) ? (Col3f) appState.configurationManager().getConfigurationItem("NAVIGATION TRIEDRE COLOR AXIS Z") : RvDisplay3DManager.COLOR_BLUE;
        final String plusXstr, plusYstr, plusZstr;
        switch(helperType) {
            case ESON:
                plusXstr = orientationHelper_EAST;
                plusYstr = orientationHelper_NORTH;
                plusZstr = orientationHelper_UP;
                break;
            case XYZ: default:
                plusXstr = RvCanvas3D.orientationHelper_EAST_Cartesian;
                plusYstr = RvCanvas3D.orientationHelper_NORTH_Cartesian;
                plusZstr = RvCanvas3D.orientationHelper_UP_Cartesian;
        }

        {
            final java.awt.Stroke stroke = new BasicStroke(2f);
            RvParamDraw2D paramWest = new RvParamDraw2D(colorAxisX.get() , colorAxisX.get(), null, stroke, null, null, null);
            RvUtilJava2D.drawLine(draw, helperOrigin, eastPt2d, paramWest);
            RvParamDraw2D paramNorth = new RvParamDraw2D(colorAxisY.get(), colorAxisY.get(), null, stroke, null, null, null);
            RvUtilJava2D.drawLine(draw, helperOrigin, northPt2d, paramNorth);
            RvParamDraw2D paramUp = new RvParamDraw2D(colorAxisZ.get(), colorAxisZ.get(), null, stroke, null, null, null);
            RvUtilJava2D.drawLine(draw, helperOrigin, upPt2d, paramUp);
        }
        Color textColor = Color.BLACK;

        float unitOutlineSize = 8f;
        if ((int)RvUtilGeom.distance(helperOrigin, eastPt2d) > distPixThreshold)  RvUtilJava2D.drawTextWithEllipseOutline(draw, plusXstr, eastPt2d, fontDefault, textColor, colorAxisX.get(),  unitOutlineSize);
        if ((int)RvUtilGeom.distance(helperOrigin, northPt2d) > distPixThreshold) RvUtilJava2D.drawTextWithEllipseOutline(draw, plusYstr, northPt2d, fontDefault, textColor, colorAxisY.get(),  unitOutlineSize);
        if ((int)RvUtilGeom.distance(helperOrigin, upPt2d) > distPixThreshold)    RvUtilJava2D.drawTextWithEllipseOutline(draw, plusZstr, upPt2d, fontDefault, textColor, new Color(0, 96, 255),  unitOutlineSize);
    }
    /**
     * Rebuilds the look-at from eye, direction and up read in the project's data system;
     * calculateLookAtMatrix returns it in common terms, and with a project it is premultiplied by
     * the common-to-data matrix, without one it stays in the common system.
     */
    public Matrices.Mat4d getLookAt(IRvProject inThisProjectDataSystem) {
        Vectors.Vector3d dir = new Vectors.Vector3d();
        Points.Point3d oeil = new Points.Point3d();
        Vectors.Vector3d haut = new Vectors.Vector3d();
        this.getLookAtParameters(dir, oeil, haut, inThisProjectDataSystem);
        Points.Point3d aPointInSight = RvUtilGeom.additionne(oeil, new Vectors.Vector3d(dir));
        Matrices.Mat4d lookAtInCommon = this.calculateLookAtMatrix(oeil, inThisProjectDataSystem, aPointInSight, inThisProjectDataSystem, haut, inThisProjectDataSystem);
        Matrices.Mat4d lookAt = (inThisProjectDataSystem!=null)?RvMatrixTransformation.prod(new Matrices.Mat4d[]{inThisProjectDataSystem.getMatCommonToData(false), lookAtInCommon}):lookAtInCommon;
        return lookAt;
    }
    public Matrices.Mat4d getLookAtInCommonSystem() {
        return this.getLookAt(null);
    }

    /**
     * Visits the octree contexts of every project that has a scene graph on this canvas; projects
     * without one are skipped.
     */
    public void forAllOctreeContext(@NotNull Consumer<RvOctreeContext> whatToDo) {
        RvProjectManager projectManager = RvProjectManager.getCurrent();
        for (IRvProject project : projectManager.getProjects()) {
            RvScenegraphLight scenegraph = m_sceneGraphManager.getScenegraph(project);
            if (scenegraph == null)
                continue;
            scenegraph.forAllOctreeContext(whatToDo);
        }
    }

    /**
     * Snapshot of displayed items per project; projects with no scene graph or an empty set get no
     * entry.
     */
    public Map<IRvProject, Set<RvDEItem>> getCurrentlyDisplayedItems_Immediate() {
        Map<IRvProject, Set<RvDEItem>> map = new HashMap<>();
        RvProjectManager projectManager = RvProjectManager.getCurrent();
        for (IRvProject project : projectManager.getProjects()) {
            RvScenegraphLight scenegraph = m_sceneGraphManager.getScenegraph(project);
            if (scenegraph == null) continue;
            Set<RvDEItem> mapThisScenegraph = scenegraph.getCurrentlyDisplayedItems();
            if (!RvUtil.isNullOrEmpty(mapThisScenegraph))
                map.put(project, mapThisScenegraph);
        }
        return map;
    }

    public void undisplayAllItems() {
        RvProjectManager projectManager = RvProjectManager.getCurrent();
        for (IRvProject project : projectManager.getProjects()) {
            RvScenegraphLight scenegraph = m_sceneGraphManager.getScenegraph(project);
            if (scenegraph == null) continue;
            scenegraph.undisplayAllItemsLight();
        }
    }

    public Points.Point2i getFrameSize() {
        Dimension s = this.getSize();
        return new Points.Point2i(s.width, s.height);
    }
    @Deprecated
    public void updatePointSize(float pointSizeHR) {
        if( m_sceneGraphManager == null ) { return; }
        m_sceneGraphManager.updatePointSizes(pointSizeHR);
    }
    @Deprecated
    public void recalculateAllItemGeometries() {
        if( m_sceneGraphManager == null ) { return; }
        m_sceneGraphManager.recalculateAllItemGeometries();
    }

    /**
     * Registers the scene graph manager for item, group structure, site structure, project and
     * selection events and as a render listener. unplugMeToApp expects the render listener list to
     * exist, which this call ensures.
     */
    public void plugMeToApp() {
        if( m_sceneGraphManager == null ) { return; }
        RvAppState.getCurrent().addDEItemListener(m_sceneGraphManager);

        RvProjectManager.getCurrent().addGroupStructureListener(m_sceneGraphManager);
        RvProjectManager.getCurrent().addSiteStructureListener(m_sceneGraphManager);

        RvProjectManager.getCurrent().addProjectListener(m_sceneGraphManager);
        this.addRenderListener(m_sceneGraphManager);
        RvSelectionManager.getCurrent().addSelectionListener(m_sceneGraphManager);
    }
    /**
     * Clears every render listener rather than only the scene graph manager, so pending tasks from
     * runOnNextRender are dropped too.
     */
    public void unplugMeToApp() {
        if( m_sceneGraphManager == null ) { return; }
        RvAppState.getCurrent().removeDEItemListener(m_sceneGraphManager);
        RvProjectManager.getCurrent().removeGroupStructureListener(m_sceneGraphManager);
        RvProjectManager.getCurrent().removeSiteStructureListener(m_sceneGraphManager);
        RvProjectManager.getCurrent().removeProjectListener(m_sceneGraphManager);
        m_renderListeners.clear();
        RvSelectionManager.getCurrent().removeSelectionListener(m_sceneGraphManager);
    }
    public void closeMe() {
        if( m_sceneGraphManager == null ) { return; }
        m_sceneGraphManager.clear(true, true, true);
    }
    /**
     * Runs later on the event dispatch thread.
     */
    public void recalculatePovItemsVisibility(IRvProject project) {
        if( m_sceneGraphManager == null ) { return; }
        SwingUtilities.invokeLater(() -> {
            m_sceneGraphManager.recalculatePovItemsVisibility(project);
        });
    }
    public void recalculateAllAppearances() {
        if( m_sceneGraphManager == null ) { return; }
        m_sceneGraphManager.recalculateAllAppearances();
    }

    /**
     * Schedules the update on the event dispatch thread and returns true at once; false only when
     * there is no scene graph manager.
     */
    public boolean updateOctreeItemAndPointCloudDisplayed(boolean bAdjustLookAt) {
        if( m_sceneGraphManager == null ) { return false; }
        SwingUtilities.invokeLater(() -> {
            m_sceneGraphManager.updateItemsAndOctreeNodesDisplayed(bAdjustLookAt);
        });
        return true;
    }
    public boolean updatePointCloudDisplayed() {
        if( m_sceneGraphManager == null ) { return false; }
        m_sceneGraphManager.updatePointCloudOctreeNodesDisplayed();
        return true;
    }
    public synchronized boolean isSomeMainCampaignPointCloudsDisplayed() {
        if( m_sceneGraphManager == null ) { return false; }
        return m_sceneGraphManager.isSomeMainCampaignPointCloudsDisplayed();
    }
    public synchronized boolean isMainCampaignPointCloudDisplayedIfExists(IRvProject project) {
        if( m_sceneGraphManager == null ) { return false; }
        return m_sceneGraphManager.isMainCampaignPointCloudDisplayedIfExists(project);
    }
    public void setOctreeLimitDepth(int limit) {
        if( m_sceneGraphManager == null ) { return; }
        m_sceneGraphManager.setOctreeLimitDepth(limit);
    }
    public synchronized void doDisplayMainCampaignPointCloud(IRvProject project, boolean bDisplay) {
        if( m_sceneGraphManager != null ) { m_sceneGraphManager.doDisplayMainCampaignPointCloud(project, bDisplay); }
    }
    public RvOctreeContextGroup getOctreeContextGroup(RvOctreeContext octreeContext, IRvProject project) {
        if( m_sceneGraphManager == null ) { return null; }
        return m_sceneGraphManager.getOctreeContextGroup(octreeContext, project);
    }
    @Deprecated
    public Set<RvPovItem> getDisplayedStationsCopy(IRvProject project) {
        if( m_sceneGraphManager == null ) { return null; }
        return m_sceneGraphManager.getDisplayedStationsCopy(project);
    }
    public void invalidateAllPanelRepresentations() {
        if( m_sceneGraphManager == null ) { return; }
        m_sceneGraphManager.invalidateAllPanelRepresentations();
    }
    public void invalidateAndUpdateCursorRepresentation(RvCursor3D cursor) {
        m_sceneGraphManager.updateCursor3DRepresentation(cursor);
    }
    /**
     * Refreshes the project's group structure and/or its stations for the given station types;
     * loadGroupStructure, loadStations and updateStationDisplay below are fixed-argument forms of
     * this call.
     */
    public void addOrUpdateProject(RvProject project, boolean bUpdateGroupStructure, boolean bUpdateStations, List<StationType> concernedTypes) {
        if( m_sceneGraphManager == null ) { return; }
        m_sceneGraphManager.addOrUpdateProject(project, bUpdateGroupStructure, bUpdateStations, concernedTypes);
    }
    /**
     * Starts or stops Java 3D rendering for this canvas; on show, auto-displayed content is
     * refreshed without adjusting the look-at.
     */
    public void setShown(boolean val) {
        if( val ) { this.startRenderer(); } else { this.stopRenderer(); }
        if(val && m_sceneGraphManager != null) {
                m_sceneGraphManager.updateAutoDisplayedContent(false);
        }
    }
    public void updateAutoDisplayedContent(boolean bAdjustLookAt) {
        if( m_sceneGraphManager == null ) { return; }
        m_sceneGraphManager.updateAutoDisplayedContent(bAdjustLookAt);
    }
    public void updateStationsDisplayed() {
        if( m_sceneGraphManager == null ) { return; }

        m_sceneGraphManager.updateStationsDisplayed();
    }

    public void setItemsToDisplayManual(@NotNull Set<RvDEItem> itemsToDisplayProjectSameProject, IRvProject project, boolean bAddToCurrentlyDisplayedItems) {
        if( m_sceneGraphManager == null ) { return; }
        m_sceneGraphManager.setItemsToDisplayManual(itemsToDisplayProjectSameProject, project, bAddToCurrentlyDisplayedItems);
    }
    public boolean isCurrentlyDisplayed(@NotNull RvDEItem item) {
        return m_sceneGraphManager != null ? m_sceneGraphManager.isCurrentlyDisplayed(item) : false;
    }

    public void setAutoManageDisplayedItems(boolean val) {
        if( m_sceneGraphManager == null ) { return; }
        m_sceneGraphManager.setAutoManageDisplayedItems_DUM(val);
    }
    public int  nbDisplayedPoints3D() {
        if( m_sceneGraphManager == null ) { return 0; }
        return m_sceneGraphManager.nbDisplayedPoints3D();
    }
    public int  nbDisplayedTriangles() {
        if( m_sceneGraphManager == null ) { return 0; }
        return m_sceneGraphManager.nbDisplayedTriangles();
    }
    public int  nbDisplayedItems() {
        if( m_sceneGraphManager == null ) { return 0; }
        return m_sceneGraphManager.nbDisplayedItems();
    }
    public void loadGroupStructure(RvProject project) {
        if( m_sceneGraphManager == null ) { return; }
        m_sceneGraphManager.addOrUpdateProject(project, true, false, null);
    }
    public void loadStations(RvProject project, List<StationType> stationTypesToDisplay) {
        if( m_sceneGraphManager == null ) { return; }
        m_sceneGraphManager.addOrUpdateProject(project, false, true, stationTypesToDisplay);
    }
    public void updateStationDisplay(List<StationType> stationTypesToDisplay) {
        if( m_sceneGraphManager == null ) { return; }
        m_sceneGraphManager.addOrUpdateProject(null, false, true, stationTypesToDisplay);
    }
    public void updateBilboardDisplay() {
        if( m_sceneGraphManager == null ) { return; }
        m_sceneGraphManager.updateBilboardDisplay();
    }
    public void unloadGroupStructure(RvProject project) {
        if( m_sceneGraphManager == null ) { return; }
        m_sceneGraphManager.removeGroupStructure(project);
    }
    public void unloadStations(RvProject project, List<StationType> stationTypesToDisplay) {
        if( m_sceneGraphManager == null ) { return; }
        m_sceneGraphManager.removeStations(project, stationTypesToDisplay);
    }
    /**
     * Scheduled on the event dispatch thread; the work itself runs later.
     */
    public void updateItemsAndOctreeNodesDisplayed(boolean bAdjustLookAt) {
        if( m_sceneGraphManager == null ) { return; }
        long timeStart = System.currentTimeMillis();
        SwingUtilities.invokeLater(() -> {
            m_sceneGraphManager.updateItemsAndOctreeNodesDisplayed(bAdjustLookAt);
        });
        if( System.currentTimeMillis()-timeStart > 100 ) {
            Rvlog.logger.debug("updateItemsAndOctreeNodesDisplayed took " + Rvlog.durationSinceMilli(timeStart));
        }
    }

    public void updateAllItemsOfType(List<Integer> concernedClassIds) {
        if( m_sceneGraphManager == null ) { return; }
        long timeStart = System.currentTimeMillis();
        m_sceneGraphManager.updateAllItemsOfType(concernedClassIds);
        if( System.currentTimeMillis()-timeStart > 100 ) {
            Rvlog.logger.debug("updateAllItemsOfType took " + Rvlog.durationSinceMilli(timeStart));
        }
    }

    /**
     * Null without a scene graph manager.
     */
    @Nullable
    public RvPickPointInfo getHoveredPointOfTheCloud(PickPointCloudParameters paramPicking) {
         if( m_sceneGraphManager == null ) { return null; }
        return m_sceneGraphManager.getHoveredPointOfTheCloud(paramPicking);
    }
    @Nullable
    public RvPickPointInfo getHoveredPointOfTheCloud(RvPickRayParam pickRayParam, int pickingShape, boolean bFilteredWithMask, int mask, boolean bOnlyLoadedNodes) {
        PickPointCloudParameters paramPicking = new PickPointCloudParameters(
                pickRayParam,
                0.1,
                10e3,
                pickingShape,
                RvClippingManager.getMaskPredicate(bFilteredWithMask, mask),
                bOnlyLoadedNodes
        );
        return this.getHoveredPointOfTheCloud(paramPicking);
    }

    public void acknowledgeNbPointsMaxAllowedForOctrees(int nbPointsMaxAllowed) {
         if( m_sceneGraphManager == null ) { return; }
        m_sceneGraphManager.acknowledgeNbPointsMaxAllowedForOctrees(nbPointsMaxAllowed);
    }
    public void onNbTrianglesMaxAllowedModified() {
         if( m_sceneGraphManager == null ) { return; }
        m_sceneGraphManager.onNbTrianglesMaxAllowedModified();
    }
    public void onItemDisplayPixelThresholdModified() {
         if( m_sceneGraphManager == null ) { return; }
        m_sceneGraphManager.onItemDisplayPixelThresholdModified();
    }
    public void addSupportTool(AbstractTool tool) {
         if( m_sceneGraphManager == null ) { return; }
        m_sceneGraphManager.addSupportTool(tool);
    }

    /**
     * Empty string without a scene graph manager.
     */
    public String getMyDescription(boolean bWithItems, boolean bWithStations, boolean bWithExtras, boolean bWithItemDetails) {
         if( m_sceneGraphManager == null ) { return ""; }
        return m_sceneGraphManager.getMyDescription(bWithItems, bWithStations, bWithExtras, bWithItemDetails);
    }
    public boolean isCurrentlyDisplayed(RvDEElement element) {
        if( m_sceneGraphManager == null ) { return false; }
        return m_sceneGraphManager.isCurrentlyDisplayed(element);
    }

    public void autoAdjustLookAt() {
        if( m_sceneGraphManager == null ) { return; }
        m_sceneGraphManager.autoAdjustLookAt();
    }

    @Deprecated
    public void processSingleModification(RvDEItem item, RvDEItemEvent.Type modificationType, boolean bOnlyIfIsCurrentlyDisplayed, RvGraphicalSettings.RedrawMethod redrawMethod) {
        if( m_sceneGraphManager == null ) { return; }
        m_sceneGraphManager.processSingleModification(
            item,
            modificationType,
            bOnlyIfIsCurrentlyDisplayed,
            true,
            redrawMethod
        );
    }

    public void clear(boolean bClearStations, boolean bClearItems, boolean bClearOctree) {
        if( m_sceneGraphManager == null ) { return; }
        m_sceneGraphManager.clear(bClearStations, bClearItems, bClearOctree);
    }
    /**
     * False without a scene graph manager.
     */
    public boolean makeClashesBlink(float clashAmplitude) {
        if( m_sceneGraphManager == null ) { return false; }
        return m_sceneGraphManager.makeClashesBlink(clashAmplitude);
    }

    public void updateManipulatorWithCurrentSelection() {
        if( m_sceneGraphManager == null ) { return; }
        m_sceneGraphManager.updateManipulatorWithCurrentSelection();
    }
    /**
     * Returns a new helper object on each call.
     */
    public RvCanvas3DSupportFields getSupportFields(IRvProject project) {
        return new RvCanvas3DSupportFields(this, project);
    }
    /**
     * Repaints the overlay by rewriting the current view transform.
     */
    public void invalidateOverlay() {
        this.scheduleRedrawViaLookAt();
    }

    /**
     * Screen direction of the project's data Z axis: a reference point 100 units ahead of the eye
     * and that point plus the axis are projected, and their pixel difference is normalised with z
     * set to 0. Pixel y grows downward, so an axis pointing up on screen gives a negative y.
     */
    @NotNull
    public Vectors.Vector3d referenceVector(@NotNull IRvProject project) {
        Vectors.Vector3d direction = new Vectors.Vector3d();
        Points.Point3d eye = new Points.Point3d();
        Vectors.Vector3d deBasEnHaut = new Vectors.Vector3d();
        this.getLookAtParameters(direction, eye, deBasEnHaut, null);

        Vectors.Vector3d refAxisInDataSys = RvUtilGeom.axisZ();

        Vectors.Vector3d refAxisInCommonSys = project.data2Common(refAxisInDataSys);
        double F = 100;
        Points.Point3d origin3d = RvUtilGeom.additionne(eye, direction, F);
        Points.Point3d pt3D1 = origin3d;
        Points.Point3d pt3D2 = RvUtilGeom.additionne(origin3d, refAxisInCommonSys, 1d);

        Points.Point2d pt2D1 = this.get3DTo2DPoint(pt3D1);
        Points.Point2d pt2D2 = this.get3DTo2DPoint(pt3D2);
        Vectors.Vector3d v = new Vectors.Vector3d(pt2D2.x-pt2D1.x, pt2D2.y-pt2D1.y, 0d);
        v.normalize();
        return v;
    }
    /**
     * True once either physical dimension is non-zero.
     */
    public boolean isProjectionReady() {
        return this.getPhysicalHeight() != 0 || this.getPhysicalWidth() != 0;
    }
    public String customName() {
        return m_panel == null ? "" : m_panel.customName();
    }
    public String customKey() {
        return m_panel == null ? "" : m_panel.customKey();
    }
    /**
     * True without a panel, otherwise only while the panel is shown.
     */
    public boolean isActive() {
        return !(m_panel != null && !m_panel.isShown());
    }
    /**
     * Eye position, the transformed origin of the common-system look-at.
     */
    public Points.Point3d viewPositionInCommonSystem() {
        Points.Point3d eye = new Points.Point3d();
        Transform3D lookAt = this.getLookAt();

        lookAt.transform(eye);

        return eye;
    }
    /**
     * Each corner of the influence box is projected onto the image plate and turned into an angle.
     * The vertical angle is scaled by the aspect ratio. Twice the largest angle, starting from 0,
     * becomes the FOV and is then clamped by setFieldOfView.
     */
    public void tryToFitInFOV(@NotNull RvDEElement elementToFocus) {
        RvBoundingBox bb = elementToFocus.getBoundingInfluence();
        RvProject project = elementToFocus.getRelatedProject();
        // The influence box is moved into the common system when the project has a data-to-common
        // matrix.
        if( project!=null && project.matrixDataToCommonExists() ) {
            bb = bb.getTransformedBoundingBox(project.getMatDataToCommon(false));
        }
        Transform3D worldToImagePlate = new Transform3D();
        this.getVworldToImagePlate(worldToImagePlate);
        double fov = 0d;
        // Width over height; a zero height gives an infinite ratio, or NaN when the width is zero
        // too.
        double ratio = (double)this.getWidth()/this.getHeight();
        Points.Point3f[] corners = bb.getCorners();
        Matrices.Mat4d matCommonToFloat = getMatrixCommonToFloat();
        for( Points.Point3f corner : corners) {
            Points.Point3d coordInImagePlate = corner.toPoint3d();
            if( matCommonToFloat != null) {
                matCommonToFloat.transform(coordInImagePlate);
            }
            worldToImagePlate.transform(coordInImagePlate);
            // Example: corners reaching x = 1 and y = 0.5 with a ratio of 4/3 give fx = PI/4,
            // about 0.785, and fy = atan(0.5) * 4/3, about 0.618, so the request is about 1.571
            // before clamping.
            double fx = Math.atan2(coordInImagePlate.x, 1d);
            double fy = Math.atan2(coordInImagePlate.y, 1d) * ratio;
            // Keeps the running maximum; starting from 0 means negative angles never win.
            fov = DoubleStream.of(fov, fx, fy).max().orElse(fov);
        }
        this.setFieldOfView(2d * fov);
    }
}
