package util.indexation;

import app.GenericMslPayload;
import app.HeavyMslPayload;
import app.ITreeNode;
import app.MslNode;
import app.RootMslPayload;
import app.TocMslPayload;

import io.CountingDataInputStream;
import io.util.RvUtilFormat;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import octree.RvPointCloudPayload;

import pov.RvLocator;
import pov.RvLocatorResourcePack;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;

import util.gen.IntRange;
import util.gen.LongRange;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.images.IRvFileExt;
import util.logging.Rvlog;

public abstract class RvFormatSerializer<T extends Object> {

    /** Maximum size of a single MSO file, in bytes (2 GB) */
    public final static long MSO_MAX_FILE_SIZE = 2147483648L;
    /** File signature: "MSO" followed by the major version byte */
    public final static int MSO_SIGNATURE = 0x4D534F01;
    /** The full minor version */
    public final static float MSO_MINOR_VERSION = 0.002f;
    
    /** false Reading, true if writing to this format.*/
    protected boolean m_bWriting = true;
    /** The directory that will contain exported data such as textures and metadata,
     * as well as the group header and the .MSO files*/
    private Path m_pathTopDir; 
    /** Main file containing information on the others in the case of file groups.
     * For flat it will be one of the split files
     **/
    @Nullable
    protected File m_fileMain;
    /** Byte size of the heavy node data in the current file */
    public long m_iAllNodesHeavySize = 0;
    /** Current global node number */
    protected int m_iCurNodeGlobal = 0;
    /** Global total of nodes we have written */
    public long m_iNumNodesGlobal = 0;
    /** Global total of points we have written */
    public long m_iNumPointsGlobal = 0;
    /** The node ranges for each given file, used for splitting the octree into separate files
    * 2*i: Node index where file i starts (0 for the first file)
    * 2*i+1: Byte length of the heavy node data of file i
    */
    protected List<Long> m_parseNodeEndIndex;
    /** The current node index currently being processeed*/
    protected int m_iCurNode = -1;
    /** What special format are we working with?*/
    protected RvSpatialIndexingPointGroupFormat m_groupFormat;
    /** How this format is meant to be concatenated: flat, or separate files*/
    protected RvPointCloudPayload.ConcatenationMethodType m_concatType = RvPointCloudPayload.ConcatenationMethodType.UNDEFINED;
    /** A reference to our octree class for printing info*/
    @NotNull
    public final Class<T> m_class;
    
    //**File Info**
    /** Index of the file we have opened for reading or writing*/
    public short m_iFileIndex;
    /** The maximum number of files we ever need here. We cap off on load this as well if we have to, skipping those
    **< nodes and leaving them empty. */
    public int m_iMaxFilesNeeded;
    /** Current file we're reading now, something to keep in sync. 
    * However, it can change in the middle of reading a particular node if necessary*/
    public DataInputStream m_input;
    public File m_fileCur;
    /** Position in the current block*/
    public int m_iBlockPos;
    /** Size of a current block*/
    public int m_iCurBlockSize;
    /** The root node for our declared blocks*/
    @NotNull
    protected final MslNode m_nodeRoot;
    //**Byte Info**
    /** Our overall position in the file, for starting/stopping iterations on nodes*/
    @Deprecated
    public long m_iFilePosition;
    /** The exact start of our node data in the current file*/
    public long m_iNodeBytePosition;
    /** Size of the file we're currently working on*/
    public long m_iSizeOfFile;
    /** What is our checksum? If we have one, or how we currently calculate (ie: what style)*/
    public int m_iChecksum = 0;
    /** Do we have a checksum? (ie: what style)*/
    public boolean m_bNodeChecksum = false;
    //**Informational**
    /** For informational purposes, when this Octree got created in the current software*/
    protected long m_timeCreateStart= 0;
    /** When the type is {@link RvPointCloudPayload.ConcatenationMethodType#FLAT}, 
    * how many seconds it took to create the data*/
    protected long m_elapsedSecondsFlat = 0;
    /** When the type is {@link RvPointCloudPayload.ConcatenationMethodType#SIZE_LIMIT}, 
    * how many seconds it took to concatenate the octrees in those separate files*/
    protected long m_elapsedSecondsConcat = 0;
    /** To name the main header */
    protected String m_sName = "NONE";
    /** The time it took to COMPLETELY create the octree, 
     * and nodes. Everything.*/
    protected long m_iElapsedCreated = 0;
    /** How communicate our progress to the main program. 
    * If nobody has informed us otherwise, our "handler is to do nothing" **/
    protected Consumer<Float> m_progressHandler = pro->{};
    /** How far we are along in LOADING this file, in decimal percent */
    private float m_progress = 0;
    @NotNull
    protected Date m_dateCreated = new Date(0);
    
    /* Version and signature info **/
    public long getMaxFileSizeMSO() { return MSO_MAX_FILE_SIZE; }
    public static int getSigMSO() { return MSO_SIGNATURE; }
    public float getMinorVersion() { return MSO_MINOR_VERSION;  }
    public byte getMajorVersion() { return (byte)(getSigMSO() & 0xFF); }
    public String getFullVersion() { return String.format("%d.%.3f", getMajorVersion(), getMinorVersion()); }
    public String getVersionString() { return "MSO " + getFullVersion(); }
    
    /** Writing to this format and preparing for that? Otherwise, we're any other mode
    * @see #isReading() */
    public boolean isWriting() { return m_bWriting; }
    /** Are we reading from the format and prepping for that?
    * @see #isWriting() */
    public boolean isReading() { return !isWriting(); }
    /** The directory that will contain exported data such as textures and metadata 
     * Returns the path set by {@link #setPathTopDir(Path, boolean)} */
    public Path getPathTopDir() { return m_pathTopDir; }
    protected RvFormatSerializer(Class<T> clsCloud, boolean bWriting, RvSpatialIndexingPointGroupFormat groupFormat) {
        m_class = clsCloud;
        m_bWriting = bWriting;
        m_groupFormat = groupFormat;
        m_nodeRoot = new MslNode(null, new RootMslPayload());
        m_iFilePosition = m_iNodeBytePosition =  0;
        m_iFileIndex = 0;
        m_input = null;
    }
    
