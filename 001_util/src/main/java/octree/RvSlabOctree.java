/*
 * Builds an octree of slab nodes whose root covers the given bounding box normalized to the
 * smallest node size. Nodes come from a factory function, and createNode hands each new node this
 * tree through propagateTheRootToAllNodes. The root can be set only once, by setRoot, which resets
 * its parent, local id and node ID.
 */
package octree;

import app.project.RvProject;

import java.util.function.Function;

import org.apache.poi.openxml4j.exceptions.InvalidOperationException;

import rv3D.NotNull;

import util.gen.RvBoundingBox;

public class RvSlabOctree implements IRvOctree {
    /**
     * Smallest node's size in meters	
     */
    public static final double tinySizeDefault = 1.0;
    /**
     * Stays at the default of 1.0 unless the three-argument constructor sets it.
     */
    private double m_tinySize = tinySizeDefault;
    @Override
    public double getTinySize() {
		return m_tinySize;
	}

    private RvSlabOctreeNode m_root;
    @NotNull private final Function<RvBoundingBox, RvSlabOctreeNode> m_nodeFactory;

    /**
     * @see {@link #m_root}
     */
    @Override
    public RvSlabOctreeNode getRoot() {
        return m_root;
    }

    

    public RvSlabOctree() {
        this(RvSlabOctreeNode.getFactory());
    }
    

    protected RvSlabOctree(Function<RvBoundingBox, RvSlabOctreeNode> nodeFactory) {
        super();
        m_nodeFactory = nodeFactory;
    }

    /**
     * @param highestLevelBB
     * @param tinySize the size in meters of the biggest arete of the smallest block in the tree
     * @param project
     */
    public RvSlabOctree(RvBoundingBox highestLevelBB, double tinySize, RvProject project) {
        this();
        this.m_tinySize = tinySize;
        this.m_project = project;
        RvBoundingBox adjustedBB = IRvOctree.getNormalizedBoundingBox(highestLevelBB, m_tinySize);

        // When normalization yields null, no root is created and getRoot returns null.
        if (adjustedBB != null) {
            setRoot(createNode(adjustedBB));
            // Depth is set after setRoot, on the node now stored as the root.
            m_root.setDepth(0);
        }
    }

    /**
     * Creates a node and propage the root to it.
     */
    @Override
	public RvSlabOctreeNode createNode(RvBoundingBox boundingBox) {
		RvSlabOctreeNode node = m_nodeFactory.apply(boundingBox);
        // Done here so that every node built through this tree knows its tree before it is
        // returned.
        node.propagateTheRootToAllNodes(this);
		return node;
	}
    
    protected RvProject m_project;

    @Override
	public void setProject(RvProject project) {
        m_project = project;
	}

    @Override
    public RvProject getProject() {
        return m_project;
    }

    @Override
    public RvOctreeNode setRoot(RvOctreeNode nodeRoot) {
        // Throws both when a root already exists and when the given node is not an
        // RvSlabOctreeNode.
        if(m_root==null && nodeRoot instanceof RvSlabOctreeNode) {
            m_root = (RvSlabOctreeNode) nodeRoot;
            // --
            m_root.setParent(null);
            m_root.setNodeLocalId((byte) 0);
            // Runs after the parent and local id are reset, so the ID is computed with root
            // values.
            m_root.computeNodeID();
        }else {
            throw new InvalidOperationException("Cannot overwrite an existing root node!");
        }
        return m_root;
    }
}
