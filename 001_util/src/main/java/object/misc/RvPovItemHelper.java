package object.misc;

import app.appstate.RvAppState;
import app.project.RvProject;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.exception.MathArithmeticException;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.ShaderAppearance;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.TransparencyAttributes;

import pov.LocImageType;
import pov.RvLocator;
import pov.StationType;
import pov.panoramic.RvPanoResourcePack;

import resource.IOwner;
import resource.ImageDescriptor;
import resource.ImageResource;
import resource.ResourceManager;
import resource.RvDepthBufferPano;
import resource.TextureResource;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;
import settings.RvGraphicalSettings;

import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.appearance.RvManagedAppearance;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvSVGImageHelper;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;

import view.pov.RvPanelPointOfView;

public class RvPovItemHelper
{

	private final static String TRANSPARENT = "TRANSPARENT";
	private final static String UNSELECTED = "UNSELECTED";
	private final static String SELECTED = "SELECTED";
	private final static String HIDDEN = "HIDDEN_";
	private final static String SCANUHD = "SCANUHD_";
	private final static String POI_OFFICIAL_ICON = "POI_OFFICIAL_ICON_";
	private final static String UHD = "UHD_";
	private final static String SCAN = "SCAN_";

	public static final double PHYSICAL_SIZE = 0.2; // taille objet representant le point de vue
	public static final String LOCKED = " LOCKED";

	enum PovItemAppearance
	{
		SCAN_HIDDEN_UNSELECTED("SCAN HIDDEN UNSELECTED"),
		/**
		 * HIDDEN_SELECTED keys carry no HIDDEN word, so hidden and visible selected items share
		 * one texture key.
		 */
		SCAN_HIDDEN_SELECTED("SCAN SELECTED"),
		SCAN_UNSELECTED("SCAN UNSELECTED"),
		SCAN_SELECTED("SCAN SELECTED"),
		/**
		 * The display key takes displayScanUhdPrefix at enum initialisation, so changing that
		 * static field later has no effect on these keys.
		 */
		SCANUHD_HIDDEN_UNSELECTED(displayScanUhdPrefix + " HIDDEN UNSELECTED"),
		SCANUHD_HIDDEN_SELECTED(displayScanUhdPrefix + " SELECTED"),
		SCANUHD_UNSELECTED(displayScanUhdPrefix + " UNSELECTED"),
		SCANUHD_SELECTED(displayScanUhdPrefix + " SELECTED"),
		POI_OFFICIAL_ICON_HIDDEN_UNSELECTED("POI OFFICIAL HIDDEN UNSELECTED"),
		POI_OFFICIAL_ICON_HIDDEN_SELECTED("POI OFFICIAL SELECTED"),
		POI_OFFICIAL_ICON_UNSELECTED("POI OFFICIAL UNSELECTED"),
		POI_OFFICIAL_ICON_SELECTED("POI OFFICIAL SELECTED"),
		UHD_HIDDEN_UNSELECTED("UHD HIDDEN UNSELECTED"),
		UHD_HIDDEN_SELECTED("UHD SELECTED"),
		UHD_UNSELECTED("UHD UNSELECTED"),
		UHD_SELECTED("UHD SELECTED"),
		TRANSPARENT("TRANSPARENT");

		private String m_key;

		// Constructeur de l'enum
		PovItemAppearance(String key) {
			m_key = key;
		}

