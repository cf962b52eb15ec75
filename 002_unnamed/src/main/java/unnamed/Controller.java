package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;


/**
 * The controller of the main window's timeline: the clips and their versions, the motion details
 * (layers), the documents (items and scene nodes), the tasks and object groups, the time range and the
 * playing state, the views and dialogs registered to follow it, and the changes not saved yet. The
 * controller made last is the current one, whose state the static checks read.
 */
public class Controller extends ControllerBase {

	private static Controller current;
	private static boolean collapsed;
	private static boolean panning;
	private static boolean refreshing;

	private final AppContext model;
	private final List<Clip> clips = new ArrayList<>();
	private final List<Detail> details = new ArrayList<>();
	private final List<SceneDocument> items = new ArrayList<>();
	private final List<ChartTask> tasks = new ArrayList<>();
	private final List<ObjectGroup> groups = new ArrayList<>();
	private final List<Object> views = new ArrayList<>();
	private final List<Object> dialogs = new ArrayList<>();
	private final List<Object> listeners = new ArrayList<>();
	private final List<KeyframeListener> keyframeListeners = new ArrayList<>();
	private final HashMap<String, Integer> properties = new HashMap<>();
	private final HashMap<String, PropertyMap> values = new HashMap<>();
	private final BookingGroup bookingGroup;
	private final TreeContext treeContext = new TreeContext();
	private final DiagramContext diagramContext = new DiagramContext();
	private ClipTreeModel treeModel;
	private TreeController treeController;
	private Clip selectedClip;
	private Detail selectedLayer;
	private ConfigEvent layer;
	private boolean playing;
	private boolean changed;
	/** A change waiting to be applied; reset() drops it. */
	Object pending;

	public Controller(AppContext model) {
		super(ApplicationState.getInstance());
		this.model = model;
		this.bookingGroup = new BookingGroup(getSettings());
		current = this;
	}

	public AppContext getModel() {
		return this.model;
	}

	// the state of the current controller

	public static boolean isActive() {
		return current != null;
	}

	public static boolean isInactive() {
		return current == null;
	}

	public static boolean isEnabled() {
		return current != null && current.model != null;
	}

	/** Whether there is a current controller whose timeline the views draw. */
	public static boolean isLive() {
		return current != null;
	}

	public static boolean isDirty() {
		return current != null && current.changed;
	}

	public static boolean hasPendingChanges() {
		return current != null && (current.changed || current.pending != null);
	}

	public static boolean isPanning() {
		return panning;
	}

	public static boolean isRefreshing() {
		return refreshing;
	}

	public static void setCollapsed(boolean on) {
		collapsed = on;
	}

	public boolean isShowAll() {
		return !collapsed;
	}

	// changes

