/*
 * Backs a 3D view panel: the constructor reads sizes, clip distance, field of view and colours
 * from the configuration, builds the canvas and hooks a cloud-parameter listener that later
 * `release` removes. The camera runs in only two manipulator modes, fly and walk, and
 * `setMoveType` always ends in `refreshMoveType`, which resets pivot, sighting distance and field
 * of view. `writeXML` and `readXML` save and restore status, acquisition key, view direction, eye,
 * rotation pivot and sighting distance, swapping the second and third coordinates and negating the
 * first on the way. On orthographic panels the view's field of view is drawn as a yellow filled
 * arc with a camera sphere. Ground finding casts downward rays at items and at the point cloud and
 * keeps the hit closest to the eye.
 */
package view.threed;

import algo.IRvElement4D;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.model.RvModelStructureNode;
import app.project.RvProjectManager;
import app.site.RvTransformations;

import clash.RvClashManager;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.GLException;

import event.RvContextMenuEvent;

import gpu.computing.RvGPUManager;

import io.xml.RvXmlHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GraphicsContext3D;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.java3d.utils.geometry.Stripifier;
import org.jogamp.java3d.utils.geometry.Triangulator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;

import settings.RvGraphicalSettings;

import tasks.RvTask;

import tuples.Col3f;
import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.config.CloudVisParams;
import util.config.RvConfiguration;
import util.cursor.RvCursor3D;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplayManagerTopView2D;
import util.graphics.RvGeometryManager;
import util.graphics.RvUtilModel3D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.picking.RvPickPointInfo;

import view.gen.CameraManipulator;
import view.gen.ManipulatorFirstPerson;
import view.gen.NavigationToolbar.NavigationItem;
import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.gen.RvPanelEvent;
import view.gen.RvPickRayParam;
import view.ortho.RvPanelOrtho;

/**
 * GUI panel for the view 3D
 */
public class RvPanel3D extends RvPanel implements ActionListener, IRvElement4D {

  /**
   * Empty by default and replaced by the constructor argument; `writeXML` writes no acquisitionKey
   * element while it is null or empty.
   */
  private String m_acquisitionKey = "";

  /**
   * Like the fields below it, this default is kept unless the constructor finds the matching
   * configuration key.
   */
  private Col3f m_pointCloudBasisColor = new Col3f(1, 1, 1);
  /**
   * Screen origin used by the `setBounds` call that closes the constructor, together with the
   * default width and height.
   */
  private int[] m_screenPosDefault = new int[2];
  private int m_widthDefault = 500;
  private int m_heightDefault = 500;
  /**
   * Replaced as a whole by the "3DVIEW POINT SIZES" configuration array when that key exists.
   */
  private double[] m_pointSizes = { 2, 2, 2 };

  List<Points.Point3f> m_ptCloudVoxelCenters = new ArrayList<Points.Point3f>();

  /**
   * Holds the attribute names granted through `setAllowAppearanceAttribute_DUM`;
   * `allowAppearanceAttribute` reads it with a false default, so any name never granted is
   * refused.
   */
  private RvConfigurationManager m_allowedAppearanceAttributesManager = new RvConfigurationManager();

  private boolean m_bShowIntensity = false;

  /**
   * Only FLY or WALK is ever stored, because `setMoveType` throws on anything else; it stays null
   * until the constructor's final `setMoveType` call.
   */
  private CameraManipulator.ManipTypes m_moveType;

  /** Show or not the point cloud intensity */
  public void showIntensity(boolean bIntensity) {
    // The flag is stored even while the panel is hidden, so `getShowPointIntensity` reports it,
    // but the displayed items are only refreshed when the panel is shown.
    m_bShowIntensity = bIntensity;
    if (isShown())
      m_canvas.updateItemsAndOctreeNodesDisplayed(false);
  }

  /** Indicate if the point cloud intensity is shown or not */
  @Override
  public boolean getShowPointIntensity() {
    return m_bShowIntensity;
  }

  /** Ask to be allowed to change a specific item appearance attribute */
  public void setAllowAppearanceAttribute_DUM(String attribName) {
    m_allowedAppearanceAttributesManager.setConfigurationItem(attribName, true);
  }

  /** Indicate the acquisition key of the current point cloud */
  @Override
  public String acquisitionKey() {
    return m_acquisitionKey;
  }

  @Override
  @Reflect
  public String type() {
    return "View3D";
  }

  @Override
  public boolean shouldBeDisplayedIn(RvPanel inThisPanel) {
    // Both the global setting and this panel being shown are required; without either, no target
    // panel gets the field of view.
    if (!RvGraphicalSettings.SETTING_SHOW_3D_FOV_ON_PLAN || !isShown())
      return false;
    // After that gate, either the base class accepts the target or the target is a top-view frame.
    if (super.shouldBeDisplayedIn(inThisPanel) ||
      inThisPanel.frameType() == RvAppState.FrameType.TOP_VIEW)
      return true;
    return false;
  }

