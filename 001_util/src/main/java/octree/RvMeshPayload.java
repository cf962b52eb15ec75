package octree;

/**
 * Payload of a mesh octree node.
 */
public class RvMeshPayload extends RvComponentPayload
{
	/**
	 * Wraps the given node with no extra state of its own.
	 */
	public RvMeshPayload(OctreeNode node)
	{
		super(node);
	}

}
