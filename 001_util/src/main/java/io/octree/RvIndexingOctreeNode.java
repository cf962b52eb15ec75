package io.octree;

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
import java.util.function.Function;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import octree.RvOctreeNode;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;
import octree.RvPointCloudPayload;

import org.apache.commons.io.IOUtils;

import util.datastructures.SparseBitSet;
import util.gen.RvBoundingBox;
import util.indexation.RvOctreeSerializer;
import util.logging.Rvlog;

/**
 * A layer of abstraction for working with nodes. Will be instantiated on demand by the system to coexist with octrees with other types of node.
 *
 */
@Deprecated
public class RvIndexingOctreeNode extends RvPointCloudOctreeNode
{
  /** Octree depth limit for compressing the bit grids of nodes (currently unused).
   */
  private static final int COMPRESSING_DEPTH_LIMIT = 7;

  /**
   * Lightweight Lock implementation for an octree node, as lock, unlock does not need any queueing, it is ok for multiple threads trying to lock to either do their best or give up the file they were working on.
   * Using this lock is better since synchronized block would have kept threads waiting.
   */
  public static final class CouldntLockException extends Exception {
    private static final long serialVersionUID = 1L;
  };

  AtomicBoolean m_lock = new AtomicBoolean();
  private Path m_selfFileFolder;
  
  private SparseBitSet m_bitGrid;
  private byte[] m_serializedBitGrid;
  
  public File getSelfWriteFile() {
    return m_selfFileFolder.resolve(getNodeStringGlobalId() + RvOctreeSerializer.EXT_MSR.getDotExt()).toFile();
  }

  private int m_nbOfUsing = 0; // for measuring node's data usageOccurence
  public int getNbOfUsing() {
    return m_nbOfUsing;
  }

  private double m_notUseDuration = System.currentTimeMillis(); // time stamp (ms) of the node's last use
  public double getNotUseDuration() {
    return m_notUseDuration;
  }

  public synchronized SparseBitSet getOrCreateBitGrid() {
    // The live grid is handed over and cleared, so two calls never return the same instance; the
    // caller owns it until it is passed back through updateGrid.
    SparseBitSet bs = m_bitGrid; m_bitGrid = null;
    if (bs != null) return bs;
    // The serialized copy is kept after restoring, so later calls can restore it again until
    // compressGrid overwrites it.
    if (m_serializedBitGrid != null) { // try to reinstantiate the bitgrid from storage
      try {
        Object readObject = new ObjectInputStream(new InflaterInputStream(new ByteArrayInputStream(m_serializedBitGrid))).readObject();
        if (readObject instanceof SparseBitSet) // successfully restored state
          return (SparseBitSet) readObject;
      } catch (ClassNotFoundException | IOException e) { Rvlog.logger.error("error in getOrCreateBitGrid"); Rvlog.logger.error(Rvlog.toString(e));
      }
    }
    // all else fails, new empty grid
    int gridSize = getGridSize();
    int nx = gridSize;
    int ny = gridSize;
    int nz = gridSize;
    // One bit per cell of a cubic grid; a grid size of 64 gives 262144 bits. The product is an int
    // and overflows once the grid size exceeds 1290.
    return new SparseBitSet(nx*ny*nz);
  }

  @Override
  public String toString() {
    return "Node " + getNodeStringGlobalId();
  }

  public RvIndexingOctreeNode(RvBoundingBox region) {
    super(region);
  }

  public static Function<RvBoundingBox, RvPointCloudOctreeNode> getFactory() {
    return RvIndexingOctreeNode::new;
  }

  /**
   * Wait until the lock is available.
   * @return never null, can be used in try-with-resource block to declare a lock that will be reset as soon as it can after the block is exited
   * @throws InterruptedException
   */
  public DeferredUnlocker awaitLock() throws InterruptedException {
    while (!m_lock.compareAndSet(false, true)) Thread.sleep(1); // sleep on the (mostly locked) lock until it becomes available
    return new DeferredUnlocker();
  }