    /** The main way to set this, so it changes the octree's main file and everything can follow
    * @param pathSrc The directory where the .MSO file(s) are or will go, or a single file
    * @param bMainFileToo set to TRUE to also set the main header file inside the directory*/
    public void setPathTopDir(Path pathSrc, boolean bMainFileToo) {
        // A null or empty path leaves the directory and main file unset.
        if(RvUtil.isNullOrEmpty(pathSrc)) {
            Rvlog.logger.debug("Creating static serializer...");
            return;
        }
        File fileTop = pathSrc.toFile();
        // A path with no file extension is treated as a directory. Any path with an extension is
        // taken as the main file, and its parent becomes the directory.
        boolean bDir = IRvFileExt.RvFileExt.EMPTY.equals(IRvFileExt.RvFileExt.getExtension(fileTop));
        if(bDir) {
            m_pathTopDir = pathSrc;
            if(bMainFileToo && m_groupFormat != null) {
                String fileMain = getMainHeaderFileName();
                if(!RvUtil.isNullOrEmpty(fileMain))
                    setMainFile(pathSrc.resolve(fileMain).toFile(), false);
            }
        } else {
            // This calls back into setPathTopDir with the parent directory and without the main
            // file flag, so the recursion ends there.
            setMainFile(fileTop, true); //sets the dir too
        }
    }
    
    public List<RvLocator> getLocators() {
        List<RvLocator> vLocs = new ArrayList<>();
        getTocOrCreate().getNodeMsl().forAllChildren(n -> { 
                if(n.getPayload() instanceof PackMslPayload) {
                    PackMslPayload nodeLoc = (PackMslPayload) n.getPayload();
                    vLocs.add(nodeLoc.getLocator());
                }});
        return vLocs;
    }
    
    public void setLocators(final List<RvLocator> locList) { setLocators(locList, true); }
    /**
     * Stops at the first locator that cannot be added. Locators added before it stay in place, and
     * with clearing on, the old ones are already gone.
     */
    public boolean setLocators(final List<RvLocator> locList, boolean bClear) {
        if(bClear)
            removeLocators();
        for(RvLocator loc : locList) {
            if(!addLocator(loc.getPack()))
                return false;
        }
        return true;
    }
    
    /**
     * Locators are removed from both the table of contents and the heavy block, and getting either
     * one creates it if it is missing.
     */
    public void removeLocators() {
        getTocOrCreate().getNodeMsl().removeChildren(BlockType.LOCATOR);
        getHeavyOrCreate().getNodeMsl().removeChildren(BlockType.LOCATOR);
    }
    
    /** Get the top file we are using to extracting information during read */
    @Nullable
    public File getMainFile() {   return m_fileMain;  }
    /** We automatically set the top directory too unless you tell us not to */
    public void setMainFile(@NotNull File fileSrc, boolean bTopPathToo) {
        m_fileMain = fileSrc;
        // Passing false here avoids recursing back through setPathTopDir when that method is the
        // caller.
        if(bTopPathToo)
            setPathTopDir(fileSrc.toPath().getParent(), false);
    }
    
    /** Our total number of nodes, regardless of how we split up the file*/
    public long getNumNodesGlobal() {   return m_iNumNodesGlobal;  }
    public long getNumPointsGlobal() {   return m_iNumPointsGlobal;  }
    /** Since each concatenation method for the same type of octree does something different:
    * Flat: we specify the files to concatenate
    * Chunk: we specify where the nodes end compared to the node mid array, such that full-length = maximum?
    * This variable is what lets us keep track of that while looping during parsing.
    * Unlike the others above, we don't serialize it but only use it at runtime  */
    public List<Long> getParseNodeEndIndex() {   return m_parseNodeEndIndex;  }
    /** Resets the node ranges to a single starting entry and goes back to the first file */
    public void resetParseNodeEndIndex() {
        if(m_parseNodeEndIndex == null) 
            m_parseNodeEndIndex = new ArrayList<>();
        else
            m_parseNodeEndIndex.clear();
        // Entry 0 is the start node of the first file. The node range lookups rely on this entry
        // always being present.
        m_parseNodeEndIndex.add(0l);//always at least single-file
        m_iFileIndex = 0;
    }
    /** @return If our octree can continue splitting and creating nodes.*/
    public abstract boolean hasNextNode();
    /** Returns the start-to-one-past-end range of our node indices in the OctreeSerializer (ie, non-flat)  */
    public IntRange getNodeIndexRange() {
        // Entries come in pairs per file, with node starts at even positions. File i's range runs
        // from entry 2*i up to the next file's start at 2*i+2, so that entry must already exist.
        int startNodeIndex = getParseNodeEndIndex().get(2*m_iFileIndex).intValue();
        int endNodeIndex = getParseNodeEndIndex().get(2*m_iFileIndex+2).intValue();
        return new IntRange(startNodeIndex, endNodeIndex);
    }
    /** In a chunk-concat file, these alternate index positions.
    * For file N, this is the byte length of its node data. */
    public long getNodeIndexLength(int iFileIndex) {   return getParseNodeEndIndex().get(2*iFileIndex+1); }
    /** The group format that names and describes the files of this format */
    public RvSpatialIndexingPointGroupFormat getGroupFormat() {  return m_groupFormat; }
    public void setGroupFormat(RvSpatialIndexingPointGroupFormat groupFormat) {  m_groupFormat = groupFormat; }
    /** Indicator of what type of concat we are */
    public RvPointCloudPayload.ConcatenationMethodType getConcatType() {   return m_concatType;  }    
    public void setConcatType(RvPointCloudPayload.ConcatenationMethodType concatType) {   m_concatType = concatType;  }    
    /** @return The name of this Octree. To set this, use {@link #setName(String)}*/
    public String getName() {   return m_sName;  }
    public void setName(final String sName) { m_sName = sName;  }
    /** How far along are we LOADING this? */
    public float getProgress() {    return m_progress;    }
    public void setProgress(float f) {
        m_progress = f;
        m_progressHandler.accept(f);
    }
    
    /**
     * @return Non-null {@link RootMslPayload#getTocOrCreate(MslNode)} of our root
     */
    @NotNull
    public TocMslPayload getTocOrCreate() { return RootMslPayload.getTocOrCreate(getRoot());}
    
    /**
     * @return Non-null payload of {@link RootMslPayload#getHeavyOrCreate(MslNode)} of our root
     */
    @NotNull
    public HeavyMslPayload getHeavyOrCreate() {  return (HeavyMslPayload) RootMslPayload.getHeavyOrCreate(getRoot()).getPayload();  }
    /** The root node-- not for the Octree's points or nodes, but rather the
    * info on the octree itself: timestamp, name, index lookup, statistics, etc! */
    @NotNull
    public MslNode getRoot() { return m_nodeRoot;}
    @Nullable
    public MslNode getToc() {   return getRoot().findFirst(BlockType.TOC, ITreeNode.SearchStyle.CHILD_DIRECT); }
    /** @return Non-null {@link #m_nodeRoot} payload*/
    @NotNull
    public final RootMslPayload getRootPayload() { return (RootMslPayload) m_nodeRoot.getPayload(); }
    
