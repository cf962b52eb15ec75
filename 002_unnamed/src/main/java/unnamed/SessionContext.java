package unnamed;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import io.project.IRvProject;
import tuples.Points.Point3d;

/**
 * The session as the tools and views see it: the open project, the current selection, the registered views and
 * tables, the tool waiting for a pick and the observers of input events. One context runs per application.
 */
public class SessionContext {

	private static final SessionContext instance = new SessionContext();

	private ConflictChecker conflictChecker;
	private AppPaths paths;
	private DisplayOptions displayOptions = new DisplayOptions();
	private Object selection;
	private ConfigEvent active;
	private ProjectDocument currentDocument;
	private DefaultItem defaultItem;
	private DefaultItem pixelSize;
	private DefaultItem filters;
	private Element2 defaultProfile;
	private final List<Element2> items = new CopyOnWriteArrayList<>();
	private final List<Element2> devices = new CopyOnWriteArrayList<>();
	private final List<Element2> profiles = new CopyOnWriteArrayList<>();
	private final List<Object> registered = new CopyOnWriteArrayList<>();
	private final List<Object> listeners = new CopyOnWriteArrayList<>();
	private final List<Object> added = new CopyOnWriteArrayList<>();
	private final Map<EventType, List<Observer>> observers = new EnumMap<>(EventType.class);
	private AsyncToolAction tool;
	private Point3d pivot;
	private Function<Object, ToolStatus> handler;
	private boolean toolActive;

	public static SessionContext getInstance() {
		return instance;
	}

	public static SessionContext current() {
		return instance;
	}

	public static SessionContext get() {
		return instance;
	}

	/** The context; there is one, made at start, whatever {@code create} says. */
	public static SessionContext get(boolean create) {
		return instance;
	}

	public static SessionContext getSession() {
		return instance;
	}

	/** Sets the conflict checker of the open project (either may be null when none is open); the project is the active one of the selection manager. */
	public void setProject(Project2 project, ConflictChecker checker) {
		this.conflictChecker = checker;
	}

	/** The active project (001 RvSelectionManager.getActiveProject), or null when it is none or no Project2. */
	public static Project2 getProject() {
		return app.appstate.RvSelectionManager.getActiveProject() instanceof Project2 p ? p : null;
	}

	public static Project2 getActiveProject() {
		return getProject();
	}

	public static Project2 currentProject() {
		return getProject();
	}

	public static Project2 getCurrentProject() {
		return getProject();
	}

	public static ProjectInfo2 getProjectInfo() {
		return app.appstate.RvSelectionManager.getActiveProject() instanceof ProjectInfo2 p ? p : null;
	}

	/** The current coordinate system as a frame in {@code project}'s data system (001 RvSelectionManager.getCartesianFromCurrentSystemToData). */
	public static AxisFrame getAxisFrame(IRvProject project) {
		return new AxisFrame(app.appstate.RvSelectionManager.getCartesianFromCurrentSystemToData(project));
	}

	public static ConflictChecker getConflictChecker() {
		return instance.conflictChecker;
	}

	public AppPaths getPaths() {
		return paths != null ? paths : AppPaths.getInstance();
	}

	/** The folder of the application data, or null before the paths are set. */
	public Path getRootPath() {
		AppPaths p = getPaths();
		return p == null ? null : p.getDataDirectory();
	}

	public DisplayOptions getDisplayOptions() {
		return displayOptions;
	}

	/** Sets the defaults handed to new items: the default item, the pixel size and the filters. */
	public void setDefaults(DefaultItem defaultItem, DefaultItem pixelSize, DefaultItem filters) {
		this.defaultItem = defaultItem;
		this.pixelSize = pixelSize;
		this.filters = filters;
	}

	public DefaultItem getDefaultItem() {
		return defaultItem;
	}

	public DefaultItem getPixelSize() {
		return pixelSize;
	}

	public DefaultItem getFilters() {
		return filters;
	}

	public Element2 getDefaultProfile() {
		return defaultProfile;
	}

	public static Element2[] getItems(boolean withDefault) {
		return withDefault(instance.items, withDefault ? instance.defaultItem : null);
	}

	public static Element2[] getDevices(boolean withDefault) {
		return withDefault(instance.devices, null);
	}

	public static Element2[] getProfiles(boolean withDefault) {
		return withDefault(instance.profiles, withDefault ? instance.defaultProfile : null);
	}

	/** The elements of {@code list}, led by {@code first} when that is given and not in the list. */
	private static Element2[] withDefault(List<Element2> list, Element2 first) {
		List<Element2> all = new ArrayList<>();
		if (first != null && !list.contains(first)) {
			all.add(first);
		}
		all.addAll(list);
		return all.toArray(new Element2[0]);
	}

	public void addElement(Element2 element, boolean device, boolean profile) {
		(device ? devices : profile ? profiles : items).add(element);
	}

	// Selection

	public void select(Object selected) {
		this.selection = selected;
		if (selected instanceof ProjectDocument) {
			currentDocument = (ProjectDocument) selected;
		}
	}

	public void notifySelected(Object selected) {
		select(selected);
	}

	public Tagged getSelection() {
		return selection instanceof Tagged ? (Tagged) selection : null;
	}

