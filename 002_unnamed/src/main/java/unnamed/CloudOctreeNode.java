package unnamed;

import java.util.ArrayList;
import java.util.List;

import octree.RvOctreeNode;
import util.gen.RvBoundingBox;

/**
 * A node of a point cloud octree, with its box: the node of octree.RvOctreeNode.
 */
public abstract class CloudOctreeNode extends RvOctreeNode {

	protected CloudOctreeNode(SceneBox bounds) {
		super(bounds);
	}

	protected CloudOctreeNode(RvOctreeNode source) {
		super(source);
	}

	/** The box of the node. */
	public SceneBox getBounds() {
		RvBoundingBox b = getBoundingBox();
		return b == null || b instanceof SceneBox ? (SceneBox) b : new SceneBox(b);
	}

	/** The box of the node; a node that knows its data crops it to them when asked. */
	public SceneBox getBounds(boolean crop) {
		return getBounds();
	}

	@Override
	public RvBoundingBox getBoundingBox(boolean crop) {
		return getBounds(crop);
	}

	/** The weight of the node in depth and detail choices: its granularity (the size of its box). */
	public double getWeight() {
		return getNodeGranularity();
	}

	/** Switches of the node loops; set once, never empty. */
	private static final int[] FLAGS = new int[2];

	private CloudOctreeNode linked;
	private Tessellator owner;

	public static int[] getKeys() {
		return FLAGS;
	}

	public static int[] loadFlags() {
		return FLAGS;
	}

	/** The node this one is linked to (its counterpart in another tessellation), or null. */
	public CloudOctreeNode getLinked() {
		return this.linked;
	}

	public void link(CloudOctreeNode other) {
		this.linked = other;
	}

	/** The tessellation the node belongs to. */
	public Tessellator getOwner() {
		return this.owner;
	}

	public void setOwner(Tessellator owner) {
		this.owner = owner;
	}

	/** The items put in the node. */
	protected final List<Object> items = new ArrayList<>();

	/** An item was put in the node: the node holds it. */
	public void onItemAdded(ItemEvent event) {
		items.add(event.getItem());
	}

	/** The name the node is shown under: its global id. */
	public String getDisplayName() {
		return getNodeStringGlobalId();
	}

	/** The octree structure the node belongs to. */
	public Object getState() {
		return getStructure();
	}

	/** The size of the node: the longest side of its box. */
	public double getSize() {
		return getNodeSize();
	}

	/** The flag of the node (on or off in a tessellation). */
	private byte flag;

	public byte getFlag() {
		return this.flag;
	}

	public void setFlag(byte flag) {
		this.flag = flag;
	}

	/** Sets the state flag of the node (see {@link #setFlag}). */
	public void setState(byte state) {
		setFlag(state);
	}

	/** Recomputes the node's id from its place in the tree. */
	public void refresh() {
		computeNodeID();
	}

	/** The number of items put in the node. */
	public int getItemCount() {
		return items.size();
	}

	/** The name of the node: its display name. */
	public String getName() {
		return getDisplayName();
	}

	/** Hands each item of the node that is a scene element to the action. */
	public void forEachItem(java.util.function.Consumer<SceneElement> action) {
		for (Object item : new ArrayList<>(items)) {
			if (item instanceof SceneElement) {
				action.accept((SceneElement) item);
			}
		}
	}

	/** Walks the node and its descendants, parents first; the visitor tells whether to go on into the children of a node. */
	public void visitNodes(java.util.function.Predicate<CloudOctreeNode> visitor) {
		walkDescendants(node -> node instanceof CloudOctreeNode && visitor.test((CloudOctreeNode) node));
	}

	/** Hands the node and each of its descendants to the action. */
	public void visitNodes(java.util.function.Consumer<CloudOctreeNode> action) {
		visitNodes(node -> {
			action.accept(node);
			return true;
		});
	}

	public void forEachNode(java.util.function.Consumer<CloudOctreeNode> action) {
		visitNodes(action);
	}