    ////////////////////////
    ////ELAPSED TIMINGS
    ////////////////////////
    /** Finds the elapsed time from {@link #m_timeCreateStart} to now, in milliseconds
    * This is the best method to get to call for finding total time
    * See also {@link #calcEndFlatTime()}*/
    public long computeElapsedTime() {    
        // This also stores the result, so the elapsed creation time that gets written reflects the
        // last call.
        m_iElapsedCreated = System.currentTimeMillis() - m_timeCreateStart;
        return m_iElapsedCreated;
    }
    /** @param time for the next section of octree processing*/
    public void setStartTime(long time) {    m_timeCreateStart = time;  }
    public void setStartTime() {    m_timeCreateStart = System.currentTimeMillis();  }
    /** Finds the elapsed time from {@link #m_timeCreateStart} to now, in seconds,
    * and stores it as the "flat" creation time.
    * Unlike {@link #computeElapsedTime()} this is not necessary to get the total time,
    * but it might be useful for debug outs to keep track of*/
    public long calcEndFlatTime() { 
        setSecondsElapsedFlat(RvUtilDate.getTimeElapsedSeconds(m_timeCreateStart));
        return m_elapsedSecondsFlat;
    }
    
    
    /** Finds the elapsed time from {@link #m_timeCreateStart} to now, in seconds,
    * and stores it as the time spent concatenating the previous Octrees into one.
    * Unlike {@link #computeElapsedTime()} this is not necessary to get the total time,
    * but it might be useful for debug outs to keep track of*/
    public long calcElapsedConcat() { 
        setSecondsElapsedConcat(RvUtilDate.getTimeElapsedSeconds(m_timeCreateStart));
        return m_elapsedSecondsConcat;
    }
    
    
    /** Get the time spent processing this octree for the "flat" concatenation method */
    public long getSecondsElapsedFlat() { return m_elapsedSecondsFlat;  }
    public void setSecondsElapsedFlat(long time) { m_elapsedSecondsFlat = time;  }
    /** Used in the "chunk" cocatenation method: it is the total time
    * spent to concatenate MULTIPLE files/octrees.   */
    public long getSecondsElapsedConcat() { return m_elapsedSecondsConcat; }
    public void setSecondsElapsedConcat(long time) { m_elapsedSecondsConcat = time; }
    //////////////////
    
    /** Given the basic results of an octree and some info, create the same basic data for this Octree
    * @param input that we'll be copying info from*/
    protected void copyBasic(RvFormatSerializer<T> input) {
        if(input == null)
            return;
        m_iNumNodesGlobal = input.m_iNumNodesGlobal;
        m_iNumPointsGlobal = input.m_iNumPointsGlobal;
        setElapsedCreated(input.getElapsedCreated());
        getRoot().cloneFrom(input.getRoot());
        m_elapsedSecondsFlat = input.m_elapsedSecondsFlat;
        m_concatType = input.m_concatType;
        setDateSurveyed(input.getDateSurveyed());
    }
    
    /** @return The data file for the given file index of this group*/
    public abstract File getDataFile( int iFilePos) throws IOException;    
    /** Start a new file for serialization. Represents seperate files concatenated together*/
    public void startNewFile(DataInputStream buff) {
        m_input = buff;
        // Starting a file drops every block recorded in the root, so block positions from the
        // previous file cannot be reused.
        clearToC();
        m_iSizeOfFile = m_iBlockPos = m_iCurBlockSize = 0;
        m_iFilePosition = m_iNodeBytePosition = 0;
    }
    public boolean openNextFile() throws IOException {
        // The file index is incremented before opening, so a failed open still leaves the index
        // pointing at the attempted file.
        closeCurrentFile();
        return openFile(++m_iFileIndex);
    }
    
    
    /** Only load a single MSO file
    * @return If this part was successfully read */
    public boolean openFile(final short iFileLimit) throws IOException {
        m_iFileIndex = iFileLimit;
        m_fileCur = getDataFile(m_iFileIndex);
        // File 0 is always allowed, even before the maximum file count is known from a header.
        // Later indices past the maximum stop loading and leave the remaining nodes empty.
        if(m_iFileIndex != 0 && (m_iFileIndex >= m_iMaxFilesNeeded)) {
            Rvlog.logger.error(String.format("Node structure still has unfilled nodes: %s%n"
            + "Trying to load file %d/%d (expected)."
            + " All remaining nodes will be left empty.", m_fileCur, m_iFileIndex+1, m_iMaxFilesNeeded));
            return false;
        }
        
        // The header must be read (inside the checksum step) before the node data start can be
        // looked up, because that step fills the root with block positions.
        if(!calcCheckSumFile(false, false)) {
            Rvlog.logger.error("Could NOT properly read header of file: " + m_fileCur);
            return false;
        }
        
        m_iNodeBytePosition = getNodeDataStart(); //Where our data starts
        if(!preRead())
            return false;
        readData(m_fileCur);
        return true;
    }
    public void clearToC() {
        getRoot().removeChildren();
    }
    protected boolean preRead() {   return true;  }
    
    public void closeCurrentFile() throws IOException {
        if(m_input != null) {
            m_input.close();
            m_input = null;
        }
    }
    public long getNodeDataStart() {    return getBlockDataStart(BlockType.ALLNODE_HEAVY_DATA);   }
    public long getBlockDataStart(BlockType blockType) {    return getRoot().getBlockDataStart(blockType);   }
    public LongRange getBlockDataLimits(BlockType blockType) {    return getRoot().getBlockDataLimits(blockType);   }
    
