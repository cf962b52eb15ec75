/*
 * Payload of a node in a point-cloud indexing octree. It holds the node's occupancy bit grid,
 * either live or deflated into bytes, plus a spin lock, use counters and point counts. The grid
 * flows in through updateGrid, is shrunk by compressGrid and is handed back, live or restored, by
 * getOrCreateBitGrid. It also appends node files to concatenated data files and writes one index
 * line per node giving the node id, byte offset and size.
 */
package octree;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.commons.io.IOUtils;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvMutable;
import util.datastructures.SparseBitSet;
import util.gen.RvBoundingBox;
import util.indexation.RvOctreeSerializer;
import util.logging.Rvlog;

public class RvIndexingPayload extends RvPointCloudPayload
{
    private static final int COMPRESSING_DEPTH_LIMIT = 7;

    public RvIndexingPayload(@NotNull final OctreeNode node)
    {
        this(null, node);
    } // TODO cleanup Factories and parameterize with builders

    protected RvIndexingPayload(@Nullable final RvBoundingBox bb, @NotNull final OctreeNode node)
    {
        super(bb, node);
    }

    // TODO replace with factory;
    public static RvIndexingPayload createBlank()
    {
        return new RvIndexingPayload(null);
    }


    /**
     * Thrown by obtainLock when the lock is already taken.
     */
    public static final class CouldntLockException extends Exception
    {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Returned by both lock methods for use in try-with-resources; close frees the lock without
     * checking who took it.
     */
    public final class DeferredUnlocker implements AutoCloseable
    {
        @Override
        public void close()
        {
            m_lock.set(false);
        }
    }

    /**
     * False means free; set through compareAndSet so only one caller wins.
     */
    AtomicBoolean m_lock = new AtomicBoolean();
    /**
     * Must be set by setWritingFolder before getSelfWriteFile, otherwise resolve is called on
     * null.
     */
    private Path m_selfFileFolder;


    /**
     * Live grid; it is null after getOrCreateBitGrid takes it or compressGrid deflates it.
     */
    private SparseBitSet m_bitGrid; // TODO temp, refactor how the grids are built

    // TODO SparseBitSet serializable AND cloneable
    private byte[] m_serializedBitGrid;


    public File getSelfWriteFile()
    {
        // Node file name is the global node id followed by the extension from
        // RvOctreeSerializer.EXT_MSR.
        return m_selfFileFolder.resolve(getNodeStringGlobalId() + RvOctreeSerializer.EXT_MSR.getDotExt()).toFile();
    }

    /**
     * Counts calls to updateNodeParameter and updateGrid.
     */
    private int m_nbOfUsing = 0;

    public int getNbOfUsing()
    {
        return m_nbOfUsing;
    }

    /**
     * Holds the millisecond timestamp of the last use, stored as a double, not an elapsed time.
     */
    private double m_notUseDuration = System.currentTimeMillis();

    public double getNotUseDuration()
    {
        return m_notUseDuration;
    }

    /**
     * Hands the live grid to the caller and clears the field, so a second call cannot return the
     * same object. Otherwise it inflates a new copy from the compressed bytes, which are kept. If
     * decoding fails or yields another type, it falls back to an empty grid of gridSize³ bits, for
     * example 128³ = 2,097,152; the int product holds only up to gridSize 1290.
     */
    public synchronized SparseBitSet getOrCreateBitGrid()
    {
        SparseBitSet bs = m_bitGrid;
        m_bitGrid = null;
        if (bs != null)
            return bs;
        if (m_serializedBitGrid != null)
        {
            final ObjectInputStream objectInputStream;
            try
            {
                objectInputStream = new ObjectInputStream(new InflaterInputStream(new ByteArrayInputStream(m_serializedBitGrid)));
                Object readObject = objectInputStream.readObject();
                if (readObject instanceof SparseBitSet)
                {
                    return (SparseBitSet) readObject;
                }
            } catch (ClassNotFoundException | IOException e)
            {
                Rvlog.logger.error("error in getOrCreateBitGrid");
                Rvlog.logger.error(Rvlog.toString(e));
            }
        }

        final int gridSize = getGridSize();
        final int nx = gridSize, ny = gridSize, nz = gridSize;
        return new SparseBitSet(nx * ny * nz);
    }


