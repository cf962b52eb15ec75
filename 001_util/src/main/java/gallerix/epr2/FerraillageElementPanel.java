/*
 * A 3D panel for viewing and inspecting one reinforcement element chosen in FerraillageModule,
 * drawn in an orthographic view that pans when the mouse is dragged. The panel hangs a
 * FerraillageSupportBranchGroup under its canvas's misc group, inside its own TransformGroup and
 * BranchGroup. When a node is selected, onNodeSelected tracks which nappe is current, rebuilds the
 * support, reloads the point cloud if the nappe changed, and replaces the displayed items with the
 * element's attached items. The point cloud comes from one segmentation item per nappe, so
 * recalculateNappeSegItems must run once the cage exists. Until then, updateNappePointCloud finds
 * no item and shows no cloud.
 */
package gallerix.epr2;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;

import event.RvContextMenuEvent;

import io.project.IRvProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.util.Pair;

import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import octree.RvOctreeContext;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.TransformGroup;

import pov.RvLocator;

import rv3D.NotNull;

import tag.object.RvSegmentationItem;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvDebug;
import util.RvMutable;
import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvMenuItem;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.picking.IRvPointQualityFilter;
import util.picking.RvPickPointInfo;

import view.gen.CameraManipulator;
import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper;
import view.gen.RvScenegraphHelper;

/**
 * Also implements ActionListener, but actionPerformed ignores its event; the panel reacts to
 * selection and refresh calls from the module instead.
 */
public class FerraillageElementPanel extends RvPanel implements ActionListener
{
	public static final String defaultFontName			 = "Tahoma";
	public static final int	   MouseDirectionSpeedRotation = 5;

	public static final String key_ferraillageElementPanel = "FERRAILLAGE_ELEMENT_PANEL";

	/**
	 * Distance along the cage Z axis by which each nappe segmentation item is moved; nappe index 1
	 * gets the opposite sign.
	 */
	public static final double offsetZ			  = 0.0;
	/**
	 * Screen scale set on the view in initialize; with an orthographic projection this value acts
	 * as the zoom level.
	 */
	public static final double defaultScreenScale = 0.25;
	/**
	 * Distance from the view origin to the eye along the view normal in resetLookAt; for origin
	 * (2,0,0) and normal (0,0,1) the eye lands at (2,0,10).
	 */
	private static final double eyeDistance		  = 10.0;

	/**
	 * Replaced in the constructor by the configuration value; setBounds reads indices 0 and 1, so
	 * the stored array needs at least two entries.
	 */
	private int[] m_screenPosDefault = new int[2];
	private int	  m_widthDefault	 = 500;
	private int	  m_heightDefault	 = 500;

	private TransformGroup	  			m_supportTransformGroupRoot; // TODO ils ne servent à rien je pense ?
	private BranchGroup		  			m_supportBranchGroup;		 
	private FerraillageSupportBranchGroup m_supportBG; // bgGroup

	/**
	 * One segmentation item per nappe, filled by recalculateNappeSegItems and read by
	 * updateNappePointCloud; a new call replaces the items for the same nappe keys.
	 */
	private final Map<FerraillageNappe, FerraillageNappSegItem> m_nappeSegItems = new HashMap<>();
	
	private FerraillagePanelMenuManager m_menuManager;	// toolbar, textbar, etc

	private FerraillageOverlayContributor m_overlayContributor;
	
	
	/**
	 * Octree context most recently added to the project scene graph; it is replaced each time a
	 * nappe with a segmentation item is loaded.
	 */
	private RvOctreeContext		m_octreeContext;
	/**
	 * Nappe shown last; onNodeSelected compares it by reference to decide whether the point cloud
	 * must be reloaded.
	 */
	private FerraillageNappe 	m_currentNappe;
	
	private boolean m_bShowGrid							= true;
	private boolean m_bDisplayAsBuiltDetection			= true;	// TODO c'est là qu'on stocke ça ? 

	private boolean m_bDisplayAsBuiltLocalMatch			= true;	// TODO c'est là qu'on stocke ça ?

	
	public boolean isTheoricShown()
	{
		return FerraillageModule.showTheoric();
	}
	
	public boolean isAsBuiltDetectionShown()
	{
		return m_bDisplayAsBuiltDetection;
	}
	