		public void updateAppearanceFor(RvLocator locator, Appearance appearance,
				RvAppState.FrameType frameType, boolean bNeedColor)
		{
			// first get current AppState to access the ressource manager
			RvAppState appState = RvAppState.getCurrent();
			if (appState == null) { // when appState is quitting...
				return;
			}

			// get managed appearance
			RvManagedAppearance mApp = RvManagedAppearance.getFor(appearance);

			// set transparency mode
			TransparencyAttributes transat = new TransparencyAttributes();
			transat.setTransparencyMode(TransparencyAttributes.BLENDED);
			appearance.setTransparencyAttributes(transat);

			Material material = new Material();
			material.setLightingEnable(false);

			// set texture modes
			TextureAttributes textureAttributes = new TextureAttributes();
			textureAttributes.setTextureMode(TextureAttributes.REPLACE);
			appearance.setTextureAttributes(textureAttributes);

			// set texture
			// set PovColored
			StringBuilder key = new StringBuilder(m_key);
			RvPanelPointOfView[] panels = RvPanelPointOfView.all();
			for (int i = 0; i < panels.length; i++) {
				RvPanelPointOfView panel = panels[i];
				// Only UNSELECTED keys get panel-specific suffixes; selected keys stay shared
				// across panels.
				if (locator.equivalentOrPartner(panel.locator()) && m_key.contains(UNSELECTED)) {
					key.append(" ").append(panel.customKey());
				}
			}
			// Check isRestrictedAccess
			IRvProject proj = locator.getProject();
			if (proj != null && proj.isRestrictedAccess()) {
				key.append(RvPovItemHelper.LOCKED);
			}
			// get texture
			TextureResource texture = getOrCreateTexture(locator, key.toString(), bNeedColor);
			mApp.setTextureAtIndex(appearance, 0, texture);

			// Specific shader texture attributes for decluttering
			boolean isPOV = frameType == RvAppState.FrameType.POV;
			// In the POV frame the shader masks the item and depth testing is turned off, so eyes
			// draw over the scene.
			int isMasked = isPOV ? 1 : 0;
			if (appearance instanceof ShaderAppearance) {
				ShaderAppearance sapp = (ShaderAppearance)appearance;
				mApp.setUniformValue(sapp, "isMasked", isMasked, false);
			}

			RenderingAttributes renderingAttributes = new RenderingAttributes();
			renderingAttributes.setDepthBufferEnable(!isPOV);
			appearance.setRenderingAttributes(renderingAttributes);
		}

		/**
		 * @param locator
		 * @return the texture of the locator with the exact string. (the key is the string directly!)
		 */
		private TextureResource getOrCreateTexture(RvLocator locator, String key, boolean bNeedColor)
		{
			if (this == TRANSPARENT) {
				return TextureResource.getTransparent();
			} else if (bNeedColor) { // Create an eye with it's fillcolor
				return getTextureFromKey(locator, locator.fillcolor(), key, locator.name() + "_" + key);
			} else { // Create an eye with it's project color
				RvProject project = locator.getProject();
				// Skipped when the key already holds the project ID, so the project colour is
				// applied at most once to a key.
				if (project != null
						&& !key.contains(project.getProjectID())
						&& project.getProjectColor() != null) {

					return getTextureFromKey(locator, project.getProjectColor(),
							key, project.getProjectID() + "_" + key);
				} else {
					return getTextureFromKey(locator, null, key, key);
				}
			}
		}

		private TextureResource getTextureFromKey(RvLocator locator, Color color, String key,
				String keyMoreSpecific)
		{
			RvAppState appState = RvAppState.getCurrent();
			if (appState == null) {
				return null;
			}

			// Textures are cached in the app state under keyMoreSpecific, so a given key builds
			// its eye image only on first use.
			TextureResource texture = appState.getTextureResource(keyMoreSpecific);

			String keyElement = determineKeyForSvg(locator);
			if (texture == null) { // create eye
				ImageResource img = RvPovItemHelper.createEye(keyElement, color, key);
				appState.setTextureResource(keyMoreSpecific, img);
				texture = appState.getTextureResource(keyMoreSpecific);
			}

			return texture;
		}

		public String determineKeyForSvg(RvLocator locator)
		{
			// Throws NullPointerException if no current app state exists, unlike
			// updateAppearanceFor which checks for it.
			boolean showUhd = RvAppState.getCurrent().getShowStationsUHD();
			boolean showScan = RvAppState.getCurrent().getShowStationsSCAN();
			String scanuhd = "scanuhd";
			String scan = "scan";
			String uhd = "uhd";
			if (locator.getStationType() == StationType.SCANUHD) {
				if (showScan && showUhd) {
					return scanuhd;
				} else if (showScan) {
					return scan;
				} else if (showUhd) {
					return uhd;
				}
				// With neither station kind shown, a SCANUHD locator still falls back to the
				// combined icon.
				return scanuhd;
			} else if (locator.getStationType() == StationType.UHD) {
				return uhd;
			}

			return scan;
		}

	}

