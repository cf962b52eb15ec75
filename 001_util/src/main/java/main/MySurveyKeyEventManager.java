/*
 * Turns keyboard input anywhere in the application into editing, viewing and debugging commands.
 * The constructor registers one dispatcher with the current KeyboardFocusManager, so each key
 * event passes through dispatchKeyEvent before it reaches the focused component. The dispatcher
 * branches first on press versus release, then on the key code and modifiers. Most shortcuts call
 * into the shared MySurveyAppState and its core, while the helpers below drive view history, walk
 * mode and the point-of-view display toggles of the active panel. Some keys start test and
 * proof-of-concept routines, such as wall detection, which runs as an RvTask and writes boxes into
 * the active project's data.
 */
package main;

import algo.detection.RvAlgoPlaneDetection;
import algo.segmentation.RvPanoramicSegmentationHelper;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructureNode;

import campaign.RvAcquisitionCampaign;

import clash.RvClashBrowser;
import clash.RvClashManager;

import components.notification.NotifMessage;

import demolition.ClippingContainer;

import dockingframes.DF_PovView;

import inout.video.VideoRecordingManager;

import io.project.IRvProject;

import java.awt.Color;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.util.Pair;

import javax.swing.JFrame;

import notifications.RvNotificationsManager;

import object.misc.RvPovItem;
import object.obj3d.points.RvPointItem;
import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericCylinderItem;

import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;

import org.jogamp.vecmath.TexCoord2f;

import orys.platesupports.AnchorPlateSupport;
import orys.platesupports.AnchorPlateSupportResults;

import pov.MipmapUpdatingTask;

import gallerix.voxellisation.Voxellisation;

import properties.IRvPropertyProvider;

import resource.ImageResource;
import resource.ResourceManager;
import resource.RvDepthBuffer;

import rv3D.NotNull;

import settings.RvAlgoSettings;
import settings.RvGraphicalSettings;

import subscriptions.SubscriptionDialog;

import system.MySurveyConfiguration;

import tag.object.RvBoxSegmentor;

import tasks.RvPanelFade;
import tasks.RvTask;
import tasks.RvTaskAutodetectCylinders;

import tools.ManualRFEdition;

import trajectories.TrajectoryBrowser;

import tuples.Points;
import tuples.Vectors;

import util.RvDebug;
import util.RvSystemDef;
import util.RvTranslation;
import util.components.RvIconHelper;
import util.components.RvProgressBar;
import util.components.dialogs.RvProgressDialog;
import util.config.RvConfiguration;
import util.debug.RvDebugWindow;
import util.debug.RvOctreeAnalyzer;
import util.debug.RvScoringTweaker;
import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvAppearanceDescriptor;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvOctreeSpatialIndexingHelper;
import util.indexation.RvPointSearchParameters;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimCircularTorus;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.Feature;
import util.orga.RvMethodHandler;
import util.picking.RvPickPointInfo;
import util.pointcloud.RvPointCloudNormalCalculator;

import view.gen.CanvasMovements;
import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DSupportFields;
import view.gen.RvPanel;
import view.ortho.RvPanelOrtho;
import view.pov.RvPanelPointOfView;
import view.threed.RvPanel3D;

import lorranix.RegionContainer;

/**
 * Holds the application state passed to the constructor and wires the global dispatcher; every
 * construction registers one more dispatcher, because the constructor always installs a new one.
 */
public class MySurveyKeyEventManager
{
	// ---------------
	// MEMBRES
	// ---------------
	/**	l'application */
	private MySurveyAppState m_appState=null;	
	
	/**	fenetre panneau de progression */
	private RvProgressDialog infoDialog=null;

    /**
     * Key code of the rotate-tool shortcut; the press handler toggles rotation on VK_W by matching
     * the literal key, so changing this value alone does not move that binding.
     */
    public static final int shortcut_RotateTool = KeyEvent.VK_W;

    /**
     * Key code of the translate-tool shortcut; the press handler matches VK_Q directly, so this
     * constant and the switch must be kept in step by hand.
     */
    public static final int shortcut_TranslateTool = KeyEvent.VK_Q;

	
	// -------------
	// CONSTRUCTOR
	// -------------	
	/** constructeur */
	public MySurveyKeyEventManager(MySurveyAppState appstate)
	{
		// Assigned before the dispatcher is installed, so the first event routed to it already
		// finds a non-null application state.
		m_appState=appstate;
		initializeGlobalKeyEventDispatcher();
	}	
		