    /////////////
    ///CHECKSUMS
    /////////////
    /**
     * Checks the checksums of all files of this group.
     * @return If all files passed
     */
    public boolean testCheckSum(boolean bHeavy) {
        boolean bSuccess = true;
        // A data file that fails to resolve is logged, and the previous m_fileCur is checked again
        // in its place.
        for(int i=0; i<m_iMaxFilesNeeded; ++i) {
            try {
                m_fileCur = getDataFile(i);
            } catch (IOException e) {
                Rvlog.logger.error(Rvlog.toString(e));
            }
            if(!calcCheckSumFile(false, bHeavy))
                bSuccess = false;
        }
        return bSuccess;
    }
    protected boolean calcCheckSumHeader(boolean bOverWrite, RandomAccessFile raf) throws IOException {
        long iBegin = getBlockDataStart(BlockType.CHECKSUM_BEGIN);
        long iEnd = getBlockDataStart(BlockType.CHECKSUM_END);
        // Both markers missing is accepted as a file without header checksums. Only one marker
        // present counts as a malformed header.
        if(iBegin < 0 && iEnd < 0) {
            Rvlog.logger.warn("Octree doesn't have node checksum info. That's OK, it's likely an older/Flat version.");
            return true;
        } else if(iBegin < 0 || iEnd < 0) {
            return false;
        }
        // The checksum covers the bytes from the start of CHECKSUM_BEGIN's data to the start of
        // CHECKSUM_END's data. The random access file is then left at CHECKSUM_END's data, which
        // is where the stored value is written or read.
        int iCheckSum = calcCheckSum(raf, iBegin, iEnd-iBegin);
        if(bOverWrite) {
            raf.writeInt(iCheckSum);
        } else {
            int iChecksumSaved = raf.readInt();
            if(iChecksumSaved != iCheckSum) {
                Rvlog.logger.error("Octree header checksum ["+iBegin+","+iEnd+"] [FAIL]. Should be: "+iChecksumSaved+", calcualted: " + iCheckSum
                    +"\n\tLoading will NOT continue, there is no guarantee the node index will contain valid pointers."
                );
                return false;
            }
        }
        return true;
    }
    protected int calcCheckSum(RandomAccessFile raf, long iBegin, long iLength) throws IOException {
        // The range is checked before the seek, so a corrupt block position from the header throws
        // here instead of hashing bytes outside the file.
        if(iBegin < 0 || iLength < 0 || iLength > Integer.MAX_VALUE || iBegin + iLength > raf.length())
            throw new IOException("Invalid checksum range: start " + iBegin + ", length " + iLength);
        Checksum checksum = new CRC32();
        int iRem = (int)iLength;
        int iChunk = Math.min(2048, iRem);
        byte[] bytes = new byte[iChunk];
        raf.seek(iBegin);
        // The last pass shrinks the chunk to the remainder. A 5000-byte range is read as 2048 +
        // 2048 + 904 bytes, so no byte past the range is hashed.
        while(iRem > 0) {
            raf.read(bytes, 0, iChunk);
            checksum.update(bytes, 0, iChunk);
            iRem -= iChunk;
            if(iRem < iChunk) {
                iChunk = iRem;
            }
        }
        // The CRC32 value is 32 bits wide, so narrowing it to int keeps every bit and matches the
        // 4-byte value stored after the checksum range.
        return (int)checksum.getValue();
    }
    protected abstract long calcCheckSumNodes(boolean bOverWrite, RandomAccessFile raf) throws IOException;
    
    
    /** @return How many extra bytes we need at the end of each index entry, if any*/
    protected int getIndexOffset() {    return 0;  }
    /** @return How many bytes each index entry takes up. */
    protected abstract int getNodeIndexSize();
    
    
    /**
     *
     * @param bOverWrite If TRUE, write the checksum bytes
     * instead of reading them
     * @param bHeavy If TRUE, the node checksums are handled too
     * @return If this was successful in reading or writing the
     * file's checksum.
     */
    public boolean calcCheckSumFile(boolean bOverWrite, boolean bHeavy) {
        try { //Load the initial headers so we know the sizes, ranges, etc.
            readFileHeader(m_fileCur);
        } catch (IOException ex) {
            Rvlog.logger.error(Rvlog.toString(ex));
            return false;
        }
        // Files without node checksums are treated as valid without opening them for checksum
        // work.
        if(!m_bNodeChecksum) //if it has an index, we can do checksum
            return true; //don't worry because "success" (okay to skip)
        String fileAccessMode = bOverWrite ? "rw" : "r";
        try(RandomAccessFile raf = new RandomAccessFile(m_fileCur, fileAccessMode)) {
            // When writing, the node checksums are computed before the header checksum. A node
            // checksum can lie inside the header's checksum range, so this order keeps the header
            // checksum covering final bytes. A result of 0 or more counts as failure.
            if(bOverWrite && bHeavy) {
                if(calcCheckSumNodes(bOverWrite, raf) >= 0)
                    return false;
            }
            boolean bSuccess = calcCheckSumHeader(bOverWrite, raf);
            if(!bSuccess)
                return false;
            // When reading, the header is checked first, so the node index is not trusted before
            // its checksum passes.
            if(!bOverWrite && bHeavy) {
                if(calcCheckSumNodes(bOverWrite, raf) >= 0)
                    return false;
            }
        } catch(Exception e) {
            Rvlog.logger.error(Rvlog.toString(e));
            return false;
        }
        return true;
    }
    
    public boolean addNewNodeRange() {
        Rvlog.logger.info(String.format(
            "Adding node range for File%d: end node %d (%d bytes)", 
                m_iFileIndex, m_iCurNodeGlobal, m_iAllNodesHeavySize));
        
        // The node count is kept as a long in the list but read back with intValue, so a value
        // past int range would wrap.
        if(!RvUtil.fitsInto32(m_iCurNodeGlobal)) { //This should never happen, but cheapie error catch
            Rvlog.logger.error("Global node index exceeds 2^31: " + m_iCurNodeGlobal);
            return false;
        } else if(m_iAllNodesHeavySize < 0) {
            Rvlog.logger.error("New node byte length invalid: " + m_iAllNodesHeavySize);
            return false;
        }
        
        // The byte length is appended before the next file's start node. This keeps the layout of
        // entry 0 as the start node, followed by (length, next start) pairs per file.
        m_parseNodeEndIndex.add(m_iAllNodesHeavySize);
        m_parseNodeEndIndex.add((long)m_iCurNodeGlobal);
        // The per-file byte count restarts at zero because each file's heavy data is measured on
        // its own.
        m_iAllNodesHeavySize = 0;
        ++m_iFileIndex;
        return true;
    }
    
    ///////////////////
    ///FULLY ORGANIZED
    ///////////////////
    
    /** @return The maximum file size, used by {@link #appendOverflows(long)} */
    public long getMaxFileSize() {  return getFileSizeLimit();  }
    /** @return Bytes kept free for the header (5 MB) */
    public long getReservedHeaderSize() {  return 5242880L;  }
    
    /** Possible append. Units the same as {@link #m_iAllNodesHeavySize}
     * @see #addNewNodeRange() #addNewNodeRange() to increment the file ranges*/
    public boolean appendOverflows(long addedByteSize) {
        return appendOverflows(m_iAllNodesHeavySize, addedByteSize);
    }
    
    /** Meant to streamline this check, that can vary byte the particular type of MSO that is the inheritor*/
    public boolean appendOverflows(long byteSizeCur, long byteSizeADd) {
        // An append overflows once it would cross the file size limit minus the reserved header
        // space. With a 2 GB limit and 5 MB reserved, node data may grow to 2147483648 - 5242880 =
        // 2142240768 bytes.
        if((byteSizeCur + byteSizeADd) > (getMaxFileSize() - getReservedHeaderSize()))
            return true;
        return false;
    }
    
