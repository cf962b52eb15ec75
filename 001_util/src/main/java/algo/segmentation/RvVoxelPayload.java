/*
 * Octree node payload that stores voxels keyed by their string id and reports the node's bounding
 * box. addVoxel ignores null. getPayload casts whatever payload the node holds, so it needs the
 * node to have been given an RvVoxelPayload. Any other payload type throws ClassCastException.
 */
package algo.segmentation;

import java.util.HashMap;
import java.util.Map;

import octree.OctreeNode;
import octree.RvComponentPayload;

import util.gen.RvBoundingBox;

public class RvVoxelPayload extends RvComponentPayload 
{
  // TOOLBOX
  public static final byte[] BYTES_EMPTY = new byte[0];
  public static final float[] FLOATS_EMPTY = new float[0];

  // DATA
  /** The bounding box of the component related to this octree node. */
  protected RvBoundingBox m_nodeEigenBoundingBox;
  
  private Map<String,IRvVoxel> m_voxelMap = new HashMap<String,IRvVoxel>();

  public Map<String,IRvVoxel> getVoxelMap(){ return m_voxelMap; }

/*----------------------------------------------------------------------------*/
  @Override
  public RvBoundingBox getBoundingBox(){ return m_nodeEigenBoundingBox; }
/*----------------------------------------------------------------------------*/
  public RvVoxelPayload(OctreeNode node)
  { super(node);
  }

/*----------------------------------------------------------------------------*/  
 
  public void addVoxel(IRvVoxel voxel)
  { if (voxel == null) return;
    // A voxel whose id matches an existing key replaces the earlier entry, so the map holds at
    // most one voxel per id.
    m_voxelMap.put(voxel.getId(), voxel); 
  }
/*----------------------------------------------------------------------------*/    
  public static RvVoxelPayload getPayload(OctreeNode currNode)
  {
    return (RvVoxelPayload)currNode.getPayload();
  }
/*----------------------------------------------------------------------------*/
}