	// DISPPATCH DES KEY EVENT*****************
	/**  accelerateurs clavier de la fenetre*/
	private void initializeGlobalKeyEventDispatcher()
	{
		try{
			// The anonymous dispatcher is not stored anywhere, so this class keeps no handle with
			// which to remove it; it sees events before the focused component does.
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( new KeyEventDispatcher(){
				private VideoRecordingManager vrm;

				@Override
				public boolean dispatchKeyEvent(KeyEvent e){
					// When the application state claims the event, false is returned, so normal
					// dispatch carries on to the focused component and none of the shortcuts below
					// run.
					if (m_appState.consumeKeyEvent(e))
						return false;

					// Debug-only variants (F7, F9, the debug parts of F10, Ctrl+Shift+F11 and F12)
					// need either the DebugMode feature or a development environment.
					boolean bDebugMode=Feature.DebugMode.isAvailable() || RvDebug.isDevelopmentEnvironment(); 
	
					RvProject activeProject = RvSelectionManager.getActiveProject();
					RvDE activeDE = activeProject.getDE();
					RvGroupStructure activeGroupStructure = activeProject.getGroupStructure();
					// Never reassigned below, so apart from the ALT cases, which return directly,
					// the dispatcher returns false and the event still reaches its component after
					// the shortcut has run.
					boolean discardEvent = false;

					// Global switch for application shortcuts; when it is off, events pass through
					// without any shortcut being run.
					if (RvSystemDef.getProcessKeyForApplication())
					{
						int keyCode = e.getKeyCode();
						// KEY-DOWN
						if (e.getID() == KeyEvent.KEY_PRESSED)
						{
							// Press actions. ALT and L also appear in the release switch below,
							// where they undo their press action, so both behave as hold-to-enable
							// keys.
							switch (keyCode)
							{
							case KeyEvent.VK_BACK_SPACE:
								// Shift+Backspace moves forward in the active panel's view history
								// and plain Backspace moves back; Alt with the left or right arrow
								// does the same on release.
								if (e.isShiftDown()) doForward();	else doBack();
								break;
							case KeyEvent.VK_ALT:
								m_appState.setShowPointsOfViewEnabled(false);
								m_appState.getCore().updateButtons(null);
								// While ALT is held the points of view are hidden; returning true
								// consumes the event so the focused component does not get the ALT
								// press, and the release case restores them.
								return true;
							// PANIC
							case KeyEvent.VK_ESCAPE:
								// Escape hands the active component to the panic handler of the
								// application state.
								m_appState.processPanicKey(m_appState.activeComponent());
								break;
							case KeyEvent.VK_SPACE:
							{
								MySurvey_Core core = m_appState.getCore();
								// Space repeats whatever action the core recorded as the latest
								// one.
								core.performLatestAction();
							}
								break;
							case KeyEvent.VK_0:
							case KeyEvent.VK_NUMPAD0:
								// Ctrl+0 is left alone; switchWalkMode also ignores panels that
								// are not RvPanel3D.
								if (!e.isControlDown())
									switchWalkMode(m_appState.activePanel());
							break;
							case KeyEvent.VK_3:
							case KeyEvent.VK_NUMPAD3:
								// Ctrl+3 toggles wireframe only in debug or development builds.
								if (e.isControlDown() && RvDebug.isDebugOrDev())
									m_appState.setIsWireframe(!m_appState.isWireframe());
								break;
							case KeyEvent.VK_A:
								// getModifiersEx()==0 means no Shift, Ctrl, Alt, Meta or mouse
								// button is down, so only a bare A toggles the display parameter
								// dialog.
								if (e.getModifiersEx()==0)
									m_appState.getCore().toggleDisplayParamsDialog();
							    break;
				            case KeyEvent.VK_B:				            	
				    			// Ctrl+B toggles quick mode, but only if the graphical settings
				    			// allow it; plain B flips the split pane position.
				    			if (e.isControlDown())
				    			{	if (RvGraphicalSettings.ALLOW_QUICK_MODE)
				    					m_appState.toggleQuickmode();   // TOGGLE QUICK MODE
				    			}
				            	else
				        			m_appState.getCore().splitPane_TogglePosition();
				                break;
				            case KeyEvent.VK_C:
				            	// Acts only when the active component is a point-of-view panel,
				            	// through the dock lookup in switchColorImageType.
				            	switchColorImageType(m_appState.activeComponent());
				            	break;
				            case KeyEvent.VK_D:		
				            	// Ctrl+D opens the debug window in debug or development builds; in
				            	// every other case, including Ctrl+D in a release build, D toggles
				            	// the distance laser.
				            	if (e.isControlDown() && RvDebug.isDebugOrDev())
				            		showDebugWindow();
				            	else
				            		m_appState.getCore().toggleDistanceLaserEnabled();
								break;
							case KeyEvent.VK_E:
								// debug: fade out, hide, then fade in the active panel
								RvAppState.ifCurrent(currentAppState->
									{
										RvPanel activePanel=currentAppState.activePanel();
										// Runs only with Ctrl in a debug or development build, and
										// only when a current application state with an active
										// panel exists. Each 500 ms step is created inside the
										// previous step's thenRun callback, so the three fades are
										// chained and not started together.
										if (e.isControlDown() && RvDebug.isDebugOrDev() && activePanel!=null)
											new RvPanelFade(activePanel, RvPanelFade.FadeMode.FADE_OUT, 500, true)
												.thenRun(()->new RvPanelFade(activePanel, RvPanelFade.FadeMode.HIDE, 500, true)
													.thenRun(()->new RvPanelFade(activePanel, RvPanelFade.FadeMode.FADE_IN, 500, true)));
									});
								break;
							case KeyEvent.VK_F:
								// Alt+F with the DebugMode feature flips the static mouse-debug
								// flag shared by all RvPanel instances; Ctrl+F opens the search
								// dock; plain F lays out map windows, and only when visiting mode
								// is available for the main acquisition.
								if (Feature.DebugMode.isAvailable() && e.isAltDown())
								{
									RvPanel.mousedebug=!RvPanel.mousedebug;
									if (RvPanel.mousedebug)
										Rvlog.logger.debug("[PERF] Now logging mouse events");
									else
										Rvlog.logger.debug("[PERF] stopped logging mouse events");
								}
								else if (e.isControlDown())
									m_appState.getCore().getDockSearch().doShow();
								else if (activeProject.isVisitingModeAvailable(activeProject.getMainAcquisitionKey()))
								{
									RvAcquisitionCampaign mainAcquisitionCampaign=activeProject.getMainAcquisitionCampaign();
									// The cast assumes the main campaign indexes its points with
									// an octree helper.
									RvOctreeSpatialIndexingHelper spatialIndexingHelper=(RvOctreeSpatialIndexingHelper)mainAcquisitionCampaign.spatialIndexingHelper();
									spatialIndexingHelper.layerMapWindows();
								}
								break;
							case KeyEvent.VK_G: // POC SUPPORTS ET PLATES
								// Proof of concept: matches supports against plates taken from two
								// system groups, each created if absent.
								if (RvDebug.isDebugOrDev())
				    	        {

									AnchorPlateSupportResults plateSupportRes = new AnchorPlateSupportResults();

									RvDEItemGroup importFilesgroup=activeDE.getSystemGroup_createIfNeeded(RvSystemDef.SystemGroup.ImportedFiles);
									RvDEItemGroup DacElementsgroup=activeDE.getSystemGroup_createIfNeeded(RvSystemDef.SystemGroup.DacElements);
									
									plateSupportRes.compile(DacElementsgroup, importFilesgroup);
									RvDEItemGroup resultGroup= activeDE.getGroup_createIfNeeded("SUPPORTS vs PLATES", 0, activeDE.getDefaultGroup().id(), null);
									// The result group is emptied first, so pressing G again
									// replaces the previous links instead of adding a second set.
									resultGroup.removeAllChildren(true, true);
									Consumer<AnchorPlateSupport> action=plateSupport->{ 
						            	plateSupport.introduceToDE_GroupRectangleLinker(resultGroup.getGroupStructureNode());
									};

									// Every support linkage adds its rectangle linker under the
									// result group's structure node; the results are exported once
									// all have been added.
									plateSupportRes.forAllSupportLinkage(action);
									plateSupportRes.doExportResults();
				    	        }
							    break;
							case KeyEvent.VK_H:
								// IN HDR MODE*****************
								if (m_appState.activeComponent() instanceof RvPanelPointOfView)
								{
									// Only for a point-of-view panel: switches its UHD mode when
									// the feature is available, otherwise shows the feature's
									// error text as a red warning.
									if (Feature.UHDMode.isAvailable())
									{
										RvPanelPointOfView panelPov = (RvPanelPointOfView)m_appState.activeComponent();
										panelPov.switchLocatorSCANUHDMode(null);
									}
									else
									{
										String msg = Feature.UHDMode.errorMessage();
										m_appState.InformationStateLabel().setWarningText(msg, 5, null, Color.RED, null, null);
									}
								}
	
								break;
				            case KeyEvent.VK_I: // PIVOT
				            	if (e.isControlDown() && RvDebug.isDebugOrDev())
				            	{
									Points.Point3d[] pivotPtr=new Points.Point3d[]{null};		// holder so the lambda can hand back the point found
									// Panels are tried in the order forAllPanels visits them. The
									// first panel whose mouse position lies on a cloud point
									// supplies the pivot, and panels visited later return at once.
									Consumer<RvPanel> tryGetPointUnderMouse = panel->
									{
										if (pivotPtr[0]!=null) return; //un pivot a ete trouve, on sort
										java.awt.Point mousePos=panel.getMousePosition();
										if (mousePos==null) return;		// souris hors du canvas
										RvPickPointInfo recordHoveredInCommonSystem = panel.getHoveredPointOfTheCloud(mousePos.x, mousePos.y, RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, false, 0, true);
										Points.Point3d pointHoveredInCommonSystem=recordHoveredInCommonSystem!=null ? recordHoveredInCommonSystem.getPoint() : null;
										if (pointHoveredInCommonSystem!=null)
											pivotPtr[0]=IRvProject.common2Data(pointHoveredInCommonSystem, activeProject);
									};
									
									m_appState.forAllPanels(tryGetPointUnderMouse, false);
									Points.Point3d pivot=pivotPtr[0];
									if (pivot!=null)
									{
										// Fixed voxel size handed to box detection; when no panel
										// had a hovered point, a red warning is shown instead.
										double voxelSize=0.040;
										RvBoxSegmentor.runBoxDetection(pivot, activeProject, voxelSize, m_appState.mainProgressBar());
									}
									else
										m_appState.InformationStateLabel().setWarningText("Couldn't find any pivot", 5, null, Color.RED, null, null);
				            	}
				            	else if (RvDebug.isDebugOrDev())
				            	{
									// dump the structure of the currently selected data to the logger
									String groupstructureStr=activeGroupStructure.parseStructure();
									String dEstructureStr=activeDE.parseStructure();
									Rvlog.logger.info("------- request information on structure ---------------");
									Rvlog.logger.info(groupstructureStr);
									Rvlog.logger.info("-------------------------------");
									Rvlog.logger.info(dEstructureStr);
									Rvlog.logger.info("-------------------------------");
				            	}
				    			break;
							case KeyEvent.VK_K:
								// debug: textured test quad in the active group
								if (Feature.DebugMode.isAvailable() && e.isControlDown())
								{
									// Builds a 2 by 2 square in the XY plane, corners
									// counter-clockwise from (-1,-1), which is then textured with
									// a fixed image file.
									List<Points.Point3d> rect=new ArrayList<>();
									rect.add(new Points.Point3d(-1.0, -1.0, 0.0));
									rect.add(new Points.Point3d(1.0, -1.0, 0.0));
									rect.add(new Points.Point3d(1.0, 1.0, 0.0));
									rect.add(new Points.Point3d(-1.0, 1.0, 0.0));
									RvPrimIndexedMesh prim=RvPrimIndexedMesh.getMesh(rect, null);
									// Texture coordinates list the unit square's corners in the
									// same order as rect, so quad corner i maps to texture corner
									// i; for example (1,1,0) maps to (1,1).
									prim.tabTextureCoordinates=new TexCoord2f[4];
									prim.tabTextureCoordinates[0]=new TexCoord2f(0.0f, 0.0f);
									prim.tabTextureCoordinates[1]=new TexCoord2f(1.0f, 0.0f);
									prim.tabTextureCoordinates[2]=new TexCoord2f(1.0f, 1.0f);
									prim.tabTextureCoordinates[3]=new TexCoord2f(0.0f, 1.0f);
									prim.appearanceInfo=new HashMap<>();
									String key="TEST_TEXTURE";
									Path textureRootPath=Paths.get("C:\\Users\\user1\\AppData\\Local\\MYSURVEY_DATA\\SAMPLE_PROJECT\\USER1\\DE\\TEXTURES", "TEXTURE_1759841919085.png");
									RvAppearanceDescriptor currentAppearance=RvAppearanceDescriptor.createTexturedAppearanceDescriptor(key, true, textureRootPath.toString());
									if (prim.appearanceInfo==null)
										prim.appearanceInfo=new HashMap<>();
									prim.appearanceInfo.put(key, currentAppearance);
									for (RvIndexedGroup grp : prim.indexedGroups)
									{
										for (RvIndexedFace face : grp.getFaces())
										{
											face.material=key;
											face.textureCoordinateIndices=new ArrayList<>();
											// Copying the vertex indices into the texture
											// coordinate indices pairs each vertex with the
											// texture coordinate of the same index, which holds
											// only if getMesh keeps the order of rect.
											face.textureCoordinateIndices.addAll(face.vertexIndices);
										}
									}
									RvDEItem mesh=prim.createDEItem(true, m_appState, activeProject, false);
									// The new mesh item is introduced into the DE's active group.
									mesh.introduceToDE(activeDE.getActiveGroup(true), null, true, false, false, true);
								}
								break;
							case KeyEvent.VK_L:
								// L is hold-to-enable: hooking of points of view is turned on at
								// press and off at release.
								m_appState.getCore().enableHookPOVs(true);
								break;
				            case KeyEvent.VK_M:
				    			if (!e.isControlDown())
				                 	m_appState.getCore().toggleMagnetEnabled();
				                break;
				            case KeyEvent.VK_N:
				            	// N starts angle selection on the current selection manager.
				            	RvSelectionManager.getCurrent().startAngleSelect();
				                break;
							case KeyEvent.VK_O:
								m_appState.getCore().resetWindowsLayout();
								break;
							case KeyEvent.VK_P:
								if (e.isControlDown())
								{
									// Ctrl+P starts screenshot editing only when the enhanced
									// screenshot feature is available; plain P toggles the mask of
									// the active point-of-view panel.
									if (Feature.ENHANCED_SCREENSHOT.isAvailable())
										ManualRFEdition.startDefault();
									else
										Rvlog.logger.warn("the screenshot edition was not started because the feature isn't available");
								}
								else
									switchMaskImageType(m_appState.activeComponent());
								break;
						    case KeyEvent.VK_Q:
				            	m_appState.getCore().toggleTranslationEnabled();
				                break;
							case KeyEvent.VK_R:
								switchEPCmode(m_appState.activeComponent());
								break;
							case KeyEvent.VK_S:
								// Ctrl+S saves what needs saving; plain S starts the
								// wall-detection proof of concept as a task.
								if (e.isControlDown())
									m_appState.saveWhatsNeeded();
								else
				            		POC_detectWalls();
								break;
							case KeyEvent.VK_T:
								switchTranspMode(m_appState.activeComponent());
								break;
						    case KeyEvent.VK_W:
				            	m_appState.getCore().toggleRotationEnabled();
				                break;

				            // FUNCTION
				            case KeyEvent.VK_F1:
								// F1, F2 and F3 reset every 3D panel to the front, right and top
								// view respectively; other panel types are skipped.
								for(RvPanel pan:m_appState.panels())
									if (pan instanceof RvPanel3D)
										pan.resetView(CanvasMovements.FRONT);
				                break;
				            case KeyEvent.VK_F2:
								for(RvPanel pan:m_appState.panels())
									if (pan instanceof RvPanel3D)
										pan.resetView(CanvasMovements.RIGHT);
				                break;
				            case KeyEvent.VK_F3:
								for(RvPanel pan:m_appState.panels())
									if (pan instanceof RvPanel3D)
										pan.resetView(CanvasMovements.UP);
				                break;
				            case KeyEvent.VK_F4:
								for(RvPanel pan:m_appState.panels())
									if (pan instanceof RvPanel3D)
				                    {
										// F4 flips each 3D panel between perspective and
										// orthographic projection on its own, so panels that start
										// in different modes stay out of step.
										if (pan.canvas().projectionMode() == RvCanvas3D.ProjectionMode.PERSPECTIVE)
											pan.canvas().setProjectionMode(RvCanvas3D.ProjectionMode.ORTHOGRAPHIC);
				                    	else
											pan.canvas().setProjectionMode(RvCanvas3D.ProjectionMode.PERSPECTIVE);
				        			}
				                break;
							case KeyEvent.VK_F5:
								// F5 does nothing unless one of the three sharing or subscription
								// features is available; Ctrl+F5 then opens the subscription
								// dialog and plain F5 refreshes the record states.
								if (!Feature.Sharing.isAvailable() && !Feature.Sharing2All.isAvailable() && !Feature.Subscribe2All.isAvailable())
									break;
								if (e.isControlDown())
									SubscriptionDialog.doModal(m_appState);
								else
									m_appState.getSubscriptionMan().updateRecordStates(false);
								break;
				            case KeyEvent.VK_F6:
				                // Development only: Ctrl+F6 flips the field-of-view display of
				                // mipmap updates, then re-optimises all points of view.
				                if (e.isControlDown() && RvDebug.isDevelopmentEnvironment())
				                {
				                	MipmapUpdatingTask.toggleShowFOV();
				                	m_appState.OptimizeAllPovs();
				                }
				                break;
							case KeyEvent.VK_F7:
								// Ctrl+F7 in a development environment re-optimises all points of
								// view and, since a development environment also makes bDebugMode
								// true, then runs the canvas check below in the same key press.
								if (e.isControlDown() && RvDebug.isDevelopmentEnvironment())
									m_appState.OptimizeAllPovs();
								if (bDebugMode)
				    	        {
									if (e.isControlDown())
									{
										// RvCanvas3D / RvCanvas3DSupportFields sanity check on the main panels
										List<RvPanel> panelsToCheck=new ArrayList<>();
										// Main top view and main 3D panel; either may be null and
										// is then skipped.
										panelsToCheck.add(m_appState.getMainPanelTopView());
										panelsToCheck.add(m_appState.getMainPanel3D());
										List<String> statusMsgLst=new ArrayList<>();
										for (RvPanel panel : panelsToCheck)
										{
											if (panel==null)
												continue;
											statusMsgLst.add("CHECKING PANEL " + panel.customName());
											RvCanvas3D canvas=panel.canvas();
											int W=canvas.getWidth();
											int H=canvas.getHeight();
											Vectors.Vector3d retrievedDir=new Vectors.Vector3d();
											Points.Point3d retrievedEye=new Points.Point3d();
											Vectors.Vector3d retrievedUp=new Vectors.Vector3d();
											// The look-at parameters fill the three out-arguments;
											// retrievedEye is then combined with retrievedDir by
											// RvUtilGeom.additionne before being compared with the
											// camera position that RvCanvas3DSupportFields
											// computes independently.
											canvas.getLookAtParameters(retrievedDir, retrievedEye, retrievedUp, null);
											RvUtilGeom.additionne(retrievedEye, retrievedDir);
											RvCanvas3DSupportFields canvasSupportFields=new RvCanvas3DSupportFields(canvas, null);
											Points.Point3d csfEye=canvasSupportFields.getCameraCoordinates(null);
											Vectors.Vector3d csfDir=canvasSupportFields.getDirection();
											statusMsgLst.add("   RvCanvas3D - RvCanvas3DSupportFields sanity check :");
											// Positions count as equal when they are closer than
											// the geometry epsilon from the algorithm settings.
											statusMsgLst.add(RvUtilGeom.distance(retrievedEye, csfEye) < RvAlgoSettings.geometryEpsilon ? "      Positions are equal" : "      Positions are DIFFERENT");
											statusMsgLst.add(RvUtilGeom.areSimilar(retrievedDir, csfDir) ? "      Directions are equal" : "      Directions are DIFFERENT");
											// With n=10 the canvas is sampled on a 10 by 10 grid
											// of 100 pixels; for W=800 the x values are 0, 80,
											// ..., 720, so the right and bottom edges are not
											// sampled.
											int n=10;
											for (int ix=0; ix<n; ix++)
											{
												for (int iy=0; iy<n; iy++)
												{
													int xpix=(int)((double)W*ix/n);
													int ypix=(int)((double)H*iy/n);
													Points.Point3d cnvP=canvas.get2DTo3DPoint(xpix, ypix);
													Vectors.Vector3d cnvRayDir=RvUtilGeom.vecteurUnitaire(retrievedEye, cnvP);
													Points.Point3d csfP=canvasSupportFields.get2DTo3DPoint(xpix, ypix);
													Vectors.Vector3d csfRayDir=RvUtilGeom.vecteurUnitaire(retrievedEye, csfP);
													// Each sampled pixel is unprojected by both
													// implementations, and the unit rays from the shared
													// eye are compared with a 0.999 similarity
													// threshold.
													String str="      (" + xpix + ", " + ypix + ") Ray directions are " + (RvUtilGeom.areSimilar(cnvRayDir, csfRayDir, 0.999, false) ? "equal" : "DIFFERENT");
													statusMsgLst.add(str);
												}
											}
										}
										for (String str : statusMsgLst)
											Rvlog.logger.debug(str);
									}
									else
									{   RvProject mainProject = (RvProject)RvProjectManager.getCurrent().getMainProject();
										RvConfiguration config = MySurveyConfiguration.getcurrent();		
										
										File defaultFolderfile = config.get_EXPORTFOLDER_PATH(mainProject).toFile();
										if (!defaultFolderfile.exists())
										{
											// A failed folder creation is only logged; the dump is
											// still attempted at the same path.
											if (!defaultFolderfile.mkdirs())
											{
												String errorMessage = "Can't create export folder: " + defaultFolderfile.getAbsolutePath();
												Rvlog.logger.error(errorMessage);
											}
										}
										
										Path exportPath = Paths.get(defaultFolderfile.toString(), "testDumpDB.xlsx");
										
										Rvlog.logger.debug("DUMPING USER DB CONTENT TO " + exportPath.toFile().getAbsolutePath());
										mainProject.getDE().databaseManager().dump(exportPath.toFile().getAbsolutePath());
										Rvlog.logger.debug("DUMPING DONE");
									}
					    	     }
							    break;
							case KeyEvent.VK_F8:
							{
								// reload the graphical settings and notify the user
								RvGraphicalSettings graphSettings=new RvGraphicalSettings(m_appState);
								// F8 reloads the graphical configuration into a fresh settings
								// object, passes it to the after-action handling, then shows a
								// hover notification.
								graphSettings.load_ConfigurationGraphical(m_appState, null);
								m_appState.performAfterAction(RvAppState.OperationType.LOAD_GRAPHICAL_SETTINGS, graphSettings);
								RvNotificationsManager notificationManager=m_appState.getNotificationManager();
								NotifMessage notif=new NotifMessage(notificationManager);
								notif.setText("");
								notif.setTitle("Les paramètres graphiques ont été mis à jour.");
								notificationManager.makeNotificationHover(notif);
							}
								break;
							case KeyEvent.VK_F9:
								// POC VOXELLISATION
								if (bDebugMode)
									Voxellisation.POC_VOXEL_GRID((RvProject)RvProjectManager.getCurrent().getMainProject(), m_appState.mainProgressBar());
								break;
							case KeyEvent.VK_F10:
				            	if (e.isControlDown())
				    	        {	
				            		// Ctrl+F10 requests a garbage collection in any build; the Alt
				            		// and debug branches below can still run in the same key
				            		// press.
				            		System.gc();
				            	}
								if(e.isAltDown())
						    	{Rvlog.logger.warn("[REFLECTION] touches alt-F10 enfoncées : ");
								}
				    			if (bDebugMode)
				    	        {
				    	        	if(e.isAltDown())
							    	{
				    	        		if (e.isShiftDown())
				    	        		{	String successes = RvMethodHandler.logMisses();
				    	        			Rvlog.logger.debug("[REFLECTION] Liste des appels réussis :");
				    	        			Rvlog.logger.debug(successes);
				    	        		}
				    	        		else
				    	        		{	String logMisses = RvMethodHandler.logMisses();
				    	        			Rvlog.logger.debug("[REFLECTION] Liste des appels ratés:");
				    	        			Rvlog.logger.debug(logMisses);
				    	        		}
							    	}
				    	        	else
				    	        	{
				    	        		// Plain F10 in debug mode logs resource sizes and
				    	        		// reinitialises the point-of-view selectors.
				    	        		ResourceManager.DEFAULT.logSizes();
				    	                RvPovItem.initSelectors();
				    	        	}
				    	        }
								break;
			   				case KeyEvent.VK_F11:
								if(e.isControlDown())
								{
									if (e.isShiftDown())
									{
										if (bDebugMode)
										{	String allScenegraphsDescription = "CURRENT SCENEGRAPHS CONTENT :";
											for(RvPanel panel: m_appState.panels())
												allScenegraphsDescription += "\n" + panel.canvas().getMyDescription(true, false, false, false);
											System.out.println(allScenegraphsDescription);
										}
										// This break leaves the whole switch, so Ctrl+Shift+F11
										// never reaches the resource listing in the else branch.
										break;
									}
									else
									{
										StringBuilder b =new StringBuilder();

										Collection<ImageResource> listResources = ResourceManager.DEFAULT.listImageResources();
										// Resources are numbered from 1, one per line, and %n
										// gives the platform line separator.
										b.append("resourceMap length :: ").append(listResources.size()).append(String.format("%n"));
										int i=1;
										for(ImageResource res: listResources)
										{
											String v = res.toString();
											b.append(String.format("\t(%d)\t%s%n", i, v));
											i++;
										}
										Rvlog.logger.debug(b.toString());
										
										if (bDebugMode)
						    			{
											// The icon to-do list is written only in debug mode,
											// to a fixed file path.
											RvIconHelper.logToDo(Paths.get("D:\\iconsToDo.txt"));
						    			}
										
									}
								}
								else
								{
								// STANDARD CASE
									MySurveyAppState as=MySurveyAppState.getCurrent();
									if (as!=null)
									{
										// Plain F11 toggles full screen only when a current
										// application state exists and its core does not force
										// full screen.
										if (!as.getCore().isFullScreenForced())
										{
											as.toggleFullScreen();
										}
									}
								}
								break;
							case KeyEvent.VK_F12:
								if (bDebugMode)
	    	        	        {
									// F12 in debug mode opens a standalone ortho view in its own
									// window, disposed when closed.
									JFrame frame = new JFrame();
									frame.setTitle("ORTHO VIEW");
									frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
									RvPanelOrtho panelOrtho = new RvPanelOrtho(m_appState, RvAppState.PanelContentMode.AUTOMATIC, "");
									// The panel is registered as a data-item listener and plugged
									// into the application before it is shown and given a site
									// level.
									m_appState.addDEItemListener(panelOrtho);
									panelOrtho.canvas().plugMeToApp();
									panelOrtho.setShown(true);
									
									RvSiteStructureNode ssnode = RvSelectionManager.getCurrent().selectedSiteStructureNode();
									if (ssnode==null) // no selection: take the first node under the operational root
									{
										RvSiteStructureNode opRoot = RvSelectionManager.getActiveSiteStructure().operationalRoot();
										RvSiteStructureNode[] ssnodePtr=new RvSiteStructureNode[]{null};
										// The callback returns true for every node, and only the
										// first node visited is stored.
										opRoot.forAllChildrenRecursive(node->{
													if (ssnodePtr[0]==null)
														ssnodePtr[0]=node;
													return true;
												}
												);
										ssnode=ssnodePtr[0];
									}
									// ssnode stays null here if the traversal visited no node.
									panelOrtho.applySiteLevel(ssnode, null, null);
									
									frame.add(panelOrtho);
									frame.pack();
									// setSize after pack overrides the packed size with a fixed
									// 1000 by 800 window.
									frame.setSize(1000, 800);
									frame.setVisible(true);	
	    	        	        }
								break;
				            // DELETE
				            case KeyEvent.VK_DELETE:     
				            {
								Object source=e.getSource();
								// Delete inside the clash browser handles only the selected clash
								// element; anywhere else it deletes the current selection.
								if (source instanceof RvClashBrowser)
									handleClashElement();
								else
									m_appState.deleteWhateverIsSelected();
				            }
				                break;				                
				            case KeyEvent.VK_INSERT:
				            	// Insert switches the application to vertex insertion mode.
				            	m_appState.activateInsertVertexMode();
				                break;
							default:
								break;
							}
						}
						// KEY-UP
						else if (e.getID() == KeyEvent.KEY_RELEASED)
						{
							// Release actions: ALT and L undo what their press did, the arrows
							// navigate history or refresh rendering, and X, Y and Z click the
							// constraint buttons.
							switch (e.getKeyCode())
							{
							case KeyEvent.VK_ALT:
								m_appState.setShowPointsOfViewEnabled(true);
								m_appState.getCore().updateButtons(null);
								// As on press, returning true consumes the ALT release so the
								// focused component does not get it.
								return true;
							case KeyEvent.VK_LEFT:							
								if(e.isAltDown())
								{
									doBack();
								}
								break;
							case KeyEvent.VK_UP:
							case KeyEvent.VK_DOWN:
								{
								RvPanel pan=m_appState.activePanel();
								// Releasing Up or Down re-optimises rendering of the active panel,
								// but only when its canvas shows a point of view.
								if (pan!=null)
									if (pan.canvas().getPointOfView() != null)
										pan.optimizeRendering();
								}
								break;
									
							case KeyEvent.VK_RIGHT:
								if(e.isAltDown())
								{
									doForward();
								}
								break;
							case KeyEvent.VK_L:
								m_appState.getCore().enableHookPOVs(false);
								break;
							case KeyEvent.VK_X:
								// X, Y and Z act on release by clicking the matching coordinate
								// constraint button when it exists, so the button's own listeners
								// apply the constraint.
								if (m_appState.getCoordinateConstraintButtonX()!=null)
									m_appState.getCoordinateConstraintButtonX().doClick();
								break;
							case KeyEvent.VK_Y:
								if (m_appState.getCoordinateConstraintButtonY()!=null)
									m_appState.getCoordinateConstraintButtonY().doClick();
								break;
							case KeyEvent.VK_Z:
								if (m_appState.getCoordinateConstraintButtonZ()!=null)
									m_appState.getCoordinateConstraintButtonZ().doClick();
								break;
							default:
								break;
							}
						}
					}				
					// Always false at this point; the only true results are the ALT cases, which
					// return earlier.
					return discardEvent;																
				}

				// Removes the selected element from the clash results and from trajectory data,
				// and clears the clash contributor flag on data items; a locked element is left as
				// it is.
				private void handleClashElement()
				{
					RvClashManager clashManager = RvClashManager.getInstance();
					RvDEElement element = RvSelectionManager.getSelectedElement();
					if (element.isLocked())
						return;
					else
					{
						clashManager.removeClashElement(element, true);
						TrajectoryBrowser.getCurrent().removeTrajectoryDataIfExists(element);	
						if (element instanceof RvDEItem)
							((RvDEItem) element).setIsClashContributor(false);
					}
				}

		    }); 
	    }
	    catch(Exception e)	{
			// Any exception thrown while registering is logged, and the manager then carries on
			// without keyboard shortcuts.
			Rvlog.logger.error("ERROR initializeGlobalKeyEventDispatcher {}", Rvlog.toString(e));
	    }
	}
	
