/*
 * Displays one selected element in an orthographic 3D view built around a support branch group,
 * and forwards detection, fitting and reset requests for that element to the master frame. A
 * selection change sets the current item, rebuilds the displayed support through updateMySupport
 * and recenters the camera through resetLookAt from the view cartesian system of the item.
 * updateMySupport also adds a clipped, offset point-cloud octree context, but only for slice-plane
 * views. Display flags are plain fields that are read whenever the support is rebuilt, so changing
 * one has no visible effect until an update method runs. Detection events for the displayed item
 * force the support to recompute.
 */
package orys.view.platines;

import app.appstate.RvAppState;
import app.appstate.RvSelectionEvent;
import app.appstate.RvSelectionListener;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.project.RvProject;

import demolition.RvClippingManager;

import io.project.IRvProject;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import object.obj3d.volumes.RvGenericBoxItem;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.TransformGroup;

import orys.object.RvElementGCItem;
import orys.orga.RvDUS;
import orys.orga.RvElementGCDetectionEvent;
import orys.orga.RvElementGCDetectionListener;
import orys.view.RvElementGCGenericPanelSupportBranchGroup;
import orys.view.RvElementGCPanelContext;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.indexation.IRvSpatialIndexingRecord;
import util.orga.RvConfigurationManager;
import util.picking.IRvPointQualityFilter;
import util.picking.RvPickPointInfo;

import view.gen.CameraManipulator;
import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper;
import view.gen.RvScenegraphHelper;

/**
 * Listens to selection changes to pick its item and to detection events to refresh it;
 * actionPerformed ignores its events.
 */
