package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import app.deitem.RvDEItem;
import app.filter.FilterRule;
import app.filter.SelectionFilter;
import demolition.RvClippingManager;
import demolition.RvClippingManager.ClippingState;
import tuples.Matrices.Mat4d;

/**
 * A view of a point cloud octree (a {@link MapFile}) for display and rendering, as
 * util's RvOctreeContext: the map, its placement (destination to data matrix), a name and owner,
 * and the clipping that isolates or excludes points, its own or the one shared by all views.
 */
public class PointCache {

	/** The clipping of the views that have none of their own. */
	private static final RvClippingManager sharedClipping = new RvClippingManager();

	private MapFile map;
	private Mat4d transform;
	private final RvClippingManager clipping;
	private String label;
	private Object owner;
	private final List<Constraint> rules = new ArrayList<>();
	private Predicate<?> filter;

	public PointCache(MapFile map, Mat4d transform, boolean ownClipping, String label) {
		this.map = map;
		setBoundsTransform(transform, null);
		this.clipping = ownClipping ? new RvClippingManager() : sharedClipping;
		this.label = label;
	}

	public PointCache(MapFile map, String label) {
		this(map, null, false, label);
	}

	public MapFile getMap() {
		return map;
	}

	public MapFile getMapFile() {
		return map;
	}

	public void setMap(MapFile map) {
		this.map = map;
	}

	/** Shows another map; the same map changes nothing. */
	public void addMap(MapFile map, boolean replace) {
		if (this.map != map && (replace || this.map == null)) {
			this.map = map;
		}
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Object getOwner() {
		return owner;
	}

	public void setOwner(Object owner) {
		this.owner = owner;
	}

	/** The matrix from the destination frame to the data, null for none. */
	public Mat4d getTransform() {
		return transform;
	}

	/** Sets (a copy of) the destination to data matrix; the group shown, if any, is not kept. */
	public void setBoundsTransform(Mat4d transform, Object group) {
		this.transform = transform == null ? null : new Mat4d(transform);
	}

	public void setFilterRules(List<? extends Constraint> rules) {
		this.rules.clear();
		if (rules != null) {
			this.rules.addAll(rules);
		}
	}

	public List<Constraint> getConstraints() {
		return rules;
	}

	/** Isolates or excludes the points of the item's volume; false for no valid item. */
	public boolean applyShape(RvDEItem item, ClippingState state) {
		if (item == null || !item.isValid()) {
			return false;
		}
		return clipping.add(item, item.getRelatedProject(), state);
	}

	public boolean apply(RvDEItem item, ClippingState state) {
		return applyShape(item, state);
	}

	public boolean applyFilter(RvDEItem item, ClippingState state) {
		return applyShape(item, state);
	}

	public RvClippingManager getClipping() {
		return clipping;
	}

	public Predicate<?> getFilter() {
		return filter;
	}

	public void setFilter(Predicate<?> filter) {
		this.filter = filter;
	}

	public TileNode getRoot() {
		return map == null ? null : map.getRoot();
	}

	public TileNode getRootNode() {
		return getRoot();
	}

	public Project2 getProject() {
		return map == null ? null : map.getProject();
	}

	public ProjectInfo2 getInfo() {
		return getProject();
	}

	/** The filter moved into the frame of the map, by the data to destination matrix (as 001 RvOctreeContext.relativize). */
	public ThresholdFilter query(ThresholdFilter filter) {
		if (filter == null) return null;
		Mat4d dataToDest = transform == null ? null : new Mat4d(transform);
		if (dataToDest != null) dataToDest.invert();
		return filter.transformed(getInfo(), dataToDest);
	}

	/** The settings the points are placed by: the project's. */
	public ProjectCoordinates getConfig() {
		return getProject();
	}

	public CheckboxTree getStore() {
		return map == null ? null : map.getStore();
	}

	/** The box the shown points are limited to, null for none. */
	private SceneBox clipBounds;

	public SceneBox getClipBounds() {
		return clipBounds;
	}

	public void setClipShape(SceneBox bounds) {
		this.clipBounds = bounds;
	}

	/** The filter of the regions whose points are hidden in every view, made when first asked for. */
	private static SelectionFilter selectionFilter;

	/** Sets the item's rule in the selection filter to the state, adding one when it has none (as 001 RvOctreeContext.setClipping). */
	public static boolean applyItemMode(ProjectItem item, ClippingState state) {
		Constraint rule = getSelectionFilter().findConstraint(item);
		if (rule instanceof FilterRule) {
			return getSelectionFilter().applyMode((FilterRule) rule, state);
		}
		return getSelectionFilter().addRule(new FilterRule(item, state));
	}

	public static synchronized SelectionFilter getSelectionFilter() {
		if (selectionFilter == null) {
			selectionFilter = new SelectionFilter();
		}
		return selectionFilter;
	}
}