	public static Object getSelectedObject() {
		return instance.selection;
	}

	public static ProjectItem getSelectedItem() {
		return instance.selection instanceof ProjectItem ? (ProjectItem) instance.selection : null;
	}

	public static ProjectItem getCurrentItem() {
		return getSelectedItem();
	}

	/** The selection when it is an event of the configuration, else null. */
	public static ConfigEvent getCurrentNode() {
		return instance.selection instanceof ConfigEvent ? (ConfigEvent) instance.selection : null;
	}

	public void setSelection(ConfigEvent event) {
		select(event);
	}

	/** Makes {@code event} the active one (the one tools act on) and selects it. */
	public void activate(ConfigEvent event) {
		this.active = event;
		select(event);
	}

	public static ConfigEvent active() {
		return instance.active;
	}

	/** The event tools act on: the active one, else the selected one; null when there is none. */
	public static ConfigEvent prepare() {
		return instance.active != null ? instance.active : getCurrentNode();
	}

	public static ProjectDocument getCurrentDocument() {
		return instance.currentDocument;
	}

	public static ProjectDocument currentDocument() {
		return instance.currentDocument;
	}

	// Registered windows, tables, views and items

	public void register(Object object) {
		if (object != null && !registered.contains(object)) {
			registered.add(object);
		}
	}

	public void registerPanel(Object panel) {
		register(panel);
	}

	public void registerTable(Object table) {
		register(table);
	}

	public void unregister(Object object) {
		registered.remove(object);
	}

	/** Opens {@code object}: it becomes the selection and is kept among the registered objects. */
	public void open(Object object) {
		register(object);
		select(object);
	}

	/** Shows {@code window} beside {@code anchor} (or centred when null) and keeps it registered. */
	public void show(java.awt.Window window, java.awt.Component anchor) {
		register(window);
		window.setLocationRelativeTo(anchor);
		window.setVisible(true);
	}

	public void addItem(ProjectItem item) {
		added.add(item);
		select(item);
	}

	public void addDataSet(DataSet dataSet) {
		added.add(dataSet);
	}

	public void addEntity(LocalizableEntity entity) {
		added.add(entity);
	}

	public void addListener(Object listener) {
		listeners.add(listener);
	}

	public void removeListener(Object listener) {
		listeners.remove(listener);
	}

	/** Repaints the registered components. */
	public void refresh() {
		for (Object o : registered) {
			if (o instanceof java.awt.Component) {
				((java.awt.Component) o).repaint();
			}
		}
	}

	// Input observers

	public void addObserver(EventType type, Observer observer) {
		synchronized (observers) {
			observers.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(observer);
		}
	}

	public void removeObserver(EventType type, Observer observer) {
		synchronized (observers) {
			List<Observer> list = observers.get(type);
			if (list != null) {
				list.remove(observer);
			}
		}
	}

	/** Tells the observers of {@code type} about {@code event}. */
	public void fire(EventType type, Observable source, Object event) {
		List<Observer> list;
		synchronized (observers) {
			list = observers.get(type);
		}
		if (list != null) {
			for (Observer o : list) {
				o.update(source, event);
			}
		}
	}

	// Tools

	/** Sets {@code tool} as the one waiting for a pick near {@code pivot}; {@code handler} takes the result. */
	public void register(AsyncToolAction tool, Point3d pivot, Function<Object, ToolStatus> handler) {
		this.tool = tool;
		this.pivot = pivot;
		this.handler = handler;
		this.toolActive = tool != null;
	}

	public void setActive(boolean active) {
		this.toolActive = active && tool != null;
	}

	/** The tool waiting for a pick, or null. */
	public AsyncToolAction getActive() {
		return toolActive ? tool : null;
	}

	public Point3d getPivot() {
		return pivot;
	}

	/** Runs {@code action} on {@code target}, its results going to the handler of the registered tool. */
	public void runAction(AsyncToolAction action, Object target) {
		action.activate(target, action == tool ? handler : action.resultMapper);
	}

	public void apply(AsyncToolAction action, Object target) {
		runAction(action, target);
	}

	// Mouse zoom of the views, held by the application state (app.appstate.RvAppState)

	/** The wheel zoom speed (its sign: the direction) of the panels other than the 3D views. */
	public void setZoomSpeed(int speed) {
		app.appstate.RvAppState state = app.appstate.RvAppState.getCurrent();
		if (state != null) {
			state.setMouseZoomDirectionSpeedInPanel(speed);
		}
	}

	public void setZoomInverted(boolean inverted) {
		app.appstate.RvAppState state = app.appstate.RvAppState.getCurrent();
		if (state != null) {
			state.setMouseZoomIsInvertInPanel(inverted);
		}
	}

	/** The wheel zoom speed of the 3D views. */
	public void setZoomSpeed3D(Integer speed) {
		app.appstate.RvAppState state = app.appstate.RvAppState.getCurrent();
		if (state != null && speed != null) {
			state.setMouseZoomDirectionSpeedInPanel3D(speed);
		}
	}

	public void setZoomInverted3D(boolean inverted) {
		app.appstate.RvAppState state = app.appstate.RvAppState.getCurrent();
		if (state != null) {
			state.setMouseZoomIsInvertInPanel3D(inverted);
		}
	}
}
