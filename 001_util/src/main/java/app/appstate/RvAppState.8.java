package app.appstate;
import algo.detection.RvDetectionListener;
import app.RvGenericEvent;
import app.RvPovChangedEvent;
import app.de.RvDEElement;
import app.project.RvProject;
import app.project.RvProjectListener;
import app.site.RvSiteStructure;
import calibration.RvImagePanelListener;
import io.project.IRvProject;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.swing.JComponent;
import object.misc.RvSnapshotItem;
import object.obj3d.volumes.RvGenericBoxItem;
import org.jogamp.vecmath.Point3f;

import pov.BestVisibleLocatorHelper;
import pov.LocImageType;
import pov.RvLocator;
import pov.RvPov;

import rv3D.NotNull;
import rv3D.Nullable;
import settings.RvGraphicalSettings;

import tasks.RvTask;
import tuples.Points;
import tuples.Vectors;
import util.cursor.RvCursor3D;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.gen.RvPanelListener;
import view.ortho.RvPanelOrtho;
import view.pov.RvPanelPointOfView;
import view.sitelevel.RvSiteNodeContainer;
import view.threed.RvPanel3D;

/**
 * This is an abstract class which implements app state actions regardless of app
 */
@SuppressWarnings("deprecation")
public abstract class RvAppState implements RvPanelListener, RvImagePanelListener, RvProjectListener, RvDetectionListener {
	public static boolean SETTING_WITH_SMOOTH_TRANSITION = true;
	/** The m_panels. */
	private final Set<RvPanel> m_panels = new HashSet<>();
	/** The instance with Site Node Panel. */
	@Nullable
	private RvSiteNodeContainer m_contSiteNode = null;

	/**
	 * Apply locate info. -> move camera of windows which have "locateInfo" locator,
	 * else change the locator of the latest active POV window
	 *
	 * @param locateInfo   the locate info
	 * @param bAllowUHDs   currently ignored
	 * @return the rv locator
	 */
	private RvLocator applyLocateInfo(final RvDEElement.LocateInfo locateInfo, boolean bAllowUHDs) {
		// A null locate info changes nothing and yields null, which callers pass straight back as
		// "nothing to show".
		if (locateInfo==null) {
			return null;
		}
		final List<Integer> panelsToProcess = new ArrayList<>();
		if (!RvUtil.isNullOrEmpty(m_panels)) {
			int ctr = 0;
			for ( final RvPanel panel : m_panels) {
				RvLocator loc = null;
				final RvPov pov = panel.canvas().getPointOfView();
				if (pov!=null) {
					loc = pov.usedLocator();
					// A panel matches when its current locator is equivalent to or a partner of
					// the requested one, so several windows can be moved at once without changing
					// their locator.
					if (loc!=null && loc.equivalentOrPartner(locateInfo.m_locator)) {
						panelsToProcess.add(ctr);
					}
				}
				ctr++;
			}
		}

		if (!panelsToProcess.isEmpty()) {
			// Positions were recorded while iterating m_panels, a HashSet; they are applied to the
			// list from panels(), so this only hits the matching panels if panels() returns them
			// in the same iteration order.
			final List<RvPanel> panels = this.panels();
			for (int ind : panelsToProcess) {
				final RvPanel panel = panels.get(ind);
				final Points.Point3d eye = panel.canvas().getCameraCoordinates(null);
				panel.canvas().setLookAt(eye, null,
						locateInfo.m_ptTarget, locateInfo.m_project, true, false);

				//correct given field of view if needed
				if (locateInfo.m_dFOV!=null) {
					// Clamps the requested field of view into the canvas range, for example 120
					// with a range of 20 to 90 gives 90, and 5 gives 20.
					final Double fovToSet_corr = Math.max(
							Math.min(locateInfo.m_dFOV, panel.canvas().fieldOfViewMax()),
							panel.canvas().fieldOfViewMin());
					panel.canvas().setFieldOfView(fovToSet_corr);
				}
				if (panel instanceof RvPanelPointOfView) {
					RvPanelPointOfView pov = (RvPanelPointOfView) panel;
					// Reference comparison: a panel that matched only through an equivalent or
					// partner locator, not the same instance, is first switched out of its
					// SCAN/UHD mode.
					if (locateInfo.m_locator!=pov.locator()) {
						pov.switchLocatorSCANUHDMode(null);
					}
				}
				processChangeInApplication(OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, panel);
			}
		} else {
			final RvPanelPointOfView latestActive = RvPanelPointOfView.getLatestActive();
			
			if (latestActive!=null) {
				final Double fovToSetCorr = (locateInfo.m_dFOV!=null?
						Math.max(
								Math.min(locateInfo.m_dFOV, latestActive.canvas().fieldOfViewMax()),
								latestActive.canvas().fieldOfViewMin())
						:
							null);

				// When the latest active window is in UHD, or prefers UHD, it is switched before
				// the locator change so the new locator opens in standard resolution.
				if (latestActive.isHighReso() || latestActive.isHighResoLocatorPreferred()) {
					//latest active is UHD or UHD is preferred, force use of standard resolution
					latestActive.switchLocatorSCANUHDMode(null);
				}
				changeLocatorInPanel(latestActive, locateInfo.m_locator, locateInfo.m_ptTarget, locateInfo.m_project,
						true, fovToSetCorr, null, 0, null);
			}
		}
		// The requested locator is returned even when no panel was moved.
		return locateInfo.m_locator;
	}