  @Override
  public BranchGroup getRepresentation(RvPanel p, BranchGroup prevBG) {
    // Only orthographic panels get a representation; every other panel kind receives null.
    if (p instanceof RvPanelOrtho rvPanelOrtho)
      return get3DFOVRepresentationOnOrthoPanelView(rvPanelOrtho, prevBG);
    return null;
  }

  /**
   * Gives a 3D field-of-view representation on the ORTHOGRAPHIC panel view
   */
  public BranchGroup get3DFOVRepresentationOnOrthoPanelView(RvPanelOrtho panelOrtho,
    BranchGroup prevBG) {
    // Returns null early when the ortho panel has no display manager or when `shouldBeDisplayedIn`
    // refuses it.
    RvDisplayManagerTopView2D displayMgr = panelOrtho.getDisplayManager();
    if (displayMgr == null)
      return null;

    if (!shouldBeDisplayedIn(panelOrtho))
      return null;

    boolean isShowOnPlanWanted = RvGraphicalSettings.SETTING_SHOW_3D_FOV_ON_PLAN;
    // True as soon as any one of the three holds: orthographic projection, visible panel, or panel
    // not busy.
    boolean allConditionForOrthoPlanDisplayOK = (projectionMode() == RvCanvas3D.ProjectionMode.ORTHOGRAPHIC) ||
      isVisible() || !isBusy();
    if (isShowOnPlanWanted && allConditionForOrthoPlanDisplayOK) {
      // The field of view is drawn as a partial arc
      double length = m_appState.configurationManager().getDouble("STATION ITEM CONIC LENGTH", 25);// en m, par defaut
      if (displayMgr.getFoVConicLength() != -1f)
        length = displayMgr.getFoVConicLength();
      Vectors.Vector3f axisXf = RvUtilGeom.axisXf();

      // Calcul des Points de l'arc de cercle ---------------

      int w = canvas().getWidth();
      int h = canvas().getHeight();

      // A zero width or height ends the method with null before any scene node is created.
      if (w == 0 || h == 0)
        return null;

      BranchGroup newBG = new BranchGroup();
      // ALLOW_DETACH lets the returned group be detached from a live Java 3D scene graph later.
      newBG.setCapability(BranchGroup.ALLOW_DETACH);

      Vectors.Vector3d direction = new Vectors.Vector3d();
      Points.Point3d eye = new Points.Point3d();
      Vectors.Vector3d up = new Vectors.Vector3d();
      // Direction and up later orient the placement frame, while eye gives its origin.
      canvas().getLookAtParameters(direction, eye, up, null);

      double fov = canvas().fieldOfView();

      // Middle
      Vectors.Vector3d u_middle = new Vectors.Vector3d(0.0, 0.0, length);
      // After normalizing, u_middle is the unit +Z vector for any positive length, so the arc is
      // built in a local frame and only oriented by the transform group below.
      u_middle.normalize();

      // n_middle is derived from axisXf and u_middle and is passed with u_middle as the arc's
      // second direction.
      Vectors.Vector3d n_middle = RvUtilGeom.produitVectoriel(axisXf, u_middle);

      // Apparences
      Color customColor = Color.yellow;
      Color customColorCamera = new Color(255, 255, 0);
      Appearance app1 = RvCanvas3D.getAppearanceInstance(RvAppState.ElementStatus.UNSELECTED,
        "LIGHT_SURFACE", "", false, null, customColor,
        panelOrtho.canvas(),
          true);

      Appearance appCam = RvCanvas3D.getAppearanceInstance(RvAppState.ElementStatus.UNSELECTED,
        "LIGHT_SURFACE", "", false, null, customColorCamera,
        panelOrtho.canvas(), true);
      Appearance appContour = RvCanvas3D.getAppearanceInstance(RvAppState.ElementStatus.UNSELECTED, "",
        "", false, null, customColor, panelOrtho.canvas(),
          false);

      // Half of the canvas field of view, the length and 180 are passed to `getArcCircle`; a null
      // result returns null, so neither the arc nor the camera sphere is drawn.
      Points.Point3f[] arcDeCercle_middle = RvUtilModel3D.getArcCircle(new Points.Point3f(), true,
        new Vectors.Vector3f(u_middle), new Vectors.Vector3f(n_middle), (float) (0.5 * fov),
          (float) length, 180);

      // Object might be empty, never mind
      if (arcDeCercle_middle == null)
        return null;

      // Ajout d'une sphere pour la position de la camera
      Shape3D shp_Camera = RvGeometryManager.createShape(
        RvGeometryManager.getGeometryInstance("SPHERE_32"), appCam);
      TransformGroup mytmpTG = new TransformGroup();
      mytmpTG.addChild(shp_Camera);
      Transform3D tsfr = new Transform3D();
      // The sphere is scaled to 0.25 inside its own transform group and sits at the local origin,
      // the apex of the arc.
      tsfr.setScale(0.25);
      mytmpTG.setTransform(tsfr);

      // Contruction milieu
      Shape3D shp_middle = new Shape3D();
      // The arc points become one polygon and then go through triangulation, normal generation and
      // stripifying, in that order, before the geometry array is taken.
      GeometryInfo gi = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
      gi.setCoordinates(arcDeCercle_middle);
      int[] stripCountArray = new int[1];
      // A single strip count equal to the number of arc points makes the whole arc one polygon
      // outline.
      stripCountArray[0] = arcDeCercle_middle.length;
      gi.setStripCounts(stripCountArray);
      Triangulator tr = new Triangulator();
      tr.triangulate(gi);
      NormalGenerator ng = new NormalGenerator();
      ng.generateNormals(gi);
      Stripifier st = new Stripifier();
      st.stripify(gi);
      shp_middle.addGeometry(gi.getGeometryArray());
      shp_middle.setAppearance(app1);

      // Contours
      Shape3D shpContour_middle = new Shape3D(RvUtilModel3D.getPolyline(arcDeCercle_middle, true,
        new Col3f(customColor), 0.0f));
      shpContour_middle.setAppearance(appContour);

      // axis X:
      Vectors.Vector3d axisX = RvUtilGeom.produitVectoriel(up, direction);

      RvCartesianSystem cart = new RvCartesianSystem();
      // The frame origin is the eye position shifted 100 units along Y.
      cart.setOrigin(new Points.Point3d(eye.x, eye.y + 100, eye.z));
      cart.setAxis(axisX, up, false, false);
      Matrices.Mat4f mtx = cart.getTransformationMatrix();
      TransformGroup tg = new TransformGroup();
      Transform3D tf = new Transform3D(mtx);
      tg.setTransform(tf);
      tg.addChild(shp_middle);
      tg.addChild(shpContour_middle);
      tg.addChild(mytmpTG);
      tg.setUserData(this);

      newBG.setPickable(true);
      newBG.addChild(tg);

      // The cursor is added only while the mouse is over this panel and the pick manager reports a
      // found point, placed at that point in the common system.
      if (m_bHasMouse) {
        // default mouse cursor
        RvCursor3D c = m_appState.cursor3D();
        Points.Point3d aPointInCommonSystem = m_stateManager.pickManager.pickedPointInCommonSystem();
        if (m_stateManager.pickManager.foundPoint()) {
          BranchGroup cBG = c.getBG(customColor, canvas().getCameraCoordinates(null),
            aPointInCommonSystem);
          newBG.addChild(cBG);
        }
      }

      return newBG;
    }
    return null;
  }

