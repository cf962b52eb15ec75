package unnamed;

import java.util.List;
import java.util.Observer;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JFrame;

/**
 * The application's open workspace (one per main window): the application context of its window,
 * with the project and the shared services handed out to the views; it passes actions and events
 * on to its listeners. The last workspace opened or activated is the current one.
 */
public class Workspace extends AppContext {

	private static final List<Workspace> open = new CopyOnWriteArrayList<>();
	private static Workspace current;

	public static String iconName;
	public static boolean verbose;
	public static boolean scanAvailable;
	public static boolean uhdAvailable;
	public static boolean multiWindow;

	private final ProjectInfo2 project;
	private final List<WorkspaceListener> listeners = new CopyOnWriteArrayList<>();
	private final List<Listener> painters = new CopyOnWriteArrayList<>();
	private final List<NodeListener> nodeListeners = new CopyOnWriteArrayList<>();
	private final List<SelectionObserver> selectionObservers = new CopyOnWriteArrayList<>();
	private final List<Observer> observers = new CopyOnWriteArrayList<>();
	private PropertyMap settings = new PropertyMap();
	private CursorRegistry cursorRegistry;
	private MenuItemFactory itemFactory;
	private HtmlDocumentPanel documentPanel;
	private DataSet root;
	private String currentPath;
	private boolean liveUpdate = true;
	private final MessageBus messageBus = new MessageBus();

	public Workspace(JFrame frame, ProjectInfo2 project) {
		super(frame);
		this.project = project;
		open.add(this);
		current = this;
	}

	public static Workspace current() {
		return current;
	}

	/** The bus the workspace's messages are posted on, for the panels that show them. */
	public MessageBus getMessageBus() {
		return messageBus;
	}

	public static Workspace getCurrent() {
		return current;
	}

	public static Workspace instance() {
		return current;
	}

	public static Workspace getInstance() {
		return current;
	}

	public static Optional<Workspace> optionalInstance() {
		return Optional.ofNullable(current);
	}

	/** Makes this workspace the current one (its window was activated). */
	public void activate() {
		current = this;
	}

	/** Closes this workspace; the last one opened before becomes current. */
	@Override
	public void close() {
		super.close();
		open.remove(this);
		if (current == this) {
			current = open.isEmpty() ? null : open.get(open.size() - 1);
		}
	}

	public static void forEach(Consumer<Workspace> action) {
		open.forEach(action);
	}

	/** The value the current workspace gives, or the default when none is open. */
	public static <T> T query(Function<Workspace, T> getter, T defaultValue) {
		return current == null ? defaultValue : getter.apply(current);
	}

	public JFrame getMainFrame() {
		return getFrame();
	}

	public ProjectInfo2 getProject() {
		return project;
	}

	public PropertyMap getSettings() {
		return settings;
	}

	public void setSettings(PropertyMap settings) {
		this.settings = settings;
	}

	public CursorRegistry getCursorRegistry() {
		return cursorRegistry;
	}

	public MenuItemFactory getItemFactory() {
		return itemFactory;
	}

	public HtmlDocumentPanel getDocumentPanel() {
		return documentPanel;
	}

	public DataSet getRoot() {
		return root;
	}

	public void setRoot(DataSet root) {
		this.root = root;
	}

	public boolean isLiveUpdate() {
		return liveUpdate;
	}

	public String getCurrentPath() {
		return currentPath;
	}

	/** Opens the path in this workspace; brings its window to the front when asked to. */
	public void openPath(String path, boolean activate) {
		this.currentPath = path;
		if (activate) {
			activate();
			if (getFrame() != null) {
				getFrame().toFront();
			}
		}
	}

	public void addListener(WorkspaceListener l) {
		listeners.add(l);
	}

	public void removeListener(WorkspaceListener l) {
		listeners.remove(l);
	}

	/** Adds a painter drawn over the views of this workspace. */
	public void addListener(Listener l) {
		painters.add(l);
	}

	public void removeListener(Listener l) {
		painters.remove(l);
	}

	public List<NodeListener> getListeners() {
		return nodeListeners;
	}

	/** Adds an observer told of every action or event dispatched in the workspace (the action as argument). */
	public void addObserver(Observer observer) {
		observers.add(observer);
	}

	public void deleteObserver(Observer observer) {
		observers.remove(observer);
	}

	public void addSelectionObserver(SelectionObserver observer) {
		selectionObservers.add(observer);
	}

	public void removeSelectionObserver(SelectionObserver observer) {
		selectionObservers.remove(observer);
	}

	/** Repaints every view panel of this workspace and its window. */
	public void repaintViews() {
		for (BaseViewPanel view : getViewPanels()) {
			view.repaint();
		}
		if (getFrame() != null) {
			getFrame().repaint();
		}
	}

	public Object fireEvent(EventType type, Object data) {
		dispatch(type, data);
		return null;
	}

	/** Tells every listener of the action or event. */
	public void dispatch(Object action, Object data) {
		for (WorkspaceListener l : listeners) {
			l.handle(action, data);
		}
		for (Observer o : observers) {
			o.update(null, action);
		}
	}

	/**
	 * Asks the listeners to carry out the action: the first answer given is returned; with no
	 * answer the action is allowed (TRUE).
	 */
	public Object request(Object action, Object data) {
		for (WorkspaceListener l : listeners) {
			Object answer = l.handle(action, data);
			if (answer != null) {
				return answer;
			}
		}
		return Boolean.TRUE;
	}

	/** A view panel switched from one locator to another: the views show the new one. */
	public void locatorChanged(Object panel, BaseItem previous, BaseItem locator) {
		repaintViews();
	}

	/** The top view of this workspace, null while it has none. */
	public TopViewPanel getTopView() {
		for (BaseViewPanel view : getViewPanels()) {
			if (view instanceof TopViewPanel) {
				return (TopViewPanel) view;
			}
		}
		return null;
	}
}