	// Defini si l'on souhaite afficher UHD + SCAN lorsqu'une station correspond à une station SCANUHD ou si l'on préfère afficher SCAN ou UHD 
	// selon les PoVs affichés
	// Ne concerne que l'affichage des station et non les boutons ou autre
	// On peut ne pas prendre en compte cette option en mettant displayScanUhdPrefix = StationType.SCANUHD.toString();
	public static String displayScanUhdPrefix = "SCANUHD";

	// Call only by enum uniquement
	public static ImageResource createEye(String key, Color projectColor, String classFields)
	{
		BufferedImage image = RvSVGImageHelper.createEye(key, projectColor, classFields);

		// key used for logging
		String actualKey = "PovEye" + "_" + key + "__" + classFields;

		ImageDescriptor desc = ImageDescriptor.createConcrete(image);
		Rvlog.logger.debug("created eye for : {} : {} : {}", actualKey, projectColor, classFields);
		// Registered with a permanent owner, so the image stays in the resource manager for the
		// life of the process.
		return ResourceManager.DEFAULT.register(desc, image).addOwner(IOwner.permanent());
	}

	/**
	 * @param fromThisLocator : clicked locator (if != null)
	 * @param m_locator : current m_locator
	 * @return the appearance of the locator, SCAN_UNSELECTED by default.
	 */
	public static PovItemAppearance getAppearanceForLocator(RvLocator fromThisLocator, RvLocator m_locator,
			boolean isSelectedOrHovered, Map<RvLocator, Boolean> m_visibleCache, boolean isShapeTransparent)
	{
		String name = "";
		// Get I an UHD or SCAN
		if (m_locator.isPOI()) {
			name = POI_OFFICIAL_ICON;
		} else if (m_locator.isUHD()) {
			// We have a POV_UHD, but its a UHD
			if (m_locator.getStandardVersion() != null) {
				// Passing UHD as the default means that when neither SCAN nor UHD stations are shown,
				// the type stays UHD.
				name = getStationType(UHD);
			} else
				// In normal POV UHD
				name = UHD;
		} else {
			// We have a SCAN. But it may be an UHD if in SCAN mode

			// check if is SCAN or not
			if (m_locator.getHighResoVersion() != null) {
				name = getStationType(SCAN);
			} else {
				// it's a normal SCAN (no highres)
				name = SCAN;
			}

		}

		// If is hidden or not
		if (fromThisLocator != null) {

			// check if obstructed
			boolean bObstructed = isLocatorIsObstructed(fromThisLocator, m_locator, m_visibleCache);
			if (bObstructed) {
				// Suffixes are appended in a fixed order, type then HIDDEN_ then SELECTED or
				// UNSELECTED, e.g. "UHD_" + "HIDDEN_" + "SELECTED" gives UHD_HIDDEN_SELECTED; the
				// result must match a constant name exactly.
				name = name + HIDDEN;
			}
		}
		// If is selected or note
		if (isSelectedOrHovered) {
			name = name + SELECTED;
		} else
			name = name + UNSELECTED;

		// before enum example : POI HIDDEN UNSELECTED
		if (isShapeTransparent) {
			// Transparency overrides every other flag: the type, hidden and selected parts built
			// above are discarded.
			name = TRANSPARENT;
		}

		// valueOf throws IllegalArgumentException for a name with no constant, so the null check
		// below never fires and the SCAN_UNSELECTED fallback is unreachable.
		PovItemAppearance val = PovItemAppearance.valueOf(name);
		if (val != null) {
			return val;
		}
		return PovItemAppearance.SCAN_UNSELECTED;
	}

	private static String getStationType(String name)
	{
		boolean showUhd = RvAppState.getCurrent().getShowStationsUHD();
		boolean showScan = RvAppState.getCurrent().getShowStationsSCAN();
		if (showScan && showUhd) {
			// Affichage SCAN et UHD
			name = SCANUHD;
		} else if (showScan) {
			// Affichage SCAN
			name = SCAN;
		} else if (showUhd) {
			// Affichage UHD
			name = UHD;
		}
		return name;

	}