	/**
	 * Moves forward in view history on the active panel, falling back to the most recently active
	 * point-of-view panel; does nothing if neither exists.
	 */
	private void doForward()
	{
		RvPanel panel=m_appState.activePanel();
		if (panel==null)
			panel=RvPanelPointOfView.getLatestActive();
		
		if (panel!=null)
			panel.forwardInHistory();
	}
	
	/**
	 * Static, so each provider is created and registered as a debug window tab at most once per
	 * JVM and is shared by all instances.
	 */
	static RvScoringTweaker s_provScoring=null;
	static RvOctreeAnalyzer s_provAnalyzer=null;
	
	/**
	 * Synchronized so that concurrent calls cannot create and register the providers twice. Both
	 * providers are marked active while the window is shown, and a listener on the frame marks
	 * them inactive when it closes.
	 */
	private synchronized void showDebugWindow()
	{
		if (s_provScoring==null)
		{
			s_provScoring=new RvScoringTweaker();
			addTabToDebugWindow(s_provScoring, "scoring");
		}
		if (s_provAnalyzer==null)
		{
			s_provAnalyzer=new RvOctreeAnalyzer();
			addTabToDebugWindow(s_provAnalyzer, "Octree Analysis");
		}
		s_provScoring.setActive(true);
		s_provAnalyzer.setActive(true);
		JFrame f=RvDebugWindow.show();
		f.addWindowListener(new WindowAdapter(){
			@Override
			public void windowClosed(WindowEvent e){
				if (s_provScoring!=null)							
					s_provScoring.setActive(false);
				if (s_provAnalyzer!=null)
					s_provAnalyzer.setActive(false);
			}
		});						
	}
	
