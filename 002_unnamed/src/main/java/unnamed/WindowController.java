package unnamed;

import java.awt.GraphicsEnvironment;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.ActionMap;

import bibliothek.gui.DockFrontend;

/**
 * The controller of one application window as its panels and dialogs see it: the window context, the
 * settings, the named values of the view state and of the session (saved to and read from streams), remote
 * requests and the shutdown. The application has stopped once a controller was shut down.
 */
public class WindowController {

	private static volatile boolean stopped;

	private final AppContext context;
	private final ApplicationState settings;
	private final Properties state = new Properties();
	private final Properties session = new Properties();
	private DockFrontend frontend;
	private Predicate<Map<String, String>> requestHandler;
	private boolean active;
	private boolean loading;
	private javax.swing.JSplitPane splitPane;

	public WindowController(AppContext context, ApplicationState settings) {
		this.context = context;
		this.settings = settings;
	}

	public static boolean isStopped() {
		return stopped;
	}

	/** Whether a user can be asked: false without a screen. */
	public static boolean isInteractive() {
		return !GraphicsEnvironment.isHeadless() && !stopped;
	}

	public AppContext getContext() {
		return context;
	}

	public AppContext getAppContext() {
		return context;
	}

	public AppContext getModel() {
		return context;
	}

	public AppContext getProject() {
		return context;
	}

	/** The docking front end that shows and hides the window's dockables. */
	public DockFrontend getFrontend() {
		return frontend;
	}

	/** The split pane between the side panel and the views of the window. */
	public javax.swing.JSplitPane getSplitPane() {
		return splitPane;
	}

	public ApplicationState getSettings() {
		return settings;
	}

	public ApplicationState getApplication() {
		return settings;
	}

	/** Whether the 3D view of this window is shown. */
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/** A new frame of this window, named after the application. */
	public ManagedFrame createFrame() {
		return new ManagedFrame(this, settings != null && settings.getFrame() != null ? settings.getFrame().getTitle() : "");
	}

	/** Carries out a request from another instance of the program; false when none can take it. */
	public boolean handle(Map<String, String> params) {
		return requestHandler != null && !stopped && requestHandler.test(params);
	}

	// View state and session, as named values

	public Properties getState() {
		return state;
	}

	public Properties getSession() {
		return session;
	}

	public void writeState(DataOutputStream out) throws IOException {
		state.store(out, null);
		out.flush();
	}

	/** Reads the view state written by {@link #writeState}; {@code defaults} (may be null) fill what is missing. */
	public void readState(InputStream in, Properties defaults) throws IOException {
		state.clear();
		if (defaults != null) {
			state.putAll(defaults);
		}
		state.load(in);
	}

	public void writeSession(OutputStream out) throws IOException {
		session.store(out, null);
		out.flush();
	}

	/** Reads a session written by {@link #writeSession}; the session stays loading until {@link #finishLoading}. */
	public void readSession(InputStream in, Properties defaults, int version) throws IOException {
		loading = true;
		session.clear();
		if (defaults != null) {
			session.putAll(defaults);
		}
		session.load(in);
	}

	public boolean isLoading() {
		return loading;
	}

	public void finishLoading() {
		loading = false;
	}

	/** Stops the application: the window context stops listening and the frame goes. */
	public void shutdown() {
		stopped = true;
		if (context != null) {
			context.close();
		}
		if (settings != null && settings.getFrame() != null) {
			settings.getFrame().dispose();
		}
	}

	// Tool bar: commands, scene dockables, side panel

	private final ActionMap commands = new ActionMap();
	private final List<SceneDockable> dockables = new CopyOnWriteArrayList<>();
	private Consumer<Boolean> dockToggle;

	/** The window's commands by key, which its tool bar buttons run. */
	public ActionMap getCommands() {
		return commands;
	}

	/** The scene dockables of the window (its 3D views), the main one first. */
	public List<SceneDockable> getDockables() {
		return dockables;
	}

	public SceneDockable getDockable(int index) {
		return dockables.get(index);
	}

	public void addDockable(SceneDockable dockable) {
		dockables.add(dockable);
	}

	/** The docking front end whose shown dockables the tool bar follows. */
	public DockFrontend getActiveDockable() {
		return frontend;
	}