  /**
   * For performance reason, will fail immediately if the node was already in use by another thread.
   * @throws CouldntLockException
   */
  public DeferredUnlocker obtainLock() throws CouldntLockException {
    // Only the thread whose compare-and-set flips false to true holds the lock; all others fail at
    // once.
    if (m_lock.compareAndSet(false, true))
      return new DeferredUnlocker();
    throw new CouldntLockException();
  }

  /**
   * Closing clears the flag without checking the owner, so each unlocker must be closed exactly
   * once, by the thread that took the lock.
   */
  public final class DeferredUnlocker implements AutoCloseable { @Override public void close() { m_lock.set(false); } }

  public RvIndexingOctreeNode getOrCreateChild(byte i) {
    // Locking on the children container keeps two threads from creating the same child twice.
    synchronized(getChildren()) {
      // A child of another node type is replaced too, so the cast on return holds whenever the
      // octree is an RvPointCloudOctree.
      if (getChild(i) instanceof RvIndexingOctreeNode == false && getOctreeStructure() instanceof RvPointCloudOctree) {
        RvPointCloudOctree octree = (RvPointCloudOctree) getOctreeStructure();
        RvIndexingOctreeNode child = (RvIndexingOctreeNode) octree.createNode(getBoundingBoxOctreeOfChild(i));
        setChild(i, child);
      }
      return (RvIndexingOctreeNode) getChild(i);
    }
  }

  public synchronized void addSelfDescPoints(int selfPoints, int descPoints) {
    m_nbEigenPoints += selfPoints;
    m_nbEigenAndDescendantPoints += descPoints;
  }

  public long octreeFileConcatenation(StringBuilder octreeIndexation, OutputStream fConcatenateFile, long dataIndex, String path, String fileFormat, RvPointCloudOctree.OctreePointInfo octreePtInfo){
    int size = 0;
    File file = getSelfWriteFile();
    // A missing file gives length 0, so nothing is copied and 0 is returned without an index
    // entry.
    size = (int) file.length();
    if (file.exists()) {
      try (FileInputStream is = new FileInputStream(file)) {
        long ts = System.currentTimeMillis();
        IOUtils.copy(is, fConcatenateFile); // write data to the concatenate file
        long te = System.currentTimeMillis();
        octreePtInfo.logWrites(te-ts, size);
        // Index entry format: global id, byte offset within the concatenated file, byte length.
        String content = getNodeStringGlobalId() + " " + dataIndex + " " + size + "\n";
        octreeIndexation.append(content);
  
      } catch (FileNotFoundException e) {Rvlog.logger.debug(Rvlog.toString(e));
      } catch (IOException e) {Rvlog.logger.debug(Rvlog.toString(e));
    }
    }
    return size;
  }
 
  public static void octreeFileConcatenation(FileOutputStream fOctreeIndexation, String path, String fileFormat, int endDepthOfTopConcat, int concatanationStep, RvPointCloudPayload.ConcatenationMethodType concatenationMethodType, int depth, String nodeStringGlobalId) {
    String concatenateFileName = findConcatenateFileName(depth, nodeStringGlobalId, concatenationMethodType, endDepthOfTopConcat, concatanationStep, false);
    int size = 0;
    try {
      // Paths are joined with backslashes, so the layout assumes Windows separators.
      String filePath = path + "\\" + nodeStringGlobalId + fileFormat;
      FileInputStream is = new FileInputStream(filePath);
      // available() is used as the file size for the index entry.
      size = is.available();
      new BufferedInputStream(is);
    
      File dossier = new File(path + "\\concatenate\\");
      if(!(dossier.exists() && dossier.isDirectory())) {
        File dir = new File(path + "\\concatenate\\");
        dir.mkdirs();
      }
    
      FileOutputStream os = null;
      String filePathOut = path + "\\concatenate\\" + concatenateFileName + fileFormat;
      File fileOut = new File(filePathOut);
    
      // Opened in append mode, so several nodes share one concatenated file and each entry's
      // offset is the length before copying.
      os = new FileOutputStream(fileOut, true);
      if (!fileOut.exists())
        fileOut.createNewFile();
    
      // Read after opening the stream but before copying, so it is the offset where this node's
      // data starts.
      long dataIndex = fileOut.length();
      IOUtils.copy(is, os);
      os.close();
      is.close();
    
      String content = nodeStringGlobalId + " " + dataIndex + " " + size + "\n";
      byte[] contentInBytes = content.getBytes();
      fOctreeIndexation.write(contentInBytes);
      fOctreeIndexation.flush();
    
    } catch (FileNotFoundException e) {Rvlog.logger.debug(Rvlog.toString(e));
    } catch (IOException e) {Rvlog.logger.debug(Rvlog.toString(e));}
  }
  