	/**
	 * Registers the provider's fields under sTitle as a tab of the debug window.
	 */
	private void addTabToDebugWindow(IRvPropertyProvider prov, String sTitle)
	{
		RvDebugWindow.register(sTitle, prov.fields());
	}
	
	/**
	 * Mirror of doForward: steps back in view history on the active panel, or else on the latest
	 * active point-of-view panel.
	 */
	private void doBack()
	{
		RvPanel panel=m_appState.activePanel();
		if (panel==null)
			panel=RvPanelPointOfView.getLatestActive();
		
		if (panel!=null)
			panel.backInHistory();
	}
	
	/**
	 * Logs the look-at of a panel; null is ignored, and any other argument must be an RvPanel or
	 * the cast throws.
	 */
	public void printLookAt(Object panel)
	{
		if (panel==null) return;
		Rvlog.logger.info(((RvPanel)panel).canvas().getLookAt());
	}
	
	/**
	 * Toggles walk mode on 3D panels; instanceof is false for null, so null and other panel types
	 * are ignored.
	 */
	public void switchWalkMode(RvPanel panel)
	{
		if (panel instanceof RvPanel3D==false) return;

		// activation/desactivation
		((RvPanel3D)panel).toggleWalkMode();
	}

	/**
	 * Finds the point-of-view docks whose panel is this exact object (identity, not equals) and
	 * toggles their mask button; other components and a null dock array are ignored.
	 */
	public void switchMaskImageType(Object panel)
	{
		if (panel==null) return;
		if (panel instanceof RvPanelPointOfView)
		{
			DF_PovView[] tabDFPov=m_appState.getCore().df_PovViews();
			
			if (tabDFPov!=null)
			{
				DF_PovView dfPov=null;
				for (int i=0; i<tabDFPov.length; i++)
				{
					if (tabDFPov[i].panel()==panel)
					{
						dfPov=tabDFPov[i];
						dfPov.toggleButtonMask();
					}
				}
				return;
			}
		}
	}
	