	public boolean isAsBuiltLocalMatchShown()
	{
		return m_bDisplayAsBuiltLocalMatch;
	}
	
	public boolean isGridShown()
	{
		return m_bShowGrid;
	}
	
	
	public void setIsGridShown_DUM(boolean val)
	{
		m_bShowGrid = val;
	}
	
	
	/**
	 * Tells whether the selected element relates to the given axis: a cage or nappe covers every
	 * axis, and a set of axis bars or a bar covers only its own axis. No selection, or any other
	 * element type, gives false.
	 */
	public boolean isAxisIndexConcerned(@NotNull RvCartesianSystem.AxisIndex axisInd)
	{
		final FerraillageStructureNode selNode = FerraillageModule.getSelectedNode();
		final FerraillageElement ferElem = (selNode!=null) ? selNode.getFerraillageElement() : null;
	
		if(ferElem == null) return false;
		
		if(ferElem instanceof FerraillageCage cage)
		{
			return true;
		}
		
		if(ferElem instanceof FerraillageNappe nappe)
		{
			return true;
		}
		
		if(ferElem instanceof FerraillageAxisBarres axisBarres)
		{
			if (axisBarres.getAxisIndex() == axisInd) return true;
			return false;
		}
		if(ferElem instanceof FerraillageBarre barre)
		{
			// A single bar takes its axis from its parent.
			if (barre.getParent().getAxisIndex() == axisInd) return true;
			return false;
		}
				
		return false;
	}
	/**
	 * False when the support is missing or reports itself not displayable.
	 */
	public boolean supportIsDisplayable()
	{
		if (m_supportBG == null || !m_supportBG.isDisplayable()) return false;
		return true;
	}
	
	public FerraillageSupportBranchGroup getSupportBranchGroup()
	{
		return m_supportBG;
	}
	
	

//-------------------------------------------------------------------------
//-------------------------------------------------------------------------
//-------------------------------------------------------------------------
	
	public FerraillageElementPanel(FerraillageModule masterFrame, boolean bWithToolBar)
	{
		// Builds the panel on the current app state as a 3D view frame, then turns off the general
		// viewer overlays that this panel does not use.
		super(RvAppState.getCurrent(), false, true, RvAppState.FrameType.VIEW3D);
		
		// canvas parameters
		canvas().setDrawOrientationHelper(false);
		canvas().setDrawCustomCursor(false);
		setEnableDisplayPointsOfView(false);
		m_bEnableDisplayPointCloudOctree = false;
		setShowKeyPlan(false);
		setWithDisplayedItemsInfo(false);
		setVisibleLoadInfoPane(false);

		// Manual mode: this panel chooses what is displayed, through setItemsToDisplayManual in
		// onNodeSelected.
		m_contentMode = RvAppState.PanelContentMode.MANUAL;

		setCustomName(key_ferraillageElementPanel);
		setCustomKey(key_ferraillageElementPanel);

		// TODO : ça ne servirait pas à récupérer les panels précédemment ouverts ça ?
		// - RvPanel::getAppState() fonctionne ?
		// - RvConfigurationManager::get fonctionne ?
		RvConfigurationManager man = getAppState().configurationManager();
		// Screen position and size come from the shared configuration; for width and height, 500
		// is used when no value is stored.
		m_screenPosDefault = man.get("3DVIEW SCREEN POS DEFAULT", int[].class);
	
		m_widthDefault		  = man.getInt("3DVIEW WIDTH DEFAULT", 500);
		m_heightDefault		  = man.getInt("3DVIEW HEIGHT DEFAULT", 500);

		canvas().setOrientationHelperType(RvCanvas3D.OrientationHelperType.ESON);
		canvas().setLockPosition(false);
		setAllowItemSelection(true);
		setAllowItemSelectionChange(false);
		setAllowItemEdition(true);

		setShowCursor3D(false);

		// The wheel changes the screen scale instead of moving the camera, which suits the
		// orthographic projection set in initialize.
		setMouseWheelMoveMode(MouseWheelMove.CHANGE_SCREEN_SCALE);
		

		// Registered on the app-wide state, so the contributor is found through RvAppState, not
		// only through this panel.
		m_overlayContributor = new FerraillageOverlayContributor(this); 
		RvAppState.getCurrent().addOverlayContributor(m_overlayContributor);
		
		// toolbar, canvas resize, looks (?)
		initialize(bWithToolBar);

		// Bounds are applied after initialize has laid out the toolbar and canvas.
		this.setBounds(m_screenPosDefault[0], m_screenPosDefault[1], m_widthDefault, m_heightDefault);

		setMovementType(CameraManipulator.ManipTypes.BIRDS_EYE);
	}

