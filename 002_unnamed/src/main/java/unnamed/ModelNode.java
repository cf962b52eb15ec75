package unnamed;

import java.util.function.Function;

/**
 * A node of the octree of a ModelSource: an octree node that knows the source it belongs to and its state flags.
 */
public class ModelNode extends CloudOctreeNode {

	private ModelSource owner;
	private byte flags;

	public ModelNode(SceneBox bounds) {
		super(bounds);
	}

	/** The factory a ModelSource makes its nodes with when given none: a plain node over the box. */
	public static Function<SceneBox, ModelNode> defaultFactory() {
		return ModelNode::new;
	}

	/** The source the node belongs to (its owner as a node tessellated is {@link #getOwner()}). */
	public ModelSource getSource() {
		return owner;
	}

	public void setSource(ModelSource owner) {
		this.owner = owner;
	}

	/** Hangs the node under the given node; null makes it a root. */
	public void setTarget(CloudOctreeNode target) {
		setParent(target);
	}

	public byte getFlags() {
		return flags;
	}

	public void setFlags(byte flags) {
		this.flags = flags;
	}

	/** Recomputes the node's id from its place in the tree. */
	public void refresh() {
		computeNodeID();
	}
}