	/**
	 * Same dock lookup as switchMaskImageType, but toggles the colour versus black-and-white
	 * button.
	 */
	public void switchColorImageType(Object panel)
	{
		if (panel==null) return;
		if (panel instanceof RvPanelPointOfView)
		{
			DF_PovView[] tabDFPov=m_appState.getCore().df_PovViews();
			
			if (tabDFPov!=null)
			{
				DF_PovView dfPov=null;
				for (int i=0; i<tabDFPov.length; i++)
				{
					if (tabDFPov[i].panel()==panel)
					{
						dfPov=tabDFPov[i];
						dfPov.toggleButtonColorBW();
					}
				}
				return;
			}
		}
	}
	
	/**
	 * Same dock lookup, switching the rendering button of each matching point-of-view dock.
	 */
	public void switchEPCmode(Object panel)
	{
		if (panel==null) return;
		if (panel instanceof RvPanelPointOfView)
		{
			DF_PovView[] tabDFPov=m_appState.getCore().df_PovViews();
			
			if (tabDFPov!=null)
			{
				DF_PovView dfPov=null;
				for (int i=0; i<tabDFPov.length; i++)
				{
					if (tabDFPov[i].panel()==panel)
					{
						dfPov=tabDFPov[i];
						dfPov.switchButtonRendu();
					}
				}
				return;
			}
		}
	}	
	