    public String getHumanReadableFilename() {  return RvUtilFormat.EXT_TEXT.getFileName("HRH");  }
    /**
     * Takes everything we already know and dumps it into a human-readable
     * file in the top directory.
     *
     * @return wasWrittenSuccessfully
     */
    public boolean writeHumanReadable() {
        String sFileName = getHumanReadableFilename();
        File file = getPathTopDir().resolve(sFileName).toFile();
        Rvlog.logger.info("Writing human-readable header: " + file);
        boolean bSuccess = true;
        try(PrintWriter writeFile = new PrintWriter(file);) {
            Rvlog.logger.info("writing the HRH file...");
            bSuccess = writeInfoString(writeFile, 0);                
        } catch(Exception e) {
            Rvlog.logger.error(Rvlog.toString(e));
            bSuccess = false;
        }
        if(!bSuccess)
            Rvlog.logger.error("Failed to write human-readable header: " + file);
        else
            Rvlog.logger.info("Finished writing human-readable header.");
        return bSuccess;
    }
    /** @param out File stream of where you're dumping the data.
    * @param iVerbosity How in depth you want to get, relative to what's available.   */
    public boolean writeInfoString(PrintWriter out, int iVerbosity) {
        out.println("Host Name: " + RvUtil.getComputerName());
        // The elapsed times are stored in seconds and shown in milliseconds, hence the
        // multiplication by 1000.
        out.println("Flat creation elapsed: " +        RvUtilDate.displayElapsedString(getSecondsElapsedFlat()*1000));
        out.println("Concat elapsed: " +        RvUtilDate.displayElapsedString(getSecondsElapsedConcat()*1000));
        int numLocs = (int) getRoot().countBlocks(BlockType.LOCATOR, false);
        if(numLocs > 0) {
            long iTotalColor = getRoot().countAll(
                n->{
                    PackMslPayload payloadLoc = n.getPayload(PackMslPayload.class);
                    return payloadLoc == null ? false : payloadLoc.getLocator().hasAnyColor();
                }, false);
            // Locators without color are counted as intensity, so the two counts always add up to
            // the total.
            out.println("Locator quantities (Color + Intensity = Total): " + iTotalColor + " + " + (numLocs-iTotalColor) + " = " + numLocs);
        }
        out.println("Number of MSO files: " + m_iMaxFilesNeeded);
        out.println("Global number of nodes: " +  m_iNumNodesGlobal);
        out.println("Global number of points: " + m_iNumPointsGlobal);
        return true;
    }
    
    /** Returns the target/parent we're extracting into */
    public abstract T getTarget();
    public abstract void setTarget(T target);
    
    /**
     * Does the data need to be loaded?
     *
     * @return isEmptyOrNull
     */
    protected boolean needsToLoad() {
        // A null target means the full header blocks have to be read rather than only the node
        // index.
        if(getTarget() == null)
            return true;
        return false;
    }
    