	public boolean hasChanges() {
		return this.changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	/** Applies the pending change, if any. */
	public void applyChanges() {
		if (this.pending != null) {
			this.pending = null;
			this.changed = true;
		}
	}

	public void reset() {
		this.pending = null;
	}

	/** Asks the registered views to show the state again. */
	public void refresh() {
		refreshing = true;
		try {
			for (Object v : this.views) {
				if (v instanceof java.awt.Component) {
					((java.awt.Component) v).repaint();
				}
			}
		} finally {
			refreshing = false;
		}
	}

	public boolean isAllowed(String command) {
		return command != null && !(this.playing && this.pending != null);
	}

	// views, dialogs and listeners

	public void register(Object view) {
		if (!this.views.contains(view)) {
			this.views.add(view);
		}
	}

	public void registerDialog(Object dialog) {
		this.dialogs.add(dialog);
	}

	public void addListener(Object listener) {
		this.listeners.add(listener);
	}

	public void addKeyframeListener(KeyframeListener listener) {
		this.keyframeListeners.add(listener);
	}

	/** Notes that an item changed: the controller has changes to save and the views are refreshed. */
	public void notifyChanged(Object item) {
		this.changed = true;
		refresh();
	}

	public void objectChanged(ObjectGroup group) {
		notifyChanged(group);
	}

	// time

	public Calendar currentTime() {
		return Calendar.getInstance();
	}

	public boolean isPlaying() {
		return this.playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	/** The active clips (a new list). */
	public List<Clip> getRanges() {
		return findClips(Clip::isCollection);
	}

	/** The earliest start of the active clips; now when none is active. */
	public Calendar getRangeStart() {
		Calendar start = null;
		for (Clip c : getRanges()) {
			if (start == null || c.getStart().before(start)) {
				start = c.getStart();
			}
		}
		return start != null ? start : Calendar.getInstance();
	}

	/** The latest end of the active clips; now when none is active. */
	public Calendar getRangeEnd() {
		Calendar end = null;
		for (Clip c : getRanges()) {
			if (end == null || c.getEnd().after(end)) {
				end = c.getEnd();
			}
		}
		return end != null ? end : Calendar.getInstance();
	}

	// clips

	public List<Clip> getClips() {
		return this.clips;
	}

	public List<Clip> findClips(Predicate<Clip> filter) {
		List<Clip> found = new ArrayList<>();
		for (Clip c : this.clips) {
			if (filter.test(c)) {
				found.add(c);
			}
		}
		return found;
	}

	public void registerClip(Clip clip) {
		if (!this.clips.contains(clip)) {
			this.clips.add(clip);
			this.changed = true;
		}
	}

	/** Inserts the clip first or last. */
	public void insertClip(Clip clip, boolean first) {
		this.clips.remove(clip);
		this.clips.add(first ? 0 : this.clips.size(), clip);
		this.changed = true;
	}

	public void removeClip(Clip clip) {
		if (this.clips.remove(clip)) {
			this.changed = true;
		}
		if (this.selectedClip == clip) {
			this.selectedClip = null;
		}
	}

	/** Removes the clip; the details of its versions stay registered. */
	public void deleteClip(Clip clip) {
		removeClip(clip);
	}

	public void removeVersion(ClipVersion version) {
		if (version.getClip() != null && version.getClip().getVersions().remove(version)) {
			this.changed = true;
		}
	}

	public void deleteVersion(ClipVersion version) {
		removeDetail(version.getDetail());
		removeVersion(version);
	}

	/** A copy of the clip, with copies of its versions, registered with the others. */
	public ClipRef paste(ClipRef ref) {
		if (!(ref instanceof Clip)) {
			return ref;
		}
		Clip source = (Clip) ref;
		Clip copy = new Clip(null);
		copy.setName(source.getName());
		for (ClipVersion v : source.getVersions()) {
			ClipVersion c = new ClipVersion(copy);
			c.setLabel(v.getLabel());
			c.setNote(v.getNote());
			c.setTimestamp(v.getStart().getTimeInMillis());
			c.setLayer((ConfigEvent) v.getContent());
			c.setSession(v.getSession());
			c.setBaseMatrix(v.getPositionMatrix());
			c.setDetail(v.getDetail());
			copy.addVersion(c);
		}
		registerClip(copy);
		return copy;
	}

	/** Brings the details of the clip's versions up to date. */
	public void refreshClip(Clip clip) {
		for (ClipVersion v : clip.getVersions()) {
			v.refresh();
		}
		refresh();
	}

	/** Makes the clip the selected one and the one the timeline shows. */
	public void loadClip(Clip clip) {
		setClip(clip);
		refreshClip(clip);
	}

	public void updateClip(Clip clip) {
		this.changed = true;
		update(clip);
	}

	public void setClip(Clip clip) {
		this.selectedClip = clip;
	}

	public void setSelectedClip(Clip clip) {
		this.selectedClip = clip;
	}

	// details (layers)

	public Detail newDetail() {
		return new Detail();
	}

	public void registerDetail(Detail detail) {
		if (detail != null && !this.details.contains(detail)) {
			this.details.add(detail);
		}
	}

	public void removeDetail(Detail detail) {
		if (detail != null) {
			this.details.remove(detail);
		}
	}

	public List<Detail> getDetails() {
		return this.details;
	}

	public List<Detail> getLayers() {
		return this.details;
	}

	public Detail findDetail(String name) {
		for (Detail d : this.details) {
			if (name != null && name.equals(d.getName())) {
				return d;
			}
		}
		return null;
	}

	public void addLayer(Detail layer) {
		registerDetail(layer);
		this.changed = true;
	}

	/** Takes the changes made to the layer. */
	public void updateLayer(Detail layer) {
		if (layer != null) {
			layer.refresh();
		}
		this.changed = true;
		refresh();
	}

	public Detail getSelectedLayer() {
		return this.selectedLayer;
	}

	public void setSelectedLayer(Detail layer) {
		this.selectedLayer = layer;
	}

	/** The element the next recordings are made on. */
	public void attachLayer(ConfigEvent layer) {
		this.layer = layer;
	}

	public void refreshItem(ConfigEvent item) {
		if (item != null) {
			item.refresh();
		}
		refresh();
	}

	// documents, tasks and groups

	public List<SceneDocument> getItems() {
		return this.items;
	}

	public List<SceneDocument> getNodes() {
		return this.items;
	}

	public List<SceneDocument> getSceneObjects() {
		return this.items;
	}

	public SceneDocument findItem(String name) {
		for (SceneDocument d : this.items) {
			if (name != null && name.equals(d.getName())) {
				return d;
			}
		}
		return null;
	}

	public void add(SceneDocument item) {
		if (item != null && !this.items.contains(item)) {
			this.items.add(item);
			this.changed = true;
		}
	}

	/** The values kept for the document under its key (see SceneDocument.getPropertiesKey). */
	public PropertyMap propertiesFor(String key) {
		return this.values.computeIfAbsent(key, k -> new PropertyMap());
	}

	public void remove(SceneDocument item) {
		if (this.items.remove(item)) {
			this.changed = true;
		}
	}

	public List<ChartTask> getTasks() {
		return this.tasks;
	}

	public List<ObjectGroup> getGroups() {
		return this.groups;
	}

	/** The group of the shape, or null. */
	public ObjectGroup findGroup(ProjectItem shape) {
		for (ObjectGroup g : this.groups) {
			if (g.getShape() == shape) {
				return g;
			}
		}
		return null;
	}

	public HashMap<String, Integer> getProperties() {
		return this.properties;
	}

	// the views' models

	public BookingGroup getBookingGroup() {
		return this.bookingGroup;
	}

	public TreeContext getTreeContext() {
		return this.treeContext;
	}

	public DiagramContext getDiagramContext() {
		return this.diagramContext;
	}

	public ClipTreeModel getTreeModel() {
		if (this.treeModel == null) {
			this.treeModel = new ClipTreeModel(this, getSettings(), this.clips);
		}
		return this.treeModel;
	}

	public TreeController getTreeController() {
		if (this.treeController == null) {
			this.treeController = new TreeController(this, getSettings(), this.items);
		}
		return this.treeController;
	}

	// files

	/** Reads the property names of a saved timeline (the first line, in order); false when there is none. */
	public boolean load(CountingDataInputStream in, Object options, ConflictChecker checker) throws IOException {
		@SuppressWarnings("deprecation")
		String line = in.readLine();
		if (line == null) {
			return false;
		}
		this.properties.clear();
		int index = 0;
		for (String name : line.split("\\s+")) {
			if (!name.isEmpty()) {
				this.properties.put(name, index++);
			}
		}
		this.changed = false;
		return true;
	}

	/** Brings the window to the front: the timeline it shows is this controller's. */
	public void open(java.awt.Window window) {
		window.setVisible(true);
		window.toFront();
	}

	// the trees of the editions, references, owners and schedule views

	private final EditionProvider editionProvider = new EditionProvider();
	private final ReferenceController referenceProvider = new ReferenceController();
	private final TreeTableProvider treeTableProvider = new TreeTableProvider();
	private final ScheduleProvider scheduleProvider = new ScheduleProvider();

	public EditionProvider getEditionProvider() {
		return this.editionProvider;
	}

	public ReferenceController getReferenceProvider() {
		return this.referenceProvider;
	}

	public TreeTableProvider getTreeTableProvider() {
		return this.treeTableProvider;
	}

	public ScheduleProvider getScheduleProvider() {
		return this.scheduleProvider;
	}

	private final ItemEditors editors = new ItemEditors();

	/** The dialogs that edit the items and documents. */
	public ItemEditors getEditors() {
		return this.editors;
	}

	// the page layout

	private final java.awt.Insets viewMargins = new java.awt.Insets(0, 0, 0, 0);
	private final java.awt.Dimension viewSize = new java.awt.Dimension();

	/** Lays the timeline out again in its views: the margins of the content and a fixed size (0: none), in pixels. */
	public void resetView(int left, int top, int right, int bottom, int width, int height) {
		this.viewMargins.set(top, left, bottom, right);
		this.viewSize.setSize(width, height);
		refresh();
	}

	// the schedule chart of a page view, drawn as planning.RvMy4DPlanning draws its planning: each pass
	// draws its part (when asked) and tells whether the point, in chart coordinates, lies on it

	/** The links between the tasks: the tasks of this schedule have none, so none is drawn or hit. */
	public boolean paintBars(boolean paint, tuples.Points.Point2i point, java.awt.Graphics2D g, Calendar viewDate,
			TimeScale context, PaintState state, int width) {
		return false;
	}

	/** The graphic section: the rows of every task across the chart. */
	public boolean paintRanges(boolean paint, tuples.Points.Point2i point, java.awt.Graphics2D g, Calendar viewDate,
			TimeScale context, PaintState state, int width) {
		boolean hit = false;
		for (ChartTask task : this.tasks) {
			if (task.drawOverlay(paint, point, g, viewDate, context, state, width)) {
				hit = true;
			}
		}
		return hit;
	}

	/**
	 * The bookings, each on the rows of its stays; those under the point are kept in the state (a test
	 * of the point starts them afresh) and are what the chart's tooltip tells.
	 */
	public boolean paintMarkers(boolean paint, tuples.Points.Point2i point, java.awt.Graphics2D g, Calendar viewDate,
			TimeScale context, PaintState state, int width) {
		if (!paint) {
			state.bookings = null;
		}
		boolean hit = false;
		TimelineState timeline = new TimelineState(context.unit, width);
		for (Booking booking : this.bookingGroup.getBookings()) {
			if (booking.draw(paint, point, g, viewDate, timeline, state, width)) {
				hit = true;
			}
		}
		if (state.bookings != null) {
			state.linkTarget = state.bookings;
		}
		return hit;
	}

	/** The name section: the title and rows of every task in the chart's left column. */
	public boolean paintItems(boolean paint, tuples.Points.Point2i point, java.awt.Graphics2D g, Calendar viewDate,
			TimeScale context, PaintState state, int width) {
		boolean hit = false;
		for (ChartTask task : this.tasks) {
			if (task.draw(paint, point, g, viewDate, context, state, width)) {
				hit = true;
			}
		}
		return hit;
	}

	// the chart of a detail view, drawn as planning.RvMy4DPlanning draws a scenario: the clip (or, without
	// one, every clip) on a title row, then a row for each ref it holds; a left click selects what it hits

	private List<Clip> shownClips(Clip root) {
		return root != null ? List.of(root) : this.clips;
	}

	/** The top of each shown clip's title row and of the rows of its refs. */
	private java.util.Map<ClipRef, Integer> rowTops(Clip root) {
		java.util.Map<ClipRef, Integer> tops = new java.util.LinkedHashMap<>();
		int y = PageView.contentTop;
		for (Clip c : shownClips(root)) {
			tops.put(c, y);
			y += PageView.itemHeaderHeight;
			for (ClipRef r : c.getItems()) {
				tops.put(r, y);
				y += PageView.itemHeight;
			}
		}
		return tops;
	}

	private static int xAt(Calendar date, Calendar viewDate, TimeScale context, int width) {
		return PageView.headerWidth + PageView.countUnits(date, viewDate, context.unit, width - PageView.headerWidth);
	}

	private static void selectOnClick(InteractionState state, ClipRef ref) {
		if (state.holdMillis == java.awt.event.MouseEvent.MOUSE_CLICKED && state.button == java.awt.event.MouseEvent.BUTTON1) {
			state.selected = ref;
		}
	}

	/** The links of the selected ref: from the refs it follows and to the refs under it (not hit). */
	public boolean paintTracks(boolean paint, tuples.Points.Point2i point, java.awt.Graphics2D g, Calendar viewDate,
			TimeScale context, InteractionState state, int width, Clip root) {
		ClipRef sel = state.selected;
		java.util.Map<ClipRef, Integer> tops = rowTops(root);
		if (!paint || sel == null || !tops.containsKey(sel) || sel.getStart() == null || sel.getEnd() == null) {
			return false;
		}
		java.awt.Color color = new java.awt.Color(0, 150, 150);
		java.awt.Stroke stroke = new java.awt.BasicStroke(2);
		int y = tops.get(sel) + PageView.itemHeight / 2;
		for (ClipRef dep : sel.getDependencies()) {
			if (tops.containsKey(dep) && dep.getEnd() != null) {
				TextFormatter.drawLine(g, new tuples.Points.Point2d(xAt(dep.getEnd(), viewDate, context, width), tops.get(dep) + PageView.itemHeight / 2),
						new tuples.Points.Point2d(xAt(sel.getStart(), viewDate, context, width), y), color, stroke, null);
			}
		}
		for (ClipRef next : sel.getChildren()) {
			if (tops.containsKey(next) && next.getStart() != null) {
				TextFormatter.drawLine(g, new tuples.Points.Point2d(xAt(sel.getEnd(), viewDate, context, width), y),
						new tuples.Points.Point2d(xAt(next.getStart(), viewDate, context, width), tops.get(next) + PageView.itemHeight / 2), color, stroke, null);
			}
		}
		return false;
	}

	/** The bar of each ref from its start to its end: taller while hovered or selected. */
	public boolean paintMarkers(boolean paint, tuples.Points.Point2i point, java.awt.Graphics2D g, Calendar viewDate,
			TimeScale context, InteractionState state, int width, Clip root) {
		boolean hit = false;
		for (java.util.Map.Entry<ClipRef, Integer> row : rowTops(root).entrySet()) {
			ClipRef ref = row.getKey();
			if (ref instanceof Clip && shownClips(root).contains(ref)) {
				if (paint) {
					TextFormatter.drawLine(g, new tuples.Points.Point2d(0, row.getValue()), new tuples.Points.Point2d(width, row.getValue()),
							new java.awt.Color(100, 100, 100), new java.awt.BasicStroke(0.5f), null);
				}
				continue;
			}
			if (ref.getStart() == null || ref.getEnd() == null) {
				continue;
			}
			boolean marked = ref == state.hit || ref == state.selected;
			int margin = 5;
			int height = marked ? (int) (1.5 * (PageView.itemHeight - 2 * margin)) : PageView.itemHeight - 2 * margin;
			int x1 = xAt(ref.getStart(), viewDate, context, width), x2 = xAt(ref.getEnd(), viewDate, context, width);
			if (TextFormatter.drawBox(paint, point, g, new tuples.Points.Point2d(x1, row.getValue() + PageView.itemHeight / 2 - height / 2),
					Math.max(x2 - x1, 1), height, app.appstate.RvAppState.DrawingStyle.FILLED_AND_HEDGE, new java.awt.Color(0, 0, 200),
					new java.awt.Color(0, 0, 200), null, new java.awt.BasicStroke(marked ? 2 : 1),
					java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, marked ? 0.3f : 0.5f), null)) {
				hit = true;
				state.hit = ref;
				selectOnClick(state, ref);
			}
		}
		return hit;
	}

	/** Where shown clips overlap: the shared span, in red, on the title row of each. */
	public boolean paintSelection(boolean paint, tuples.Points.Point2i point, java.awt.Graphics2D g, Calendar viewDate,
			TimeScale context, InteractionState state, int width, Clip root) {
		boolean hit = false;
		java.util.Map<ClipRef, Integer> tops = rowTops(root);
		List<Clip> shown = shownClips(root);
		for (Clip c : shown) {
			for (Clip other : c.getOverlapping(shown)) {
				Calendar from = c.getStart().after(other.getStart()) ? c.getStart() : other.getStart();
				Calendar to = c.getEnd().before(other.getEnd()) ? c.getEnd() : other.getEnd();
				int x1 = xAt(from, viewDate, context, width), x2 = xAt(to, viewDate, context, width);
				if (TextFormatter.drawBox(paint, point, g, new tuples.Points.Point2d(x1, tops.get(c) + 5), Math.max(x2 - x1, 1),
						PageView.itemHeaderHeight - 10, app.appstate.RvAppState.DrawingStyle.FILLED, new java.awt.Color(255, 0, 0), null,
						null, null, java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, 0.4f), null)) {
					hit = true;
				}
			}
		}
		return hit;
	}