    @Override
    public String toString()
    {
        return "Node " + getNodeStringGlobalId();
    }

    /**
     * Spins with 1 ms sleeps until the lock is taken; an interrupt during the sleep throws without
     * taking the lock.
     */
    public DeferredUnlocker awaitLock() throws InterruptedException
    {
        while (m_lock.compareAndSet(false, true) == false)
        {
            Thread.sleep(1);
        }

        return new DeferredUnlocker();

    }

    /**
     * Single non-blocking attempt at the lock.
     */
    public DeferredUnlocker obtainLock() throws CouldntLockException
    {

        if (m_lock.compareAndSet(false, true) == true)
        {
            return new DeferredUnlocker();
        } else
        {
            throw new CouldntLockException();
        }

    }


    public OctreeNode getOrCreateChild(byte i)
    {
        final OctreeNode child;
        // Checking and adding under the children lock stops two threads from both creating child
        // i. A child whose payload is not an RvIndexingPayload gets a new node covering child i's
        // box.
        synchronized (getNode().m_children)
        {
            if (!(getNode().getChild(i).getPayload() instanceof RvIndexingPayload))
            {
                OctreeNode newChild = getStructure().createNode(this.getNode().getBoundingBoxOctreeOfChild(i));
                getNode().addChild(newChild, i);
            }

            child = getNode().getChild(i);
        }

        return child;
    }

    /**
     * Synchronized so that concurrent workers adding counts do not lose updates.
     */
    public synchronized void addSelfDescPoints(final int selfPoints, final int descPoints)
    {
        m_nbEigenPoints += selfPoints;
        m_nbEigenAndDescendantPoints += descPoints;
    }

    // TODO handle the dataIndex in dedicated class
    // TODO octreeFileConcatenation :  refactor this
    public long octreeFileConcatenation(final StringBuilder octreeIndexation,
                                        OutputStream fConcatenateFile,
                                        long dataIndex,
                                        final String path,
                                        final String fileFormat,
                                        RvPointCloudOctree.OctreePointInfo octreePtInfo)
    {
        // Size is the file length read before the copy; for a missing file it is 0 and nothing is
        // written. On success, the caller-supplied dataIndex is the offset of this node's bytes,
        // so node n12 at offset 4096 with a 300-byte file appends the line "n12 4096 300".
        int size = 0;
        File file = getSelfWriteFile();
        size = (int) file.length();
        if (file.exists())
        {
            try (FileInputStream is = new FileInputStream(file))
            {

                long startTime = System.currentTimeMillis();
                IOUtils.copy(is, fConcatenateFile);
                long endTime = System.currentTimeMillis();
                octreePtInfo.logWrites(endTime - startTime, size);

                String content = this.getNodeStringGlobalId() + " " + dataIndex + " " + size + "\n";
                octreeIndexation.append(content);


            } catch (FileNotFoundException e)
            {
                Rvlog.logger.debug(Rvlog.toString(e));
            } catch (IOException e)
            {
                Rvlog.logger.debug(Rvlog.toString(e));
            }
        }


        return size;


    }