  private void onCloudParamsChanged(CloudVisParams cvp) {
    // Called once from `initialize` and then on each cloud-parameter change through the stored
    // listener.
    m_canvas.setBackgroundColors(cvp.getColorBGTop(), cvp.getColorBGBottom());
  }

  /** Constructs a 3D view */
  public RvPanel3D(RvAppState appState, RvAppState.PanelContentMode contentMode, boolean bPlugToApplication,
    String acquisitionKey) {
    super(appState, false, bPlugToApplication, RvAppState.FrameType.VIEW3D);

    canvas().setAutoManageDisplayedItems(true);

    setVisibleLoadInfoPane(false);

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    m_contentMode = contentMode;

    m_acquisitionKey = acquisitionKey;

    double backClip = 500;
    // With a null app state an empty configuration manager is used, so every lookup below falls
    // back to its default.
    RvConfigurationManager man = null;
    if (appState != null)
      man = getAppState().configurationManager();
    else
      man = new RvConfigurationManager();
    // These three keys overwrite field defaults only when present, whereas the `getInt` and
    // `getDouble` calls further down supply their defaults inline.
    if (man.containsConfigurationItem("3DVIEW POINT CLOUD BASIC COLOR"))
      m_pointCloudBasisColor = man.get("3DVIEW POINT CLOUD BASIC COLOR", Col3f.class);
    if (man.containsConfigurationItem("3DVIEW SCREEN POS DEFAULT"))
      m_screenPosDefault = man.get("3DVIEW SCREEN POS DEFAULT", int[].class);
    if (man.containsConfigurationItem("3DVIEW POINT SIZES"))
      m_pointSizes = man.get("3DVIEW POINT SIZES", double[].class);

    if (man.containsConfigurationItem("MOUSE ZOOM CONTROL INVERT IN PANEL 3D"))
      setMouseZoomIsInvert((Boolean) man.getConfigurationItem("MOUSE ZOOM CONTROL INVERT IN PANEL 3D"));

    m_widthDefault = man.getInt("3DVIEW WIDTH DEFAULT", 500);
    m_heightDefault = man.getInt("3DVIEW HEIGHT DEFAULT", 500);
    backClip = man.getDouble("3DVIEW BACK CLIP DISTANCE", 500.0);
    canvas().setBackClipDistance(backClip);

    // Defaults to 1.6 when the key is missing. It is set both as the default and as the current
    // value, because `refreshMoveType` resets the view to the default field of view.
    double fov = man.get("3DVIEW FOV DEFAULT", double.class, Double.valueOf(1.6)).doubleValue();
    canvas().setDefaultFielOfView(fov);
    canvas().setFieldOfView(fov);

    canvas().setLockPosition(false);

    setAllowItemSelection(true);
    setAllowItemEdition(true);
    setAdjustCursorOnMouseMove(true);
    setShowCursor3D(false);

    setMouseWheelMoveMode(RvPanel.MouseWheelMove.CHANGE_CAMERA_POSITION);

    canvas().setWithDirectionalLights(false);
    canvas().setWithDirectionalLights(false);

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    initialize();

    // Sizes of the panel
    setBounds(m_screenPosDefault[0], m_screenPosDefault[1], m_widthDefault, m_heightDefault);

    // Flying mode per default
    setMoveType(CameraManipulator.ManipTypes.FLY);
  }

