package app.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import algo.IRvRegion;
import app.project.RvProjectManager;
import demolition.RvDemoCampaign;
import demolition.RvDemoManager;
import demolition.RvOCLDrawParams;
import pov.RvLocator;
import tuples.Points;
import unnamed.SettingsKind;
import unnamed.PanoramaSize;
import util.picking.CanvasDimensions;
import unnamed.MessageEntry;
import unnamed.MessageHost;
import unnamed.Reporter;
import unnamed.ApplicationState;

/**
 * The document of the demolition work as the jobs see it: the tasks they report their progress through,
 * each shown as a progress entry of the application's notification list (as
 * demolition.RvDemoManager.createDemoProgressNotif does in part 001).
 */
public final class Document2 {

	private static final Document2 instance = new Document2();

	private Document2() {
	}

	public static Document2 getInstance() {
		return instance;
	}

	/**
	 * A progress entry for a task under the title, added to the notification list at 0 %; without a list,
	 * the reporter of the jobs given none.
	 */
	public Reporter startTask(String title) {
		ApplicationState settings = ApplicationState.getInstance();
		MessageHost list = settings == null ? null : settings.getListener();
		MessageEntry entry = list == null ? null : list.addFromArgs(title, 0f);
		return entry instanceof Reporter ? (Reporter) entry : SettingsKind.defaultReporter;
	}

	/** When set, the alignment of the patterns may not be changed. */
	public static boolean readOnly;

	public static Document2 current() {
		return instance;
	}

	/** Whether stored patterns show at once in the views: the demolition manager's automatic preview. */
	public boolean getFlags() {
		return RvDemoManager.getInstance().isAutoPreview();
	}

	/** Whether the active campaign has changes not yet demolished (it is in its design stage again). */
	public boolean isDirty() {
		RvDemoCampaign campaign = RvDemoManager.getInstance().getActiveCampaign();
		return campaign != null && campaign.isDirty();
	}

	/** Drops the demolition work done so far (a cancelled run): every station is to be demolished again, the views redrawn. */
	public void clear() {
		RvDemoManager.getInstance().refreshDrawParamViews();
	}

	public void reset() {
		RvDemoManager.getInstance().reset();
	}

	/** The image size the demolition needs, or null when the depth images are not loaded. */
	public PanoramaSize getRenderStyle() {
		CanvasDimensions dim = RvDemoManager.getInstance().demoSizeLimit();
		if (dim == null) {
			return null;
		}
		for (PanoramaSize style : PanoramaSize.values()) {
			if (style.name().equals(dim.name())) {
				return style;
			}
		}
		return PanoramaSize.UNKNOWN;
	}

	/** The warning for the image size when the graphics card may lack memory for it, or null. */
	public static String describe(PanoramaSize style) {
		if (style == null) {
			return null;
		}
		CanvasDimensions dim = null;
		for (CanvasDimensions d : CanvasDimensions.values()) {
			if (d.name().equals(style.name())) {
				dim = d;
			}
		}
		return RvDemoManager.warnDemoSizeLimit(dim);
	}

	/**
	 * The stations that get patches with the given touch radius: those within that distance of one of
	 * the regions (all regions of the campaigns when none are given).
	 */
	public List<RvLocator> findPatches(List<IRvRegion> regions, float maxDistance) {
		List<IRvRegion> list = regions != null ? regions : RvDemoManager.getInstance().getRegionList();
		List<RvLocator> found = new ArrayList<>();
		Set<RvLocator> locators = RvProjectManager.getCurrent().getAllLocatorsFlatList(false);
		for (RvLocator loc : locators) {
			Points.Point3d c = loc.getCenter();
			for (IRvRegion region : list) {
				if (region.distanceTo_raw(c.x, c.y, c.z) <= maxDistance) {
					found.add(loc);
					break;
				}
			}
		}
		return found;
	}

	/** Stores the pattern of its projection type, the views shaded again with it when refresh is set. */
	public void store(Stroke2 settings, boolean refresh) {
		RvDemoManager.getInstance().setOCLDrawParams(toParams(settings), refresh);
	}

	/** The pattern as the demolition manager's draw parameters (same fields; see unnamed.AppPaths#forMode). */
	public static RvOCLDrawParams toParams(Stroke2 s) {
		RvOCLDrawParams p = new RvOCLDrawParams(s.getMode(), s.getType(), s.getWidth(), s.getSpacing(), s.getFillColor(),
				s.getStrokeColor());
		p.setAlign(s.getOffsetX()).setDensity(s.getOffsetY()).setBrush(s.getOpacity()).setEnhance(s.getCap())
				.setMaxDistance(s.getJoin());
		return p;
	}
}
