package octree;

import java.util.function.Function;

import util.gen.RvBoundingBox;

/**
 * Builds plain octree nodes for RvMeshOctree; the octree creates its nodes through getFactory().
 */
@Deprecated
public class RvMeshOctreeNode extends RvOctreeNode
{

	///////////////////////////////////////////////////////////////////////////
	//
	//          Default initialization and creation methods
	//
	///////////////////////////////////////////////////////////////////////////

	public RvMeshOctreeNode(RvBoundingBox bb)
	{
		super(bb);
	}


	/**
	 * Return the bounding box of this node.
	 *
	 * @param bPreferEigenWhenAvailable ignored
	 */
	@Override
	public RvBoundingBox getBoundingBox(boolean bPreferEigenWhenAvailable) {
		// The argument is ignored, so both overloads return the same box.
		return super.getBoundingBox();
	}

	/**
	 * The factory is captured once by RvMeshOctree when it is built.
	 */
	public static Function<RvBoundingBox, RvOctreeNode> getFactory() {
		return (boundingBox) -> new RvMeshOctreeNode(boundingBox);
	}
}
