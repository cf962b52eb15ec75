package unnamed;

import java.awt.Color;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.JFrame;

/**
 * The running application's state: its main frame, the key handlers and overlays registered
 * with it, and the display options read and written by the settings manager. One instance is
 * current at a time.
 */
public class ApplicationState {

	private static ApplicationState current;
	private static final List<Consumer<ApplicationState>> pending = new ArrayList<>();

	public static boolean enableVignette, enableNameTags, enableCompass, enableChat, enableMinimap, enableSubtitles,
			enableCrosshair, enableHud, enableCrit, enableColor, lockCursor, enableDebugLog, enableLogging,
			enableFullscreen, enableReflect, enableTransVoxels, enableSmoothTerrain, useNormalVoxels, showNames,
			enableFog, enableParticles;

	/** The session token, null when none is open. */
	private static String token;

	private JFrame frame;
	private final List<KeyHandler> keyHandlers = new CopyOnWriteArrayList<>();
	private boolean dispatching;
	private final List<Overlay> overlays = new CopyOnWriteArrayList<>();
	private final List<SelectionObserver> observers = new CopyOnWriteArrayList<>();
	private boolean readOnly;
	private double pickRange = SettingsManager.getRangeB();
	private double maxPoints = 1.0;

	public ApplicationState() {
	}

	public ApplicationState(JFrame frame) {
		this.frame = frame;
	}

	/** Makes the given state the current one and runs the actions waiting for it. */
	public static void setCurrent(ApplicationState settings) {
		List<Consumer<ApplicationState>> todo;
		synchronized (pending) {
			current = settings;
			todo = settings == null ? List.of() : new ArrayList<>(pending);
			if (settings != null) pending.clear();
		}
		todo.forEach(action -> action.accept(settings));
	}

	public static ApplicationState getInstance() {
		return current;
	}

	public static ApplicationState current() {
		return current;
	}

	public static ApplicationState getCurrent() {
		return current;
	}

	public static ApplicationState instance() {
		return current;
	}

	public static ApplicationState get() {
		return current;
	}

	public static Optional<ApplicationState> lookup() {
		return Optional.ofNullable(current);
	}

	/** The current state, which also keeps the key handlers and the dialogs. */
	public static ApplicationState registry() {
		return current;
	}

	public static ApplicationState dispatcher() {
		return current;
	}

	public static ApplicationState getKeyDispatcher() {
		return current;
	}

	public static ApplicationState getKeyHandlerRegistry() {
		return current;
	}

	public static ApplicationState getDialogTracker() {
		return current;
	}

	/** The value the current state gives, or the default when there is none. */
	public static <T> T get(Function<ApplicationState, T> getter, T defaultValue) {
		ApplicationState s = current;
		return s == null ? defaultValue : getter.apply(s);
	}

	/** Whether the current state passes the test; the default when there is none. */
	public static Boolean query(Predicate<ApplicationState> test, Boolean defaultValue) {
		ApplicationState s = current;
		return s == null ? defaultValue : test.test(s);
	}

	public static <T> T getValue(Function<ApplicationState, T> getter, T defaultValue) {
		return get(getter, defaultValue);
	}

	public static <T> T getSetting(Function<ApplicationState, T> getter, T defaultValue) {
		return get(getter, defaultValue);
	}

	public static boolean anyMatch(Predicate<ApplicationState> test) {
		ApplicationState s = current;
		return s != null && test.test(s);
	}

	/** Runs the action on the current state now, or once a state becomes current. */
	public static void register(Consumer<ApplicationState> action, PlainMessage caption) {
		synchronized (pending) {
			if (current == null) {
				pending.add(action);
				return;
			}
		}
		action.accept(current);
	}

	public static String getToken() {
		return token;
	}

	/** True while this state is the current one. */
	public boolean isActive() {
		return current == this;
	}

	public JFrame getFrame() {
		return frame;
	}

	public Window getWindow() {
		return frame;
	}

	public void setFrame(JFrame frame) {
		this.frame = frame;
	}