  /** Default navigation toolbar items */
  @Override protected List<NavigationItem> defaultNavigationToolbarItems() {
    // Returns the shared static list itself, so every instance sees the same items in insertion
    // order.
    return DEFAULT_NAV_ITEMS;
  }

  /**
   * Filled once by the static block below; the order of the add calls is the order of the items.
   */
  private static final List<NavigationItem> DEFAULT_NAV_ITEMS = new ArrayList<>();

  static {
    DEFAULT_NAV_ITEMS.add(NavigationItem.MOVE_AROUND);
    DEFAULT_NAV_ITEMS.add(NavigationItem.MOVE_LEGACY);
    DEFAULT_NAV_ITEMS.add(NavigationItem.FLY_WALK);
    DEFAULT_NAV_ITEMS.add(NavigationItem.HUMAN_HEIGHT);
    DEFAULT_NAV_ITEMS.add(NavigationItem.PROJECTION_CAMERA);
    DEFAULT_NAV_ITEMS.add(NavigationItem.RESET_VIEW);
    DEFAULT_NAV_ITEMS.add(NavigationItem.SEPARATOR);
    DEFAULT_NAV_ITEMS.add(NavigationItem.DISPLAY_POINT_CLOUD);
    DEFAULT_NAV_ITEMS.add(NavigationItem.DISPLAY_STATIONS);
    DEFAULT_NAV_ITEMS.add(NavigationItem.DISPLAY_AUTOLOAD);
  }

  /**
   * A three-item subset of the default items, visible to subclasses.
   */
  protected static final List<NavigationItem> BASIC_NAV_ITEMS = new ArrayList<>();

  static {
    BASIC_NAV_ITEMS.add(NavigationItem.MOVE_AROUND);
    BASIC_NAV_ITEMS.add(NavigationItem.MOVE_LEGACY);
    BASIC_NAV_ITEMS.add(NavigationItem.PROJECTION_CAMERA);
  }

  /** Initialize the panel */
  private void initialize() {
    // The root is added and picking is enabled on the canvas before the canvas is placed in the
    // centre of the BorderLayout.
    canvas().addRootToUniverse(false);
    canvas().setPickCanvas(); // to enable picking among objects
    BorderLayout borderLayout = new BorderLayout();
    setLayout(borderLayout);
    add("Center", canvas());

    if (keyplan() != null)
      keyplan().setVisible(false);
    
    // The listener registered here must be the stored field instance, since `release` removes that
    // same object; field initializers run right after super(), so the field is already set when
    // the constructor calls `initialize`.
    CloudVisParams cvp = RvConfiguration.getcurrent().getCloudVisParams();
    cvp.addChangeListener(m_cloudParamListener);
    onCloudParamsChanged(cvp);
    
    // Debugging OpenGL
    GL gl = null;
    // `getCurrentGL` throws GLException when no OpenGL context is current on the calling thread;
    // the exception is swallowed and gl stays null, which only affects the debug log line.
    try {
      gl = GLContext.getCurrentGL();
    } catch (GLException e) {
    }
    GraphicsContext3D context3d = canvas().getGraphicsContext3D();
    Rvlog.debugs("context : %s, gl : %s", context3d, gl);
  }

  /**
   * A single method-reference instance is kept so that adding and removing the listener use the
   * same object.
   */
  private final Consumer<CloudVisParams> m_cloudParamListener = this::onCloudParamsChanged;

  public void release() {
    // Unhooks the cloud-parameter listener registered in `initialize`, then marks the panel as not
    // shown.
    CloudVisParams cvp = RvConfiguration.getcurrent().getCloudVisParams();
    cvp.removeChangeListener(m_cloudParamListener);
    setShown(false);
  }

  /** Default vertical axis */
  @Override
  public Vectors.Vector3d defaultVerticalAxis()
  {
    // Y is treated as vertical, matching the ground search and the human-height adjustment below,
    // which both move along Y.
    Vectors.Vector3d axisYcanonique = new Vectors.Vector3d(0.0, 1.0, 0.0);
    return axisYcanonique;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
  }

