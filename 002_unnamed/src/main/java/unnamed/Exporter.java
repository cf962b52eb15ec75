package unnamed;

import io.octree.RvPointCloudIndexingOctree;
import octree.RvOctreeNode;
import octree.RvPointCloudOctreeNode;
import util.indexation.RAFBackedOutputStream;
import util.indexation.RvOctreeSerializer;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.function.Predicate;

/**
 * Registers each walked node of an indexer's source in its output data set, opening a new node range
 * (a new file) when the current one would overflow (the node writer of 001 RvOctreeConcatWorkOrder).
 * Not thread safe.
 */
class Exporter implements Predicate<RvOctreeNode>, AutoCloseable {
    protected final PointCloudIndexer indexer;
    private long bytesToWrite = 0;
    private RAFBackedOutputStream fileStream;

    Exporter(PointCloudIndexer indexer) {
        this.indexer = indexer;
    }

    @Override
    public boolean test(RvOctreeNode n) {
        RvPointCloudOctreeNode node = (RvPointCloudOctreeNode) n;
        RvOctreeSerializer<RvPointCloudIndexingOctree> output = indexer.outputDataset;
        int pointsInNode = node.getNbEigenPoints();
        long nodeSize = pointsInNode * output.getFormat(node.getDepth()).recordByteSize();
        if (output.appendOverflows(nodeSize) && !output.addNewNodeRange()) {
            return false;
        }
        bytesToWrite += nodeSize;
        output.m_iNumPointsGlobal += pointsInNode;
        output.m_iNumNodesGlobal++;
        output.addNodeToFlatList(node, (int) nodeSize);
        if (output.m_indexWriter != null) {
            output.m_indexWriter.printf("%s %d%n", node.getNodeStringGlobalId(), nodeSize);
        }
        return true;
    }

    /** Progress in percent of the bytes the indexer expects to write. */
    public float getProgress() {
        return (float) bytesToWrite / (float) indexer.totalSteps * 100f;
    }

    /** Creates the data file anew and opens the indexer's data stream on it. */
    protected void createDataFile(File file) throws IOException {
        if (file.exists()) {
            Files.delete(file.toPath());
        }
        if (!file.createNewFile()) {
            throw new IOException(file.toString());
        }
        indexer.messageListener.accept(file.toString());
        fileStream = new RAFBackedOutputStream(new RandomAccessFile(file, "rw"));
        indexer.dataStream = new DataOutputStream(new BufferedOutputStream(fileStream));
    }

    /** Closes the streams still open; safe to call more than once. */
    @Override
    public void close() throws IOException {
        if (indexer.writer != null) {
            indexer.writer.close();
            indexer.writer = null;
        }
        if (indexer.dataStream != null) {
            indexer.dataStream.close();
            indexer.dataStream = null;
        }
        if (fileStream != null) {
            fileStream.close();
            fileStream = null;
        }
        if (indexer.outputDataset.m_indexWriter != null) {
            indexer.outputDataset.m_indexWriter.close();
            indexer.outputDataset.m_indexWriter = null;
        }
    }
}
