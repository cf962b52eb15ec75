/*
 * Lets the resource manager load and drop a node's OpenCL buffers on demand, under the OPENCL
 * category. obtainDataSync builds RvOctreeNodeCLBuffers, which uploads the node's points
 * immediately. releaseDataAndCleanup frees those device buffers before the base-class cleanup.
 * Identity, existence and descriptor all come from the wrapped node, so two resources for equal
 * nodes compare equal.
 */
package resource;

import octree.RvPointCloudOctreeNode;

import rv3D.NotNull;

public class RvOctreeNodeCLResource extends Resource<RvOctreeNodeCLBuffers> {
    @NotNull
    private final RvPointCloudOctreeNode m_node;

    protected RvOctreeNodeCLResource(RvPointCloudOctreeNode node) {
        this(RvOctreeNodeCLBuffers.class, node);
    }

    protected RvOctreeNodeCLResource(Class<RvOctreeNodeCLBuffers> buffClass, RvPointCloudOctreeNode node) {
        super(buffClass, ResourceManager.OPENCL);
        m_node = node;
    }

    protected static RvOctreeNodeCLResource create(RvPointCloudOctreeNode node) {
        return new RvOctreeNodeCLResource(node);
    }

    @Override
    protected RvOctreeNodeCLBuffers obtainDataSync() {
        return new RvOctreeNodeCLBuffers(m_node);
    }

    @Override
    protected <G> boolean equalsResource(Resource<G> other) {
        if (other instanceof RvOctreeNodeCLResource)
            return m_node.equals(((RvOctreeNodeCLResource) other).m_node);
        return false;
    }

    @Override
    public long sizeInRAM(boolean selfOnly) {
        // Reports 0 until data has been obtained.
        if (data() == null)
            return 0;
        return data().memSize(selfOnly);
    }

    @Override
    public String toString() {
        return "CL Node Resource " + super.toString() + " of " + m_node.getDescriptor().toString();
    }

    @Override
    public boolean exists(boolean bForce) {
        // Existence means the node's backing file is present on disk.
        return m_node.getFile().toFile().exists();
    }

    @Override
    public BackingDataType getBackingType() {
        return BackingDataType.FILE;
    }

    @Override
    public SubSourceDescriptor getDescriptor() {
        return m_node.getDescriptor();
    }

    @Override
    void releaseDataAndCleanup() {
        final RvOctreeNodeCLBuffers data = data();
        if (data != null) {
            // Device buffers go back to the GPU manager first, while data() still returns them.
            data.release();
        }
        super.releaseDataAndCleanup();
    }
}
