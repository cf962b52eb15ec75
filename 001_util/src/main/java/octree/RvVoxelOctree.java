/*
 * Holds the root of a voxel octree and builds its nodes through a replaceable factory that maps a
 * bounding box to a node. Each created node is handed this tree before it is returned. The root
 * can be set only once, and the smallest node size is derived from the deepest level under it.
 */
package octree;

import app.project.RvProject;

import java.util.function.Function;

import org.apache.poi.openxml4j.exceptions.InvalidOperationException;

import rv3D.NotNull;

import util.gen.RvBoundingBox;

public class RvVoxelOctree implements IRvOctree
{
	private RvVoxelOctreeNode m_root;
	@Override
	public RvVoxelOctreeNode getRoot()
	{
		return m_root;
	}

	@NotNull
	private final Function<RvBoundingBox, RvVoxelOctreeNode> m_nodeFactory;
	public RvVoxelOctree()
	{
		this(RvVoxelOctreeNode.getFactory());
	}
	/**
	 * Subclasses pass their own factory; the default constructor uses the voxel node factory.
	 */
	protected RvVoxelOctree(Function<RvBoundingBox,RvVoxelOctreeNode> nodeFactory)
	{
		m_nodeFactory = nodeFactory;
	}

	@Override
	public RvVoxelOctreeNode createNode(RvBoundingBox boundingBox)
	{
		RvVoxelOctreeNode node = m_nodeFactory.apply(boundingBox);
		node.propagateTheRootToAllNodes(this);
		return node;
	}
	
	protected RvProject m_project;
	
	@Override
	public void setProject(RvProject project)
	{
		m_project = project;
	}

	@Override
	public RvProject getProject()
	{
			return m_project;  
	}
	
	@Override
	public RvOctreeNode setRoot(RvOctreeNode nodeRoot)
	{
		// Accepts only the first root and only a voxel node, and throws otherwise. The root gets
		// no parent and local id 0 before computeNodeID runs, so the id is computed from those
		// values.
		if (m_root == null && nodeRoot instanceof RvVoxelOctreeNode)
		{
			m_root = (RvVoxelOctreeNode) nodeRoot;
			m_root.setParent(null);
			m_root.setNodeLocalId((byte)0);
			m_root.computeNodeID();
		}
		else
			throw new InvalidOperationException("Cannot overwrite an existing root node!");
		return m_root;
	}



	@Override
	public double getTinySize()
	{
		// The deepest level reached from the root is turned into that level's node size.
		int depthMax = IRvOctree.calcDepthMax(m_root);
		return getNodeSize(depthMax);
	}
	
}