	/**
	 * Same dock lookup, switching between the filled and transparent display of each matching
	 * point-of-view dock.
	 */
	public void switchTranspMode(Object panel)
	{
		if (panel==null) return;
		if (panel instanceof RvPanelPointOfView)
		{
			DF_PovView[] tabDFPov=m_appState.getCore().df_PovViews();
			
			if (tabDFPov!=null)
			{
				DF_PovView dfPov=null;
				for (int i=0; i<tabDFPov.length; i++)
				{
					if (tabDFPov[i].panel()==panel)
					{
						dfPov=tabDFPov[i];
						dfPov.switchButtonPleinTransparent();
					}
				}
				return;
			}
		}
	}
	
	
	// ************************************************************************************************
	// TESTS
	// ************************************************************************************************

	public void TEST_FUSION_CYLINDRES()
	{
		// Test: merges cylinders that continue one another, deletes the absorbed ones, then adds
		// torus elbows between the remaining cylinders in a new ELBOWS group.
		RvProject activeProject = RvSelectionManager.getActiveProject();
		RvDE activeDE = activeProject.getDE();
		RvGroupStructure activeGroupStructure = activeProject.getGroupStructure();
		RvDEItemGroup activeGroup = activeGroupStructure.root().getItemGroup();
		List<RvGenericCylinderItem> allCylinders=new ArrayList<>();
		activeGroup.forAllItemsRecursive(
				item->{ if (item instanceof RvGenericCylinderItem)
											allCylinders.add((RvGenericCylinderItem)item);}
		);
			
		if (!RvUtil.isNullOrEmpty(allCylinders))
		{
			double ratioToleranceDiametreSurRayonDeCourbure=0.5;
			double elbowAngularThresholdCos= RvAlgoSettings.elbowAngularThresholdCos;
			double distanceBetweenCylindersTolerance=0.8;
			
			// Concatenation returns the cylinders to remove, which are deleted through
			// processChangeInApplication as a DELETE_ITEMS operation.
			List<RvGenericCylinderItem> cylindresASupprimer = RvGenericCylinderItem.concatenateCylindersFromSameProject(allCylinders, distanceBetweenCylindersTolerance);
			m_appState.processChangeInApplication(RvAppState.OperationType.DELETE_ITEMS, cylindresASupprimer);
			
			// The list is rebuilt from the group after the deletion, so junctions are computed
			// only from cylinders still present.
			allCylinders.clear();
			activeGroup.forAllItemsRecursive(
					item->{ if (item instanceof RvGenericCylinderItem)
												allCylinders.add((RvGenericCylinderItem)item);}
					);
				
			boolean bAllowModifyCylinders = true;
			double distanceThresholdBetweenCylinders=1.0;
			// Junctions use the elbow angle cosine and the radius and misalignment ratios from the
			// algorithm settings, a diameter-to-bend-radius tolerance of 0.5 and a distance
			// threshold of 1.0.
			List<RvPrimCircularTorus> lesJonctions= RvPrimCircularTorus.createJunctions(allCylinders, elbowAngularThresholdCos, RvAlgoSettings.ratioToleranceDeltaRadius, RvAlgoSettings.ratioToleranceDesaxage, ratioToleranceDiametreSurRayonDeCourbure, bAllowModifyCylinders, distanceThresholdBetweenCylinders);
			if (!RvUtil.isNullOrEmpty(lesJonctions))
			{
				RvDEItemGroup grp=RvSelectionManager.getActiveGroup(true);
				RvGroupStructureNode fatherGroupNode=grp.getGroupStructureNode();
				fatherGroupNode.getItemGroup().getRelatedSiteStructure();
				Date dateCreation = new Date();
				// The ELBOWS group is added under the active group's node, with the same date for
				// creation and modification.
				RvDEItemGroup thisGroup= new RvDEItemGroup(m_appState);
				thisGroup.setName("ELBOWS", false);
				thisGroup.setDateCreation(dateCreation);
				thisGroup.setDateModified(dateCreation, false);
				RvGroupStructureNode gsNode = activeDE.processAddGroup(thisGroup, fatherGroupNode, true);
				int ctr=0;
				for (RvPrimCircularTorus prim : lesJonctions)
				{
					RvDEItem anItem = null;
					try {
						anItem = prim.createDEItem(true, m_appState, activeProject, false, false);
					} catch (Exception e2) {
						Rvlog.logger.error("Error trying to create DEItem from primitive " + prim.getName() + " (type = " + prim.type + ")");
					}
		
					if (anItem!=null)
					{
                         // Any metadata set on the new item is emptied before it gets its name and
                         // dates.
                         if (anItem.getMetadataSet()!=null)
                                anItem.getMetadataSet().removeAll();
						anItem.name(prim.getName(), false);
						anItem.setDateCreation(dateCreation);
						anItem.setDateLastModified_DUM(dateCreation);
						activeDE.processAddItem(anItem, gsNode, new RvElementStatusFlag(true, true, false), true, -1, null);
						ctr++;
					}
				}
				// The group-added event is fired only if at least one elbow was introduced.
				if (ctr!=0) // introduction reussie
					activeGroupStructure.fireEvent(RvDEItemEvent.Type.GROUP_ADDED, gsNode, false, null);
			}
		}
	}

	
	/**
	 * Runs plane detection on the active project's octree inside an RvTask and records each plane
	 * cluster as a thin named box; the method itself returns right after calling execute.
	 */
	public static void POC_detectWalls()
	{
		
		RvTask task= new RvTask(RvAppState.getCurrent().mainProgressBar())
		{
			private double m_altitudeStep=0.100;
			// Clustering merges proposals within 0.05 of each other and keeps clusters of at least
			// 8 proposals.
			private double m_distanceThresholdForPlaneClustering=0.05;
			private int m_nbResultsMinForPlaneClustering=8;

			// Normal estimation uses a 0.20 search radius and needs at least 300 points; seeds
			// come from octree depth 1 only, because the from and to depths are both 1.
			private double m_searchRadiusForNormalCalculation=0.20;
			private int m_nbPtsMinNeededForNormalCalculation=300;
			private double m_voxelSizeForRegionGrowth=0.01;
			private int m_useSeedsFromThisDepth=1;
			private int m_useSeedsToThisDepthIncluded=1;

			// 4 degrees converted to radians, and its cosine, about 0.9976.
			private double m_colinearityCanoAxisGross=RvUtilGeom.deg2rad(4.0f);
			private double m_colinearityCanoAxisCosGross=Math.cos(m_colinearityCanoAxisGross);

			// Set in doInBackground and read by createPlaneEmbeddingBox, so that method must only
			// run after it has been set.
			private RvOctreeSpatialIndexingHelper m_octreeSIH;

			@Override
			public Integer doInBackground()
			{
				super.doInBackground();

				// get the progress bar to update
				RvProgressBar progressBar=getProgressBar();
				// Each early return below undisplays the progress bar, so an aborted run does not
				// leave it on screen.
				RvProgressBar.prepareAndDisplay(progressBar, RvTranslation.getString("POC_detectWalls"), 0.0);
				if (progressBar!=null)
					progressBar.setIndeterminate(false);

				int progress=0;
				getNotif().setPercent(progress);

				RvProject project = RvSelectionManager.getActiveProject();
				if (project == null)
				{
					RvProgressBar.undisplay(progressBar);
					return null;    // nothing to do
				}

				// Only an octree-backed index of the main acquisition is handled; any other helper
				// ends the task.
				RvSpatialIndexingHelper sih = project.getSpatialIndexingHelper(project.getMainAcquisitionKey());
				if (sih instanceof RvOctreeSpatialIndexingHelper)
					m_octreeSIH=(RvOctreeSpatialIndexingHelper)sih;
				else
				{
					RvProgressBar.undisplay(progressBar);
                	return null;
				}

				RvPointCloudOctree octree=m_octreeSIH.getOctree();
				
				if (octree==null)
				{
					RvProgressBar.undisplay(progressBar);
                	return null;
				}
				
				RvBoundingBox octreeBB=octree.getOctreeBoundingBox(true);
				if (!RvBoundingBox.isValid(octreeBB))
				{
					RvProgressBar.undisplay(progressBar);
                	return null;
				}

				// Plane detection is given 90 of the progress range.
				double detectPossiblePlaneAreasProgressRange=90;
				
				List<RvPointCloudNormalCalculator> planePropositions= RvAlgoPlaneDetection.detectPossiblePlaneAreas(octree.getProject(), m_octreeSIH,
						m_searchRadiusForNormalCalculation,
						m_nbPtsMinNeededForNormalCalculation,
						m_voxelSizeForRegionGrowth,
						m_useSeedsFromThisDepth,
						m_useSeedsToThisDepthIncluded,
						progressBar, detectPossiblePlaneAreasProgressRange); 
					
				if (RvUtil.isNullOrEmpty(planePropositions))
				{
					RvProgressBar.undisplay(progressBar);
					return null;
				}
					
				Rvlog.logger.debug("Plane propositions : " + planePropositions.size());
					
				// Proposals are clustered into planes keyed by their coordinate system; each
				// cluster yields at most one box.
				Map<RvCartesianSystem, List<RvPointCloudNormalCalculator>> mapPlanes = RvAlgoPlaneDetection.clusterizeCandidatePlanes(planePropositions, m_distanceThresholdForPlaneClustering, m_nbResultsMinForPlaneClustering, true);
				Rvlog.logger.debug("Plane clusters : " + mapPlanes.size());
				
				int ctr=0;
				for(Map.Entry<RvCartesianSystem, List<RvPointCloudNormalCalculator>> entry : mapPlanes.entrySet())
				{
					ctr++;
					RvCartesianSystem cartesian=entry.getKey();
					List<RvPointCloudNormalCalculator> calculators=entry.getValue(); 
					createPlaneEmbeddingBox(cartesian, calculators);						
				}
				
				getNotif().setPercent(Math.min(progress, 100));
				RvProgressBar.undisplay(progressBar);
				return null;
			}

			private RvGenericBoxItem createPlaneEmbeddingBox(@NotNull RvCartesianSystem cartesian, @NotNull List<RvPointCloudNormalCalculator> calculators)
			{
				// The barycenters of the cluster's calculators, projected on the plane's local X
				// and Y axes, give a 2D extent, which is then widened by one octree node size at
				// the seed depth.
				RvBoundingBox2D bbInCartesian=new RvBoundingBox2D();
				for (RvPointCloudNormalCalculator calc : calculators)
					bbInCartesian.add(cartesian.getLocalX(calc.barycenter), cartesian.getLocalY(calc.barycenter));

				RvPointCloudOctree octree=m_octreeSIH.getOctree();
				bbInCartesian.inflate(octree.getNodeGranularity(m_useSeedsFromThisDepth));
				
				RvProject project=octree.getProject();
				RvDEItemGroup activeGroup=project.getDE().getActiveGroup(true);
				                          
				// Boxes span from -0.05 to 0.05 along the plane normal, a slab 0.10 thick centred
				// on the plane.
				double minH=-0.05;
				double maxH=0.05;
				Points.Point2d min=bbInCartesian.min();
				Points.Point2d max=bbInCartesian.max();

				// This first box serves only as the isolation volume of the point query and is not
				// introduced into the data.
				RvGenericBoxItem infiniteBox=new RvGenericBoxItem(null, project);
				infiniteBox.setFromBaseCartesianPlaneXY_DUM(cartesian, min.x, min.y, minH, max.x, max.y, maxH);
				infiniteBox.doneCreating_DUM();
                            
				List<RegionContainer> insideVols=new ArrayList<>();
				insideVols.add(new ClippingContainer(infiniteBox));
				
				RvPointSearchParameters pointSearchParams= new RvPointSearchParameters()
						 .setDestinationProject(null)
						.setIsolationVolumes(insideVols)
						.setExclusionVolumes(null)
						.setConditionOnMask(null)
						.setGranularity(1)
						.setTask(null, 0)
						.setMapper(IRvSpatialIndexingRecord.Default::new)
						.setLoadNodeMap(null);

				// Records lying inside the slab are fetched; when there are none, no box is
				// created.
				List<IRvSpatialIndexingRecord> records= m_octreeSIH.getSpatialIndexingRecords(pointSearchParams, 0, 3);
				if (RvUtil.isNullOrEmpty(records))
					return null;
				
				Vectors.Vector3d axisN=cartesian.axisZ_double();
				String normalDesc=RvUtil.getVectorDescription(project.getCopyDataToCommon(axisN, true), 0);
				// Boxes are grouped by the description of the plane normal in the common system,
				// so parallel planes share a group, created under the active group on first use.
				RvGroupStructureNode gsNode= project.getGroupStructure().getFirstGroupNodeByName(normalDesc, false);
				if (gsNode==null)
					gsNode= RvGroupStructureNode.createGroup(RvAppState.getCurrent(), normalDesc, activeGroup.getGroupStructureNode(), true, true, new Date());
				
				Vectors.Vector3f OC=RvUtilGeom.vecteur(new Points.Point3f(), cartesian.origin());
				// Signed distance from the coordinate origin to the plane's origin along the
				// normal, truncated to whole centimetres: a dot product of 2.347 gives 234, and
				// -0.004 gives 0.
				int scalCm= (int)(100*RvUtilGeom.produitScalaire(OC, axisN));  // en cm
		
				// The final box uses the extent of the fetched points, not of the barycenters, so
				// it fits the points actually found near the plane.
				RvBoundingBox2D bbuv=new RvBoundingBox2D();
				for (IRvSpatialIndexingRecord rec : records)
					bbuv.add(cartesian.getLocalX(rec.getCoordsD()), cartesian.getLocalY(rec.getCoordsD()));
				
				if (!RvBoundingBox2D.isValid(bbuv))
					return null;
	
				RvGenericBoxItem box=new RvGenericBoxItem(null, project);  // DANS LE SYSTEME CARTESIEN
				box.setFromBaseCartesianPlaneXY_DUM(cartesian, bbuv.min().x, bbuv.min().y, minH, bbuv.max().x, bbuv.max().y, maxH);
				box.doneCreating_DUM();
				box.setName(scalCm + " cm", false);
				box.introduceToDE(gsNode.getItemGroup(), null, true, false, false, true);
				
				return box;
			}
		};

		task.execute();
	}