	/**
	 * Search and show one DE Element in window with locInfo if exists or in POV
	 * window
	 *
	 * @param element             the element
	 * @param imposedLocator 	  impose this locator to shot the element in (only available if item drawn in POV view)
	 * @param imposedPointInSightInItemDataSys impose this point to point in (only available if item drawn in POV view)
	 * @return the rv locator to work with
	 */
	public RvLocator showElementInImposedPov(RvDEElement element, RvLocator imposedLocator, final Points.Point3d imposedPointInSightInItemDataSys) {
		if (element==null) {
			return null;
		}
		final RvDEElement.LocateInfo locateInfo = element.getBestLocateInfo(imposedLocator, imposedPointInSightInItemDataSys);

		if (locateInfo==null) {
			return null;
		}
		// The element is made visible in POV views before the camera moves, so it is drawn once
		// the view lands on it.
		if (!element.isDrawnOnPovView()) {
			element.setDrawnOnPovView(true, true);
		}
		return applyLocateInfo(locateInfo, false);
	}

	/**
	 * Locate item in the closest station
	 *
	 * @param element the element
	 * @return the base locator
	 */
	public RvLocator locateToBasicClosestStation(RvDEElement element) {
		if (element==null) {
			return null;
		}
		final RvBoundingBox bb = element.getBoundingBox();
		// Without a valid bounding box there is no center from which to search for the closest
		// station.
		if (!RvBoundingBox.isValid(bb)) {
			return null;
		}

		final RvProject project = element.getRelatedProject();
		final RvSiteStructure siteStructure = (project!=null? project.getRelatedSiteStructure():null);
		if (siteStructure==null) {
			return null;
		}

		// The closest locator to the box center is only a hint; getBestLocateInfo may still pick
		// another locator.
		final RvLocator srcLoc = BestVisibleLocatorHelper.calculateClosestLocator(bb.center(), project, siteStructure, false);
		final RvDEElement.LocateInfo locateInfo = element.getBestLocateInfo(srcLoc, null);

		if (locateInfo==null) {
			return null;
		}
		if (!element.isDrawnOnPovView()) {
			element.setDrawnOnPovView(true, true);
		}
		return applyLocateInfo(locateInfo, false);
	}

	/**
	 * May be overridden.
	 *
	 * @return true, if the plan is shown
	 */
	public boolean showPlan() {
		return false;
	}