    // TODO handle the dataIndex in dedicated class
    // TODO octreeFileConcatenation :  refactor this
    public static void octreeFileConcatenation(FileOutputStream fOctreeIndexation,
                                               String path,
                                               String fileFormat,
                                               int endDepthOfTopConcat,
                                               int concatanationStep,
                                               ConcatenationMethodType concatenationMethodType,
                                               int depth,
                                               String nodeStringGlobalId)
    {
        // create concatenateFile
        String concatenateFileName = RvPointCloudPayload.findConcatenateFileName(depth, nodeStringGlobalId,
                concatenationMethodType, endDepthOfTopConcat, concatanationStep, false);

        // copy content of concatenateFile
        int size = 0;
        // Appends the node file to its concatenation file in a concatenate subfolder and records
        // the offset as that file's length before the copy. If the concatenation file holds 1000
        // bytes and the node file 250, the index gets "id 1000 250" and the file grows to 1250.
        // Errors are logged at debug level, and no index line is written when a step before the
        // write fails.
        try
        {

            String filePath = path + "\\" + nodeStringGlobalId + fileFormat;
            FileInputStream is = new FileInputStream(filePath);

            size = is.available();

            new BufferedInputStream(is);

            File dossier = new File(path + "\\concatenate\\");
            if (!dossier.exists() || !dossier.isDirectory())
            {
                File dir = new File(path + "\\concatenate\\");
                dir.mkdirs();
            }

            FileOutputStream os = null;

            String filePathOut = path + "\\concatenate\\" + concatenateFileName + fileFormat;
            File fileOut = new File(filePathOut);
            os = new FileOutputStream(fileOut, true);
            if (!fileOut.exists())
            {
                fileOut.createNewFile();
            }
            long dataIndex = fileOut.length();
            IOUtils.copy(is, os);
            os.close();
            is.close();

            // copy content of indexation
            String content = nodeStringGlobalId + " " + dataIndex + " " + size + "\n";
            byte[] contentInBytes = content.getBytes();
            fOctreeIndexation.write(contentInBytes);
            fOctreeIndexation.flush();

        } catch (FileNotFoundException e)
        {
            Rvlog.logger.debug(Rvlog.toString(e));
        } catch (IOException e)
        {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        return;
    }

    // TODO integrate index here
    public int createOctreeIndexation(FileOutputStream fOctreeIndexation,
                                      final String path,
                                      final String fileFormat,
                                      int endDepthOfTopConcat,
                                      int concatanationStep,
                                      ConcatenationMethodType concatenationMethodType,
                                      int nodeCpt)
    {
        // Writes this node first, then recurses into each child in pre-order; every child's
        // payload must be an RvIndexingPayload for the cast.
        octreeFileConcatenation(fOctreeIndexation, path, fileFormat, endDepthOfTopConcat, concatanationStep
                , concatenationMethodType
                , getDepth()
                , getNodeStringGlobalId());

        // The counter rises by one before each child and takes the child's returned count.
        // Starting from 0 with two leaf children, it gives 1 and then 2, so the result is nodeCpt
        // plus the number of descendants.
        final RvMutable.Int i = new RvMutable.Int(nodeCpt);
        this.forAllChildren(child ->
        {
            i.increment();
            i.set(((RvIndexingPayload) child).createOctreeIndexation(fOctreeIndexation,
                    path, fileFormat, endDepthOfTopConcat, concatanationStep
                    , concatenationMethodType, i.get()));
        });
        return i.get();
    }

    public void setWritingFolder(final Path m_saveFolder)
    {
        this.m_selfFileFolder = m_saveFolder;
    }

    public void updateNodeParameter()
    {
        m_notUseDuration = System.currentTimeMillis();
        m_nbOfUsing++;

    }

    /**
     * Stores the grid as the live one without clearing the compressed bytes; getOrCreateBitGrid
     * prefers the live grid.
     */
    public synchronized int updateGrid(SparseBitSet nodeGrid) throws IOException
    {
        // initialise the date of the use of the node
        this.m_notUseDuration = System.currentTimeMillis();
        this.m_nbOfUsing++;


        // set the new Node bit grid
        m_bitGrid = nodeGrid;

        return 0;
    }

    /**
     * Serializes the live grid through a Deflater, keeps only the bytes and drops the live grid.
     * With an estimate of 10,000 and 1,200 bytes after compression it returns 8,800, a value that
     * turns negative if the bytes exceed the estimate.
     */
    public synchronized int compressGrid() throws IOException
    {
        if (m_bitGrid == null)
            return 0;
        int size = m_bitGrid.estimateMemSize();
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream stream = new ObjectOutputStream(new DeflaterOutputStream(out));
            stream.writeObject(m_bitGrid);
            stream.close();
            m_serializedBitGrid = out.toByteArray();
            m_bitGrid = null;
        }

        return size - m_serializedBitGrid.length; // estimation of what has been freed.
    }

    public static RvIndexingPayload getPayload(final @NotNull OctreeNode node)
    {
        // The node's payload must be an RvIndexingPayload, otherwise the cast throws
        // ClassCastException.
        return (RvIndexingPayload) node.getPayload();
    }

}