	private static boolean isLocatorIsObstructed(RvLocator fromThisLocator, RvLocator m_locator,
			Map<RvLocator, Boolean> m_visibleCache)
	{
		if (fromThisLocator != null) {
			// A locator seen from itself or its partner counts as obstructed.
			if (fromThisLocator.equivalentOrPartner(m_locator)) {
				return true;
			} else {
				// check if is hidden or not
				try {
					// if not visible ->bObstructed
					return !checkVisibility(fromThisLocator, m_locator, m_visibleCache, false, false);
				} catch (Exception e) {
					Rvlog.logger.error("error in isLocatorIsObstructed");
					Rvlog.logger.error(Rvlog.toString(e));
				}
			}
		}
		// not obstructed
		return false;
	}

	public static boolean checkVisibility(RvLocator locMain,
			RvLocator loc, Map<RvLocator, Boolean> m_visibleCache, boolean bForceComputation, boolean suppressExceptions)
			throws Exception
	{
		if (!RvGraphicalSettings.isLoadDB()) { // bypass
			return true;
		}
		if (loc == null || locMain == null) {
			return false;
		}

		// si POI ou UHD, on renvoi true
		if (locMain.isPOI()) {
			return true;
		}
		// A locator with a standard version is tested through that version, so a POV UHD variant
		// of a UHD station returns true below.
		if (locMain.getStandardVersion() != null) {
			locMain = locMain.getStandardVersion();
		}
		if (locMain.isUHD()) {
			return true;
		}

		if (locMain.equivalentOrPartner(loc)) {
			return false;
		}

		IRvProject projMain = locMain.getRelatedProject();
		IRvProject projThis = loc.getRelatedProject();
		double distanceToLocator = RvProjectManager.distance(locMain.position(), projMain, loc.position(), projThis);
		// Two locators at the same place, within geometryEpsilon, are treated as not visible.
		if (distanceToLocator < RvAlgoSettings.geometryEpsilon) {
			return false;
		}

		// The cache is keyed by the viewing locator only, not by the pair, so one result is reused
		// for every target seen from locMain.
		if (!bForceComputation && m_visibleCache.containsKey(locMain)) {
			return m_visibleCache.get(locMain);
		}

		boolean bVisible = true;
		LocImageType dbResType = LocImageType.getDepthRender();

		dbResType = locMain.patchIfNecessary(dbResType);
		RvPanoResourcePack packPano = locMain.getBestPack();
		if (packPano == null) {
			Rvlog.logger.error("Only supports pano!");
			return true;
		}

		RvDepthBufferPano db = packPano.getDepthBuffer(dbResType, null, false);

		if (db == null) {
			return true; // assume visible
		}

		String name = loc != null ? loc.name() : "(no locator?)";

		try {
			int nbCloser = 0;
			float ratioPointsCloser = 0.6f; // décider au cas par cas
			double phiThreshold = RvUtilGeom.deg2rad(5);
			double distThreshold = 0.2;

			Point3d centerThis = RvProjectManager.getPoint(loc.getCenter(), projThis, projMain);
			Point3d centerMain = locMain.getCenter();
			// si distance < seuil, pas la peine d'aller plus loin...
			boolean bContinue = true;
			// Centres closer than 0.2 count as visible without reading the depth buffer.
			if (RvUtilGeom.distance(centerMain, centerThis) < distThreshold) {
				bVisible = true;
				bContinue = false;
			} else {
				// si le locator est trop en haut ou trop en bas... pas la peine
				Vector3d directionInDataSys = RvUtilGeom.vecteurUnitaire(centerMain, centerThis);
				// decompo spherical coordinates
				Point2d sphericalCoord = locMain.getSphericalCoordinates(directionInDataSys, 0);
				// Targets within 5 degrees of straight up or down are treated as hidden, since the
				// spherical mapping degenerates near the poles.
				if (Math.abs(sphericalCoord.y - Math.PI / 2) < phiThreshold || Math.abs(sphericalCoord.y + Math.PI / 2) < phiThreshold) {
					bContinue = false;
					bVisible = false;
				}
			}

			if (bContinue) {
				List<Point3d> utilSurfaceInMyDataSys = getUtilSurface(loc, RvProjectManager.getPoint(locMain.getCenter(), projMain, projThis),
						PHYSICAL_SIZE);

				if (utilSurfaceInMyDataSys == null || utilSurfaceInMyDataSys.size() < 3) {
					// util surface too small (eye too near?) to garantee safety
					throw new MathArithmeticException();
				}
				// Above 1400 surface points the test is skipped with an error and the target stays
				// visible.
				if (utilSurfaceInMyDataSys.size() > 1400) {
					Rvlog.logger.error("Slow checkVisibility between locators: " + loc.name() + " and " + locMain.name());
				} else {
					List<Point3d> utilSurfaceInLocProj = RvProjectManager.getPoints(utilSurfaceInMyDataSys, projThis, projMain);
					// récupère les points du depth buffer situés à l'intérieur de la surface (carré) construite dans : utilSurfaceInMyDataSys
					List<IRvSpatialIndexingRecord> pointsInsideInLocProj = db != null ?
							db.getPointsInsideUtilSurfaceSameProject(null, 0,
									null, locMain.matDepthToData(), utilSurfaceInLocProj, 1, false, "", RvAppState.getCurrent().getCurrentRequestedPointQuality()) : null;

					if (pointsInsideInLocProj != null) {
						for (IRvSpatialIndexingRecord P : pointsInsideInLocProj) {
							if (RvProjectManager.distance(locMain.getCenter(), projMain,
									new Point3d(P.getX(), P.getY(), P.getZ()), projMain) < distanceToLocator) {
								nbCloser++;
							}

						}

						// Hidden when more than 60% of depth points inside the square lie closer
						// than the target, e.g. 7 closer out of 10 gives 7 > 6.
						if (nbCloser > ratioPointsCloser * pointsInsideInLocProj.size()) {
							bVisible = false;
						}
						pointsInsideInLocProj = null;
					}
				}
			}// distthreshold
			// Only reached on the normal path; the early returns above and the exception paths
			// leave the cache unchanged.
			m_visibleCache.put(locMain, bVisible);
		} catch (org.apache.commons.math3.exception.MathArithmeticException e1) {
			Rvlog.logger.error("checkVisibility for station " + name + " : surface too small to calculate.");
			Rvlog.logger.error("error trying to compute util surface for povItem " + name + " and for locator " + name);
			// A degenerate surface returns not visible and is not cached, so it is recomputed on
			// every call.
			return false;
		} catch (Exception e) {

			if (suppressExceptions == false) {
				throw e;
			}
			Rvlog.logger.error("checkVisibility for station " + name + " : " + e.getMessage());
			Rvlog.logger.error(Rvlog.toString(e));
		}

		return bVisible;
	}

