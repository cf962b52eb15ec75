package unnamed;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.function.Consumer;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The controller of a check-box tree of found files and items (the tree model of its nodes, the items with
 * their counts by kind, the display options and the state of the running search). Its observers (the
 * progress panel, the tree it made) hear each change of the search.
 */
public class NodeModel extends Observable {

	static final Log logger = Log.getLogger();

	final ProjectTreeModel treeModel = new ProjectTreeModel(this);
	/** The items found; the tree model counts the active ones when its nodes change. */
	final List<ProjectItem> items = new ArrayList<>();
	int activeCount;

	/** Items found by kind (0 … 6), and those found a second time. */
	private final long[] counts = new long[7];
	private long secondaryCount;

	private DisplayOptions settings = new DisplayOptions();
	private boolean active = true;
	private boolean editable = true;

	private ProgressStatus status;
	private double progress;
	private String message;
	private final long startMillis = System.currentTimeMillis();

	/** Adds an item found, of the kind (0 … 6); a second find of the same item counts apart. */
	public void addItem(ProjectItem item, int kind) {
		if (this.items.contains(item)) {
			this.secondaryCount++;
			return;
		}
		this.items.add(item);
		this.counts[kind]++;
	}

	/** Whether one of the items found refers to the file (see {@link ProjectItem#addFiles}). */
	public boolean contains(File file) {
		Map<Path, Path> files = new HashMap<>();
		for (ProjectItem item : this.items) {
			item.addFiles(files, null, null, null, false);
		}
		return files.containsKey(file.toPath().toAbsolutePath().normalize());
	}

	public long getCount(int kind) {
		return this.counts[kind];
	}

	public long getSecondaryCount() {
		return this.secondaryCount;
	}

	/** A tree over the model; a click on a node's check box toggles it, and the selected node goes to the consumer. */
	public JTree createTree(Consumer<TimedElement> onSelect) {
		JTree tree = new JTree(this.treeModel);
		tree.setRootVisible(false);
		ExpandPolicy policy = new ExpandPolicy();
		tree.addTreeWillExpandListener(new TreeExpandVetoListener(this, tree, policy));
		tree.addMouseListener(new TreeNodeClickListener(this, tree, policy));
		addObserver(new TreeExpandObserver(this, tree));
		tree.addTreeSelectionListener(e -> {
			TreePath path = e.getNewLeadSelectionPath();
			Object node = path == null ? null : path.getLastPathComponent();
			onSelect.accept(node instanceof TimedElement ? (TimedElement) node : null);
		});
		return tree;
	}

	public DisplayOptions getSettings() {
		return this.settings;
	}

	/** Takes on the display options and shows the nodes again by them. */
	public void applySettings(DisplayOptions settings) {
		this.settings = settings;
		this.treeModel.reload();
		changed();
	}

	public boolean isActive() {
		return this.active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isEditable() {
		return this.editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	// the running search

	/** Sets the state of the search and tells the observers. */
	public void setProgress(ProgressStatus status, double progress, String message) {
		this.status = status;
		this.progress = progress;
		this.message = message;
		changed();
	}

	public ProgressStatus getStatus() {
		return this.status;
	}

	public double getProgress() {
		return this.progress;
	}

	public String getMessage() {
		return this.message;
	}

	public long getElapsedMillis() {
		return System.currentTimeMillis() - this.startMillis;
	}

	private void changed() {
		setChanged();
		notifyObservers();
	}

	/** The number of active items found, as the tree model last counted them. */
	public long getCount() {
		return this.activeCount;
	}

	/** Shows the node of the tree again after its check state or count changed. */
	public void refreshNode(TimedElement node) {
		if (node instanceof TreeNode) {
			this.treeModel.nodeChanged((TreeNode) node);
		}
	}
}