  @Override
  protected boolean onRenderPhase(RvCanvas3DRenderListener.Phases phase) {
    // True when the base phase reports true, when clash volumes exist, or when some clash blinked
    // in this phase.
    boolean superRet = super.onRenderPhase(phase) || RvClashManager.getInstance().hasClashVolumes();

    // Blinkers are active on CAD model view
    boolean bSomeBlink = !RvProjectManager.isSiteMode() && 
      m_canvas.makeClashesBlink( RvGPUManager.Blinkers.CLASHES.amplitude() );
    
    superRet |= bSomeBlink;
    
    return superRet;
  }
  
  /** Reads 3D panel from XML */
  public void readXML(Element xml_elem, @Nullable RvTask task) {
    // A null element is ignored; each child tag below is optional and skipped when absent.
    if (xml_elem == null)
      return;

    String str = RvXmlHelper.getTextValue(xml_elem, "status");
    if (str != null) {
      // Any status text other than "opened" hides the panel.
      setShown(str.equals("opened"));
    }

    str = RvXmlHelper.getTextValue(xml_elem, "acquisitionKey");
    if (str != null)
      setAcquisitionKey(str, true);

    str = RvXmlHelper.getTextValue(xml_elem, "direction");
    Vectors.Vector3d direction = null;
    if (str != null) {
      // The text holds three values, and x is negated from the first, y taken from the third and z
      // from the second, which undoes `writeXML`'s order. For example, (0.5, 0.2, 0.8) is written
      // as "-0.5 0.8 0.2" and read back as (0.5, 0.2, 0.8). Fewer than three tokens or non-numeric
      // text throw out of this method.
      String[] tmpSplit = str.split(" ");
      double x = -Double.parseDouble(tmpSplit[0].trim());
      double y = Double.parseDouble(tmpSplit[2].trim());
      double z = Double.parseDouble(tmpSplit[1].trim());
      // With |y| above 0.99, y becomes 0.9 and z becomes sqrt(1 - 0.81) ≈ 0.436, always positive,
      // and x is kept; normalize then rescales, so with x = 0.1 the length before normalizing is
      // about 1.005.
      if (Math.abs(y) > 0.99) {
        // Avoids a nearly vertical view direction
        y = 0.9f;
        z = Math.sqrt(1.0 - y * y);
      }
      direction = new Vectors.Vector3d(x, y, z);
      direction.normalize();
    }

    str = RvXmlHelper.getTextValue(xml_elem, "position");
    Points.Point3d eye = null;
    if (str != null) {
      String[] tmpSplit = str.split(" ");
      double x = -Double.parseDouble(tmpSplit[0].trim());
      double y = Double.parseDouble(tmpSplit[2].trim());
      double z = Double.parseDouble(tmpSplit[1].trim());

      eye = new Points.Point3d(x, y, z);
    }
    // The camera moves only when both direction and eye were read; the target point lies one
    // direction length ahead of the eye.
    if (eye != null && direction != null) {
      Points.Point3d aPointInSight = new Points.Point3d(eye.x + direction.x, eye.y + direction.y,
        eye.z + direction.z);
      canvas().setLookAt(eye, null, aPointInSight, null, true, true);
    }

    // On lit les parametres optionnels :
    // 1- RotationPivot
    str = RvXmlHelper.getTextValue(xml_elem, "rotpivot");
    if (str != null) {
      String[] tmpSplit = str.split(" ");
      // Uses the same sign flip and second/third swap as direction and position.
      double x = -Double.parseDouble(tmpSplit[0].trim());
      double y = Double.parseDouble(tmpSplit[2].trim());
      double z = Double.parseDouble(tmpSplit[1].trim());

      canvas().setRotationPivot(x, y, z, null);
    }

    // 2- distvisee
    str = RvXmlHelper.getTextValue(xml_elem, "distvisee");
    // Unlike the other fields, a malformed sighting distance is caught and logged instead of
    // propagating.
    if (str != null) {
      try {
        canvas().setDistVisee((float) Double.parseDouble(str.trim()));
      } catch (NumberFormatException e) {
        Rvlog.logger.error("error in readXML");
        Rvlog.logger.error(Rvlog.toString(e));
      }
    }

  }

