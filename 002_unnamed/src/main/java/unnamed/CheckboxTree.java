package unnamed;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import rv3D.NotNull;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

/**
 * A store whose items sit in a tree of nodes that can be checked on and off; queries walk the checked nodes.
 */
public class CheckboxTree extends AbstractStore {

	private final Project2 project;
	/** The folder of the octree. */
	private final Path file;
	private final String title;
	private final String kind;
	/** True: the store takes no imports. */
	private final boolean readOnly;
	private final MapFile map = new MapFile(TileNode.factory());
	private Consumer<Float> progressListener;
	private volatile boolean loaded;

	public CheckboxTree(Project2 project, Path file, String title, String kind, boolean readOnly) {
		this.project = project;
		this.file = file;
		this.title = title;
		this.kind = kind;
		this.readOnly = readOnly;
		map.store = this;
	}

	public MapFile getMapFile() {
		return map;
	}

	/** The store, loaded first when it is not yet. */
	public AbstractStore open() {
		if (!isLoaded())
			rebuild();
		return this;
	}

	/** The entries of the level: its map. */
	public EntryList<MapFile> getEntryList() {
		EntryList<MapFile> list = new EntryList<>();
		list.add(map);
		return list;
	}

	/** The nodes of the tree whose entries are checked (a node without an entry counts as checked), at depth rootDepth or deeper, not going into nodes smaller than minSize. */
	private List<TileNode> checkedNodes(int rootDepth, double minSize) {
		List<TileNode> nodes = new ArrayList<>();
		if (map.getRoot() == null)
			return nodes;
		map.getRoot().visitNodes((Predicate<CloudOctreeNode>) node -> {
			CheckableNode entry = getEntry(String.valueOf(node.getKey()));
			if (entry != null && !entry.isChecked())
				return false;
			if (node instanceof TileNode && node.getDepth() >= rootDepth)
				nodes.add((TileNode) node);
			return node.getSize() >= minSize;
		});
		return nodes;
	}

	private Stream<CloudPoint> streamChecked(int rootDepth, double minSize) {
		return checkedNodes(rootDepth, minSize).stream().flatMap(node -> node.streamItems(1, true)).map(map.getTransform());
	}

	/** Items inside any included constraint (all of them for an intersection) and outside every excluded one; null without constraints. */
	private static Predicate<CloudPoint> regionFilter(List<Constraint> include, List<Constraint> exclude, RegionOperation operation) {
		Predicate<CloudPoint> result = null;
		if (include != null)
			for (Constraint c : include) {
				Predicate<CloudPoint> p = c.buildPredicate();
				if (p != null)
					result = result == null ? p : operation == RegionOperation.INTERSECTION ? result.and(p) : result.or(p);
			}
		if (exclude != null)
			for (Constraint c : exclude) {
				Predicate<CloudPoint> p = c.buildPredicate();
				if (p != null)
					result = result == null ? p.negate() : result.and(p.negate());
			}
		return result;
	}

	/** The items of the checked nodes that the query lets through, mapped as it asks. */
	private List<CloudPoint> select(QueryBuilder query, int rootDepth, double minSize) {
		Predicate<CloudPoint> selection = regionFilter(query.getItems(), query.getExtraItems(), RegionOperation.UNION);
		Stream<CloudPoint> items = streamChecked(rootDepth, minSize);
		if (selection != null)
			items = items.filter(selection);
		if (query.getFilter() != null)
			items = items.filter(query.getFilter());
		Function<? super CloudPoint, CloudPoint> mapper = query.getMapper();
		if (mapper != null)
			items = items.map(mapper);
		return items.collect(Collectors.toList());
	}

	/** As query, from the checked nodes of depth fromDepth to toDepth (both included) only. */
	public List<CloudPoint> query(@NotNull QueryBuilder query, int fromDepth, int toDepth) {
		Predicate<CloudPoint> selection = regionFilter(query.getItems(), query.getExtraItems(), RegionOperation.UNION);
		Stream<CloudPoint> items = checkedNodes(fromDepth, 0).stream().filter(node -> node.getDepth() <= toDepth)
				.flatMap(node -> node.streamItems(1, true)).map(map.getTransform());
		if (selection != null)
			items = items.filter(selection);
		if (query.getFilter() != null)
			items = items.filter(query.getFilter());
		Function<? super CloudPoint, CloudPoint> mapper = query.getMapper();
		if (mapper != null)
			items = items.map(mapper);
		return items.collect(Collectors.toList());
	}

	public void treeFetchWeighted(@NotNull Consumer<CloudPoint> operator, @NotNull QueryBuilder query,
			boolean sortByEntryChange, boolean preferOnScreen, EmbeddedPanel panel, double weight, int splatCount,
			boolean homogeneous) {
		List<CloudPoint> items = treeQueryByRadius(query, weight, splatCount);
		if (items != null)
			items.forEach(operator);
	}