	/** The names in the left column: each clip on its title row, its refs under it. */
	public boolean paintClips(boolean paint, tuples.Points.Point2i point, java.awt.Graphics2D g, Calendar viewDate,
			TimeScale context, InteractionState state, int width, Clip root) {
		boolean hit = false;
		java.awt.Font font = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 14);
		java.awt.geom.AffineTransform identity = new java.awt.geom.AffineTransform();
		List<Clip> shown = shownClips(root);
		for (java.util.Map.Entry<ClipRef, Integer> row : rowTops(root).entrySet()) {
			ClipRef ref = row.getKey();
			boolean title = ref instanceof Clip && shown.contains(ref);
			int indent = title ? 0 : 30;
			int lineHeight = title ? PageView.itemHeaderHeight : PageView.itemHeight;
			java.awt.Color fill = ref == state.selected ? new java.awt.Color(200, 200, 200) : java.awt.Color.WHITE;
			if (TextFormatter.drawBox(paint, point, g, new tuples.Points.Point2d(indent, row.getValue()), PageView.headerWidth - indent,
					lineHeight, app.appstate.RvAppState.DrawingStyle.FILLED, fill, null, null, null, null, null)) {
				hit = true;
				if (title) {
					state.hovered = ref;
				} else {
					state.hit = ref;
				}
				selectOnClick(state, ref);
			}
			String text = ref.describe();
			if (paint && text != null && !text.isEmpty()) {
				float h = TextFormatter.textHeight(g, text, font);
				TextFormatter.drawText(g, text, new tuples.Points.Point2d(indent + 5, row.getValue() + 0.5 * lineHeight + 0.5 * h),
						font, false, java.awt.Color.BLACK, java.awt.Color.BLACK, 2, 0, identity);
			}
		}
		return hit;
	}

	/** Every task of the chart and the rows under them, by id (tasks first, then their rows level by level). */
	public java.util.Map<String, ItemData> getTaskMap() {
		java.util.Map<String, ItemData> map = new java.util.LinkedHashMap<>();
		List<TaskRow> rows = new ArrayList<>(this.tasks);
		for (int i = 0; i < rows.size(); i++) {
			map.put(rows.get(i).getId(), rows.get(i));
			rows.addAll(rows.get(i).getChildren());
		}
		return map;
	}

	/** The top of the ref's row in a detail chart showing the clip (null: every clip); the chart's top when not shown. */
	public int rowTop(ClipRef ref, Clip root) {
		return rowTops(root).getOrDefault(ref, PageView.contentTop);
	}
}
