package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.SwingWorker;

/**
 * The context the parts of the layout tool share: the project, the selected layout and tree node, the
 * current pattern and event, the view frame, the work and output folders and the slots in use, with
 * the tool's worker, progress dialog, settings and log. The context last made is the current one; the
 * static accessors read its state.
 */
public class Context {

	private static Context current;

	/** The tool's settings, kept in the file at getPath(). */
	public static class Settings extends PropertyMap {
		private static final long serialVersionUID = 1L;
		private String path;
		private boolean primaryEnabled = true;
		private boolean secondaryEnabled = true;

		public String getPath() {
			return this.path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public boolean isPrimaryEnabled() {
			return this.primaryEnabled;
		}

		public boolean isSecondaryEnabled() {
			return this.secondaryEnabled;
		}

		public void setEnabled(boolean primary, boolean secondary) {
			this.primaryEnabled = primary;
			this.secondaryEnabled = secondary;
		}
	}

	/** The messages of a run, each with its level. */
	public static class Journal {
		private final List<String> lines = new ArrayList<>();

		public synchronized void add(Object level, String message) {
			this.lines.add(level + ": " + message);
		}

		public synchronized List<String> getLines() {
			return new ArrayList<>(this.lines);
		}
	}

	SwingWorker<?, ?> worker;
	ProgressDialog progressDialog;
	final long startTime = System.currentTimeMillis();
	final Settings settings = new Settings();
	final Journal log = new Journal();
	ModelView modelView;
	volatile boolean focused;

	private ProjectInfo2 projectInfo;
	private TrackNode node;
	private PatternDetector pattern;
	private ModelEvent event;
	private AxisFrame view = new AxisFrame();
	private boolean snapEnabled = true;
	private final Set<Slot> slots = EnumSet.noneOf(Slot.class);
	private Path workDir;
	private Path outputDir;

	public Context(ProjectInfo2 projectInfo) {
		this.projectInfo = projectInfo;
		current = this;
	}

	public static Context current() {
		return current;
	}

	public static Context getInstance() {
		return current;
	}

	/** Whether the tool's window has the focus (see WindowFocusTracker). */
	public static boolean isActive() {
		return current != null && current.focused;
	}

	/** Shows the current state again in the tool's view. */
	public static void refresh() {
		if (current != null && current.modelView != null) {
			current.modelView.repaint();
		}
	}

	public AxisFrame getView() {
		return this.view;
	}

	public void setView(AxisFrame view) {
		this.view = view;
	}

	/** The main project (001 FerraillageModule.getProject), whether or not a context is made. */
	public static ProjectInfo2 getProjectInfo() {
		return app.project.RvProjectManager.getCurrent().getMainProject() instanceof ProjectInfo2 p ? p : null;
	}

	public static Settings getSettings() {
		return current.settings;
	}

	public static PageLayout2 getLayout() {
		return getSelectedLayout();
	}

	/** The layout holding the selected node, from it up to the pattern; null when none does (001 getSelectedElemNappeWhenRelevant). */
	public static PageLayout2 getSelectedLayout() {
		for (TrackNode n = current.node; n != null && !(n.getContent() instanceof PatternDetector); n = n.getParent()) {
			if (n.getContent() instanceof PageLayout2 layout) {
				return layout;
			}
		}
		return null;
	}

	public static PageLayout2 getCurrentLayout() {
		return getSelectedLayout();
	}

	public static PageLayout2 getPageLayout() {
		return getSelectedLayout();
	}

	/** The model the overlays show: the content of the selected node (001 getSelectedElement). */
	public static BaseCompliance getModel() {
		return current.node != null && current.node.getContent() instanceof BaseCompliance model ? model : null;
	}

	/** The mode of the layout: its orientation (0 or 1). */
	public static int modeOf(PageLayout2 layout) {
		return layout.getOrientation();
	}

	public static int getDirection(PageLayout2 layout) {
		return layout.getOrientation();
	}

	public static TrackNode getCurrentNode() {
		return current.node;
	}

	public static TrackNode getSelectedNode() {
		return current.node;
	}

	public static void select(TrackNode node) {
		current.node = node;
	}

	/** The root of the tree holding the selected node. */
	public static TrackNode currentTree() {
		TrackNode n = current.node;
		while (n != null && n.getParent() != null) {
			n = n.getParent();
		}
		return n;
	}

	public static TrackNode getCurrentTree() {
		return currentTree();
	}

	/** The node, from the selected one up, that shows the surface; null when none does. */
	public static TrackNode treeFor(ContourSurface source) {
		for (TrackNode n = current.node; n != null; n = n.getParent()) {
			if (n.getContent() == (Object) source) {
				return n;
			}
		}
		return null;
	}

	public static PatternDetector getCurrentPattern() {
		return current.pattern;
	}

	public static ModelEvent getCurrentEvent() {
		return current.event;
	}

	public static boolean isSnapEnabled() {
		return current.snapEnabled;
	}

	public static void setSnapEnabled(boolean enabled) {
		current.snapEnabled = enabled;
	}

	/** Whether the slot (axis) is in use. */
	public static boolean lookup(Slot slot) {
		return current.slots.contains(slot);
	}

	public static void setSlot(Slot slot, boolean used) {
		if (used) {
			current.slots.add(slot);
		} else {
			current.slots.remove(slot);
		}
	}

	/** Makes a new temporary work folder, the one made before being removed; null when none can be made. */
	public static Path createWorkDir() {
		cleanup();
		try {
			current.workDir = Files.createTempDirectory("layout");
		} catch (IOException e) {
			Log.Logger2.error(e.getMessage(), e);
		}
		return current.workDir;
	}

	public static Path getWorkDir() {
		return current.workDir;
	}

	/** Removes the work folder and all it holds. */
	public static void cleanup() {
		Path dir = current.workDir;
		current.workDir = null;
		if (dir == null || !Files.exists(dir)) {
			return;
		}
		try (Stream<Path> paths = Files.walk(dir)) {
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (IOException e) {
			Log.Logger2.warn(e.getMessage());
		}
	}

	public static Path getOutputDir() {
		return current.outputDir;
	}

	public static Path getOutputPath() {
		return current.outputDir;
	}

	/** The side (0 or 1) the layout is of the current pattern; -1 when it is neither. */
	public static int indexOf(PageLayout2 side) {
		PatternDetector pattern = current.pattern;
		if (pattern != null) {
			for (int i = 0; i < 2; i++) {
				if (pattern.getSide(i) == side) {
					return i;
				}
			}
		}
		return -1;
	}
}
