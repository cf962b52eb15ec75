package octree;

import algo.segmentation.IRvVoxel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import util.gen.RvBoundingBox;

/**
 * Voxel node that keeps its voxels in a map keyed by voxel id.
 */
@Deprecated
public class RvVoxelOctreeNode extends RvOctreeNode
{
	public static final byte[] BYTES_EMPTY = new byte[0];

	public static final float[] FLOATS_EMPTY = new float[0];

	// is the bounding box around all the geometry contained in the node
	// (that is the smallest one we can fit into)
	protected RvBoundingBox m_nodeEigenBoundingBox; 

	@Override
	public RvBoundingBox getBoundingBox(boolean bPreferEigenWhenAvailable)
	{
		// The tight box is returned only when asked for and valid; otherwise the box the node was
		// built with.
		if (bPreferEigenWhenAvailable && RvBoundingBox.isValid(m_nodeEigenBoundingBox))
			return m_nodeEigenBoundingBox;
		else
			return super.getBoundingBox();
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Voxel management
	//
	
	private Map<String, IRvVoxel> m_voxelMap = new HashMap<>(); 

	public Map<String, IRvVoxel> getVoxelMap() { return m_voxelMap; }
	
	/**
	 * Default implementation, do not override if you do not understand what you are doing.
	 * Adds the voxel keyed by its id; a null voxel is ignored.
	 */

	public void addVoxel(IRvVoxel voxel)
	{
		if (voxel == null)
			return;
		// A voxel with an id already in the map replaces the earlier one.
		m_voxelMap.put(voxel.getId(), voxel);
	}
	
	// ////////////////////////////////////////////////////////////////////////////
	// constructor
	protected RvVoxelOctreeNode(RvBoundingBox bb)
	{
		super(bb);
		
	}
	
	public RvVoxelOctreeNode(RvVoxelOctreeNode nodeSource)
	{
		super(nodeSource);
	}

	
	
	
	
	
	
	
	
	
	////////////////////////////////////////////////////////////////////////////////
	// Factory method ...
	public static Function<RvBoundingBox, RvVoxelOctreeNode> getFactory()
	{
		// The protected constructor serves as the factory, so nodes are built through the tree.
		return RvVoxelOctreeNode::new;
	}

	
	
}
