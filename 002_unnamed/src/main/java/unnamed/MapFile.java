package unnamed;

import java.nio.file.Path;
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

	private final Function<Bounds2, ? extends TileNode> nodeFactory;
	private TileNode root;
	protected CheckboxTree store;
	protected IndexFormat indexFormat = IndexFormat.UNDEFINED;
	protected int tileSize = DEFAULT_TILE_SIZE;
	/** Applied to each point shown. */
	protected Function<DataPoint, DataPoint> transform = Function.identity();

	protected MapFile(Function<Bounds2, ? extends TileNode> nodeFactory) {
		this.nodeFactory = nodeFactory;
	}

	/** True if the folder holds the index file of an octree. */
	public static boolean isMapFile(Path folder) {
		return RvPointCloudOctree.isOctreeFolder(folder);
	}

	/** A new node over the bounds. */
	public TileNode load(Bounds2 bounds) {
		return nodeFactory.apply(bounds);
	}

	/** Starts the tree with a root node over the bounds. */
	public void build(Bounds2 bounds) {
		root = load(bounds);
	}

	public TileNode getRoot() {
		return root;
	}

	public Bounds2 getBounds(boolean accumulated) {
		return root == null ? null : root.getBounds(accumulated);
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

	public Function<DataPoint, DataPoint> getTransform() {
		return transform;
	}

	/** The bytes of a node: length bytes from the position in the file, null if they can't be read. */
	public byte[] read(Path file, int length, long position) {
		return RvIOHelper.binaryFile2byteBuffer(file.toString(), position, length, false);
	}
}