	/**
	 * Compute best locator and target point to target viewer to see (some of)
	 * items in elementsSameProject
	 *
	 * @param elementsSameProject the items - its related project should be
	 *                            inThisProject
	 * @param inThisProject       the project selected items are included in
	 * @return the rv locator or null
	 */
	public RvLocator showElementsInPov(final List<RvDEElement> elementsSameProject, final @NotNull RvProject inThisProject) {
		if (RvUtil.isNullOrEmpty(elementsSameProject)) {
			return null;
		}

		// A single element goes through showElementInPov with the best-locator search enabled and
		// no imposed point in sight.
		if (elementsSameProject.size()==1) {//one item
			return showElementInPov(elementsSameProject.get(0), null, false, true);
		}

		//else
		final RvBoundingBox bbInThisProject = new RvBoundingBox();
		for (final RvDEElement element:elementsSameProject) {
			final RvBoundingBox elembb = element.getBoundingBox();
			// Elements without a valid box are skipped entirely, so they are neither marked as
			// drawn in POV nor included in the combined box.
			if (!RvBoundingBox.isValid(elembb)) {
				continue;
			}
			element.setDrawnOnPovView(true, true);
			bbInThisProject.add(elembb);

		}
		// Reached when no element had a valid box; then nothing is shown.
		if (!RvBoundingBox.isValid(bbInThisProject)) {
			return null;
		}

		// A temporary box around all valid elements is used to find a single locator that sees the
		// whole group, aimed at its center.
		final RvGenericBoxItem box = RvGenericBoxItem.createBox(bbInThisProject, inThisProject);
		final RvLocator srcLoc = box.getBestVisibleLocator(true, false, false);

		//find good target point for the best locator
		final Points.Point3f myCenterInThisProject = box.getCenterBB();
		final Points.Point3d pointAtInThisProject = new Points.Point3d(myCenterInThisProject);
		final RvDEElement.LocateInfo locateInfo = new RvDEElement.LocateInfo();
		locateInfo.m_locator = srcLoc;
		// A null field of view leaves each canvas's current field of view unchanged in
		// applyLocateInfo.
		locateInfo.m_dFOV = null;
		locateInfo.m_ptTarget = pointAtInThisProject;
		locateInfo.m_project = inThisProject;

		return applyLocateInfo(locateInfo, false);
	}

	/**
	 * Search and show one DE Element in window with locInfo if exists or in POV
	 * window
	 *
	 * @param element             the element
	 * @param imposedPointInSightInItemDataSys the point in sight - may be null
	 * @param bAllowUHDs          currently ignored
	 * @param bFindBestLocator    automatically find best locator
	 * @return RvLocator associated to item
	 */
	public RvLocator showElementInPov(final RvDEElement element, final Points.Point3d imposedPointInSightInItemDataSys, final boolean bAllowUHDs, final boolean bFindBestLocator) {
		if (element==null) {
			return null;
		}
		// The second flag is the negation of bFindBestLocator, so with bFindBestLocator false the
		// element's own locator is preferred over a search.
		final RvLocator srcLoc = element.getBestVisibleLocator(true, !bFindBestLocator, true);
		Points.Point3d suggestedPointInSight = imposedPointInSightInItemDataSys;
		// Without an imposed point, the camera aims at the element's bounding box center; if that
		// is null too, getBestLocateInfo receives null.
		if (suggestedPointInSight==null) {
			final Point3f centerBB = element.getCenterBB();
			if (centerBB!=null) {
				suggestedPointInSight = new Points.Point3d(centerBB);
			}
		}
		final RvDEElement.LocateInfo locateInfo = element.getBestLocateInfo(srcLoc, suggestedPointInSight);

		if (locateInfo==null) {
			return null;
		}
		if (!element.isDrawnOnPovView()) {
			element.setDrawnOnPovView(true, true);
		}
		return applyLocateInfo(locateInfo, false);
	}