	/** Sets the flag on the node and, as asked, on its ancestors and on its descendants. */
	public void propagateFlag(byte flag, boolean toParents, boolean toChildren) {
		setFlag(flag);
		if (toParents) {
			for (octree.RvOctreeNode p = getParent(); p instanceof CloudOctreeNode; p = p.getParent()) {
				((CloudOctreeNode) p).setFlag(flag);
			}
		}
		if (toChildren) {
			visitNodes(node -> { node.setFlag(flag); });
		}
	}

	/** The source that made the node (see {@link Tessellatable#createNode}). */
	protected Tessellatable source;

	/** Ties the node to the source that made it. */
	public void attachTo(Tessellatable source) {
		this.source = source;
	}

	/** Whether the node is shown: its flag is on. */
	public boolean isVisible() {
		return getFlag() != 0;
	}

	/** Empties the node and its descendants of their items. */
	public void reset() {
		visitNodes(node -> { node.items.clear(); });
	}

	/**
	 * The picks of the items of the node and its descendants down to the depth: each item that is a
	 * tree node passing the query, in the nodes whose box the projection can hit when boxes are tested.
	 * They are added to the list given (a new one when null).
	 */
	public List<PickResult> search(ViewProjection projection, List<PickResult> into, java.util.function.Predicate<ItemNode> query,
			tuples.Matrices.Mat4d modelView, boolean bbTest, int maxDepth) {
		List<PickResult> found = into == null ? new ArrayList<>() : into;
		visitNodes(node -> {
			if (node.getDepth() > maxDepth || bbTest && !projection.canHit(node.getBounds(true), maxDepth)) {
				return false;
			}
			for (Object item : new ArrayList<>(node.items)) {
				if (item instanceof ItemNode && item instanceof CloudPoint && (query == null || query.test((ItemNode) item))) {
					found.add(new PickResult((CloudPoint) item));
				}
			}
			return true;
		});
		return found;
	}

	/** The source that made the node, null before one is attached. */
	public Tessellatable getSource() {
		return source;
	}

	public void setSource(Tessellatable source) {
		attachTo(source);
	}

	/** The key of the node in its tree: its global id. */
	public long getKey() {
		return getNodeIntegerGlobalId();
	}

	/** The box of the node as built, whatever the data in it. */
	public SceneBox computeBounds() {
		return getBounds();
	}

	/** The centre of the box of the node. */
	public tuples.Points.Point3d getPosition() {
		return getBoundingBoxCenter3d();
	}

	/** The centre of the box of the node. */
	public tuples.Points.Point3d getCentroid() {
		return getBoundingBoxCenter3d();
	}

	/** Places the node as the given child of its parent. */
	public void setIndex(byte index) {
		setNodeLocalId(index);
	}

	/** Recomputes the ids of the node from its place in the tree. */
	public void resetState() {
		computeNodeID();
	}

	/** Calls the action on each child of the node. */
	public void forEachChild(java.util.function.Consumer<CloudOctreeNode> action) {
		forAllChildren(child -> action.accept((CloudOctreeNode) child));
	}

	/** Walks the nodes in the order given, at the depths of the range; the action says whether to go on below a node. */
	public void traverse(TraversalOrder order, java.util.function.Predicate<CloudOctreeNode> action, IntRange range, boolean skipSelf) {
		walkDescendants(WalkingMethod.valueOf(order.name()), node -> action.test((CloudOctreeNode) node), new util.gen.IntRange(range.getMin(), range.getMax()), skipSelf);
	}

	/** Adds to the set the nodes the ray crosses that pass the filter (all when null). */
	public void collectIntersecting(tuples.Points.Point3d origin, tuples.Vectors.Vector3d direction, java.util.function.Predicate<CloudOctreeNode> filter, java.util.Set<CloudOctreeNode> found) {
		java.util.Set<RvOctreeNode> nodes = new java.util.HashSet<>();
		getRayCastNodes(origin, direction, filter == null ? null : node -> filter.test((CloudOctreeNode) node), nodes);
		nodes.forEach(node -> found.add((CloudOctreeNode) node));
	}

	public String getDescription() {
		return getMyDescription();
	}
}