	/**
	 * @param loc : loc
	 * @param eye : eye position in loc data system
	 * @param physicalSize
	 * @return In LOC Data System
	 */
	@Nullable
	public static List<Point3d> getUtilSurface(@NotNull RvLocator loc, @NotNull Point3d eye, double physicalSize)
	{

		// surface immergée dans  Voisinage
		double rayon = 1.0;
		// Projecting the eye onto a unit sphere around the centre gives the viewing direction used
		// as the square's normal.
		Point3d ptProj = RvUtilGeom.projectionSurSphere(loc.getCenter(), eye, rayon);
		Vector3d n = RvUtilGeom.vecteurUnitaire(eye, ptProj);
		if (n == null) {
			// Null when the direction cannot be formed, for example when the eye sits on the
			// centre.
			return null;
		}
		RvCartesianSystem cartesianSystem = new RvCartesianSystem();
		cartesianSystem.setVerticalAxis(n, false);
		cartesianSystem.setOrigin(loc.getCenter());

		List<Point3d> utilSurface = new ArrayList<>();
		// Corners run in order around a square of side physicalSize centred on the locator and
		// facing the eye; with 0.2 each corner is 0.1 from the centre on both local axes.
		utilSurface.add(cartesianSystem.localToGlobal(-.5 * physicalSize, -.5 * physicalSize, 0));
		utilSurface.add(cartesianSystem.localToGlobal(.5 * physicalSize, -.5 * physicalSize, 0));
		utilSurface.add(cartesianSystem.localToGlobal(.5 * physicalSize, .5 * physicalSize, 0));
		utilSurface.add(cartesianSystem.localToGlobal(-.5 * physicalSize, .5 * physicalSize, 0));
		return utilSurface;
	}
}