	/** Tells the dock toggle of the tool bar whether the main scene dockable is shown in {@code frontend}. */
	public void setActiveDockable(DockFrontend frontend) {
		if (dockToggle == null || frontend == null || dockables.isEmpty()) {
			return;
		}
		dockToggle.accept(frontend.isShown(dockables.get(0)));
	}

	/** Shows or hides the display settings of the window ({@link #isActive}) and repaints the views. */
	public void refresh() {
		active = !active;
		if (context != null) {
			context.refresh();
		}
	}

	/** The application state that holds the quick mode and the edition. */
	public AppContext getManager() {
		return context;
	}

	/** Keeps in the view state whether the side panel is expanded. */
	public void setPreference(boolean expanded) {
		state.setProperty("sidePanelExpanded", Boolean.toString(expanded));
	}

	/** The workspace of this context, else the current one. */
	public Workspace getWorkspace() {
		return context instanceof Workspace ? (Workspace) context : Workspace.current();
	}

	/** The main window of the application. */
	public javax.swing.JFrame getMainWindow() {
		return context != null ? context.getMainWindow() : settings != null ? settings.getFrame() : null;
	}

	/** Keeps in the view state whether the views show the overlay mode, and repaints them. */
	public void setOverlayMode(boolean overlayMode) {
		state.setProperty("overlayMode", Boolean.toString(overlayMode));
		if (context != null) {
			context.refresh();
		}
	}

	/** Keeps in the view state whether the overlay is shown, and repaints the views. */
	public void setOverlayVisible(boolean visible) {
		state.setProperty("overlayVisible", Boolean.toString(visible));
		if (context != null) {
			context.refresh();
		}
	}

	private AnchoredPopup popup;
	private java.awt.Component anchor;

	/** The popup shown next to the anchor component; null while none is shown. */
	public AnchoredPopup getPopup() {
		return popup;
	}

	/** The component the popup is placed next to. */
	public java.awt.Component getAnchor() {
		return anchor;
	}

	/** The application's folders and settings. */
	public AppDirectories getDirectories() {
		return AppDirectories.getInstance();
	}

	/** The size of the toolbar icons (16, 32 or 48), at first the configured one. */
	private int layoutFlags = util.config.RvConfiguration.get_USERICONSIZE();

	public int getLayoutFlags() {
		return layoutFlags;
	}

	public void setLayoutFlags(int iconSize) {
		layoutFlags = iconSize;
	}

	/** The running 001 core (that of the current app state), null without one. */
	private static main.MySurvey_Core core() {
		app.appstate.RvAppState state = app.appstate.RvAppState.getCurrent();
		return state instanceof main.MySurveyAppState ? ((main.MySurveyAppState) state).getCore() : null;
	}

	/** Rebuilds the icon buttons of the 3D view (after a change of icon size). */
	public void reset() {
		main.MySurvey_Core core = core();
		if (core != null) {
			core.createToolBarIconButton3DView();
		}
	}

	/** Rebuilds the toolbars. */
	public void refreshDataDir() {
		main.MySurvey_Core core = core();
		if (core != null) {
			core.createToolbars();
		}
	}

	/** Applies the licence's features to the rebuilt interface again. */
	public void rebuildUi() {
		main.MySurvey_Core core = core();
		if (core != null) {
			core.applyLicenseFeatures();
		}
	}

	/** The user configuration of the application, as a whole read from and written to streams. */
	public AppDirectories getDocument() {
		return AppDirectories.getInstance();
	}

	// Item creation: kept by the 001 application state, which 002 does not model

	/** The item of the class last chosen for creation, null before any. */
	public app.deitem.RvDEItem getSelectedItem() {
		return app.appstate.RvAppState.getCurrent().itemCreateModeClass();
	}

	/** Whether an item is being created. */
	public boolean isBusy() {
		return app.appstate.RvAppState.getCurrent().createMode();
	}

	/** Starts creating an item of the class with the given parameters; false when it cannot start. */
	public boolean applyCreateMode(int classId, String params) {
		return app.appstate.RvAppState.getCurrent().tryStartItemManualCreation(classId, params);
	}

	/** The component that has the focus. */
	public java.awt.Component getCurrentState() {
		return app.appstate.RvAppState.getCurrent().activeComponent();
	}

	/** The panic key: aborts the creation and selects the selected item again. */
	public void applyState(Object source) {
		app.appstate.RvAppState.getCurrent().processPanicKey(source);
	}
}
