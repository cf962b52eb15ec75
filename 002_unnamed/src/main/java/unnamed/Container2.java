package unnamed;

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
}