  /** Writes 3D panel to XML */
  public void writeXML(Document doc, Element xml_parentElem) {
    // The view3D element is attached to the parent first, and its children are appended to it
    // afterwards.
    Element xml_view3D = doc.createElement("view3D");
    xml_parentElem.appendChild(xml_view3D);

    // On ajoute l'index du panneau 3D
    Element xml_view3Dindex = doc.createElement("index");
    xml_view3Dindex.appendChild(doc.createTextNode(String.valueOf(customId())));
    xml_view3D.appendChild(xml_view3Dindex);

    // On ajoute la cle d'acquisition :
    if (acquisitionKey() != null && !acquisitionKey().equals("")) {
      Element xml_acquisitionkey = doc.createElement("acquisitionKey");
      xml_acquisitionkey.appendChild(doc.createTextNode(String.valueOf(acquisitionKey())));
      xml_view3D.appendChild(xml_acquisitionkey);
    }

    // On ajoute le status du panneau 3D
    String str;
    if (isShown())
      str = "opened";
    else
      str = "closed";
    Element xml_view3DStatus = doc.createElement("status");
    xml_view3DStatus.appendChild(doc.createTextNode(str));
    xml_view3D.appendChild(xml_view3DStatus);

    // On ajoute la direction de vue
    Vectors.Vector3d direction = new Vectors.Vector3d();
    Vectors.Vector3d up = new Vectors.Vector3d();
    Points.Point3d eye = new Points.Point3d();
    canvas().getLookAtParameters(direction, eye, up, null);
    // Each component is rounded to three decimals, so 0.12345 gives round(123.45) = 123, then
    // 0.123.
    float x = Math.round(direction.x * 1000.f) / 1000.f;
    float y = Math.round(direction.y * 1000.f) / 1000.f;
    float z = Math.round(direction.z * 1000.f) / 1000.f;

    // Here y is the vertical axis, so this clamp mirrors the one in readXML; with
    // |y| > 0.99 the saved pair becomes y = 0.9, z ≈ 0.436.
    if (Math.abs(y) > 0.99) {
      // Avoids a nearly vertical view direction
      y = 0.9f;
      z = (float) Math.sqrt(1f - y * y);
    }
    // Written as -x, z, y, the order that `readXML` reverses.
    str = String.valueOf(-x) + " " + String.valueOf(z) + " " + String.valueOf(y);

    Element xml_viewdirection = doc.createElement("direction");
    xml_viewdirection.appendChild(doc.createTextNode(str));
    xml_view3D.appendChild(xml_viewdirection);

    // On ajoute la position de l'observateur :
    x = Math.round(eye.x * 1000.f) / 1000.f;
    y = Math.round(eye.y * 1000.f) / 1000.f;
    z = Math.round(eye.z * 1000.f) / 1000.f;
    str = String.valueOf(-x) + " " + String.valueOf(z) + " " + String.valueOf(y);
    Element xml_vieweye = doc.createElement("position");
    xml_vieweye.appendChild(doc.createTextNode(str));
    xml_view3D.appendChild(xml_vieweye);

    // On ajoute les parametres optionnels :
    Points.Point3d rotationPivot = canvas().getRotationPivot(null);
    // The rotpivot element is written only when the canvas returns a pivot.
    if (rotationPivot != null) {
      // 1- RotationPivot
      x = Math.round(rotationPivot.x * 1000.f) / 1000.f;
      y = Math.round(rotationPivot.y * 1000.f) / 1000.f;
      z = Math.round(rotationPivot.z * 1000.f) / 1000.f;
      str = String.valueOf(-x) + " " + String.valueOf(z) + " " + String.valueOf(y);
      Element xml_viewrotpivot = doc.createElement("rotpivot");
      xml_viewrotpivot.appendChild(doc.createTextNode(str));
      xml_view3D.appendChild(xml_viewrotpivot);
    }

    // 2- distvisee
    double distVisee = canvas().distVisee();
    // Rounded to three decimals like the coordinates; this element is always written.
    str = String.valueOf(Math.round(distVisee * 1000.f) / 1000.f);
    Element xml_viewdistvisee = doc.createElement("distvisee");
    xml_viewdistvisee.appendChild(doc.createTextNode(str));
    xml_view3D.appendChild(xml_viewdistvisee);

  }

  /** Indicate if attribute changes are allowed */
  @Override
  public boolean allowAppearanceAttribute(String attribName) {
    // Names never granted, and a missing manager, both give false.
    if (m_allowedAppearanceAttributesManager == null)
      return false;
    boolean bAllows = m_allowedAppearanceAttributesManager.getBoolean(attribName, false);
    return bAllows;
  }

