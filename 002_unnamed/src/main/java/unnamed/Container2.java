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
}