	/**
	 * Sets the camera panoramic setting for a snapshot item
	 *
	 * @param snapshotItem  the snapshot item
	 * @param pointInSight  the point in sight
	 * @param fieldOfView   the field of view
	 * @param sourcePanel   the panel the request comes from - may be null
	 */
	public void showSnapshot(RvSnapshotItem snapshotItem, Points.Point3d pointInSight, Double fieldOfView, RvPanel sourcePanel) {
		final RvLocator hookedLocator = snapshotItem.getHookedLocator();
		final RvProject refProject = snapshotItem.getRelatedProject();
		
		// POI locators are never shown in a POV window; they fall back to the 3D view, like items
		// without a hooked locator.
		final boolean bShowInPOV = (snapshotItem.isAvailableInPOV() && hookedLocator!=null) && !(hookedLocator.isPOI());
		// Field of view priority: the explicit argument, then the source panel's current one, then
		// the one stored with the snapshot.
		final double fov = (fieldOfView!=null?
				fieldOfView.doubleValue()
				: 
					(sourcePanel!=null?
							sourcePanel.canvas().fieldOfView()
							:
								snapshotItem.fieldOfView())
				);
		final Points.Point3d pointAt = (pointInSight!=null?
				pointInSight
				:
					new Points.Point3d(snapshotItem.getPointInSight(false))
				);
		final Points.Point3d eye = new Points.Point3d(snapshotItem.getCenter());
		
		if (bShowInPOV) {
			final RvCanvas3D canvasPanel = (sourcePanel!=null ? sourcePanel.canvas() : null);
			final RvPov pov = (canvasPanel!=null ? canvasPanel.getPointOfView() : null);
			if (pov!=null) {
				final RvLocator loc = pov.usedLocator();
				// Locators are matched by name, not by identity, so the source panel only re-aims
				// when it already shows the hooked locator.
				if (loc!=null && loc.name().equals(hookedLocator.name())) {
					canvasPanel.setFieldOfView(fov);
					canvasPanel.setLookAt(
							canvasPanel.getCameraCoordinates(null), null, pointAt, refProject, 
							true, false);
					// The application is notified with this app state rather than the panel as the
					// argument.
					processChangeInApplication(OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, this);
				} else {
					final RvConfigurationManager params = new RvConfigurationManager();
					params.setConfigurationItem("COMPONENT", sourcePanel);
					params.setConfigurationItem("LOCATOR", hookedLocator);
					params.setConfigurationItem("SMOOTH MODE", SETTING_WITH_SMOOTH_TRANSITION);
					// A boxed Double is stored because setPovPanel reads this entry back with
					// getDouble.
					params.setConfigurationItem("SET FOV", new Double(fov));
					params.setConfigurationItem("POINT AT", pointAt);
					params.setConfigurationItem("POINT AT REF PROJECT", refProject);
					processChangeInApplication(OperationType.CHANGE_LOCATOR_IN_CURRENT_WINDOW, params);
				}
			} else {
				setPanoramicSettingInPOV(hookedLocator, pointAt, refProject, fov);
			}
		} else {
			// not shown in a point of view (no hooked locator, POI locator or not available in POV): use the 3D view
			setPanoramicSettingIn3D(eye, pointAt, null, 
					refProject);
		}
	}

	/**
	 * Sets the camera panoramic setting in 3D view
	 *
	 * @param eye               the eye
	 * @param pointInSight      the point in sight - in data ref and system
	 * 							resolution - may be null-> keep same direction
	 * @param pivot the pivot - in data ref and system resolution - may be
	 *                          null-> eye is used
	 * @param refProject        the ref project
	 */
	public void setPanoramicSettingIn3D(@NotNull final Points.Point3d eye, @Nullable final Points.Point3d pointInSight, @Nullable final Points.Point3d pivot, 
			@Nullable final IRvProject refProject) {
		final RvPanel3D panel3D = getMainPanel3D();
		if (panel3D==null) {
			return;
		}
		Points.Point3d ptInSight = pointInSight;
		// With no point in sight, the current view direction is kept by aiming at eye plus the
		// current direction vector.
		if (ptInSight==null) {
			final Vectors.Vector3d direction = new Vectors.Vector3d();
			final Vectors.Vector3d up = new Vectors.Vector3d();
			final Points.Point3d position = new Points.Point3d();
			panel3D.canvas().getLookAtParameters(direction, position, up, refProject);
			ptInSight = RvUtilGeom.additionne(eye, direction);
		}
		panel3D.canvas().setLookAt(eye, refProject, ptInSight, refProject, false, true);

		panel3D.refreshMoveType();
		// The 3D view is forced visible only after the camera is set, so it appears already in the
		// new position.
		performAfterAction(OperationType.FORCE_SHOW_3DVIEW, panel3D);

		// With no pivot given, the camera rotates around the eye.
		if (pivot==null) {
			panel3D.canvas().setRotationPivot(eye, refProject);
		} else {
			panel3D.canvas().setRotationPivot(pivot, refProject);
		}
	}

