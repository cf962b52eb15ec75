package unnamed;

import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.function.Function;

import io.gen.RvIOHelper;
import octree.RvPointCloudOctree;

/**
 * The octree of a point cloud stored in files: its root node (nodes made by the factory given at
 * creation), the store and project it belongs to, how its files are split, and the reading of a
 * node's bytes.
 */
public class MapFile {
	/** Display bits: the points, the bounding boxes of the nodes. */
	public static final int POINTS_FLAG = 1;
	public static final int BOX_FLAG = 2;
	/** Cell count along an axis of a node, unless set otherwise. */
	public static final int DEFAULT_TILE_SIZE = 200;

	private final Function<SceneBox, ? extends TileNode> nodeFactory;
	private TileNode root;
	protected CheckboxTree store;
	protected IndexFormat indexFormat = IndexFormat.UNDEFINED;
	protected int tileSize = DEFAULT_TILE_SIZE;
	/** Applied to each point shown. */
	protected Function<CloudPoint, CloudPoint> transform = Function.identity();

	protected MapFile(Function<SceneBox, ? extends TileNode> nodeFactory) {
		this.nodeFactory = nodeFactory;
	}

	/** True if the folder holds the index file of an octree. */
	public static boolean isMapFile(Path folder) {
		return RvPointCloudOctree.isOctreeFolder(folder);
	}

	/** A new node over the bounds. */
	public TileNode load(SceneBox bounds) {
		return nodeFactory.apply(bounds);
	}

	/** Starts the tree with a root node over the bounds. */
	public void build(SceneBox bounds) {
		root = load(bounds);
	}

	public TileNode getRoot() {
		return root;
	}

	public SceneBox getBounds(boolean accumulated) {
		return root == null ? null : root.getBounds(accumulated);
	}

	/** The size of a node at the depth: the root's size halved at each level below it; infinite without a root. */
	public double scaledLength(int depth) {
		return root == null ? Double.POSITIVE_INFINITY : root.getSize() / Math.pow(2, depth - root.getDepth());
	}

	public CheckboxTree getStore() {
		return store;
	}

	public Project2 getProject() {
		return store == null ? null : store.getRoot();
	}

	public IndexFormat getIndexFormat() {
		return indexFormat;
	}

	public int getTileSize() {
		return tileSize;
	}

	public Function<CloudPoint, CloudPoint> getTransform() {
		return transform;
	}

	/** The bytes of a node: length bytes from the position in the file, null if they can't be read. */
	public byte[] read(Path file, int length, long position) {
		return RvIOHelper.binaryFile2byteBuffer(file.toString(), position, length, false);
	}

	/** The depth down to which the nodes are stored together in the top files. */
	protected int baseSize;
	/** The colour of each point shown, none to keep the points' own. */
	protected Function<CloudPoint, Integer> colorFunction;
	protected ParseOptions fileType;
	/** The unit sizes the points can be shown at, and the one in use. */
	protected double[] scales = { 1.0 };
	protected int scaleIndex;

	/** Points along an axis of a node: its grid size. */
	public int getPointLimit() {
		return tileSize;
	}

	public int getBaseSize() {
		return baseSize;
	}

	public Function<CloudPoint, Integer> getColorFunction() {
		return colorFunction;
	}

	/** The format the node files are written in. */
	public ParseOptions getFileType() {
		return fileType;
	}

	public double getScale(int index) {
		return scales[index];
	}

	public int getScaleIndex() {
		return scaleIndex;
	}

	/** The default view of the points of the map (the clipping rules applied to them), made when first asked for. */
	private PointCache cache;

	public PointCache getCache() {
		if (cache == null) {
			cache = new PointCache(this, null, false, "");
		}
		return cache;
	}

	/** The number of points in the nodes of the tree. */
	public long getPointCount() {
		return root == null ? 0L : root.sumCachedSize();
	}

	/** Lets go of the data of the nodes: nothing more is read from the files. */
	public void dispose() {
		if (root != null) {
			root.traverseRefresh();
		}
	}

	/** The project the points are placed in: what queries of the map are made against. */
	public Project2 getDataSource() {
		return getProject();
	}

	/** Gives the consumer the points of the store that the query selects (see CheckboxTree.treeFetchWeighted); none without a store. */
	public void forEachItem(Consumer<CloudPoint> consumer, QueryBuilder query, boolean sortByEntryChange,
			boolean preferOnScreen, EmbeddedPanel panel, double weight, int splatCount, boolean homogeneous) {
		if (store != null) {
			store.treeFetchWeighted(consumer, query, sortByEntryChange, preferOnScreen, panel, weight, splatCount, homogeneous);
		}
	}

	/**
	 * The codecs of the levels 0 to maxDepth of an octree whose points have the given records, each holding the
	 * records for its level (see RecordList(int, RecordList)); none for a negative depth. A codec type without a
	 * constructor taking the records (the legacy one) has a fixed layout and is made without them.
	 */
	public static ChunkSizer[] createFormats(RecordList records, int maxDepth, Class<? extends ChunkSizer> codecType) {
		ChunkSizer[] codecs = new ChunkSizer[Math.max(0, maxDepth + 1)];
		for (int i = 0; i < codecs.length; i++) {
			try {
				codecs[i] = codecType.getConstructor(RecordList.class).newInstance(new RecordList(i, records));
			} catch (NoSuchMethodException e) {
				codecs[i] = newCodec(codecType);
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException(e);
			}
		}
		return codecs;
	}

	private static ChunkSizer newCodec(Class<? extends ChunkSizer> codecType) {
		try {
			return codecType.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Sets the colour each point is shown in, none to keep the points' own. */
	public void setColorizer(Function<CloudPoint, Integer> colorizer) {
		this.colorFunction = colorizer;
	}
}