	// toolbar, canvas resize, looks (?)
	private void initialize(boolean bWithToolBar)
	{
		// canvas(), canvas3D, généré et contenu dans RvPanel.
		final TransformGroup miscGroupTG = m_canvas.miscGroupTG();
	
		// create the transformgroup in which the branchgroup support will move in the frustrum.
		m_supportTransformGroupRoot = RvScenegraphHelper.createTG("FERRAILLAGE ELEMENT SUPPORT TRANSFORMGROUP", true);
		// Write capability lets the support's transform change after the scene graph is live.
		m_supportTransformGroupRoot.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

		miscGroupTG.addChild(m_supportTransformGroupRoot);

		// branchgroup which will contain the support.
		m_supportBranchGroup = new BranchGroup();
		m_supportBranchGroup.setPickable(true);
		// Detach and child write/extend capabilities allow the support content to be changed after
		// the branch is attached to a live universe.
		m_supportBranchGroup.setCapability(BranchGroup.ALLOW_DETACH);
		m_supportBranchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		m_supportBranchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
	
		// include the support branch group in its transformgroup
		m_supportTransformGroupRoot.addChild(m_supportBranchGroup);

		// create the support using its branch group.
		m_supportBG = new FerraillageSupportBranchGroup(canvas());
		// The chain is misc group, then transform group, then branch group, then support; the
		// support is created with the canvas it draws in.
		m_supportBranchGroup.addChild(m_supportBG);
		
		// A near plane of 0.01 and a far plane of 1000 bound what the view can show.
		m_canvas.setFrontClipDistance(0.01);

		m_canvas.setBackClipDistance(1000.0);
	
		m_canvas.setBackgroundColors(new Color(0.9f, 0.9f, 0.9f), new Color(0.9f, 0.9f, 0.9f));

		m_canvas.setProjectionMode(RvCanvas3D.ProjectionMode.ORTHOGRAPHIC);

		m_canvas.getView().setScreenScale(defaultScreenScale);

		// Called only after the support chain is attached, so the support is part of the root
		// added to the universe.
		canvas().addRootToUniverse(false);
		canvas().setPickCanvas();
	
		// updates the management of the display and menu items for the main toolbars of the panel.
		m_menuManager = new FerraillagePanelMenuManager(this);
	
		
		// With the toolbar it sits NORTH and the canvas CENTER; without it the canvas fills the
		// panel alone.
		if (bWithToolBar)
		{
			BorderLayout borderLayout = new BorderLayout();
			setLayout(borderLayout);
			JToolBar toolbar = m_menuManager.getToolBar();
			add(BorderLayout.NORTH, toolbar);
			add(BorderLayout.CENTER, canvas());

			m_menuManager.updateToolbar();
		}
		else
		{
			BorderLayout borderLayout = new BorderLayout();
			setLayout(borderLayout);
			add(BorderLayout.CENTER, canvas());
		}
		
		if (keyplan() != null)
		{
			keyplan().setVisible(false);
		}

		// Runs in both layouts, so the toolbar state is refreshed even when the toolbar was just
		// built above.
		m_menuManager.updateToolbar();
		
		RvCartesianSystem cartesian = new RvCartesianSystem();
		// First camera frame uses X = (1,0,0) and (0,0,-1) as its second axis, applied as a
		// look-at matrix.
		cartesian.setAxis(new Vectors.Vector3d(1, 0, 0), new Vectors.Vector3d(0, 0, -1), false, false);

		m_canvas.setLookAt(cartesian.getTransformInnerToParent(), null, false);

		Points.Point3d eye = new Points.Point3d();
		Vectors.Vector3d up = new Vectors.Vector3d();
		Vectors.Vector3d direction = new Vectors.Vector3d();
		// Reads back the eye, direction and up that the canvas took from that frame.
		m_canvas.getLookAtParameters(direction, eye, up, null);

		// Target point one direction length ahead of the eye, so the camera keeps looking the same
		// way.
		Points.Point3d point = new Points.Point3d(eye);
		point.add(direction);

		// ensure that z is the up direction.
		up.z = 1;
	
		// Only up.z is overwritten; up.x and up.y keep the values read back before the look-at is
		// applied again.
		m_canvas.setLookAt(eye, null, point, null, up, null, true, true);
	}
	
	
	