  /** Gets the contextual menu items */
  @Override
  public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
    // Returns null when there is no app state or no menu manager; otherwise the event gets the
    // current mouse position before the menu items are requested.
    if (m_appState == null)
      return null;
    RvContextualMenuManager manager = m_appState.contextualMenuManager();
    if (manager == null)
      return null;
    return manager.getContextualMenuItems_RvPanel3D(e.with(getMousePosition()));
  }

  // API
  public boolean isWalkMode() {
    if (m_moveType == CameraManipulator.ManipTypes.WALK)
      return true;
    return false;
  }

  public void toggleWalkMode() {
    // Switches through `setMoveType`, so `refreshMoveType` runs on every toggle.
    if (isWalkMode())
      setMoveType(CameraManipulator.ManipTypes.FLY);
    else
      setMoveType(CameraManipulator.ManipTypes.WALK);
  }

  public boolean isConstrainedMode() {
    return false; // no constrained mode
  }

  /** Checks if the 3D views are shown on plans */
  public static boolean are3DViewsShownOnMaps() {
    return RvGraphicalSettings.SETTING_SHOW_3D_FOV_ON_PLAN;
  }

  /** Indicates if the 3D views should be shown on plans */
  public static void setShow3DViewsOnMaps(boolean val) {
    // The flag always changes; the orientation-change event to every panel and the user-config
    // write happen only when a current app state exists.
    RvGraphicalSettings.SETTING_SHOW_3D_FOV_ON_PLAN = val;
    RvAppState.ifCurrent(as -> {
      as.forAllPanels(p -> p.dispatchEventWith(RvPanelEvent.EventType.EVT_TYPE_ORIENT_CHANGE), true);
      RvConfiguration.getcurrent().writeUserConfig();
    });
  }

  public void refreshMoveType() {
    // Unlocks the camera, makes the wheel move it, and applies the walk or fly manipulator
    // matching m_moveType.
    m_canvas.setLockPosition(false);
    m_mouseWheelMoveMode = MouseWheelMove.CHANGE_CAMERA_POSITION;
    if (isWalkMode())
      super.setMovementType(CameraManipulator.ManipTypes.WALK);
    else
      super.setMovementType(CameraManipulator.ManipTypes.FLY);

    // The last sighting distance is restored before the pivot is computed, because the pivot is
    // derived from eye, direction and that restored `distVisee`.
    m_canvas.setDistVisee((float) m_canvas.lastDistVisee());
    Vectors.Vector3d direction = new Vectors.Vector3d();
    Points.Point3d eye = new Points.Point3d();
    Vectors.Vector3d up = null;
    m_canvas.getLookAtParameters(direction, eye, up, null);

    Points.Point3d pivot = RvUtilGeom.additionne(eye, direction, m_canvas.distVisee());
    m_canvas.setRotationPivot(pivot.x, pivot.y, pivot.z, null);

    // The field of view goes back to the default, which the constructor set from configuration.
    m_canvas.setFieldOfView(canvas().getDefaultFieldOfView());

    forcePanelToRedraw();
  }

  public void setMoveType(CameraManipulator.ManipTypes moveType) {
    // Any mode other than FLY or WALK throws before m_moveType or the camera is touched.
    if (moveType != CameraManipulator.ManipTypes.FLY && moveType != CameraManipulator.ManipTypes.WALK)
      throw new UnsupportedOperationException("3D panel only supports walk and fly modes");
    m_moveType = moveType;
    refreshMoveType();
  }