    /** Magic format ID and the number of blocks */
    protected void writeSigAndNumBlocks(DataOutputStream dataOut, int numBlocks) throws IOException {
        dataOut.writeInt(getSigMSO());
        dataOut.writeInt(numBlocks);
        m_iFilePosition += 8l;
    }
    /** Reads and checks the signature, then returns the number of blocks */
    protected int readSigAndNumBlocks(DataInputStream buff) throws IOException {
        int value = buff.readInt();
        // The 8 bytes counted are the 4-byte signature and the 4-byte block count.
        if(value != getSigMSO() )
            throw new IOException("The OCX1 file signature ("+getSigMSO()+" doesn't match read: " + value);
        value = buff.readInt();
        m_iFilePosition += 8l;
        return value;
    }
    /** Writes the ID of a block type */
    public static void writeType(DataOutputStream dos, @NotNull BlockType eBlock) throws IOException {
        dos.writeShort(eBlock.getID());
    }
    public static BlockType readType(DataInputStream dis) throws IOException {
        return BlockType.find(dis.readShort());
    }
    ////////////////////////////
    /**
     * Reads a block's type and length and adds its position to the root.
     *
     * @param buffIn The stream to read from
     * @param bSkipToPos If TRUE, skip over the block's data to the next block
     */
    protected boolean addNextBlockPos(DataInputStream buffIn, boolean bSkipToPos) throws IOException {
        BlockType blockType = readType(buffIn);
        if(blockType == BlockType.UNDEFINED) {
            Rvlog.logger.error("addNextBlockPos found unknown block ID");
            Rvlog.logger.error("Read file as: " + getRoot());
        }
        int iLength = buffIn.readInt();
        if(iLength < 0)
            throw new IOException("Invalid length " + iLength + " for block: " + blockType);
        // The stored block range starts after the 6-byte type and length, so it covers only the
        // block's data.
        m_iFilePosition += 6l; //type and length
        long iEnd = m_iFilePosition + iLength;
        GenericMslPayload pGen = new GenericMslPayload(blockType, m_iFilePosition, iEnd);
        getRoot().addChild(pGen);
        if(bSkipToPos) {
            skipBytes(buffIn, iLength); //precise range..., aka set to next position
            m_iFilePosition = iEnd;
        }
        // The file size is taken as the end of the last block seen, and later block scans use it
        // as their stop position.
        m_iSizeOfFile = iEnd;
        return true;
    }
    /** Stop right at the start of the given block, without reading it */
    protected BlockType skipToBlock(CountingDataInputStream inStream, BlockType blockType) throws IOException {
        return skipToThenReadBlock(inStream, false, blockType);
    }
    /** Read all the given block types, skipping the others  */
    protected BlockType skipToReadBlocks(CountingDataInputStream buff, final BlockType... blockTypes) throws IOException {
       return skipToThenReadBlock(buff, true, blockTypes);
    }
    /**
     * Finds the requested blocks, skipping all others.
     *
     * @param buff the stream to read from
     * @param bReadToo If TRUE, read every found block; otherwise stop at the first one found
     * @param blockTypes the types of blocks we want to skip to
     * @return the last block type read from the stream
     * @throws IOException if none of the blocks was found or a found block couldn't be read
     *
     */
    protected BlockType skipToThenReadBlock(CountingDataInputStream buff, boolean bReadToo, final BlockType... blockTypes) throws IOException {
        List<BlockType> vFound = new ArrayList<>(blockTypes.length);
        BlockType blockFound = null;
        // The loop stops at the size recorded while reading the header, so the header must have
        // been read first or nothing is scanned.
        while(m_input != null && m_iFilePosition < m_iSizeOfFile) { // <-- while we have a valid file to read from, continue
            blockFound = readType(buff);
            m_iCurBlockSize = BlockType.readSize32(buff);
            if(m_iCurBlockSize < 0)
                throw new IOException("Invalid length " + m_iCurBlockSize + " for block: " + blockFound);
            // Each block header is 6 bytes: a 2-byte type followed by a 4-byte length.
            m_iFilePosition += 6l; //size of above elements
            boolean bFound = false;
            for (BlockType blockType : blockTypes) {
                if (blockFound == blockType) {
                    bFound = true;
                    vFound.add(blockFound);
                    // When not reading, the stream is left at the start of the found block's data,
                    // and the position counter already points there too.
                    if(!bReadToo) {
                        return blockFound; //right where we're at
                    }
                    if(!readBlock(buff, blockType)) {
                        throw new IOException("Found requested block, but error occurred while reading it: " + blockType);
                    }
                    break;
                }
            }
            if(!bFound) {
                //otherwise, it will already be skipped
                skipBytes(buff, m_iCurBlockSize);
            }
            // The position advances by the full block size both after a read and after a skip.
            // readBlock must therefore consume exactly the block's length, or the counter and the
            // stream drift apart.
            m_iFilePosition += m_iCurBlockSize;
        }        
        if(vFound.isEmpty()) {
            throw new IOException("Couldn't find requested block(s) in MSO file: "+ Arrays.toString(blockTypes));
        } else if(vFound.size() > blockTypes.length) {
            Rvlog.logger.error(String.format("Duplicates found?\n%s\n%s", vFound.toString(), Arrays.toString(blockTypes)));
        }
        return blockFound;
    }
    /** Skip the necessary number of bytes, since a single skip may skip fewer than asked*/
    public static void skipBytes(final DataInputStream buffIn, int iLength) throws IOException {
        int iRead;
        while(iLength > 0) {
            // skip may return fewer bytes than asked. A zero return falls back to reading one
            // byte, so that reaching the end of the stream throws instead of looping forever.
            iRead = (int) buffIn.skip(iLength);
            if(iRead < 0) {
                Rvlog.logger.error("Skip error!");
                return;
            }
            if(iRead == 0) {
                if(buffIn.read() < 0)
                    throw new EOFException("End of stream reached with " + iLength + " bytes left to skip");
                iRead = 1;
            }
            iLength -= iRead;
        }
    }
    /**
     * Write all the given blocks, in the same order
     *
     * @param dataOut
     * @param blockTypes the blocks to write
     */
    protected void writeBlocks(DataOutputStream dataOut, final BlockType... blockTypes) throws IOException {
        for(BlockType blockType : blockTypes) {
            writeBlockFull(dataOut, blockType);
        }
    }
    protected void writeBlockFull(DataOutputStream dataOut, BlockType blockType) throws IOException {
        writeType(dataOut, blockType);
        // The 6 counted bytes are the 2-byte type plus the 4-byte size, which writeBlock writes
        // itself. The start therefore points just past that size field, while byteSizeCustom
        // counts only the data.
        m_iFilePosition += 6; //4b and 2b
        long iStart = m_iFilePosition;
        long byteSizeCustom = writeBlock(dataOut, blockType);
        m_iFilePosition = iStart + byteSizeCustom;
        // A mismatch is only logged. It means writeBlock's returned size did not match the bytes
        // it actually wrote, which would corrupt the recorded block ranges.
        if(m_iFilePosition != dataOut.size())
            Rvlog.logger.error(blockType + " Mismatch in byte count: " + m_iFilePosition + " vs. " + dataOut.size());
        GenericMslPayload pGen = new GenericMslPayload(blockType, iStart, m_iFilePosition);
        getRoot().addChild(pGen);
        m_iSizeOfFile = m_iFilePosition;
    }
    protected long writeBlock(DataOutputStream dataOut, BlockType blockType) throws IOException {
        long byteSizeCustom;
        switch(blockType) {
            case CHECKSUM_BEGIN:
                // The data of this block is empty. Its position only marks where the header
                // checksum range begins.
                byteSizeCustom = 0L; //handled by next one, but we'll place a position anyway
                BlockType.writeSize32(dataOut, byteSizeCustom);
                break;
            case CHECKSUM_END:
                byteSizeCustom = writeSizedBlockInt(dataOut, m_iChecksum, 4);
                break;
            case NUM_POINTS_GLOBAL:
                byteSizeCustom = writeSizedBlockInt(dataOut, getNumPointsGlobal(), 8);
                break;
            case FILE_IND_COUNT:
                // Two shorts are written, so m_iFileIndex and m_iMaxFilesNeeded must fit in 16
                // bits.
                byteSizeCustom = 4L; //2 shorts
                BlockType.writeSize32(dataOut, byteSizeCustom);
                dataOut.writeShort(m_iFileIndex);
                dataOut.writeShort(m_iMaxFilesNeeded);
                break;
            case NUM_NODES_GLOBAL:
                byteSizeCustom = writeSizedBlockInt(dataOut, getNumNodesGlobal(), 4);
                break;
            case NAME:
                byteSizeCustom = writeSizedBlockString(dataOut, getName());
                break;
            case DATE_CREATED:
                byteSizeCustom = writeSizedBlockInt(dataOut, getDateCreated().getTime(), 8);
                break;
            case ELAPSED_CREATED:
                byteSizeCustom = writeSizedBlockInt(dataOut, getElapsedCreated(), 8);
                break;
            case DATE_SURVEY:
                byteSizeCustom = writeSizedBlockInt(dataOut, getDateSurveyed().getTime(), 8);
                break;
            case TRANSFORMATION:
                byteSizeCustom = writeSizedBlockMatrix(dataOut, getTransformation());
                break;
            case ALLNODE_HEAVY_DATA:
                byteSizeCustom = writeNodeHeavyData(dataOut);
                break;
            case ALLNODE_INDEX:
                byteSizeCustom = writeBlockAllNodeIndex(dataOut, false);
                break;
            case ALLNODE_INDEX_CHECKSUM:
                byteSizeCustom = writeBlockAllNodeIndex(dataOut, true);
                break;
            default:
                byteSizeCustom = 0L;
                break;
        }
        return byteSizeCustom;
    }
    /** What is the transformation between the local and global skeletal aspects of this info?*/
    protected abstract Matrices.Mat4d getTransformation();
    protected abstract void setTransformation(Matrices.Mat4d matrix);
    /**
     *
     * @return How long it took to create the whole thing
     */
    public long getElapsedCreated() { return m_iElapsedCreated; }
    /** @return dateCreated When this was first created.
    * Can be compared to {@link #getDateSurveyed()} */
    @NotNull
    public Date getDateCreated() { return m_dateCreated; }
    /** Shall probably differ from {@link #getDateCreated()}: 
     * the date that all of these points were actually surveyed */
    public abstract Date getDateSurveyed();
    public abstract boolean setDateSurveyed(Date date);
    //
    protected void setDateCreated(Date date) { 
        if(date != null)
            m_dateCreated = date;
    }
    protected void setElapsedCreated(long iElapsedCreated) { 
        m_iElapsedCreated = iElapsedCreated;
    }
    /**
    * Reads the data of a single block of the given type, whose size is {@link #m_iCurBlockSize}
    * @return If the block was known and read successfully
    */
    protected boolean readBlock(CountingDataInputStream buff, BlockType blockType) throws IOException {
        m_iBlockPos = 0;
        switch(blockType) {
            case UNDEFINED:
            case IGNORE:
                skipBytes(buff, m_iCurBlockSize);
                Rvlog.logger.warn("Skipping UNKNOWN data in MSO.");
                break;
            case CHECKSUM_BEGIN:
                break; //do nothing, skip
            case CHECKSUM_END:
                // The stored checksum is kept so it can be compared later, and the block's size
                // decides how wide the read is.
                m_iChecksum = (int) BlockType.readIntType(buff, m_iCurBlockSize); break;
            case NUM_POINTS_GLOBAL:
                m_iNumPointsGlobal = BlockType.readIntType(buff, m_iCurBlockSize); break;
            case FILE_IND_COUNT:
                readBlockFileCount(buff); break;
            case NUM_NODES_GLOBAL:
                m_iNumNodesGlobal = (int)BlockType.readIntType(buff, m_iCurBlockSize); break;
            case NAME:
                setName(BlockType.readStringType(buff)); break;
            case DATE_CREATED:
                setDateCreated(new Date(BlockType.readIntType(buff, m_iCurBlockSize))); break;
            case ELAPSED_CREATED:
                setElapsedCreated(BlockType.readIntType(buff, m_iCurBlockSize)); break;
            case DATE_SURVEY:
                // The survey date is always read as 8 bytes, whatever size the block records.
                setDateSurveyed(new Date(BlockType.readIntType(buff, 8))); break;
            case TRANSFORMATION:
                setTransformation(RvRangedPointRecordAttribute.readMatrix(buff)); break;
            // Node data is loaded through the node index rather than block by block, so this data
            // is skipped to keep the stream aligned.
            case ALLNODE_HEAVY_DATA:
            case SMALLNODE_DATA:
                Rvlog.logger.error(blockType + " should never be reached in this manner!");
                skipBytes(buff, m_iCurBlockSize);
                break;
            case ALLNODE_INDEX:
            case SMALLNODE_INDEX:
            case ALLNODE_INDEX_CHECKSUM:
                if(!loadNodeIndices(buff, blockType, m_iCurBlockSize))
                    return false;
                break;
            default:
                return false;
        }
        return true;
    }
    /** Loads the node index of the given block type */
    protected abstract boolean loadNodeIndices(CountingDataInputStream buff, BlockType blockType, int iCurBlockSize) throws IOException;
    /**
     * Write int value that can be any number of given sizes:
     * [size32][value]
     *
     * @param out
     * @param iValue
     * @param byteSizeCustom (byte or short 2b, int 4b, long 8b)
     * @return how many bytes were written
     * @throws IOException error in the actual writing
     */
    protected static int writeSizedBlockInt(DataOutputStream out, long iValue, int byteSizeCustom) throws IOException {
        BlockType.writeSize32(out, byteSizeCustom);
        return BlockType.writeIntType(out, iValue, byteSizeCustom);
    }
    protected static int writeSizedBlockFloat(DataOutputStream out, double fValue, int byteSizeCustom) throws IOException {
        BlockType.writeSize32(out, byteSizeCustom);
        return BlockType.writeFloatType(out, fValue, byteSizeCustom);
    }
    /**
     * Writes a 16-bit string of at most 255 characters, preceded by its size
     *
     * @param sValue The string to write
     * @return how many bytes were written
     */
    @Deprecated
    protected static int writeSizedBlockString16(DataOutputStream out, String sValue) throws IOException {
        final int iLen = (sValue.length() > 255 ? 255 : sValue.length());
        // The size written is 2 bytes per character, up to 255 characters, plus 1. For example,
        // "abc" gives 2*3+1 = 7.
        long iEven = 2*iLen + 1L;
        BlockType.writeSize32(out, iEven);
        return BlockType.writeStringType16(out, sValue);
    }
    /** 
     * Writes a string together with its size
     *
     * @param out
     * @param sValue
     * @return how many bytes were written
     * @throws IOException
     */
    protected static int writeSizedBlockString(DataOutputStream out, String sValue) throws IOException {
        return BlockType.writeStringType(out, sValue, true);
    }
    protected static int writeSizedBlockMatrix(DataOutputStream out, Matrices.Mat4d mat) throws IOException {
        // 128 bytes is 16 doubles of 8 bytes each, the size of a 4x4 matrix.
        BlockType.writeSize32(out, 128L);
        return RvRangedPointRecordAttribute.writeMatrix(out, mat);
    }
    protected void readBlockFileCount(DataInputStream buff) throws IOException {
        short fileIndex = buff.readShort();
        short fileMax = buff.readShort();
        if(m_iFileIndex != fileIndex) { //testing what our header read and what we'd expect it to be
            Rvlog.logger.error("Was expecting to read file index " + m_iFileIndex + " but found " + fileIndex);
        }
        // Only the first file's header sets the maximum file count. Later files only check their
        // index against it.
        if(m_iMaxFilesNeeded <= 0) {
            Rvlog.logger.info("Root file says we need to load a total of " + fileMax + " files.");
            m_iMaxFilesNeeded = fileMax;
        }
        // Only the size-limited concatenation treats an index past the maximum as fatal.
        if((m_concatType == RvPointCloudPayload.ConcatenationMethodType.SIZE_LIMIT) && (m_iFileIndex >= m_iMaxFilesNeeded)) {
            String sError = "Error in readBlock: File " + m_iFileIndex + "/" + (m_iMaxFilesNeeded-1) + " exceeds maximum!";
            Rvlog.logger.error(sError);
            throw new IOException(sError);
        }
    }
    