	/**
	 * Modification of panoramic setting in point of view - one locator -> several
	 * panels.
	 *
	 * @param srcLoc       the src loc
	 * @param pointInSight      the point in sight
	 * @param refProject        the ref project
	 * @param fieldOfView       the field of view
	 */
	public void setPanoramicSettingInPOV(RvLocator srcLoc, Points.Point3d pointInSight, RvProject refProject, double fieldOfView) {
		if (srcLoc==null) {
			return;
		}

		final List<RvPanel> panelsToProcess = new ArrayList<>();
		if (!RvUtil.isNullOrEmpty(m_panels)) {
			for (final RvPanel panel:m_panels) {
				RvLocator loc = null;
				final RvPov pov = panel.canvas().getPointOfView();
				if (pov!=null) {
					loc = pov.usedLocator();
					// All windows whose locator has the same name are re-aimed with the same field
					// of view and target.
					if (loc!=null && loc.name().equals(srcLoc.name())) {
						panelsToProcess.add(panel);
					}
				}
			}
		}

		if (!panelsToProcess.isEmpty()) {
			for (final RvPanel panel:panelsToProcess) {
				final Points.Point3d eye = panel.canvas().getCameraCoordinates(null);
				panel.canvas().setFieldOfView(fieldOfView);
				// The target point is copied for each panel so that no canvas keeps a reference to
				// the caller's point.
				panel.canvas().setLookAt(eye, null, new Points.Point3d(pointInSight), refProject, true, false);
				processChangeInApplication(OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, panel);
			}
		} else {
			// No window shows the locator: a POV panel is requested from the application, always
			// in standard resolution.
			final RvConfigurationManager mgr = new RvConfigurationManager();
			mgr.setConfigurationItem("LOCATOR", srcLoc);
			boolean bSmoothMode = true;
			if (!SETTING_WITH_SMOOTH_TRANSITION) {
				bSmoothMode = false;
			}
			mgr.setConfigurationItem("SMOOTH MODE", bSmoothMode);
			mgr.setConfigurationItem("SET FOV", fieldOfView);
			mgr.setConfigurationItem("POINT AT", new Points.Point3d(pointInSight));
			mgr.setConfigurationItem("POINT AT REF PROJECT", refProject);
			mgr.setConfigurationItem("TAKE HIGH RESO VERSION", false);

			final Object result = processChangeInApplication(OperationType.SET_POV_PANEL, mgr);
			if (result instanceof RvPanelPointOfView) {
				final RvPanelPointOfView p = (RvPanelPointOfView) result;
				panelsToProcess.add(p);
			}
		}


	}

	/**
	 * Creates the point of view panel
	 *
	 * @param destinationLocator            the destination locator
	 * @param bTakeHighResoVersionIfExists  take the high resolution version if it exists
	 * @return the rv panel point of view
	 */
	private RvPanelPointOfView createPointOfViewPanel(RvLocator destinationLocator, boolean bTakeHighResoVersionIfExists) {
		RvPanelPointOfView SSWin = null;
		final Runtime r = Runtime.getRuntime();

		SSWin = new RvPanelPointOfView(destinationLocator, this, bTakeHighResoVersionIfExists,
				(RvGraphicalSettings.SETTING_WITH_KEYPLAN && ! (RvGraphicalSettings.SETTING_MODE_SANS_ECHEC_SINGLE_VIEW)));

		// Item editing is enabled only when the new panel is opened on a locator.
		if (destinationLocator!=null) {
			SSWin.setAllowItemEdition(true);
		}
		r.freeMemory();
		//register the panel to interaction with site node (if any)
		registerPanel(SSWin);
        addDEItemListener(SSWin);//listen to any DE Item modification
		addListener(SSWin);

		SSWin.canvas().plugMeToApp();
		updatePointOfViewItemInSiteNodeContainer(destinationLocator);

		return SSWin;
	}

