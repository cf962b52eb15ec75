package unnamed;

import java.util.ArrayList;
import java.util.List;

import octree.RvOctreeNode;
import util.gen.RvBoundingBox;

/**
 * A node of a point cloud octree, with its box: the node of octree.RvOctreeNode.
 */
public abstract class Container2 extends RvOctreeNode {

	protected Container2(Bounds2 bounds) {
		super(bounds);
	}

	protected Container2(RvOctreeNode source) {
		super(source);
	}

	/** The box of the node. */
	public Bounds2 getBounds() {
		RvBoundingBox b = getBoundingBox();
		return b == null || b instanceof Bounds2 ? (Bounds2) b : new Bounds2(b);
	}

	/** The box of the node; a node that knows its data crops it to them when asked. */
	public Bounds2 getBounds(boolean crop) {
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

	private Container2 linked;
	private Tessellator owner;

	public static int[] getKeys() {
		return FLAGS;
	}

	public static int[] loadFlags() {
		return FLAGS;
	}

	/** The node this one is linked to (its counterpart in another tessellation), or null. */
	public Container2 getLinked() {
		return this.linked;
	}

	public void link(Container2 other) {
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
	public void visitNodes(java.util.function.Predicate<Container2> visitor) {
		walkDescendants(node -> node instanceof Container2 && visitor.test((Container2) node));
	}

	/** Hands the node and each of its descendants to the action. */
	public void visitNodes(java.util.function.Consumer<Container2> action) {
		visitNodes(node -> {
			action.accept(node);
			return true;
		});
	}

	public void forEachNode(java.util.function.Consumer<Container2> action) {
		visitNodes(action);
	}

	/** Sets the flag on the node and, as asked, on its ancestors and on its descendants. */
	public void propagateFlag(byte flag, boolean toParents, boolean toChildren) {
		setFlag(flag);
		if (toParents) {
			for (octree.RvOctreeNode p = getParent(); p instanceof Container2; p = p.getParent()) {
				((Container2) p).setFlag(flag);
			}
		}
		if (toChildren) {
			visitNodes(node -> { node.setFlag(flag); });
		}
	}
}