    /////////////////
    ////MAJOR BLOCKS
    /////////////////
    /** Write the entire list, but where we only have pointers, if any,
     * to each node in the Octree.
     *
     * @param dataOut
     * @param bChecksum If checksum byte is included at the end
     * @return how many bytes were written
     * @throws IOException if loading from file or some file input error of the
     * like
     */
    protected abstract long writeBlockAllNodeIndex(DataOutputStream dataOut, boolean bChecksum) throws IOException;
    
    /** Write the heavy data of all nodes */
    protected abstract long writeNodeHeavyData(DataOutputStream dataOuts) throws IOException;
    
    ///////////////
    ///WRITE DATA//
    ///////////////
    /**
     * Write the full Octree data to a stream
     *
     * @param dataOut Output stream
     * @param reportProgress Receives the progress while writing
     * @return how many bytes were written in the process
     * @throws IOException Various problems with the actual I/O
     */
    public abstract long writeFile(DataOutputStream dataOut, Consumer<Float> reportProgress) throws IOException;
    ////////////////////////////
    
    //////
    ////WRITE DATA (argument overloads)
    /////
    public long writeFile(RandomAccessFile raf, Consumer<Float> reportProgress) throws IOException {  return writeFile(RvUtil.funnelToOutputStream(raf), reportProgress);    }
    public long writeFile(OutputStream output, Consumer<Float> reportProgress) throws IOException  { return writeFile(RvUtil.funnelToOutputStream(output), reportProgress);    }
    public long writeFile(ByteBuffer buff, Consumer<Float> reportProgress) throws IOException     {  return writeFile(RvUtil.funnelToOutputStream(buff), reportProgress);    }
    public long writeFile(byte[] bytes, Consumer<Float> reportProgress) throws IOException           { return writeFile(RvUtil.funnelToOutputStream(bytes), reportProgress);   }
    
    
    /** Reads the data of a file, depending on the concatenation type.
    * The stream is kept in {@link #m_input}*/
    public void readData(CountingDataInputStream inStream) throws IOException {
        m_input = inStream;
        m_iFilePosition = 0;
        switch(m_concatType) {
            case SIZE_LIMIT: readConcatData(inStream); break;
            case FLAT: readFlatData(inStream); break;
            default: 
                Rvlog.logger.error("Unknown concat method for readData");
        }
    }
    public void readData(File file) throws IOException { readData(RvUtil.funnelToInputStream(file));  }
    protected void readConcatData(CountingDataInputStream inStream) throws IOException {
        int numBlocks = readSigAndNumBlocks(inStream);
        if(numBlocks <= 0) {
            throw new IOException("Wrong number of blocks in file! " + numBlocks);
        }
        //In the case of an existing octree, indexing is the only thing we really care about.
        if(needsToLoad()) { //<--if we have no target
            skipToReadBlocks(inStream, BlockType.R_CONCAT_OCTREE_BLOCKS);
            closeCurrentFile();
        } else {
            final BlockType allNodeIndexBlock;
            // The checksum variant of the index is chosen if the header read earlier listed it,
            // and node checksums are turned on to match.
            if(getRoot().containsBlock(BlockType.ALLNODE_INDEX_CHECKSUM, ITreeNode.SearchStyle.DFS)) {
                m_bNodeChecksum = true;
                allNodeIndexBlock = BlockType.ALLNODE_INDEX_CHECKSUM;
            } else {
                allNodeIndexBlock = BlockType.ALLNODE_INDEX;
            }
            if(skipToBlock(inStream, allNodeIndexBlock) == null) {
                throw new IOException("Missing node index block: " + allNodeIndexBlock);
            }
        }
    }
    protected abstract void readFlatData(CountingDataInputStream inStream) throws IOException;

