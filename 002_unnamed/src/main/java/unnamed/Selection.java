package unnamed;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jogamp.java3d.BranchGroup;

import app.appstate.RvAppState;

/**
 * A 3D view showing a selection of items (the overview map, the views of the browsers): the items in
 * focus and those selected, which qualities of the data it loads, and which of its bars it shows.
 */
public class Selection extends BaseViewPanel {

	/** Whether the selection views may be used at all; a preference. */
	private static boolean usable = true;

	protected final ApplicationState settings;
	protected final LoadMode loadMode;
	protected final String label;

	protected Project2 project;
	protected MapFile mapFile;
	protected final Set<ProjectItem> focus = new LinkedHashSet<>();
	protected final Set<ProjectItem> selected = new LinkedHashSet<>();
	protected final Map<Quality, Boolean> qualities = new EnumMap<>(Quality.class);
	protected final Map<Quality, Boolean> qualityShown = new EnumMap<>(Quality.class);

	protected String viewTitle;
	protected String caption;
	protected String hint;
	protected String emptyText;
	protected Position position;
	protected boolean active;
	protected boolean selectionEnabled = true;
	protected boolean menuVisible = true;
	protected boolean animated = true;
	protected boolean flyMode;
	protected boolean humanHeight;

	public Selection(ApplicationState settings, LoadMode mode, boolean plugToApplication, String label) {
		super(null, false, plugToApplication, RvAppState.FrameType.VIEW3D);
		this.settings = settings;
		this.loadMode = mode;
		this.label = label;
	}

	public static boolean isUsable() {
		return usable;
	}

	public static void setUsable(boolean on) {
		usable = on;
	}

	// what the view shows

	/** Shows the given items, seen from the project's frame; repaints when asked. */
	public void setFocus(Set<ProjectItem> items, Project2 project, boolean repaint) {
		this.focus.clear();
		if (items != null) {
			this.focus.addAll(items);
		}
		this.project = project;
		if (repaint) {
			repaint();
		}
	}

	public void setSelection(Set<ProjectItem> items, Project2 project, boolean repaint) {
		if (!this.selectionEnabled) {
			return;
		}
		this.selected.clear();
		if (items != null) {
			this.selected.addAll(items);
		}
		this.project = project;
		if (repaint) {
			repaint();
		}
	}

	public Set<ProjectItem> getSelection() {
		return this.selected;
	}

	public void setProject(Project2 project) {
		this.project = project;
	}

	public Project2 getProject() {
		return this.project;
	}

	/** The map file whose points the view shows. */
	public void setMapFile(MapFile mapFile) {
		this.mapFile = mapFile;
	}

	public MapFile getMapFile() {
		return this.mapFile;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return this.active;
	}

	public void setSelectionEnabled(boolean enabled) {
		this.selectionEnabled = enabled;
	}

	/** Whether the view loads the data of a quality, and whether that choice is offered. */
	public void setQualityOption(Quality quality, boolean load, boolean hidden) {
		this.qualities.put(quality, Boolean.valueOf(load));
		this.qualityShown.put(quality, Boolean.valueOf(!hidden));
	}

	/** Whether a view may pick in this one; true unless a subclass says otherwise. */
	public boolean isPickable(BaseViewPanel view) {
		return true;
	}

	/** The scene node picked from a view; none here. */
	public BranchGroup pickNode(BaseViewPanel view, BranchGroup referencePoint) {
		return null;
	}

	/** Shows the given items of a project. */
	public void displayObjects(Set<ProjectItem> items, ProjectInfo2 info, boolean ignoreNulls) {
		setFocus(items, this.project, true);
	}

	// navigation

	public boolean isFlyMode() {
		return this.flyMode;
	}

	public void toggleFlyMode() {
		this.flyMode = !this.flyMode;
	}

	/** Brings the eye to the height of a standing person. */
	public void toHumanHeight() {
		this.humanHeight = true;
		repaint();
	}

	// bars and texts

	public void setViewTitle(String title) {
		this.viewTitle = title;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setHint(String hint) {
		this.hint = hint;
		setToolTipText(hint);
	}

	public void setEmptyText(String text) {
		this.emptyText = text;
	}

	public void setPrimaryFileName(String name) {
		setCustomKey(name);
	}

	public void setSecondaryFileName(String name) {
		setCustomName(name);
	}

	public void setPosition(Position position) {
		this.position = position;
	}

	public void setToolbarVisible(boolean visible) {
		setShowKeyPlan(visible);
	}

	public void setFilterVisible(boolean visible) {
		setWithDisplayedItemsInfo(visible);
	}

	public void setStatusVisible(boolean visible) {
		setAllowItemSelectionChange(visible);
	}

	public void setMenuVisible(boolean visible) {
		this.menuVisible = visible;
	}

	public void setCompact(boolean compact) {
		setAllowItemSelection(compact);
	}

	public void setAnimated(boolean animated) {
		this.animated = animated;
	}

	/** The basic tools of a view's navigation bar: moving around (both ways) and the projection (RvPanel3D's basic ones). */
	protected final java.util.List<view.gen.NavigationToolbar.NavigationItem> viewTools = java.util.List.of(
			view.gen.NavigationToolbar.NavigationItem.MOVE_AROUND, view.gen.NavigationToolbar.NavigationItem.MOVE_LEGACY,
			view.gen.NavigationToolbar.NavigationItem.PROJECTION_CAMERA);
}