	/** Adds a handler offered each key event before the focused window, the last added first. */
	public void register(KeyHandler handler) {
		if (handler == null || keyHandlers.contains(handler)) return;
		keyHandlers.add(0, handler);
		if (!dispatching) {
			dispatching = true;
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this::dispatch);
		}
	}

	public void unregister(KeyHandler handler) {
		keyHandlers.remove(handler);
	}

	public void addListener(KeyHandler handler) {
		register(handler);
	}

	public void removeListener(KeyHandler handler) {
		unregister(handler);
	}

	private boolean dispatch(KeyEvent event) {
		for (KeyHandler h : keyHandlers) {
			if (h.handleKey(event)) return true;
		}
		return false;
	}

	public void addOverlay(Overlay overlay) {
		if (overlay != null && !overlays.contains(overlay)) overlays.add(overlay);
	}

	public void removeOverlay(Overlay overlay) {
		overlays.remove(overlay);
	}

	/** The overlay added last, or null. */
	public Overlay getOverlay() {
		return overlays.isEmpty() ? null : overlays.get(overlays.size() - 1);
	}

	public void addSelectionObserver(SelectionObserver observer) {
		if (observer != null && !observers.contains(observer)) observers.add(observer);
	}

	public void removeSelectionObserver(SelectionObserver observer) {
		observers.remove(observer);
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public double getPickRange() {
		return pickRange;
	}

	public double getMaxPoints() {
		return maxPoints;
	}

	/** Sets the share of the points drawn, from 0 to 1; repaints the frame when asked. */
	public void setMaxPoints(double maxPoints, boolean repaint) {
		this.maxPoints = Math.max(0, Math.min(1, maxPoints));
		if (repaint && frame != null) frame.repaint();
	}

	/** Announces an operation to the application; gives what its handler returns. */
	public Object fireEvent(EventType type, Object data) {
		return onEvent(type, data);
	}

	/** Handles an announced operation; the plain state handles none and gives null. */
	public Object onEvent(EventType type, Object data) {
		return null;
	}

	/** Repaints the main frame. */
	public void refresh() {
		if (frame != null) frame.repaint();
	}

	// the state the views and tools share

	/** The appearance of the capture tool: line thickness, font size and its two colours. */
	public int thickness = 2;
	public int fontSize = 12;
	public Color primaryColor = Color.RED;
	public Color secondaryColor = Color.WHITE;

	private final List<BaseViewPanel> panels = new CopyOnWriteArrayList<>();
	private final List<Selection> selections = new CopyOnWriteArrayList<>();
	private final List<WorkspaceBinding> bindings = new CopyOnWriteArrayList<>();
	private final PropertyMap properties = new PropertyMap();
	private final PropertyMap preferences = new PropertyMap();
	private final PropertyMap iconPaths = new PropertyMap();
	private DisplaySettings displaySettings = new DisplaySettings();
	private ConfigEvent activeEvent;
	private MessageHost listener;
	private MessageHost recorder;
	private CellPanel progressPanel;
	private Path lastDirectory;
	private float pointSize = 1f;
	private double firstLimit = 10, secondLimit = 10, firstStep = 0.1, secondStep = 0.1;
	private boolean shadowsEnabled, alternateIcons, enabled3d = true, foreignStationsShown, restricted,
			alwaysShowStations, wireframe, loaded, advanced, editingEnabled = true, openChildAllowed, enabled = true,
			optionOne, optionTwo;
	private LocalizedMessage status;
	private LocalizedMessage statusDetail;
	private int statusLevel;

	/** The current state, or a plain one when none is current. */
	public static ApplicationState defaults() {
		ApplicationState s = current;
		return s != null ? s : new ApplicationState();
	}

	/** The workspace open in the current window, or null. */
	public static Workspace getWorkspace() {
		return Workspace.getCurrent();
	}

	/** Announces that the item is removed from the application. */
	public void removeItem(ProjectItem item) {
		List<ProjectItem> items = new ArrayList<>();
		items.add(item);
		fireEvent(EventType.DELETE_ITEMS, items);
	}

	/** Writes the display options to the user's settings file. */
	public void save() {
		SettingsManager.saveToFile(this);
	}

	public JFrame getMainWindow() {
		return frame;
	}

	public String getProductName() {
		Package p = ApplicationState.class.getPackage();
		return p != null && p.getImplementationTitle() != null ? p.getImplementationTitle() : "";
	}

	public String getVersion() {
		Package p = ApplicationState.class.getPackage();
		return p != null && p.getImplementationVersion() != null ? p.getImplementationVersion() : "";
	}

	// views

	public void addPanel(BaseViewPanel panel) {
		if (panel != null && !panels.contains(panel)) panels.add(panel);
	}

	public void addMapCanvas(MapCanvas canvas) {
		addPanel(canvas);
	}

	/** The views of the given kind. */
	public List<BaseViewPanel> getPanels(PanelType type) {
		List<BaseViewPanel> list = new ArrayList<>();
		for (BaseViewPanel p : panels) {
			if (p.frameType() != null && p.frameType().name().equals(type.name())) list.add(p);
		}
		return list;
	}

	public void addSelection(Selection selection) {
		if (selection != null && !selections.contains(selection)) selections.add(selection);
	}

	/** The selection view added last, or null. */
	public Selection getSelection() {
		return selections.isEmpty() ? null : selections.get(selections.size() - 1);
	}

	public boolean hasSelection() {
		return !selections.isEmpty();
	}

	public void attachBinding(WorkspaceBinding binding) {
		if (binding != null && !bindings.contains(binding)) bindings.add(binding);
	}

	public void detachBinding(WorkspaceBinding binding) {
		bindings.remove(binding);
	}

	/** Tells the observers that something shown changed, and repaints. */
	public void notifyChange(Object source) {
		refresh();
	}

	// the active document

	public void setActiveEvent(ConfigEvent event) {
		this.activeEvent = event;
	}

	public ConfigEvent getActive() {
		return activeEvent;
	}

	public void select(ConfigEvent event) {
		setActiveEvent(event);
		refresh();
	}

	/** Announces an event with its context; gives what its handler returns. */
	public Object fire(EventType type, PropertyMap context) {
		return fireEvent(type, context);
	}

	// status

	public void setStatus(LocalizedMessage message, int level, LocalizedMessage detail) {
		this.status = message;
		this.statusLevel = level;
		this.statusDetail = detail;
	}

	/** Shows a message in the status of the window; the colours are those of its text and background. */
	public void showMessage(LocalizedMessage message, int level, LocalizedMessage detail, Color foreground, Color background) {
		setStatus(message, level, detail);
		refresh();
	}

	public LocalizedMessage getStatus() {
		return status;
	}

	// services

	public MessageHost getListener() {
		return listener;
	}

	public void setListener(MessageHost listener) {
		this.listener = listener;
	}

	/** The recorder of the progress of the background jobs. */
	public MessageHost getRecorder() {
		return recorder;
	}

	public CellPanel getProgressPanel() {
		return progressPanel;
	}

	public CellPanel getCellPanel() {
		return progressPanel;
	}

	/** The favourite annotations (overlays) of the item tool bar. */
	public OverlaySettings getOverlaySettings() {
		return new OverlaySettings();
	}

	public DisplaySettings getDisplaySettings() {
		return displaySettings;
	}

	public PropertyMap getProperties() {
		return properties;
	}

	public PropertyMap getSettings() {
		return properties;
	}

	public PropertyMap getPreferences() {
		return preferences;
	}

	public PropertyMap getIconPaths() {
		return iconPaths;
	}

	public Path getLastDirectory() {
		return lastDirectory;
	}

	// display options

	public float getPointSize() {
		return pointSize;
	}

	public void setPointSize(float size) {
		this.pointSize = size;
		refresh();
	}

	public void setFirstLimit(double v, boolean repaint) {
		firstLimit = v;
		if (repaint) refresh();
	}

	public void setSecondLimit(double v, boolean repaint) {
		secondLimit = v;
		if (repaint) refresh();
	}

	public void setFirstStep(double v, boolean repaint) {
		firstStep = v;
		if (repaint) refresh();
	}

	public void setSecondStep(double v, boolean repaint) {
		secondStep = v;
		if (repaint) refresh();
	}

	public boolean isShadowsEnabled() {
		return shadowsEnabled;
	}

	public boolean useAlternateIcons() {
		return alternateIcons;
	}

	public boolean is3dEnabled() {
		return enabled3d;
	}

	public boolean isForeignStationsShown() {
		return foreignStationsShown;
	}

	public void setForeignStationsShown(boolean shown, boolean repaint) {
		foreignStationsShown = shown;
		if (repaint) refresh();
	}

	public boolean isRestricted() {
		return restricted;
	}

	public boolean alwaysShowStations() {
		return alwaysShowStations;
	}

	public boolean isWireframe() {
		return wireframe;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public boolean isAdvanced() {
		return advanced;
	}

	public boolean isEditingEnabled() {
		return editingEnabled && !readOnly;
	}

	public boolean isEditable() {
		return isEditingEnabled();
	}

	public boolean isOpenChildAllowed() {
		return openChildAllowed;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setOptionOne(boolean on) {
		optionOne = on;
	}

	public void setOptionTwo(boolean on) {
		optionTwo = on;
	}

	/** The image under this name: its path set in the icon paths, else the resource of that name. */
	public java.net.URL getImage(String name) {
		Object path = iconPaths.get(name);
		return ResourceLoader.toUrl(path != null ? path.toString() : name);
	}

	private final List<java.sql.Connection> pendingConnections = new CopyOnWriteArrayList<>();

	/** Keeps a database connection whose changes are committed with the settings (commitConnections). */
	public void handleConnection(java.sql.Connection connection) {
		if (connection != null && !pendingConnections.contains(connection)) {
			pendingConnections.add(connection);
		}
	}

	/** Commits the kept connections; false when one of them fails. */
	public boolean commitConnections() {
		boolean ok = true;
		for (java.sql.Connection connection : pendingConnections) {
			try {
				connection.commit();
			} catch (java.sql.SQLException e) {
				ok = false;
			}
			pendingConnections.remove(connection);
		}
		return ok;
	}

	/** A message kept for the user: its title, its text and the details under it. */
	public static final class Message {
		public final LocalizedMessage title;
		public final LocalizedMessage text;
		public final String details;

		Message(LocalizedMessage title, LocalizedMessage text, String details) {
			this.title = title;
			this.text = text;
			this.details = details;
		}
	}

	private final List<Message> messages = new CopyOnWriteArrayList<>();

	/** Keeps the message for the user and shows its text in the status of the window. */
	public void addMessage(LocalizedMessage title, LocalizedMessage text, String details) {
		messages.add(new Message(title, text, details));
		setStatus(text, 0, title);
		refresh();
	}

	public List<Message> getMessages() {
		return messages;
	}

	/** The scale of the screen the main window shows on (1 when there is no window). */
	public double getDisplayScale() {
		return frame != null && frame.getGraphicsConfiguration() != null
				? frame.getGraphicsConfiguration().getDefaultTransform().getScaleX() : 1.0;
	}

	private final FilterModel events = new FilterModel();

	/** The listeners told when the layers of the views are added, changed or removed. */
	public FilterModel getEvents() {
		return events;
	}

	/** Announces that the items and the groups are removed from the application. */
	public void deleteAll(List<ProjectItem> items, List<ProjectDocument> groups) {
		if (items != null && !items.isEmpty()) fireEvent(EventType.DELETE_ITEMS, new ArrayList<>(items));
		removeDocuments(groups);
	}

	/** Announces that the groups of items are removed from the application. */
	public void removeDocuments(List<ProjectDocument> groups) {
		if (groups != null && !groups.isEmpty()) fireEvent(EventType.DELETE_ITEM_GROUP, new ArrayList<>(groups));
	}
	private final List<ViewListener> viewListeners = new CopyOnWriteArrayList<>();

	/** The state the view listeners register with: the current one. */
	public static ApplicationState getViewListeners() {
		return getInstance();
	}

	/** Adds a listener told of each change of the views. */
	public void register(ViewListener listener) {
		if (listener != null && !viewListeners.contains(listener)) viewListeners.add(listener);
	}

	private util.picking.IRvPointQualityFilter pointFilter = resource.RvDepthBuffer.DepthBufferPointQuality.pickableFilterPointQuality;

	/** The point quality filter that imports and picks apply: the pickable quality unless set otherwise. */
	public util.picking.IRvPointQualityFilter getPointFilter() {
		return pointFilter;
	}

	/**
	 * Takes the change of an item (its placement or state) made while the given element is active: both
	 * are shown again and the observers told, the source (null: none) passed on.
	 */
	public void applyItem(ProjectItem item, ConfigEvent active, Object source) {
		applyChange(item, active, source);
	}

	/** As {@link #applyItem}, for a document. */
	public void applyDocument(ProjectDocument document, ConfigEvent active, Object source) {
		applyChange(document, active, source);
	}

	private void applyChange(ConfigEvent changed, ConfigEvent active, Object source) {
		changed.refresh();
		if (active != null && active != changed) {
			active.refresh();
		}
		notifyChange(source);
	}

	private ItemManager itemManager;

	/** The manager of the shared items the user takes up. */
	public ItemManager getItemManager() {
		if (itemManager == null) {
			itemManager = new ItemManager(this);
		}
		return itemManager;
	}

	/** Readies the validation workflow of the shared items (that of the current app state, made on first use). */
	public void prepare() {
		app.appstate.RvAppState state = app.appstate.RvAppState.getCurrent();
		if (state != null) {
			state.getValidationWorflowManager();
		}
	}

	/** Opens the manager of the subscriptions, where the downloaded shared items are listed. */
	public void showDownloads() {
		app.appstate.RvAppState state = app.appstate.RvAppState.getCurrent();
		if (state != null) {
			state.controlSubscriptions();
		}
	}

	/** Lets a view's scene manager follow the changes of the items (those of the current app state). */
	public void addController(app.deitem.RvDEItemListener controller) {
		app.appstate.RvAppState state = app.appstate.RvAppState.getCurrent();
		if (state != null) {
			state.addDEItemListener(controller);
		}
	}

	/** The project whose system gives the units and coordinates shown: the current project. */
	public ProjectInfo2 getUnits() {
		return SessionContext.getCurrentProject();
	}

	/** The handle that moves or turns the element worked on (the transform panel's steps go through it). */
	private HandleBase handle = new HandleBase();

	public HandleBase getHandle() {
		return handle;
	}

	/** The controller of the item browser window (FlagUtils), set when the window opens. */
	private ParentView parentView;

	public void setParentView(ParentView parentView) {
		this.parentView = parentView;
	}

	/** The display options of the tables. */
	private final DisplayOptions tableSettings = new DisplayOptions();

	public DisplayOptions getTableSettings() {
		return this.tableSettings;
	}

	/** The fields the search panel of the item browser offers, unless the user chose others. */
	private String[] defaultItems = new String[0];

	public String[] getDefaultItems() {
		return this.defaultItems;
	}

	/** The layers of the views that follow the application's items. */
	private final List<ViewLayers> viewLayers = new CopyOnWriteArrayList<>();

	public void addLayers(ViewLayers layers) {
		if (layers != null && !viewLayers.contains(layers)) viewLayers.add(layers);
	}

	/** The painters drawing over the view panels. */
	private final List<Listener> painters = new CopyOnWriteArrayList<>();

	public void addOverlay(Listener painter) {
		if (painter != null && !painters.contains(painter)) painters.add(painter);
	}

	/** Shows the marker in the 3D view from the given station (a scan or a high-definition image). */
	public void applyItem(Report item, BaseItem station, Object source) {
		app.appstate.RvAppState state = app.appstate.RvAppState.getCurrent();
		if (state != null) {
			state.showElementInImposedPov(item, station, null);
		}
	}

	/** Deletes the marker for good (it lies in the recycle bin). */
	public void pin(Report item) {
		app.appstate.RvAppState state = app.appstate.RvAppState.getCurrent();
		if (state != null) {
			state.deleteItemSelection(item);
		}
	}

	/** Moves the marker to the recycle bin. */
	public void unpin(Report item) {
		app.appstate.RvAppState state = app.appstate.RvAppState.getCurrent();
		if (state != null) {
			state.moveItemToTrash(item);
		}
	}

	/** Lets a table view follow the changes of the items (those of the current app state, as {@link #addController}). */
	public void addView(app.deitem.RvDEItemListener view) {
		addController(view);
	}

	/** Before a file dialog opens: the application's key events are ignored meanwhile (those of the current app state). */
	public void prepareFileDialog() {
		app.appstate.RvAppState state = app.appstate.RvAppState.getCurrent();
		if (state instanceof main.MySurveyAppState) {
			((main.MySurveyAppState) state).ignoreApplicationKeyEvents();
		}
	}

	/** The annotation structure of the current app state (001 RvAppState.annotationStructure), null if none. */
	public app.annotation.RvAnnotationStructure getWorkspaceViewer() {
		app.appstate.RvAppState state = app.appstate.RvAppState.getCurrent();
		return state != null ? state.annotationStructure() : null;
	}

	/** The item tool bar of the current app state (001 MySurvey_Core's tool bars), null if none. */
	public components.toolbars.ItemToolBar getStore() {
		app.appstate.RvAppState state = app.appstate.RvAppState.getCurrent();
		return state instanceof main.MySurveyAppState ? ((main.MySurveyAppState) state).getCore().getToolBarsPanel().getTbItems() : null;
	}

	/** The main 3D view of the current app state (001 RvAppState.getMainPanel3D), null if none. */
	public view.threed.RvPanel3D getCurrentSelection() {
		app.appstate.RvAppState state = app.appstate.RvAppState.getCurrent();
		return state != null ? state.getMainPanel3D() : null;
	}

	/**
	 * Locates the elements in the view (as 001 RvAppState.locateElementsOn3DView): each is drawn in 3D and the
	 * camera frames their bounds, joined in the common system.
	 */
	public void applySelection(view.threed.RvPanel3D view, List<ConfigEvent> elements) {
		app.appstate.RvAppState state = app.appstate.RvAppState.getCurrent();
		if (state == null || elements == null || elements.isEmpty()) {
			return;
		}
		util.gen.RvBoundingBox inCommon = new util.gen.RvBoundingBox();
		for (ConfigEvent element : elements) {
			element.setProperty(ItemProperty.DRAWN_IN_3D, true, true);
			inCommon.add(element.getBounds().getTransformedBoundingBox(element.getProject().getMatDataToCommon(false)));
		}
		state.locateOn3DView(inCommon, 1.0d, null, view);
	}

	/**
	 * Shows the elements of the project in the point of view (as 001 RvAppState.showElementsInPov): those with
	 * valid bounds are drawn there and the best locator seeing them all is aimed at their center.
	 */
	public void applySelection(List<ConfigEvent> elements, Project2 project) {
		app.appstate.RvAppState state = app.appstate.RvAppState.getCurrent();
		if (state == null || elements == null || elements.isEmpty()) {
			return;
		}
		util.gen.RvBoundingBox inProject = new util.gen.RvBoundingBox();
		for (ConfigEvent element : elements) {
			if (!util.gen.RvBoundingBox.isValid(element.getBounds())) {
				continue;
			}
			element.setProperty(ItemProperty.DRAWN, true, true);
			inProject.add(element.getBounds());
		}
		state.showBoundingBoxInPov(inProject, project);
	}

	/**
	 * Shows one element in the point of view (as 001 RvAppState.showElementInPov): as {@link #applySelection(List,
	 * Project2)}, aimed at the point in sight when one is given (in the element's project). The flags are those
	 * of the 001 call; 002 elements have no locator of their own, so the best one is always searched.
	 */
	public void openFor(ConfigEvent element, tuples.Points.Point3d pointInSight, boolean allowUHDs, boolean findBestLocator) {
		app.appstate.RvAppState state = app.appstate.RvAppState.getCurrent();
		if (state == null || element == null) {
			return;
		}
		if (pointInSight == null) {
			applySelection(List.of(element), element.getProject());
			return;
		}
		element.setProperty(ItemProperty.DRAWN, true, true);
		util.gen.RvBoundingBox around = new util.gen.RvBoundingBox();
		around.add(pointInSight.x - 2.0d, pointInSight.y - 2.0d, pointInSight.z - 2.0d);
		around.add(pointInSight.x + 2.0d, pointInSight.y + 2.0d, pointInSight.z + 2.0d);
		state.showBoundingBoxInPov(around, element.getProject());
	}

	/**
	 * Locates one element in the view (as 001 RvAppState.locateItemOn3DView): it is drawn in 3D and the camera
	 * frames its bounds, or the point in sight when one is given (both in the element's project).
	 */
	public void applySelection(ConfigEvent element, view.gen.RvPanel view, tuples.Points.Point3d pointInSight) {
		app.appstate.RvAppState state = app.appstate.RvAppState.getCurrent();
		if (state == null || element == null || view == null) {
			return;
		}
		element.setProperty(ItemProperty.DRAWN_IN_3D, true, true);
		if (pointInSight != null) {
			state.locateOn3DView(pointInSight, element.getProject(), view);
		} else if (util.gen.RvBoundingBox.isValid(element.getBounds())) {
			state.locateOn3DView(element.getBounds(), 1.0d, element.getProject(), view);
		}
	}
}
