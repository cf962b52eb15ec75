/*
 * Keeps the OpenCL buffers for one point-cloud octree node: a read-only buffer with four floats
 * per point, filled from the node's records, and a write-only buffer with one float per point. The
 * constructor allocates both at once. copyFromNodeIfNeeded allocates them only if neither exists
 * yet. release hands both back to the GPU manager and stores what it returns. Both buffers are
 * sized from getNbEigenPoints, and the points buffer is dropped if the node yields a different
 * number of records.
 */
package resource;

import com.jogamp.opencl.CLMemory;

import gpu.computing.CLType;
import gpu.computing.RvBuffer;
import gpu.computing.RvGPUManager;

import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import octree.RvPointCloudOctreeNode;

import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;

public class RvOctreeNodeCLBuffers {
    protected RvBuffer<FloatBuffer> m_rvbPoints;
    protected RvBuffer<FloatBuffer> m_rvbFlags;

    public RvBuffer<FloatBuffer> getRvbPoints() {return m_rvbPoints;}

    public RvBuffer<FloatBuffer> getRvbFlags() {return m_rvbFlags;}

    public RvOctreeNodeCLBuffers(RvPointCloudOctreeNode node) {
        copyFromNodeToOCL(node);
    }

    protected void copyFromNodeToOCL(RvPointCloudOctreeNode node) {
        createOCLPointBuffer(node);
        createOCLFlagBuffer(node);
    }

    public boolean copyFromNodeIfNeeded(RvPointCloudOctreeNode node) {
        // hasData is true when either buffer exists. So a node whose points buffer failed but
        // whose flags buffer succeeded is not copied again.
        if (hasData()) {// we do not copy again if we already have the buffers
            return false;
        }
        copyFromNodeToOCL(node);
        return true;
    }

    /**
     * Each record is written as x, y, z and the color int. The int is stored bit for bit through
     * intBitsToFloat, so a kernel can read the exact color back as an int.
     */
    public RvBuffer<FloatBuffer> createOCLPointBuffer(RvPointCloudOctreeNode node) {
        m_rvbPoints = uploadToOpenCL(node, 4, CLMemory.Mem.READ_ONLY);
        if (m_rvbPoints == null) {
            return null; // end of line. No point got here
        }
        final FloatBuffer buff = m_rvbPoints.getBuffer();
        final AtomicInteger cnt = new AtomicInteger(0); // checksum
        for (IRvSpatialIndexingRecord rec:node) {
            buff.put(rec.getX()).put(rec.getY()).put(rec.getZ()).put(Float.intBitsToFloat(rec.getColor()));
            cnt.incrementAndGet();
        }
        // Sets the position back to 0, so whoever reads the buffer next starts at the first point
        // instead of at its end.
        buff.rewind();

        // Say getNbEigenPoints is 100 but the node yields only 98 records. The last two tuples are
        // never written, so the whole buffer is released rather than handed out with gaps.
        if (cnt.get() != node.getNbEigenPoints()) {// checksum
            Rvlog.logger.error("getOCLPointBuffer checksum failed. Some octree points were demolished (hidden)?");
            m_rvbPoints = RvGPUManager.getInstance().releaseBuffer(m_rvbPoints);
            return null;
        }
        return m_rvbPoints;
    }

    public RvBuffer<FloatBuffer> createOCLFlagBuffer(RvPointCloudOctreeNode node) {
        // Only allocated here, never filled on the host side: one float per point for the device
        // to write.
        m_rvbFlags = uploadToOpenCL(node, 1, CLMemory.Mem.WRITE_ONLY);
        if (m_rvbFlags == null) {
            return null; // end of line. No point got here
        }
        return m_rvbFlags;
    }

    public void release() {
        final RvGPUManager hGPUManager = RvGPUManager.getInstance();
        m_rvbPoints = hGPUManager.releaseBuffer(m_rvbPoints);
        m_rvbFlags = hGPUManager.releaseBuffer(m_rvbFlags);
    }

    /**
     * Returns null for a count of zero or less, for a missing manager, or when allocation throws
     * (logged). Callers treat null as no buffer.
     */
    private RvBuffer<FloatBuffer> uploadToOpenCL(RvPointCloudOctreeNode node, int tuple, CLMemory.Mem access) {
        if (node.getNbEigenPoints() <= 0)
            return null;

        final RvGPUManager hGPUManager = RvGPUManager.getInstance();
        if (hGPUManager == null)
            return null;
        try {
            return hGPUManager.createFloatBuffer(node.getNbEigenPoints(), CLType.CL_FLOAT, tuple, access);
        } catch (Exception ex) {
            Rvlog.logger.error("uploadToOpenCL allocation failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
            return null;
        }
    }

    public long memSize(boolean selfOnly) {
        // A missing buffer counts as zero bytes.
        return (m_rvbPoints == null ? 0 : (long) m_rvbPoints.capacity() * m_rvbPoints.getElementSize())
                + (m_rvbFlags == null ? 0 : (long) m_rvbFlags.capacity() * m_rvbFlags.getElementSize());
    }

    public boolean hasData() {
        if (m_rvbPoints == null && m_rvbFlags == null)
            return false;
        return true;
    }
}
