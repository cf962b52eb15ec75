package unnamed;

import io.octree.RvPointCloudIndexingOctree;
import util.indexation.RvOctreeSerializer;

import java.io.File;
import java.io.IOException;

/**
 * The node writer of an indexer that writes the data files of its output one by one (as
 * WriterNodeToFileV1 in 001 RvOctreeConcatWorkOrder).
 */
class IndexVisitor extends Exporter {

    IndexVisitor(PointCloudIndexer indexer) {
        super(indexer);
    }

    /**
     * Writes the data file of the index (0 to the file count - 1) with its nodes, then its checksum.
     *
     * @return the number of bytes written
     */
    protected long visit(int index) throws IOException {
        RvOctreeSerializer<RvPointCloudIndexingOctree> output = indexer.outputDataset;
        File file = output.getDataFile(index);
        output.m_fileCur = file;
        createDataFile(file);
        long bytesWritten = output.writeFile(indexer.dataStream, indexer.progressListener);
        indexer.messageListener.accept(file + ": " + bytesWritten);
        close();
        output.calcCheckSumFile(true, true);
        if (bytesWritten != file.length()) {
            Log.logger.error(file + ": " + bytesWritten + " != " + file.length());
        }
        return bytesWritten;
    }
}