	public void onCageInitialized()
	{
		// Builds the nappe segmentation items for the module's cage once it exists.
		recalculateNappeSegItems(FerraillageModule.getFerraillageCage());
	}
	
	public void recalculateNappeSegItems(@NotNull FerraillageCage ferCage)
	{
		// Handles nappe indices 0 and 1; the cage must provide a nappe for each.
		for (int i=0; i<2; i++)
		{
			final FerraillageNappe ferNappe = ferCage.getNappe(i);
			final FerraillageNappSegItem segItem = new FerraillageNappSegItem(ferNappe);
			// Creation is finished before the item is stored, so updateNappePointCloud only ever
			// sees a finished item.
			segItem.doneCreating_DUM();
			m_nappeSegItems.put(ferNappe, segItem);
		}
	}
	

	/**
	 * Dragging always pans; it never rotates.
	 */
	@Override
	public CameraManipulator.NavAction getMouseDraggedMoveMode()
	{
		return CameraManipulator.NavAction.TRANSLATE;
	}
	
	@Override
	protected CameraManipulator.NavAction getMouseDraggedMoveMode(RvPanelActionHelper.RvPanelMouseEvent me)
	{
		// With no mouse event there is no navigation action.
		if(me == null)
		return null;
	
		return CameraManipulator.NavAction.TRANSLATE;
	}
	
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
	}

	
	/**
	 * Rebuilds the support, reloading the point cloud if asked, and resets the camera afterwards
	 * if asked.
	 */
	public void updateMe(boolean bUpdatePointCloud, boolean bResetLookAt)
	{
		updateMySupport(bUpdatePointCloud);
		if(bResetLookAt) resetLookAt();
	}

	public void updateMySupport(boolean bUpdatePointCloud)
	{
		// The point cloud is reloaded before the support rebuild.
		if(bUpdatePointCloud)
		{
			updateNappePointCloud();
		}
		m_supportBG.update();
	}

	private void setLookAt(Points.Point3d eye, Points.Point3d aPointInSight)
	{
		// Uses the Y axis of the view frame as the vertical; gives up without change when there is
		// no view frame or no look-at matrix can be computed.
		RvCartesianSystem viewCartesian = FerraillagePanelContext.getViewCartesianSystem();

		if (viewCartesian == null) return;
		
		final Vectors.Vector3f verticalAxis = viewCartesian.axisY();
		final Matrices.Mat4d mtxTmp = m_canvas.calculateLookAtMatrix(eye, null, aPointInSight, null, new Vectors.Vector3d(verticalAxis), FerraillageModule.getProject());
			if(mtxTmp == null) return;

		m_canvas.setLookAt(mtxTmp, null, false);
	}

	// Afin de se positionner parallèlement au plan du nuage de point, par défaut.
	public void resetLookAt()
	{
		// The view frame is given in data coordinates; its origin is the target and its Z axis the
		// viewing normal.
		RvCartesianSystem viewCartesianInDataSys = FerraillagePanelContext.getViewCartesianSystem();

		if (viewCartesianInDataSys == null) return;
		
		final Points.Point3f pointAtInDataSys = viewCartesianInDataSys.origin();
		final Vectors.Vector3f nInDataSys	   = viewCartesianInDataSys.axisZ();

		// Copy of the origin; the eye is pushed along the normal only after conversion to common
		// coordinates.
		final Points.Point3d eyeInDataSys = new Points.Point3d(pointAtInDataSys);

		final Points.Point3d pointAt   = IRvProject.data2Common(pointAtInDataSys, FerraillageModule.getProject());
		final Points.Point3d eye   	= IRvProject.data2Common(eyeInDataSys, FerraillageModule.getProject());
		final Vectors.Vector3d n 		= IRvProject.data2Common(nInDataSys, FerraillageModule.getProject());

		// Eye = target + eyeDistance·n, so the camera looks back along -n at the frame origin.
		eye.x += eyeDistance * n.x;
		eye.y += eyeDistance * n.y;
		eye.z += eyeDistance * n.z;

		setLookAt(eye, new Points.Point3d(pointAt));
	}
	
	public void performDetectionCurrentItem()
	{
		Rvlog.errors("performDetectionCurrentItem TODO");
		// TODO
	}
	
	public void initializeRealFromTheoricCurrentItem()
	{
		Rvlog.errors("initializeRealFromTheoricCurrentItem TODO");
		// TODO
	}
	
	public void clearRealDataCurrentItem()
	{
		Rvlog.errors("clearRealDataCurrentItem TODO");
		// TODO
	}
	
	public void showTheoric(boolean val)
	{
		FerraillageModule.setShowTheoric(!FerraillageModule.showTheoric());
	}
	
	/**
	 * Stores the flag and rebuilds the support without reloading the point cloud.
	 */
	public void showAsBuiltDetection(boolean val)
	{
		m_bDisplayAsBuiltDetection = val;
		updateMySupport(false);
	}	
	
	public void showAsBuiltLocalMatch(boolean val)
	{
		m_bDisplayAsBuiltLocalMatch = val;
		updateMySupport(false);
	}
	
	/**
	 * Reloads the cloud for the nappe relevant to the selection. Every octree context is removed
	 * first, so when no nappe is relevant, or the nappe has no segmentation item, no cloud is
	 * shown.
	 */
	private void updateNappePointCloud()
	{
		final FerraillageNappe ferNappe = FerraillageModule.getSelectedElemNappeWhenRelevant();
		final IRvProject project = FerraillageModule.getProject();
		// TODO ne se fait que une fois si nappe nulle.
		m_canvas.getSceneGraphManager().getScenegraph(project).removeAllOctreeContexts();
		if(ferNappe != null)
		{
			final RvSegmentationItem segItem = m_nappeSegItems.get(ferNappe);
			if(segItem != null)
			{
				// Reuses or creates the segmentation item's octree context.
				m_octreeContext = segItem.getOrCreateContext();
				if(ferNappe != null)
				{
					FerraillageCouche selectedCouche = ferNappe.getSelectedCouche();
					// A selected couche restricts the cloud to its slice; with no selected couche,
					// the whole nappe condition is used.
					Predicate<IRvSpatialIndexingRecord> predicate = (selectedCouche != null) ? selectedCouche.getSliceCondition() : ferNappe.getNappeCondition();
					// TODO récupérer correctement.
					m_octreeContext.setLayerPredicate(predicate);
				}
				// The filtered context is added back to the project scene graph.
				m_canvas.getSceneGraphManager().getScenegraph(project).addOctreeContext(m_octreeContext, true);
			}
		}
	}
	
	/**
	 * The layer filter depends on the selected couche, so the cloud is refreshed first and then
	 * the support.
	 */
	public void onCoucheSelectionChanged()
	{
		updateNappePointCloud();
		updateMySupport(false);
	}

	// TODO boucler sur les paramètres ?
	public void onNodeSelected(FerraillageStructureNode node, boolean bResetLookAt, boolean bUpdateModule) // TODO que faire is node nul -> voir dernières itérations.
	{
		// Pushing the node to the module first makes getSelectedElemNappeWhenRelevant below
		// reflect it.
		if(bUpdateModule)
			FerraillageModule.setSelectedNode(node);

		FerraillageNappe ferNappe = FerraillageModule.getSelectedElemNappeWhenRelevant();
		// Reference comparison: reselecting another element of the same nappe skips the point
		// cloud reload.
		boolean bNappeChanged = (ferNappe != m_currentNappe);
		if(bNappeChanged) m_currentNappe = ferNappe;

		updateMySupport(bNappeChanged);
		
		final IRvProject project = FerraillageModule.getProject();
		
		// All displayed items are cleared, then rebuilt from the new selection.
		m_canvas.getSceneGraphManager().getScenegraph(project).removeAllItems();
		
		Set<RvDEItem> itemsToDisplay = new HashSet<RvDEItem>();
		FerraillageElement ferElem = (node != null) ? node.getFerraillageElement() : null;
		// Attached items are shown only when theoretic display is on; otherwise the empty set
		// leaves the view without items.
		if(ferElem != null && isTheoricShown())
		{
			itemsToDisplay = ferElem.getAttachedItems();
		}
		// TODO clear les anciens contextes : voir
		
		setItemsToDisplayManual(itemsToDisplay, FerraillageModule.getProject(), false);
		// Appearances are recomputed for exactly the items just displayed.
		canvas().getSceneGraphManager().getScenegraph(FerraillageModule.getProject()).recalculateAppearancesLight(itemsToDisplay, true, false);
		
		if(bResetLookAt) resetLookAt();
		m_menuManager.updateToolbar();
	}
	
	/**
	 * Redisplays the current selection without touching the camera or pushing the selection to the
	 * module again.
	 */
	public void onElementsModified()
	{
		onNodeSelected(FerraillageModule.getSelectedNode(), false, false);
	}
	
	
	public void onShowTheoricModified()
	{
		onNodeSelected(FerraillageModule.getSelectedNode(), false, false);
	}

		
	@Override
	public void onEventItem(RvDEItemEvent e)
	{
	}
	
	@Override
	public RvPickPointInfo getHoveredPointOfTheCloud(int pixelPosX, int pixelPosY, IRvPointQualityFilter filterpointquality, boolean bReallyNeedAPoint, boolean bFilteredWithMask,
		int mask, boolean bOnlyLoadedNode)
	{
		return super.getHoveredPointOfTheCloud(pixelPosX, pixelPosY, filterpointquality, bReallyNeedAPoint, bFilteredWithMask, mask, bOnlyLoadedNode);
	}
	
	@Override
	protected void resumeMouseReleased()
	{
		super.resumeMouseReleased();
		// The info panel is refreshed later on the Swing event thread, after the base release
		// handling has finished.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				FerraillageModule.getInfoPanel().refresh();
			}
		});
	}
	
	@Override
	public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e)
	{
		RvAppState appState = RvAppState.getCurrent();
		// Without an app state no menu is built.
		if (appState == null) return Collections.emptyList();

		final FerraillageNappe nappe = FerraillageModule.getSelectedElemNappeWhenRelevant();
		
		if (nappe != null)
		{
			// The event is rebuilt with the cursor position relative to this panel, which is the
			// frame used for the screen distance.
			RvContextMenuEvent eventWithMousePos = e.with(getMousePosition());
			
			if (isAsBuiltDetectionShown())
			{
				// For each of the U and V axes, the segment positions of the nappe are scanned for
				// the first segment whose on-screen distance to the cursor is under this many
				// pixels.
				int distanceThresholdPix = 5;
				double xp = eventWithMousePos.mousePos().x;
				double yp = eventWithMousePos.mousePos().y;
				
				RvCartesianSystem.AxisIndex[] axes = new RvCartesianSystem.AxisIndex[2];
				
				axes[0] = RvCartesianSystem.AxisIndex.U;
				axes[1] = RvCartesianSystem.AxisIndex.V;
				
				boolean[] bConcernsAxes = new boolean[2];
				for (int i = 0; i < axes.length; i++)
				{
					bConcernsAxes[i] = isAxisIndexConcerned(axes[i]);
				}
				
				for (int i = 0; i < axes.length; i++)
				{
					RvCartesianSystem.AxisIndex axisInd = axes[i];
					
					// A mutable holder is needed because the lambda cannot assign a local; -1
					// means no segment is hovered yet.
					final RvMutable.Int hoveredPicIndexMutable = new RvMutable.Int(-1);
					
					Consumer<Integer> actionOnPicIndex = picIndex -> {
						// After the first match the remaining positions are skipped.
						if(hoveredPicIndexMutable.get() != -1) return;
						
						Pair<Points.Point3d, Points.Point3d> seg = nappe.getSegmentCoordinates(axisInd, picIndex);
						if (seg != null)
						{
							// Segment ends are converted from data to common coordinates before
							// projection onto the image plate.
							Points.Point3d P1common = FerraillageModule.getProject().data2Common(seg.getKey());
							Points.Point3d P2common = FerraillageModule.getProject().data2Common(seg.getValue());
							double d2pix = RvCanvas3DHelper.distanceCarreeAuSegmentInImagePlate(xp, yp, P1common.x, P1common.y, P1common.z, P2common.x, P2common.y, P2common.z, null, m_canvas);
							
							Rvlog.errors("d2pix = " + d2pix);
							// The squared distance is compared with the squared threshold: 5 px
							// gives 25, so d2pix 16 (4 px) matches and 36 (6 px) does not.
							if(d2pix < distanceThresholdPix * distanceThresholdPix)
							{
								hoveredPicIndexMutable.set(picIndex);
							}
						}
					};
					nappe.forAllSegmentPositions(axes[i], actionOnPicIndex);

					int hoveredPicIndex = hoveredPicIndexMutable.get();
					Rvlog.errors("Axis " + axisInd + " : hoveredPicIndex = " + hoveredPicIndex);
				}
			}
		}
				
		// TODO item sur la barre : options spécifiques.
		// TODO différencier nuage, couche, nappe.
		// TEST
		List<IRvMenuItem> contextualMenuItems = new ArrayList<>();
		Runnable r = () -> {
		};
		RvMenuItem menuItem = new RvMenuItem(new RvTranslation("TEST"), false, "", r);
		contextualMenuItems.add(menuItem);
		
		return contextualMenuItems;
	}
	
	@Override
	protected void handleRightButtonClicked(RvPanelActionHelper.RvPanelMouseEvent me)
	{
		// Right clicks on a nappe segmentation item stop here; any other item goes to the base
		// handling.
		RvDEItem hoveredItem = m_stateManager.getHoveredItem();
		
		// Pas de traitement du clic droit sur une segmentation de nappe.
		if(hoveredItem instanceof FerraillageNappSegItem segItem)
		{
			return;
		}
		
		super.handleRightButtonClicked(me);
	}
	
	
	

	/**
	 * Point cloud segmentation item built from a nappe's bounding geometry. It cannot be edited or
	 * selected, shows no popup, and is moved along the cage Z axis by offsetZ.
	 */
	public static class FerraillageNappSegItem extends RvSegmentationItem
	{
		private final FerraillageNappe m_nappe;
		
		public FerraillageNappSegItem(@NotNull FerraillageNappe ferNappe)
		{
			super(RvAppState.getCurrent(), ferNappe.getBoundingGeometry());

			m_nappe = ferNappe;
			setName(m_nappe.name(), false);
			setHideSourcePoints_DUM(false);
			
			FerraillageCage ferCage = FerraillageModule.getFerraillageCage();
			RvCartesianSystem ferCartesian = ferCage.getCartesianSystem();
	
			Vectors.Vector3f axisZ = ferCartesian.axisZ();
	
			// Index 1 decides the sign: with offset d, nappe 1 moves by -d·axisZ and any other
			// nappe by +d·axisZ.
			int i = FerraillageModule.getNappeIndex(ferNappe);
	
			// Offset de l'objet le long de l'axe Z de la cage, opposé pour la seconde nappe.
			final Matrices.Mat4f matOffset = RvMatrixTransformation.createIdentityMatrix_4f();
			final float offset = (float) offsetZ * ((i == 1) ? -1 : 1);
			matOffset.setTranslation(new Vectors.Vector3f(offset * axisZ.x, offset * axisZ.y, offset * axisZ.z));
	
			// The offset matrix is combined with the item's current matrix, with the offset on the
			// left.
			final Matrices.Mat4f matWithOffsetZ = RvMatrixTransformation.prod(matOffset, getTransformationMatrixByRef());
	
			// The result is written directly to the item's MATRIX property.
			setValueDirect(RvDEItem.ItemProperty.MATRIX, matWithOffsetZ, false);
		}
	
		@Override
		public boolean itemCanBeEdited(RvLocator locator)
		{
			return false;
		}
	
		@Override
		public boolean itemCanBeEdited()
		{
			return false;
		}
		
		/**
		 * Not selectable on any canvas, so clicks never select the segmentation overlay.
		 */
		@Override
		public boolean canBeSelected(RvCanvas3D canvas)
		{
			return false;
		}

		/**
		 * The item's own popup is suppressed, in line with the panel ignoring right clicks on it.
		 */
		@Override
		public void showPopupMenu(MouseEvent e)
		{
			// Do nothing.
			RvDebug.doNothing();
		}
	}
}