    ////////////////////
    ////Extensions
    ////////////////////
    protected static long getFileSizeLimit() {  return 2147483648L; } // <-- 2 GB

    ////////////////////////
    ////Equalator Stuff//////
    ///////////////////////
    public abstract <C extends IRvSpatialIndexingFormat> Class<C> getFormatClass();
    public String getMainHeaderFileName() {   return m_groupFormat.getMainHeaderFileName();  }
    public String getIndexFileName(int iFile) {   return m_groupFormat.getIndexFileName(iFile); }
    
    public IRvFileExt.RvFileExt getRawFlatExt() {  return m_groupFormat.getRawFlatExt(); }
    
    /**
     * Read group header into JVM memory
     * @param buff Stream we're reading from
     * @return whether it was successful
     */
    public abstract boolean readGroupHeader(DataInputStream buff) throws IOException;
    public boolean readGroupHeader(byte[] bytes) throws IOException { return readGroupHeader(RvUtil.funnelToInputStream(bytes));  }
    public boolean readGroupHeader(ByteBuffer buff) throws IOException {  return readGroupHeader(RvUtil.funnelToInputStream(buff));  }
    
    /** Reads the signature and the positions of all blocks of a file into the root.
    * The data of the last block is not skipped. */
    protected boolean readFileHeader(final DataInputStream buff) throws IOException {
        startNewFile(buff);
        int numBlocks = readSigAndNumBlocks(buff);
        for(int i=0; i<numBlocks; ++i) {
            // Every block's data is skipped except the last one, which is left unread because the
            // stream is closed right after.
            if(!addNextBlockPos(buff, i != numBlocks-1))
                return false;
        }
        closeCurrentFile();
        return true;
    }
    protected boolean readFileHeader(final ByteBuffer buff) throws IOException { return readFileHeader(RvUtil.funnelToInputStream(buff)); }
    protected boolean readFileHeader(final byte[] bytes) throws IOException { return readFileHeader(RvUtil.funnelToInputStream(bytes)); }
    protected boolean readFileHeader(final InputStream in) throws IOException { return readFileHeader(RvUtil.funnelToInputStream(in)); }
    protected boolean readFileHeader(final FileInputStream in) throws IOException { return readFileHeader(RvUtil.funnelToInputStream(in)); }
    public boolean readFileHeader(final File file) throws IOException { return readFileHeader(RvUtil.funnelToInputStream(file)); }
    protected boolean readFileHeader(long position) throws IOException {
        try(FileInputStream fis = new FileInputStream(m_fileCur)) {
            // A short skip means the file is shorter than the requested position, so no header is
            // read.
            if(fis.skip(position) != position) {
                Rvlog.logger.error("Error while reading file info in file " + this.getMainFile() + " at position " + position);
                return false;
            }
            return readFileHeader(new BufferedInputStream(fis));
        }
    }
    
    /** @param progressHandler What to do while reading, keeping in lock-step? */
    public void setProgressHandler(@Nullable Consumer<Float> progressHandler) {
        // A null handler is replaced with a no-op, so setProgress never has to check for null.
        if(progressHandler == null)
            m_progressHandler = pro -> {};
        else
            m_progressHandler = progressHandler;
    }
    
    /**
     * Adds a locator pack; not supported here.
     *
     * @param loc The pack to add
     * @return If success
     */
    public boolean addLocator(RvLocatorResourcePack loc) { return false;   }
}