	/**
	 * Creates the Site Node container (has to be added to wanted view)
	 * 
	 * @param siteLevelUrl the site level url
	 * @return the site node container
	 */
	public RvSiteNodeContainer createSiteNodeContainer(URL siteLevelUrl) {
		RvSiteNodeContainer siteNodeContainer = null;

		siteNodeContainer = new RvSiteNodeContainer(siteLevelUrl, this);
		siteNodeContainer.panelOrtho().setWithBackButton(false);

		m_contSiteNode = siteNodeContainer;

		return siteNodeContainer;
	}

	/**
	 * Configures a POV Window to be displayed from a given locator.
	 *
	 * CONFIGURATION MANAGER
	 * Following items are read from conf
	 * COMPONENT : panel to change : may be null -> latest active or new POV window
	 * LOCATOR : locator
	 * SMOOTH MODE : bSmooth
	 * POINT AT : pointInSight
	 * POINT AT REF PROJECT : refProject : project reference of POINT AT
	 * SET FOV : field of view
	 * TASK : task : may be null
	 * DEDICATED TASK PROGRESSION : task progression, required when TASK is given
	 *
	 * @param mgr CONFIGURATION MANAGER
	 *
	 * @return the rv panel point of view, or null if not allowed
	 */
	public RvPanelPointOfView setPovPanel(RvConfigurationManager mgr) {
		// The application can veto any locator change; the result is cast to Boolean and unboxed,
		// so a null answer throws.
		final boolean bBeforeSetPOVAllowed = (Boolean) processChangeInApplication(OperationType.BEFORE_SET_POV_PANEL, mgr);

		if (!bBeforeSetPOVAllowed) {
			return null;
		}

		RvLocator oldLocator = null;
		//get from mgr
		RvPanelPointOfView concernedComponent = mgr.get("COMPONENT", RvPanelPointOfView.class);
		if (concernedComponent==null) {
			concernedComponent = RvPanelPointOfView.getLatestActive();
		}
		final boolean bSmooth = mgr.getBoolean("SMOOTH MODE", true);
		final RvLocator concernedLocator = mgr.get("LOCATOR", RvLocator.class);
		Points.Point3d pointAt = null;
		try {
			pointAt = (Points.Point3d) mgr.getConfigurationItem("POINT AT");
		}catch (Exception e) {
			Rvlog.logger.error("POINT AT : generated an error !!!");
		}

		final IRvProject refProject = (IRvProject) mgr.getConfigurationItem("POINT AT REF PROJECT");
		// A field of view of zero or less, including the -1 default, means the current field of
		// view is kept.
		final double givenFov = mgr.getDouble("SET FOV", -1);//-1 when not set
		final Double fov = (givenFov>0? givenFov:null);

		final RvTask task = (RvTask) mgr.getConfigurationItem("TASK");
		int dedicatedTaskProgression = 0;
		if (task!=null) {
			// When TASK is set, DEDICATED TASK PROGRESSION must also be present, since unboxing a
			// missing value throws.
			dedicatedTaskProgression = (Integer) mgr.getConfigurationItem("DEDICATED TASK PROGRESSION");
		}

		//----- CHANGE COMPONENT -----
		if (concernedComponent==null) {//Create component - POV
			// A new panel is created directly with the locator, so oldLocator stays null and the
			// event only reports the new one.
			concernedComponent = createPointOfViewPanel(concernedLocator, concernedLocator!=null ? concernedLocator.isUHD() : false);
		} else {//send to component
			oldLocator = (concernedComponent.canvas().getPointOfView()!=null? concernedComponent.canvas().getPointOfView().usedLocator():null);
			changeLocatorInPanel(concernedComponent, concernedLocator, pointAt, refProject, 
					bSmooth,
					fov, task, dedicatedTaskProgression, null);
		}

		fireEventLocatorChangedInPanel(concernedComponent, oldLocator, concernedLocator);

		performAfterAction(OperationType.AFTER_SET_POV_PANEL, concernedComponent);

		return concernedComponent;
	}