/**
 * Adjusts the height of the current eye position to the standpoint
 * @return true if successful, false otherwise
 */
  public boolean adjustToHumanHeight() {
    // On recupere la vue et sa position
    RvCanvas3D canvas = canvas();
    // Only the translation of the look-at matrix is replaced below, so the view orientation is
    // kept; x and z of the eye stay the same and only Y follows the ground.
    Matrices.Mat4d mtx = canvas.getLookAtInCommonSystem();
    Points.Point3d ptEyeCommon = RvMatrixTransformation.getTranslation(mtx);
    // On recupere l'altitude du sol (si non trouvable, rien a faire)
    Float fGroundY = computeGroundBelow(ptEyeCommon, canvas);
    // When nothing is found below the eye, the method returns false and the camera is left
    // unchanged.
    if (fGroundY == null)
      return false;
    // On ajoute la hauteur humaine et on repositionne la vue a cet endroit
    float fHumanHeight = ManipulatorFirstPerson.getHeightHuman();
    // The new eye is derived from the ground point directly below the old eye, the +Y vector and
    // the human height.
    Points.Point3d ptGround = new Points.Point3d(ptEyeCommon.x, fGroundY, ptEyeCommon.z);
    Vectors.Vector3d vUp = new Vectors.Vector3d(0, 1.0, 0);
    ptEyeCommon = RvUtilGeom.additionne(ptGround, vUp, fHumanHeight);

    RvMatrixTransformation.setTranslation(mtx, ptEyeCommon); // New matrix containing the new location
    canvas.setLookAt(mtx, null, true);
    return true;
  }


  /**
   * Casts a vertical ray down from the specified location on the items and on the point cloud and returns the
   * Y value of the closest hit
   * @param ptEye common coord of eye position
   * @param canvas the canvas from which the view is taken
   * @return ground Y coord or null if none to be found
   */
   public static Float computeGroundBelow(@NotNull Points.Point3d ptEye, @NotNull RvCanvas3D canvas) {
    // The ray points straight down along -Y; both items and point cloud are always queried before
    // choosing.
    Vectors.Vector3d vDown = new Vectors.Vector3d(0, -1, 0);
    // Ask first to the items
    RvPickPointInfo info = canvas.getSceneGraphManager().rayCastItems(ptEye, vDown);
    // The item hit height is the Y of the picked record's coordinates, or null when no item is
    // hit.
    Float yItem = info != null ? new Float(info.getRecord().getCoordsD().y) : null;
    // Then to the cloud
    Float yCloud = computeCloudPointRayIntersect(ptEye, vDown, canvas);
    // Finds the one that is closer...
    Float yResult = null;
    // With neither hit, a warning logs the eye in real coordinates and null is returned.
    if (yCloud == null && yItem == null) {
      Rvlog.logger.warn("Couldn't stand on anything at: " + RvTransformations.motorToReal(ptEye));
      return null; // Found nothing underneath...
    }
    // With one hit that one is used; with both, the closer in Y wins, e.g. eye Y 11, cloud 10.2
    // and item 9.0 give distances 0.8 and 2.0, so 10.2.
    if (yCloud == null)
      yResult = yItem;
    else if (yItem == null)
      yResult = yCloud;
    else
    // Gets the closest one
    yResult = ( ( Math.abs(yCloud -  ptEye.y) < Math.abs(yItem -  ptEye.y) ) ? yCloud : yItem );
    Rvlog.logger.debug(String.format("Detected ground at elevation %.2f ",yResult));
    return yResult;
  }

  /**
   * Tries to find the ground elevation along rays cast around ptEye in the given direction
   * @param ptEye common coord of eye position
   * @param vDir vector coord of the ray to use to find ground
   * @param canvas the canvas from which the view is taken
   * @return a Float containing the average Y coord of the cloud points hit. Returns null if nothing at all
   * found in specified directions.
   */
  @Nullable public static Float computeCloudPointRayIntersect(@NotNull Points.Point3d ptEye,
    @NotNull Vectors.Vector3d vDir, @NotNull RvCanvas3D canvas) {
    // Passed to the cloud pick so that it is not limited to loaded nodes.
    boolean bOnlyLoadedNodes = false;
    float yResult = 0;
    int iNumPts = 0;
    // Nine rays on a 3×3 grid with offsets -0.15, 0 and 0.15 in X and Z, all starting at the eye's
    // Y.
    float dx = 0.15f; // Offset between the sampled rays
    for (int i = -1; i < 2; i++)
      for (int j = -1; j < 2; j++) {
        Points.Point3d ptSrc = new Points.Point3d(ptEye.x + i*dx, ptEye.y, ptEye.z + j* dx);
        RvPickRayParam pickRayParam = new RvPickRayParam(ptSrc, vDir);
        RvPickPointInfo pickInfo =
          canvas.getHoveredPointOfTheCloud(pickRayParam, 2, false, 0, bOnlyLoadedNodes);
        // Only rays that return a point add to the sum and the count.
        if (pickInfo != null && pickInfo.getPoint() != null) {
          yResult += pickInfo.getPoint().yf();
          iNumPts ++;
        }
    }
    // No hits give null, which also avoids a division by zero.
    if (iNumPts == 0)
      return null;
    // The result is the mean Y of the hits, e.g. four hits at 1.0, 1.0, 1.2 and 1.2 give 1.1.
    return yResult/iNumPts;
  }

  @Override
  protected void rotateToLookAt(Points.Point3d pointInSight, RvDEElement element, boolean doZoom) {
    // The base class first turns the camera toward the point with no element and no zoom; any zoom
    // is handled here instead.
    super.rotateToLookAt(pointInSight, null, false);

    Points.Point3d pos;
    if (doZoom) {
      if (element == null) // Just zoom
      {
        // With no element, the camera keeps its side of the point and is moved onto the line from
        // the point toward the current position.
        pos = canvas().viewPositionInCommonSystem();

        Vectors.Vector3d dir = RvUtilGeom.vecteurUnitaire(pointInSight, pos); // Direction between the point in sight
                                                               // and the current position
        dir.scale(1.5);
        pos = RvUtilGeom.additionne(pointInSight, dir); // Places the camera 1.5 units from the point in sight
        canvas().setLookAt(pos, null, pointInSight, null, false, false);
      }
      else // Moves using the element bbox
        canvas().useSuggestedLookAt(element.getBoundingBox(),
          element.getRelatedProject(), false);
    }
    // The pivot moves to the point in sight in every case, with or without zoom.
    canvas().setRotationPivot(pointInSight, null);   // Sets the pivot on the point in sight
  }
  
  @Override
  protected boolean processDropInternal(DropTargetDropEvent e) {
    // Only tree-table user objects can be dropped; any failure to read them is logged at debug
    // level and rejects the drop.
    Transferable tr = e.getTransferable();
    RvTreeTableUserObject childInfo;
    try {
      Object obj = tr.getTransferData(RvTreeTableUserObject.INFO_FLAVOR); 
      childInfo = (RvTreeTableUserObject) obj;
    } catch (Exception e1) { Rvlog.logger.debug(Rvlog.toString(e1)); return false; }
    // The drop is also refused when the item disallows moving or when there is no current app
    // state.
    if (!childInfo.allowsMove()) return false;

    RvAppState appState = RvAppState.getCurrent();
    if (appState == null) return false;

    IRvTreeTableComponent data = childInfo.getTreeTableComponent();
    // Only model structure nodes are spawned into this panel, yet other tree-table components
    // still make the method return true.
    if (data instanceof RvModelStructureNode) {
      ((RvModelStructureNode)data).spawn(this);
    }
    
    return true;
  }

}
