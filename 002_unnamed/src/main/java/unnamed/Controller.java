package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;

import tuples.Matrices.Mat4f;

/**
 * The controller of the main window's timeline: the clips and their versions, the motion details
 * (layers), the documents (items and scene nodes), the tasks and object groups, the time range and the
 * playing state, the views and dialogs registered to follow it, and the changes not saved yet. The
 * controller made last is the current one, whose state the static checks read.
 */
public class Controller extends Controller2 {

	private static Controller current;
	private static boolean collapsed;
	private static boolean panning;
	private static boolean refreshing;

	private final AppContext model;
	private final List<Clip> clips = new ArrayList<>();
	private final List<Detail> details = new ArrayList<>();
	private final List<Document2> items = new ArrayList<>();
	private final List<Task2> tasks = new ArrayList<>();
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
	private TreeModel treeModel;
	private TreeController treeController;
	private Clip selectedClip;
	private Detail selectedLayer;
	private ConfigEvent layer;
	private Calendar rangeStart;
	private Calendar rangeEnd;
	private boolean playing;
	private boolean changed;
	/** A change waiting to be applied; reset() drops it. */
	Object pending;

	public Controller(AppContext model) {
		super(Settings3.getInstance());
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

	/** Whether the current controller plays its timeline. */
	public static boolean isLive() {
		return current != null && current.playing;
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

	public static void setPanning(boolean on) {
		panning = on;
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

	/** Scales the view transform by the dilatation, about its origin. */
	public static void transform(Mat4f m, float dilatation, Project2 project) {
		Mat4f scale = new Mat4f();
		scale.setIdentity();
		scale.setScale(dilatation);
		m.mul(scale);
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

	public List<Clip> getRanges() {
		return this.clips;
	}

	public Calendar getRangeStart() {
		return this.rangeStart;
	}

	public Calendar getRangeEnd() {
		return this.rangeEnd;
	}

	public void setRange(Calendar start, Calendar end) {
		this.rangeStart = start;
		this.rangeEnd = end;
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

	/** Removes the clip with the details of its versions. */
	public void deleteClip(Clip clip) {
		for (ClipVersion v : clip.getVersions()) {
			removeDetail(v.getDetail());
		}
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

	public Clip getSelectedClip() {
		return this.selectedClip;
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

	public ConfigEvent getAttachedLayer() {
		return this.layer;
	}

	public void refreshItem(ConfigEvent item) {
		if (item != null) {
			item.refresh();
		}
		refresh();
	}

	// documents, tasks and groups

	public List<Document2> getItems() {
		return this.items;
	}

	public List<Document2> getNodes() {
		return this.items;
	}

	public List<Document2> getSceneObjects() {
		return this.items;
	}

	public Document2 findItem(String name) {
		for (Document2 d : this.items) {
			if (name != null && name.equals(d.getName())) {
				return d;
			}
		}
		return null;
	}

	public void add(Document2 item) {
		if (item != null && !this.items.contains(item)) {
			this.items.add(item);
			this.changed = true;
		}
	}

	/** The values kept for the document under its key (see Document2.getPropertiesKey). */
	public PropertyMap propertiesFor(String key) {
		return this.values.computeIfAbsent(key, k -> new PropertyMap());
	}

	public void remove(Document2 item) {
		if (this.items.remove(item)) {
			this.changed = true;
		}
	}

	public List<Task2> getTasks() {
		return this.tasks;
	}

	public List<ObjectGroup> getGroups() {
		return this.groups;
	}

	/** The group of the shape, or null. */
	public ObjectGroup findGroup(Item3 shape) {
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

	public TreeModel getTreeModel() {
		if (this.treeModel == null) {
			this.treeModel = new TreeModel(this, getSettings(), this.clips);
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
}