	/**
	 * Change locator in window
	 *
	 * @param component                     the panel
	 * @param destinationLocator            the destination locator
	 * @param pointAt                       the point at
	 * @param refProject                    null if pointAtDataSys is in local data ref and current system resolution
	 * @param bSmoothTransition             the smooth transition
	 * @param fovToSet                      the fov to set (optional may be null)
	 * @param taskProgress                  the task - may be null for none
	 * @param dedicatedTaskProgression      the task progression
	 * @param imgtype                       the new image - may be null -> keep same
	 */
	private void changeLocatorInPanel(JComponent component, RvLocator destinationLocator, 
			@Nullable Points.Point3d pointAt, IRvProject refProject, 
			boolean bSmoothTransition, 
			Double fovToSet, RvTask taskProgress, int dedicatedTaskProgression, @Nullable LocImageType imgtype) {
		if (component instanceof RvPanelPointOfView) {
			final RvConfigurationManager mgr = new RvConfigurationManager();
			mgr.setConfigurationItem("COMPONENT", component);
			mgr.setConfigurationItem("LOCATOR", destinationLocator);
			// The veto is checked again here because this method is also reached from
			// applyLocateInfo without going through setPovPanel.
			final boolean bBeforeSetPOVAllowed = (Boolean) processChangeInApplication(OperationType.BEFORE_SET_POV_PANEL, mgr);

			if (!bBeforeSetPOVAllowed) {
				return;
			}
			final RvPanelPointOfView currWin = (RvPanelPointOfView) component;
			currWin.setDisplayedLocator(
					destinationLocator, 
					pointAt, 
					refProject, 
					bSmoothTransition, 
					fovToSet, imgtype, false);
		} else if (component instanceof RvPanel3D) {
			//do nothing
		} else if (component instanceof RvPanelOrtho) {
			final RvPanelOrtho currWin = (RvPanelOrtho) component;
			// In an ortho panel the highlighted locator opens a new POV window and the highlight
			// is then cleared.
			if (currWin.getHighlightedLocator()!=null) {
				processChangeInApplication(OperationType.CREATE_POV_WINDOW, currWin.getHighlightedLocator());
				currWin.setHighlightedLocator(null);
			}
		}

	}

	/**
	 * Reset
	 *
	 * @param componentToRemove the component to remove
	 */
	@SuppressWarnings("unused")
	private void processSiteNodeContainerRemoval(RvSiteNodeContainer componentToRemove) {
		componentToRemove = null;
		m_contSiteNode = null;
	}

	private void onCurrentPickingChanged() {
		final RvCursor3D cursor = this.cursor3D();
		if (cursor==null) {
			return;
		}
		Points.Point3d ptCommonMotor = cursor.target();
		if (ptCommonMotor==null) {
			return;
		}
		//get point in motor ref in real geo resolution
		final Points.Point3d realCoords = IRvProject.fromCommonToSystemReal(
				ptCommonMotor.x, ptCommonMotor.y, ptCommonMotor.z,
				RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem());

		this.setMouseCoordinate(realCoords);

		final RvConfigurationManager mgr = new RvConfigurationManager();
		final RvGenericEvent event = new RvGenericEvent(mgr);
		mgr.setConfigurationItem("CURSOR3D", cursor);

		for (final RvAppStateListener listener : this.getListeners()) {
			listener.cursor3DModified(event);
		}

	}

	/**
	 * Called from any panel when locator has changed
	 *
	 * @param concernedPanel the panel the locator changed in
	 * @param oldLocator the previous locator - may be null
	 * @param newLocator the new locator - may be null
	 */
	public void fireEventLocatorChangedInPanel(RvPanelPointOfView concernedPanel, RvLocator oldLocator, RvLocator newLocator) {

		// The old locator is deactivated before the new one is activated, so a panel keeping the
		// same locator ends up active.
		if (oldLocator!=null) {
			oldLocator.setIsActiveInPanel(false, concernedPanel);
		}

		if (newLocator!=null) {
			newLocator.setIsActiveInPanel(true, concernedPanel);
		}

		RvPovChangedEvent event = null;
		for (final RvAppStateListener listener : this.getListeners()) {
			// The event is built lazily, so nothing is allocated when there are no listeners.
			if (event==null) {
				event = new RvPovChangedEvent(oldLocator, newLocator, concernedPanel);
			}
			listener.locatorChangedInPanelPointOfView(event);
		}
	}
}