public class RvElementGCGenericPanel extends RvPanel implements ActionListener, RvSelectionListener,
		RvElementGCDetectionListener {

	public final static String defaultFontName = "Tahoma";

	public final static int MouseDirectionSpeedRotation = 5;

	/**
	 * DISPLAY_MODE_NORMAL is compared against both m_displaySide and m_displayMode; in getViewKind
	 * any other value means the back side or the slice-plane mode.
	 */
	public static final int DISPLAY_MODE_NORMAL = 1;
	public static final int DISPLAY_MODE_SLICEPLANE = 2;

	/**
	 * Only consulted when the display mode is not normal; getViewKind treats every value other
	 * than DISPLAY_MODE_UP_IS_V as up-is-U.
	 */
	public final static int DISPLAY_MODE_UP_IS_U = 1;
	public final static int DISPLAY_MODE_UP_IS_V = 2;

	/**
	 * Used as both the custom name and the custom key of the panel in the constructor.
	 */
	public static final String key_elementGcPanel = "ELEMENT_GC_PANEL";

	/**
	 * Applied to the view in initialize; with orthographic projection this screen scale, which the
	 * mouse wheel changes, sets the zoom level.
	 */
	public static final double defaultScreenScale = 0.25f;

	/**
	 * Distance along the view normal at which resetLookAt places the eye, for example origin
	 * (0,0,0) with normal (0,0,1) gives eye (0,0,10).
	 */
	private final static double eyeDistance = 10.0;

	/**
	 * Replaced in the constructor by the configured value, which must hold at least two ints for
	 * setBounds.
	 */
	private int[] m_screenPosDefault = new int[2];

	/**
	 * Fallback sizes used when the configuration has no width or height entry.
	 */
	private int m_widthDefault = 500;
	private int m_heightDefault = 500;

	/**
	 * Root under the canvas misc group that holds the support branch; transform write is enabled
	 * so its transform can change while live.
	 */
	private TransformGroup m_elementGCSupportTransformGroupRoot;

	private BranchGroup m_elementGCSupportBranchGroup;

	private RvElementGCGenericPanelSupportBranchGroup m_supportBG;

	private RvElementGCInfoPanel m_infoPanel;


	private RvElementGCGenericPanelMenuManager m_menuManager;

	private RvElementGCFrame m_masterFrame;

	private RvElementGCGenericPanelOverlayContributor m_overlayContributor;

	/**
	 * Null whenever the selection is not exactly one RvElementGCItem; every operation below
	 * returns early in that case.
	 */
	private RvElementGCItem m_item = null;

	private int m_displaySide = DISPLAY_MODE_NORMAL;

	private int m_displayMode = DISPLAY_MODE_NORMAL;

	private int m_displayModeUp = DISPLAY_MODE_UP_IS_V;

	private boolean m_bShowGrid = true;

	private boolean m_bShowImage = true;

	private boolean m_bShowEcartsZ = false;

	private boolean m_bAdjustContrast = false;

	/**
	 * Passed both to the view system lookup and to the support update, so it can change the camera
	 * frame as well as the drawn data.
	 */
	private boolean m_bPreferAsBuiltWhenRelevant = false;

	public boolean preferAsBuiltWhenRelevant() {
		return m_bPreferAsBuiltWhenRelevant;
	}

	public void setPreferAsBuiltWhenRelevant(boolean val) {
		// Returning on an unchanged value avoids a forced recomputation of the support image.
		if (m_bPreferAsBuiltWhenRelevant == val) {
			return;
		}
		m_bPreferAsBuiltWhenRelevant = val;

		// avertir le canvas et demander un redraw
		updateMySupport(true);
		resetLookAt();
	}

	public RvElementGCItem getItem() {
		return m_item;
	}

	public boolean isTheoricShown() {
		// The theoric flag is a static field of RvDUS, so it is shared by every panel rather than
		// held per panel.
		return RvDUS.displayTheoric;
	}

	public boolean isGridShown() {
		return m_bShowGrid;
	}

	public boolean isImageShown() {
		return m_bShowImage;
	}

	public boolean areEcartsZShown() {
		return m_bShowEcartsZ;
	}

	public boolean isContrastAdjusted() {
		return m_bAdjustContrast;
	}

	public int displaySide() {
		return m_displaySide;
	}

	public int displayMode() {
		return m_displayMode;
	}

	public int getDisplayModeUp() {
		return m_displayModeUp;
	}

	// accesseurs en modification
	public void setIsGridShown_DUM(boolean val) {
		m_bShowGrid = val;
	}

	public void setIsImageShown_DUM(boolean val) {
		m_bShowImage = val;
	}

	public void setAreEcartsZShown_DUM(boolean val) {
		m_bShowEcartsZ = val;
	}

	public void setIsContrastAdjusted_DUM(boolean val) {
		m_bAdjustContrast = val;
	}

	/**
	 * Modifie la variable uniquement.
	 *
	 * @param side
	 *            , cote affiche.
	 */
	public void setDisplaySide_DUM(int side) {
		m_displaySide = side;
	}

	public void setDisplayMode_DUM(int displayMode) {
		m_displayMode = displayMode;
	}

	public void setDisplayModeUp_DUM(int displayModeUp) {
		m_displayModeUp = displayModeUp;
	}

	public void setInfoPanel(RvElementGCInfoPanel pane) {
		m_infoPanel = pane;

	}

	/**
	 * Active ou desactive l'affichage des theoriques.
	 *
	 * @param val
	 *            true ou false pour affichage des theoriques.
	 */
	public void showTheoric(boolean val) {

		// After the shared flag changes, the item shape is marked obsolete so it gets rebuilt, and
		// the frame is told the shape changed.
		RvDUS.displayTheoric = val;

		if (m_item != null) {
			m_item.makeShapeObsolete();
		}
		m_masterFrame.acknowledgeItemShapeModified(m_item);
	}

	public boolean supportIsDisplayable() {
		// Returns false as well when the support has not been created yet.
		if (m_supportBG != null && m_supportBG.isDisplayable()) {
			return true;
		} else {
			return false;
		}
	}

	public RvElementGCGenericPanelSupportBranchGroup getSupportBranchGroup() {
		return m_supportBG;
	}

	/**
	 * Constructeur.
	 *
	 *
	 * @param masterFrame
	 *            est la fenetre qui doit etabli les relations de dialogue.
	 * @param appState
	 *            est l'etat de l'application.
	 */
	public RvElementGCGenericPanel(RvElementGCFrame masterFrame, RvAppState appState, boolean bWithToolBar) {
		// Order matters: the base panel is built first, display helpers are switched off,
		// configuration is read, the overlay contributor is registered, then initialize builds the
		// scene graph and layout before bounds are applied.
		super(appState, false, true, RvAppState.FrameType.VIEW3D);
		canvas().setDrawOrientationHelper(false);
		canvas().setDrawCustomCursor(false);

		setEnableDisplayPointsOfView(false);
		m_bEnableDisplayPointCloudOctree = false;

		setShowKeyPlan(false);
		setWithDisplayedItemsInfo(false);

		setVisibleLoadInfoPane(false);
		
		// Manual content mode means the panel shows only what this class adds to it.
		m_contentMode = RvAppState.PanelContentMode.MANUAL;

		setCustomName(key_elementGcPanel);

		setCustomKey(key_elementGcPanel);
		m_masterFrame = masterFrame;

		RvConfigurationManager man = getAppState().configurationManager();
		m_screenPosDefault = man.get("3DVIEW SCREEN POS DEFAULT", int[].class);
		m_widthDefault = man.getInt("3DVIEW WIDTH DEFAULT", 500);
		m_heightDefault = man.getInt("3DVIEW HEIGHT DEFAULT", 500);

		canvas().setOrientationHelperType(RvCanvas3D.OrientationHelperType.ESON);
		canvas().setLockPosition(false);
		// Items can be selected and edited here, but selection changes are not allowed from this
		// panel; it follows the global selection instead.
		setAllowItemSelection(true);
		setAllowItemSelectionChange(false);
		setAllowItemEdition(true);

		// le curseur d'origine original
		setShowCursor3D(false);

		setMouseWheelMoveMode(RvPanel.MouseWheelMove.CHANGE_SCREEN_SCALE);

		m_overlayContributor = new RvElementGCGenericPanelOverlayContributor(this);
		// The contributor is registered with the current application state, not with the appState
		// argument.
		RvAppState.getCurrent().addOverlayContributor(m_overlayContributor);
		
		initialize(bWithToolBar);
		setBounds(m_screenPosDefault[0], m_screenPosDefault[1], m_widthDefault, m_heightDefault);

		// Birds-eye movement combined with the drag overrides below makes every mouse drag
		// translate the camera.
		setMovementType(CameraManipulator.ManipTypes.BIRDS_EYE);
	}

	private void initialize(boolean bWithToolBar) {
		// Builds the chain misc group, then transform root, then branch group, then support; the
		// children-write and children-extend capabilities let content be added after the graph is
		// live.
		TransformGroup miscGroupTG = m_canvas.miscGroupTG();

		m_elementGCSupportTransformGroupRoot = RvScenegraphHelper.createTG(
				"ELEMENT GC SUPPORT TRANSFORMGROUP", true);
		m_elementGCSupportTransformGroupRoot.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		miscGroupTG.addChild(m_elementGCSupportTransformGroupRoot);

		m_elementGCSupportBranchGroup = new BranchGroup();
		m_elementGCSupportBranchGroup.setPickable(true);
		m_elementGCSupportBranchGroup.setCapability(BranchGroup.ALLOW_DETACH);
		m_elementGCSupportBranchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		m_elementGCSupportBranchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		m_elementGCSupportTransformGroupRoot.addChild(m_elementGCSupportBranchGroup);

		m_supportBG = new RvElementGCGenericPanelSupportBranchGroup();
		m_elementGCSupportBranchGroup.addChild(m_supportBG);

		// clipping manuel de la scene par defaut DE la scene
		m_canvas.setFrontClipDistance(0.01);
		m_canvas.setBackClipDistance(1000.0);

		m_canvas.setBackgroundColors(RvDUS.panelBackgroundColor, RvDUS.panelBackgroundColor);

		m_canvas.setAllowsSelectionColor(false);

		// Orthographic projection keeps the apparent size independent of eye distance; only the
		// screen scale zooms.
		m_canvas.setProjectionMode(RvCanvas3D.ProjectionMode.ORTHOGRAPHIC);
		m_canvas.getView().setScreenScale(defaultScreenScale);

		canvas().addRootToUniverse(false);
		canvas().setPickCanvas();

		m_menuManager = new RvElementGCGenericPanelMenuManager(this);

		// With a toolbar it sits north and the canvas center; otherwise the canvas fills the panel
		// alone.
		if (bWithToolBar) {
			// composition par ajout
			BorderLayout borderLayout = new BorderLayout();
			setLayout(borderLayout);
			JToolBar toolbar = m_menuManager.getToolBar();
			add(BorderLayout.NORTH, toolbar);

			add(BorderLayout.CENTER, canvas());

			m_menuManager.updateToolbar();

		} else {
			// composition par ajout
			BorderLayout borderLayout = new BorderLayout();
			setLayout(borderLayout);
			add(BorderLayout.CENTER, canvas());
		}

		if (keyplan() != null) {
			keyplan().setVisible(false);
		}

		// Runs in both layout branches so toolbar state matches the initial empty item.
		m_menuManager.updateToolbar();

		// definition vue de dessus
		RvCartesianSystem cartesian = new RvCartesianSystem();
		cartesian.setAxis(new Vectors.Vector3d(1.0, 0.0, 0.0), new Vectors.Vector3d(0.0, 0.0, -1.0), false, false);

		m_canvas.setLookAt(cartesian.getTransformInnerToParent(), null, false);

		Points.Point3d eye = new Points.Point3d();
		Vectors.Vector3d up = new Vectors.Vector3d();
		Vectors.Vector3d howMuch = new Vectors.Vector3d();
		m_canvas.getLookAtParameters(howMuch, eye, up, null);
		Points.Point3d point = new Points.Point3d(eye);
		point.add(howMuch);
		up.z = 1.0;

		m_canvas.setLookAt(eye, null, point, null, up, null, true, true);
	}

	@Override
	public CameraManipulator.NavAction getMouseDraggedMoveMode() {
		return CameraManipulator.NavAction.TRANSLATE;
	}

	/**
	 * Surcharge pour reagir au drag.
	 *
	 * @param me
	 *            l'evenemnt souris
	 * @return le mode de navigation a appliquer
	 */
	@Override
	protected CameraManipulator.NavAction getMouseDraggedMoveMode(RvPanelActionHelper.RvPanelMouseEvent me) {
		// A null event yields no action; any other drag translates.
		if (me == null) {
			return null;
		}

		return CameraManipulator.NavAction.TRANSLATE;
	}

	/**
	 *
	 * @param e
	 *            ne sert pas.
	 *
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {

	}

	/**
	 * Lance la detection automatique forcee sur l'element courant.
	 */
	public void performDetectionCurrentItem() {

		// Each item operation below checks the item, the frame and the same allowsOperation code
		// before delegating to the frame.
		if (m_item == null) {
			return;
		}

		if (m_masterFrame == null) {
			return;
		}

		if (!m_item.allowsOperation((byte) 2)) {
			return;
		}

		// The frame takes a list, so the single current item is wrapped in one.
		List<RvElementGCItem> items = new ArrayList<RvElementGCItem>();
		items.add(m_item);
		m_masterFrame.processAutoDetectionForced(items);
	}

	public void initializeRealFromTheoricCurrentItem() {

		if (m_item == null) {
			return;
		}

		if (m_masterFrame == null) {
			return;
		}

		if (!m_item.allowsOperation((byte) 2)) {
			return;
		}

		m_masterFrame.initializeRealStructureFromTheoric(m_item);
	}

	/**
	 * Adapte les parametres directeurs de l'objet sur un fit au nuage de points qui
	 * tombe sur lui.
	 */
	public void fitToPointCloudCurrentItem() {

		if (m_item == null) {
			return;
		}

		if (m_masterFrame == null) {
			return;
		}

		if (!m_item.allowsOperation((byte) 2)) {
			return;
		}

		m_masterFrame.fitToPointCloud(m_item);
	}

	/**
	 * Ouvre le dossier technique de l'ItemDE si cet element est localise.
	 */
	public void openTechnicalFolderCurrentItem() {

		if (m_item == null) {
			return;
		}

		// Nothing happens for an item that is not localized.
		if (m_item.isLocalized()) {
			m_item.openTechnicalFolder();
		}
	}

	/**
	 * Supprime les donnees reelles du panneau apres confirmation.
	 */
	public void clearRealDataCurrentItem() {

		if (m_item == null) {
			return;
		}

		RvTranslation msg = new RvTranslation("RvElementGCFrame.ttc.resetItemMessage");
		RvTranslation title = new RvTranslation("RvElementGCFrame.ttc.resetItemTitle");
		int resetItem = JOptionPane.showConfirmDialog(this, msg.toString(), title.toString(),
				JOptionPane.OK_CANCEL_OPTION);

		// Real data is cleared only on OK; Cancel or closing the dialog keeps it.
		if (resetItem == JOptionPane.OK_OPTION) {
			m_item.clearRealData(true);
		}
	}

	/**
	 * Rafraichit l'affichage de l'element courant.
	 */
	public void updateDisplay() {
		
		// Restores orthographic projection, then rebuilds the support without forcing, recenters
		// the camera, refreshes the info panel and finally syncs the manipulator with the
		// selection.
		m_canvas.setProjectionMode(RvCanvas3D.ProjectionMode.ORTHOGRAPHIC);

		// update image
		updateMySupport(false);

		resetLookAt();

		if (m_infoPanel != null) {
			m_infoPanel.setItem(m_item);
		}
		
		m_canvas.updateManipulatorWithCurrentSelection();
	}

	/**
	 * Rafraichit l'illustration, en replacant eventuellement la camera.
	 */
	public void updateMe(boolean bForceRecalculateOffsetImage, boolean bResetLookAt) {

		updateMySupport(bForceRecalculateOffsetImage);

		// The camera is kept where the user placed it unless bResetLookAt is true.
		if (bResetLookAt) {
			resetLookAt();
		}
	}

	public void updateMySupport(boolean bForceRecalculateOffsetImage) {

		// All octree contexts are removed from every scenegraph first, so contexts never
		// accumulate; front and back views therefore end with no cloud context.
		m_canvas.getSceneGraphManager().forAllScenegraphs(scenegraph -> scenegraph.removeAllOctreeContexts());

		if (m_item != null) {

			// transmettre le contexte de demolition!!!!
			switch (getViewKind()) {

			case "SLICEPANE_UP_IS_U":
			case "SLICEPANE_UP_IS_V": {

				// recharger l'octree de teledetection (idealement en anomalies)

				RvGenericBoxItem boundingGeom = m_item.getBoundingGeometry();
				// Needs a valid bounding geometry and a main campaign octree; without either, the
				// slice view shows no cloud.
				if (boundingGeom != null && boundingGeom.isValid()) {
					
					 RvProject project = m_item.getRelatedProject();

					RvPointCloudOctree mainCampaignOctree = m_item.getRelatedProject()
							.getMainCampaignOctree();

					if (mainCampaignOctree != null) {

						// express the directives in data system
						RvCartesianSystem viewCartesian = RvElementGCPanelContext.getViewCartesianSystem(m_item,
								getViewKind(), m_bPreferAsBuiltWhenRelevant);

						Vectors.Vector3d dirTowardsEye = viewCartesian != null ? viewCartesian.axisZ_double() : null;

						if (dirTowardsEye != null) {

							// decaler le nuage derriere le plan de vue
							double offset = -100.0;
							Matrices.Mat4d mat = RvMatrixTransformation.createIdentityMatrix();
							mat.setTranslation(new Vectors.Vector3d(offset * dirTowardsEye.x, offset * dirTowardsEye.y,
									offset * dirTowardsEye.z));
							{
								RvOctreeContext octreeContext = new RvOctreeContext(mainCampaignOctree, mat, true,
										"context for DAC - " + getViewKind());
								// Isolate clipping keeps only the points inside the bounding
								// geometry of the item.
								octreeContext.addVolumeClipping(boundingGeom, RvClippingManager.ClippingState.ISOLATE);

								
								m_canvas.getSceneGraphManager().getScenegraph(project).addOctreeContext(octreeContext,
										true);								
							}
						}
					}
				}

				break;
			}

			}
		}

		// Runs even when the item is null, with the flags read at call time.
		m_supportBG.update(m_item, getViewKind(), isImageShown(), isContrastAdjusted(), areEcartsZShown(),
				preferAsBuiltWhenRelevant(), bForceRecalculateOffsetImage);
	}

	/**
	 * Rafraichit l'illustration immediatement apres re calcul des donnees qui sont
	 * en cache avec l'ecran courant.
	 */
	public void updateMeForced() {

		// Recomputes cached data at once, then refreshes toolbar and info panel and makes the item
		// the global selection.
		m_supportBG.updateForced(m_item, getViewKind(), isImageShown(), isContrastAdjusted(), areEcartsZShown(),
				preferAsBuiltWhenRelevant());

		m_menuManager.updateToolbar();

		if (m_infoPanel != null) {
			m_infoPanel.setItem(m_item);
		}

		if (m_item != null) {
			RvSelectionManager.getCurrent().selectElement(m_item);
		}
	}

	public String getViewKind() {

		// Example: mode 2 with up mode 1 gives SLICEPANE_UP_IS_U; mode 1 with side 2 gives BACK.
		if (m_displayMode == DISPLAY_MODE_NORMAL) {
			if (m_displaySide == DISPLAY_MODE_NORMAL) {
				return "FRONT";
			} else {
				return "BACK";
			}
		} else if (m_displayModeUp == DISPLAY_MODE_UP_IS_V) {
			return "SLICEPANE_UP_IS_V";
		} else {
			return "SLICEPANE_UP_IS_U";
		}
	}

	/**
	 * Modifie l'axe de visée de la caméra.
	 *
	 * @param eye
	 *            , position de la caméra.
	 * @param aPointInSight
	 *            , point vers lequel la caméra est tournée.
	 */
	private void setLookAt(Points.Point3d eye, Points.Point3d aPointInSight) {

		// Up is the Y axis of the view system; a missing item, system or look-at matrix leaves the
		// camera unchanged.
		if (m_item == null) {
			return;
		}

		RvCartesianSystem viewCartesian = RvElementGCPanelContext.getViewCartesianSystem(m_item, getViewKind(),
				preferAsBuiltWhenRelevant());

		if (viewCartesian == null) {
			return;
		}

		Vectors.Vector3f verticalAxis = viewCartesian.axisY();

		Matrices.Mat4d mtxTmp = m_canvas.calculateLookAtMatrix(eye, null, aPointInSight, null,
				new Vectors.Vector3d(verticalAxis), m_item.getRelatedProject());

		if (mtxTmp == null) {
			return;
		}

		m_canvas.setLookAt(mtxTmp, null, false);
	}

	public void resetLookAt() {

		if (m_item == null) {
			return;
		}

		RvCartesianSystem viewCartesianInDataSys = RvElementGCPanelContext.getViewCartesianSystem(m_item,
				getViewKind(), preferAsBuiltWhenRelevant());

		if (viewCartesianInDataSys == null) {
			return;
		}

		// Aims at the system origin and puts the eye eyeDistance along its Z axis, after
		// converting origin and axis from data to common coordinates.
		Points.Point3f pointAtInDataSys = viewCartesianInDataSys.origin();
		Vectors.Vector3f nInDataSys = viewCartesianInDataSys.axisZ();

		Points.Point3d eyeInDataSys = new Points.Point3d(pointAtInDataSys);
		Points.Point3d pointAt = IRvProject.data2Common(pointAtInDataSys, m_item.getRelatedProject());
		Points.Point3d eye = IRvProject.data2Common(eyeInDataSys, m_item.getRelatedProject());
		Vectors.Vector3d n = IRvProject.data2Common(nInDataSys, m_item.getRelatedProject());

		eye.x += eyeDistance * n.x;
		eye.y += eyeDistance * n.y;
		eye.z += eyeDistance * n.z;

		setLookAt(eye, new Points.Point3d(pointAt));

	}

	@Override
	public void onEventItem(RvDEItemEvent e) {

	}

	/**
	 * Retourne le point du nuage sous la souris.
	 *
	 * @param pixelPosX
	 * @param pixelPosY
	 *
	 * @return la position du point trouve si il en existe un, sinon null.
	 */
	@Override
	public RvPickPointInfo getHoveredPointOfTheCloud(int pixelPosX, int pixelPosY,
			IRvPointQualityFilter filterpointquality, boolean bReallyNeedAPoint, boolean bFilteredWithMask,
			int mask, boolean bOnlyLoadedNode) {

		// Only a canvas recognised as an element GC panel answers hover picking; others get null.
		RvElementGCPanelContext displayContext = new RvElementGCPanelContext(m_canvas);

		if (!displayContext.isElementGCPanel()) {
			return null;
		}

		Points.Point2d mousePositionPivot = null;
		new Points.Point2d(pixelPosX, pixelPosY);

		if (m_supportBG != null && m_item != null) {

			// Picking is delegated to the support, which reports through a configuration manager
			// with a FOUND POINT flag and a PICKED POINT value.
			RvConfigurationManager mgrPick = m_supportBG.getPickedPoint(canvas(), pixelPosX, pixelPosY);

			boolean bFoundPoint = (mgrPick != null) ? mgrPick.getBoolean("FOUND POINT", false) : false;

			if (!bFoundPoint) {
				return null;
			} else {

				Points.Point3d aPointOfTheCloudInDataSys = (Points.Point3d) mgrPick.getConfigurationItem("PICKED POINT");
				// The pick is read in data coordinates and converted to common coordinates, which
				// the view uses.
				Points.Point3d aPointOfTheCloud = IRvProject.data2Common(aPointOfTheCloudInDataSys,
						m_item.getRelatedProject());

				return new RvPickPointInfo(new IRvSpatialIndexingRecord.Coord3D(aPointOfTheCloud));
			}

		}

		return null;
	}

	@Override
	protected void resumeMouseReleased() {
		super.resumeMouseReleased();
		// The info panel refresh is queued on the event thread after the base release handling has
		// finished.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				if (m_infoPanel != null) {
					m_infoPanel.refresh();
				}
			}
		});

	}

	@Override
	public void onEventSelection(RvSelectionEvent event) {
		switch (event.type()) {
		case SELECTION_CHANGED:

			// The item is reset first, so two selected items, none, or one of another type all
			// leave it null and clear the view.
			m_item = null;
			Set<RvDEItem> selectedItems = event.getCurrentlySelectedItems();

			if (!RvUtil.isNullOrEmpty(selectedItems) && selectedItems.size() == 1) {
				RvDEItem selectedItem = RvUtil.getFirst(selectedItems);
				m_item = selectedItem instanceof RvElementGCItem ? (RvElementGCItem) selectedItem : null;
			}

			updateMySupport(false);
			resetLookAt();

			m_menuManager.updateToolbar();
			if(m_infoPanel != null) {
				m_infoPanel.setItem(m_item);
			}

			// The frame is notified last, after support, camera, toolbar and info panel reflect
			// the new item.
			m_masterFrame.acknowledgeItemSelectionChanged();

			break;
		default:
			break;
		}

	}

	@Override
	public void onEventDetection(RvElementGCDetectionEvent event) {

		RvElementGCItem item = event.item();
		// Identity comparison: events about any other item are ignored.
		if (m_item != item)
			return;

		switch (event.type()) {
		case DETECTION_FINISHED:
			
			// Detection changes the data of the item, so the support is forced to recompute before
			// the camera is recentered.
			m_supportBG.updateForced(m_item, getViewKind(), isImageShown(), isContrastAdjusted(), areEcartsZShown(),
					preferAsBuiltWhenRelevant());
			resetLookAt();

			break;

		default:
			break;
		}
	}

}
