/*
 * Octree node type used by RvModel3DOctree, which builds its nodes through getFactory. The node
 * can hold its own bounding box, which getBoundingBox returns instead of the regular one when the
 * caller asks for it and the box is valid.
 */
package algo.octree;

import java.util.function.Function;

import octree.IRvOctreeComponent;
import octree.RvOctreeNode;

import util.gen.RvBoundingBox;
import util.logging.Rvlog;

@Deprecated
public class RvModel3DOctreeNode extends RvOctreeNode {

	protected RvBoundingBox m_nodeEigenBoundingBox;

	private RvModel3DOctree getTree() {
		return (RvModel3DOctree) getStructure();
	}

	/**
	 * When the stored box is requested but invalid, or not requested at all, the base class's box
	 * is returned.
	 */
	@Override public RvBoundingBox getBoundingBox(boolean bPreferEigenWhenAvailable) {
		if (bPreferEigenWhenAvailable  &&  RvBoundingBox.isValid(m_nodeEigenBoundingBox)) {
			return m_nodeEigenBoundingBox;
		}

		return super.getBoundingBox();
	}

	public RvModel3DOctreeNode(RvBoundingBox bb) {
		super(bb);
	}

	@Override public void addModel(IRvOctreeComponent comp) {
		super.addModel(comp);

		int size = componentSet.size();
	}

	private void logTooBig() {
		Rvlog.logger.error(getNodePathString() + " Model3D octree node => Nb of models in node is huge : " + componentSet.size() + ", BB = " + getBoundingBox());
	}

	/**
	 * Each call of the returned function builds a new node from the given bounding box.
	 */
	public static Function<RvBoundingBox, RvOctreeNode> getFactory() {
		return RvModel3DOctreeNode::new;
	}
}
