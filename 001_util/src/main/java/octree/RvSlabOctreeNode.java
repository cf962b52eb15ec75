/*
 * Octree node for slab data that can report a bounding box taken from eigen-vectors instead of the
 * base one. getFactory exposes the protected constructor as a function for the tree to use.
 */
package octree;

import algo.segmentation.RvSlabArea;

import java.util.function.Function;

import util.gen.RvBoundingBox;

public class RvSlabOctreeNode extends RvOctreeNode {
    
	
	public static final byte[] BYTES_EMPTY = new byte[0];
	public static final float[] FLOATS_EMPTY = new float[0];

	/**
	 * Boundingbox of node contents, provided by Eigen-vectors.
	 */
	protected RvBoundingBox m_nodeEigenBoundingBox;

	

	@Override
	public RvBoundingBox getBoundingBox(boolean bPreferEigenWhenAvailable) {
		// The eigen box is used only when asked for and valid; otherwise the base box is returned.
		if (bPreferEigenWhenAvailable && RvBoundingBox.isValid(m_nodeEigenBoundingBox)) {
			return m_nodeEigenBoundingBox;
		}
		return super.getBoundingBox();
	}
	private RvSlabArea m_slabArea;
	public RvSlabArea getSlabArea() {
		return m_slabArea;
	}


	protected RvSlabOctreeNode(RvBoundingBox bb) {
		super(bb);
	}

	/**
	 * Constructs a copy of the given node.
	 * 
	 * @param nodeSource
	 */
	public RvSlabOctreeNode(RvSlabOctreeNode nodeSource) {
		super(nodeSource);
	}

	public static Function<RvBoundingBox, RvSlabOctreeNode> getFactory() {
		return RvSlabOctreeNode::new;
	}

}