	public void treeFetch(@NotNull Consumer<CloudPoint> operator, @NotNull QueryBuilder query,
			boolean sortByEntryChange, boolean preferOnScreen, EmbeddedPanel panel, int skip,
			boolean setThisOneParentsNull) {
		List<CloudPoint> items = treeQueryList(query, skip);
		if (items != null)
			items.forEach(operator);
	}

	public List<CloudPoint> treeQueryList(@NotNull QueryBuilder query, int rootDepth) {
		return select(query, rootDepth, 0);
	}

	/** As treeQueryList, not going into nodes smaller than lim. */
	public List<CloudPoint> treeQueryByRadius(@NotNull QueryBuilder query, double lim, int rootLim) {
		return select(query, rootLim, lim);
	}

	/** Rebuilds the store in the background once its checks changed; the future completes when it is rebuilt. */
	public CompletableFuture<Void> refresh() {
		return CompletableFuture.runAsync(this::rebuild);
	}

	/**
	 * Imports the points of a file into the tree, keeping those the rules and the quality filter let through.
	 * @return the numbers of the import by name (points read, their bounds), or null when nothing was imported
	 */
	public PropertyMap importData(List<app.filter.FilterRule> rules, boolean replace, int level, Path file,
			Task task, ProjectInfo2 project, util.picking.IRvPointQualityFilter quality, ParseOptions options) {
		if (readOnly)
			return null;
		// not written yet: converting the file into the octree folder (PointCloudLoader.convert) and counting its points
		return null;
	}

	/** Makes the root node if there is none yet and keeps an entry for each node of the tree, checks kept. */
	@Override
	public void rebuild() {
		if (map.getRoot() == null)
			map.build(new SceneBox());
		List<CloudOctreeNode> nodes = new ArrayList<>();
		map.getRoot().visitNodes((Consumer<CloudOctreeNode>) nodes::add);
		for (CloudOctreeNode node : nodes) {
			String key = String.valueOf(node.getKey());
			if (!entries.containsKey(key)) {
				CheckableNode entry = new CheckableNode(entries.size(), node.getName());
				entry.setChecked(true);
				entries.put(key, entry);
			}
		}
		loaded = true;
		if (progressListener != null)
			progressListener.accept(1f);
	}

	/** Sets the listener told the progress of loading, and loads the store if it is not yet. */
	@Override
	public boolean setProgressListener(Consumer<Float> p) {
		this.progressListener = p;
		if (!isLoaded())
			rebuild();
		return true;
	}

	@Override
	public String getLabel() {
		return title;
	}

	@Override
	public boolean isLoaded() {
		return loaded;
	}

	@Override
	@Deprecated
	public MapFile getNodeLegacy() {
		return map;
	}

	@Override
	public List<CloudPoint> query(@NotNull QueryBuilder query) {
		return select(query, 0, 0);
	}

	@Override
	public CloudPoint createItem(Point3d origin, Vector3d ray, double zMin, double zMax, float maxTilt, int mode,
			BaseItem baseItem, boolean mode2, List<Constraint> include, RegionOperation operation,
			List<Constraint> exclude, Predicate<CloudPoint> levelFilter, Predicate<CloudPoint> preserve) {
		Predicate<CloudPoint> selection = regionFilter(include, exclude, operation);
		RecordSource source = (channels, full) -> streamChecked(0, 0);
		return source.pickNearest(origin, ray, zMin, zMax, maxTilt, mode == 2, levelFilter, selection);
	}

	@Override
	public Project2 getRoot() {
		return project;
	}

	@Override
	public Stream<Setting> streamItems() {
		return Stream.empty();
	}

	@Override
	public String getLabel2() {
		return title;
	}

	@Override
	public Object findOne(String key, String... args) {
		return null;
	}

	@Override
	public Collection<MenuItem> findAll(PointerContext context) {
		return null;
	}

	@Override
	public boolean isSupported() {
		return file != null && MapFile.isMapFile(file);
	}

	@Override
	public boolean isVisible() {
		return true;
	}

	@Override
	public CompletableFuture<Boolean> isReady() {
		return CompletableFuture.completedFuture(isLoaded());
	}

	@Override
	public String getKind() {
		return kind;
	}

	@Override
	public long size() {
		return checkedNodes(0, 0).stream().mapToLong(TileNode::getRecordCount).sum();
	}

	@Override
	public Iterator<CloudPoint> iterateEvery(int n) {
		int step = Math.max(1, n);
		long[] index = { 0 };
		return streamChecked(0, 0).filter(item -> index[0]++ % step == 0).iterator();
	}
}
