package unnamed;

import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * The running application as its windows see it: the main frame, the open dialogs, the view panels, and the
 * key handlers and bindings that see key presses before the focused window (the last added first).
 * The last context created is the current one.
 */
public class AppContext extends ApplicationState {

	private static AppContext current;

	private final JFrame frame;
	private final List<Object> registered = new CopyOnWriteArrayList<>();
	private final List<BaseViewPanel> viewPanels = new CopyOnWriteArrayList<>();
	private final List<KeyHandler> keyHandlers = new CopyOnWriteArrayList<>();
	private final List<WorkspaceBinding> bindings = new CopyOnWriteArrayList<>();
	private final List<Object> listeners = new CopyOnWriteArrayList<>();
	private WindowController controller;
	private final KeyEventDispatcher dispatcher = this::dispatch;

	public AppContext(JFrame frame) {
		super(frame);
		this.frame = frame;
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispatcher);
		current = this;
		ApplicationState.setCurrent(this);
	}

	public static AppContext getInstance() {
		return current;
	}

	public static AppContext current() {
		return current;
	}

	public static AppContext getCurrent() {
		return current;
	}

	public JFrame getFrame() {
		return frame;
	}

	public JFrame getMainWindow() {
		return frame;
	}

	public JFrame getMainFrame() {
		return frame;
	}

	public WindowController getContext() {
		return controller;
	}

	public WindowController getProjectContext() {
		return controller;
	}

	public AppPaths getPaths() {
		return AppPaths.getInstance();
	}

	/** The folder where the windows keep their settings files: the user's data folder of the application. */
	public Path getStorage() {
		AppPaths paths = getPaths();
		return paths != null ? paths.getDataDirectory() : Paths.get(System.getProperty("user.home"));
	}

	/** {@code path} as shown to the user: relative to the storage folder when inside it. */
	public String toDisplayPath(Path path) {
		if (path == null) {
			return "";
		}
		Path root = getStorage().toAbsolutePath().normalize();
		Path p = path.toAbsolutePath().normalize();
		return p.startsWith(root) ? root.relativize(p).toString() : p.toString();
	}

	/** Records an open dialog or window of the application. */
	public void register(Object window) {
		if (window != null && !registered.contains(window)) {
			registered.add(window);
		}
	}

	public void unregister(Object window) {
		registered.remove(window);
	}

	public void remove(Object window) {
		unregister(window);
	}

	public void addDialog(Object dialog) {
		register(dialog);
	}

	public void removeDialog(Object dialog) {
		unregister(dialog);
	}

	public void addListener(Object listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(Object listener) {
		listeners.remove(listener);
	}

	/** Told when a window opens a file browser over the application; the context keeps nothing for it. */
	public void onBrowse() {
	}

	/** Shows a report over {@code owner}: the summary, then the details under it. */
	public void showReport(Component owner, LocalizedMessage title, LocalizedMessage summary, String details) {
		String text = String.valueOf(summary);
		if (details != null && !details.isEmpty()) {
			text = text + System.lineSeparator() + details;
		}
		JOptionPane.showMessageDialog(owner, text, String.valueOf(title), JOptionPane.INFORMATION_MESSAGE);
	}

	/** Repaints the view panels and the registered windows. */
	public void refresh() {
		for (BaseViewPanel panel : viewPanels) {
			panel.repaint();
		}
		for (Object o : registered) {
			if (o instanceof Component) {
				((Component) o).repaint();
			}
		}
	}

	public void addKeyHandler(KeyHandler handler) {
		keyHandlers.add(handler);
	}

	public void removeKeyHandler(KeyHandler handler) {
		keyHandlers.remove(handler);
	}

	public void addBinding(WorkspaceBinding binding) {
		bindings.add(binding);
	}

	public void removeBinding(WorkspaceBinding binding) {
		bindings.remove(binding);
	}

	public void bindViewer(BaseViewPanel viewer) {
		if (viewer != null && !viewPanels.contains(viewer)) {
			viewPanels.add(viewer);
		}
	}

	public List<BaseViewPanel> getViewPanels() {
		return new ArrayList<>(viewPanels);
	}

	/** Takes in the view panel of the visitable, as {@link #bindViewer} does. */
	public void visit(Visitable visitable) {
		bindViewer(visitable.getSource());
	}

	/** Shows {@code view}: it is bound to this context, made visible and given the focus. */
	public void showView(BaseViewPanel view) {
		bindViewer(view);
		view.setVisible(true);
		view.requestFocusInWindow();
	}

	public List<BaseViewPanel> getPanels() {
		return getViewPanels();
	}

	public List<BaseViewPanel> getViews() {
		return getViewPanels();
	}

	/** The bound view panels of the given kind. */
	public List<BaseViewPanel> getViews(ViewType type) {
		List<BaseViewPanel> views = new ArrayList<>();
		for (BaseViewPanel view : viewPanels) {
			if (view.getViewType() == type) {
				views.add(view);
			}
		}
		return views;
	}

	/** Gives a key event to the handlers, then to the bindings on key presses; true when one took it. */
	private boolean dispatch(KeyEvent event) {
		List<KeyHandler> handlers = new ArrayList<>(keyHandlers);
		for (int i = handlers.size() - 1; i >= 0; i--) {
			if (handlers.get(i).handleKey(event)) {
				return true;
			}
		}
		if (event.getID() == KeyEvent.KEY_PRESSED) {
			List<WorkspaceBinding> active = new ArrayList<>(bindings);
			for (int i = active.size() - 1; i >= 0; i--) {
				if (active.get(i).keyPressed(event)) {
					return true;
				}
			}
		}
		return false;
	}

	// Settings of the view tools, shared by the windows; setting one with notify repaints the views.

	private int brushSize = 1;
	private int count = 1;
	private int rate = 1;
	private int enabledFlag;
	private float offset;
	private double length;
	private double storedValue;
	private final PropertyMap properties = new PropertyMap();

	private void changed(boolean notify) {
		if (notify) {
			refresh();
		}
	}

	public int getBrushSize() {
		return brushSize;
	}

	public void setBrushSize(int brushSize, boolean notify) {
		this.brushSize = brushSize;
		changed(notify);
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count, boolean notify) {
		this.count = count;
		changed(notify);
	}

	public int getRate() {
		return rate;
	}

	public void setRate(int rate, boolean notify) {
		this.rate = rate;
		changed(notify);
	}

	/** Whether the tool option is on (flag 1). */
	public boolean isEnabledFlag() {
		return enabledFlag != 0;
	}

	public void setEnabledFlag(int flag, boolean notify) {
		this.enabledFlag = flag;
		changed(notify);
	}

	/** The offset, as a fraction (0.25 for 25 %). */
	public float getOffset() {
		return offset;
	}

	public void setOffset(float offset, boolean notify) {
		this.offset = offset;
		changed(notify);
	}

	public double getLength() {
		return length;
	}

	public void setLength(int length, boolean notify) {
		this.length = length;
		changed(notify);
	}

	/** The length the presets are matched against: the current one. */
	public double getPresetLength() {
		return length;
	}

	public void setStoredValue(double value, boolean notify) {
		this.storedValue = value;
		changed(notify);
	}

	/** Further named values of the tools. */
	public PropertyMap getProperties() {
		return properties;
	}

	/** Stops listening to keys and forgets the windows, viewers, handlers and bindings. */
	public void close() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispatcher);
		registered.clear();
		viewPanels.clear();
		keyHandlers.clear();
		bindings.clear();
		listeners.clear();
		if (current == this) {
			current = null;
		}
	}

	private ProjectRef projectRef;

	/** The reference of the open project (its root and share handler), set when it is opened; null before. */
	public ProjectRef getProjectRef() {
		return projectRef;
	}

	public ProjectRef projectRef() {
		return projectRef;
	}

	private Controller controller2;

	/** Takes the timeline controller of the main window, made over this context. */
	public void attachController(Controller controller) {
		this.controller2 = controller;
	}

	/** The timeline controller attached to this context; null before. */
	public Controller getController() {
		return controller2;
	}

	private boolean quickMode;
	private boolean editor;

	/** Whether the quick display mode is on (the tool bar's switch shows it). */
	public boolean isSwitchActive() {
		return quickMode;
	}

	/** Switches the quick display mode on or off and repaints the views. */
	public void reloadState() {
		quickMode = !quickMode;
		refresh();
	}

	/** Whether the application runs as the editor; the creator feature then always hides the quick switch. */
	public boolean isLicensed() {
		return editor;
	}

	/** The detail level the current quality settings allow for the scene. */
	public DetailLevel getDetailLevel() {
		return QualitySettings.fromSystem().getDetailLevel();
	}

	/** Whether the 3D view may be shown: the licence has the 3D view feature. */
	public boolean getMode() {
		return Feature2.view3D.isEnabled();
	}

	/** The document panel of this context when it is a workspace, else that of the current workspace. */
	public HtmlDocumentPanel getActiveDocumentPanel() {
		Workspace workspace = this instanceof Workspace ? (Workspace) this : Workspace.current();
		return workspace != null ? workspace.getDocumentPanel() : null;
	}
	// Sizes of the 2D display, set from the display settings; setting one with notify repaints the views.

	private double scale = 1.0;
	private double baseScale = 1.0;
	private double margin;
	private double gap;

	public double getScale() {
		return scale;
	}

	public void setScale(double scale, boolean notify) {
		this.scale = scale;
		changed(notify);
	}

	public void setBaseScale(double baseScale, boolean notify) {
		this.baseScale = baseScale;
		changed(notify);
	}

	public double getMargin() {
		return margin;
	}

	public void setMargin(double margin, boolean notify) {
		this.margin = margin;
		changed(notify);
	}

	public void setGap(double gap, boolean notify) {
		this.gap = gap;
		changed(notify);
	}

	public void setOffset(double offset, boolean notify) {
		setOffset((float) offset, notify);
	}

	/** The shadow quality the current quality settings allow. */
	public QualityLevel getQualityLevel() {
		return QualitySettings.fromSystem().getShadowLevel();
	}

	/** The host of the message and progress entries of the application. */
	public MessageHost getPanelRegistry() {
		return HoverPopupHost.getInstance();
	}

	private final ItemActionHandler actionHandler = new ItemActionHandler();

	/** Carries out what the user chose for the offered items. */
	public ItemActionHandler getActionHandler() {
		return actionHandler;
	}

	/** Makes the item the selection of the application (the one its tools act on). */
	public void apply(ConfigEvent item) {
		SessionContext.getInstance().setSelection(item);
	}

	/** The project whose data the application serves: the current one. */
	public Project2 getDataServer() {
		return SessionContext.getProject();
	}

	/** The host of the hover notifications, where the progress of long tasks is shown. */
	public HoverPopupHost getPopupHost() {
		return HoverPopupHost.getInstance();
	}

	/**
	 * The event telling a table opened in a window of the application that it is shown: from this context,
	 * carrying its named values (the resources it may draw on; 001 passes the configuration manager).
	 */
	public DataEvent getOpenedItem() {
		Map<String, Object> data = new java.util.HashMap<>();
		getProperties().forEach((key, value) -> data.put(String.valueOf(key), value));
		return new DataEvent(this, data);
	}

	// The library of 3D models (001 RvAppState.loadModelStructure, modelStructure, modelBrowser): its layers are
	// told to the listeners of getEvents(), the file tree shows them.

	private Layer modelRoot;
	private FileTreeModel modelTable;
	private FileTree modelTree;

	/** Loads the library of 3D models from the folder: a layer per sub-folder and per file, under a root layer. */
	public void setPath(Path folder) {
		this.modelRoot = folder != null ? loadLayer(folder, null) : null;
		this.modelTable = null;
		if (this.modelTree != null) {
			this.modelTree.bindModel(getTableModel());
		}
	}

	private Layer loadLayer(Path path, Layer parent) {
		Layer layer = new Layer(getEvents());
		layer.setName(path.getFileName() != null ? path.getFileName().toString() : path.toString());
		if (parent != null) {
			parent.addChild(layer);
		}
		layer.initialize(layer.getName2(), path.toString(), false);
		if (java.nio.file.Files.isDirectory(path)) {
			try (java.util.stream.Stream<Path> children = java.nio.file.Files.list(path)) {
				children.sorted().forEach(child -> loadLayer(child, layer));
			} catch (java.io.IOException e) {
				Log.logger.debug(Log.describe(e));
			}
		}
		return layer;
	}

	/** The rows of the library of 3D models: its layers, in tree order. */
	public FileTreeModel getTableModel() {
		if (this.modelTable == null) {
			this.modelTable = new FileTreeModel(this.modelRoot != null ? this.modelRoot.export(true) : new ExportedTreeNode(), getColumns());
		}
		return this.modelTable;
	}

	/** The tree of the library of 3D models (001 modelBrowser), made on first use. */
	public FileTree getFileTree() {
		if (this.modelTree == null) {
			this.modelTree = new FileTree(this, getTableModel(), null, 0);
		}
		return this.modelTree;
	}

	/** The columns of the library the search looks in (001 getModelBrowserFilterConditions): those of the file tree. */
	public String[] getColumns() {
		return FileTree.names;
	}

	/** The mover of the shared folder's watch (the collaborative system of the current app state), null without one. */
	public StorageMigrator getMigrator() {
		app.appstate.RvAppState state = app.appstate.RvAppState.getCurrent();
		return state != null ? new StorageMigrator(state.getCollaborativeSystemManager()) : null;
	}

	private SourceTable sourceTable;

	/** The table of the shared sources: wraps the subscriptions manager of the running app state. */
	public SourceTable getSourceTable() {
		if (sourceTable == null) {
			app.appstate.RvAppState state = app.appstate.RvAppState.getCurrent();
			if (state != null) sourceTable = new SourceTable(state.getSubscriptionMan());
		}
		return sourceTable;
	}
}