	@Deprecated
	public void TEST_AUTODETECT_CYLINDERS(boolean bFilteredWithMask)
	{
		// Collects seed points and starts cylinder auto-detection on them; with the flags fixed
		// below, the seeds are the points streamed from the octree root and from its direct
		// children.
		RvProject activeProject = RvSelectionManager.getActiveProject();
		RvDE de = activeProject.getDE();
		RvGroupStructure gs = activeProject.getGroupStructure();

		boolean bSeedsFromOctree=true;
		boolean bWithLevel0and1 = true;

		boolean bExcludeDetectedCylindersForFurtherSearch=true;
		boolean bTryToStrech=true;
		boolean bTryToPropagate=true;
		boolean bUpdateOnTheFly=true;

		List<RegionContainer> exclusionVolumes=new ArrayList<>();
		
		List<Pair<Points.Point3d, RvProject>> seeds=new ArrayList<>();
		if (bSeedsFromOctree)
		{
			RvSpatialIndexingHelper spatialIndexingHelper = activeProject.getSpatialIndexingHelper("");
			// bAbort gathers the failure checks; each check is skipped once an earlier one has set
			// it.
			boolean bAbort=false;
			if (!bAbort && spatialIndexingHelper instanceof RvOctreeSpatialIndexingHelper==false)
				bAbort=true;
			RvOctreeSpatialIndexingHelper octreeSpatialIndexingHelper=(RvOctreeSpatialIndexingHelper)spatialIndexingHelper;
			RvPointCloudOctree octree = octreeSpatialIndexingHelper.getOctree();
			
			if (!bAbort && octree==null)
				bAbort=true;
			RvPointCloudOctreeNode rootNode=octree.getRoot();
			// Records from stream(1, true) on the root are mapped to default records; with
			// bWithLevel0and1 set, those of each direct child are appended.
			List<IRvSpatialIndexingRecord> records = rootNode.stream(1, true).map(IRvSpatialIndexingRecord.Default::new).collect(Collectors.toList());
			if (!bAbort && records == null)
				bAbort=true;
			if (bAbort)
			{	Rvlog.logger.error("AUCUNE RACINE TROUVEE");
				return;
			}
			if (bWithLevel0and1)
			{
				rootNode.forAllChildren(
						node->{
								if (node instanceof RvPointCloudOctreeNode)
								{	List<IRvSpatialIndexingRecord> recordsThisChild = ((RvPointCloudOctreeNode)node).stream(1, true).map(IRvSpatialIndexingRecord.Default::new).collect(Collectors.toList());
									if (!RvUtil.isNullOrEmpty(recordsThisChild))
										records.addAll(recordsThisChild);
								}
						}
				);
			}
			// Each record becomes a seed paired with the active project.
			for (IRvSpatialIndexingRecord record : records)
			{
				Pair<Points.Point3d, RvProject> pair=new Pair<>(record.getCoordsD(), activeProject);
				seeds.add(pair);
			}
		}
		else
		{
			// Alternative seed source: the centres of point items of the given type in the data.
			List<RvDEItem> cylinderTags = activeProject.getDE().getItemsOfType(3201);
			if (cylinderTags!=null)
				for (RvDEItem item : cylinderTags)
				{
					Pair<Points.Point3d, RvProject> pair=new Pair<>(new Points.Point3d(((RvPointItem)item).getCenter()), activeProject);
					seeds.add(pair);
				}
		}
		// Without seeds, the error is logged and no task is started.
		if (RvUtil.isNullOrEmpty(seeds))
		{	Rvlog.logger.error("AUCUNE RACINE TROUVEE");
			return;
		}
		
		
		// The task gets an empty exclusion list, the caller's mask filter choice and the fixed
		// flags above, and uses the main progress bar.
		RvTaskAutodetectCylinders task=new RvTaskAutodetectCylinders(activeProject, seeds, exclusionVolumes, bFilteredWithMask, RvPanoramicSegmentationHelper.FIELD_isPossibleCylinder, bExcludeDetectedCylindersForFurtherSearch, bTryToStrech, bTryToPropagate, bUpdateOnTheFly, m_appState.mainProgressBar());
		task.execute();
	}

}