  public int createOctreeIndexation(FileOutputStream fOctreeIndexation, String path, String fileFormat, int endDepthOfTopConcat, int concatanationStep, RvPointCloudPayload.ConcatenationMethodType concatenationMethodType, int nodeCpt) {
    // Pre-order: a node's data is appended before its children's, so offsets grow in traversal
    // order.
    octreeFileConcatenation(fOctreeIndexation, path, fileFormat, endDepthOfTopConcat, concatanationStep, concatenationMethodType, getDepth(), getNodeStringGlobalId());
    for (int i = 0; i < 8; i++) {
      RvIndexingOctreeNode child = (RvIndexingOctreeNode) getChild(i);
      if(child != null)
      {
        nodeCpt++;
        System.out.println("\t\tnodeCounter: " + nodeCpt);
        // The counter is threaded through the recursion and returned, so the caller gets the total
        // number of descendants visited.
        nodeCpt = child.createOctreeIndexation(fOctreeIndexation, path, fileFormat, endDepthOfTopConcat, concatanationStep, concatenationMethodType, nodeCpt);
      }
    }
    return nodeCpt;
  }


  /**
   * Set the folder whereto the node is intended to save its data.
   * @param path
   */
  public void setWritingFolder(Path path) { this.m_selfFileFolder = path; }

  /**
   * Update a node's last time-stamp and its use-frequency.
   */
  public void updateNodeParameter() {
    m_notUseDuration = System.currentTimeMillis();
    // as a node's last use-time is updated, the node's counter of use should also be updated
    m_nbOfUsing++;
  }

  /**
   * Store the local bit grid.
   * Update a node's last time-stamp and its use-frequency
   * This will call {@link #updateNodeParameter()}
   *
   * @param nodeGrid
   * @throws IOException
   */
  public synchronized int updateGrid(SparseBitSet nodeGrid) throws IOException {
    updateNodeParameter();
    m_bitGrid = nodeGrid;  // Assign painted bits into node grid
    return 0;
  }

  /**
   * Explicitly compress the bit grid
   * @return estimated number of bytes saved
   * @throws IOException
   */
  public synchronized int compressGrid() throws IOException {
    if (m_bitGrid == null) return 0; // no-op
    // The estimate is taken before serializing, so the return value can be negative when
    // compression does not pay off.
    int size = m_bitGrid.estimateMemSize();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ObjectOutputStream stream = new ObjectOutputStream(new DeflaterOutputStream(out));
    stream.writeObject(m_bitGrid);
    stream.close();
    m_serializedBitGrid = out.toByteArray();
    // Only the serialized form remains; getOrCreateBitGrid restores it on demand.
    m_bitGrid = null;
    return size - m_serializedBitGrid.length;
  }


  public int numChildren() {
	  int cpt = 0;
	  for (RvOctreeNode child : getChildren())
			if (child != null) { cpt++; }
	  return cpt;
  }
}
