package util.indexation;

import app.NodeRole;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import rv3D.NotNull;

import util.gen.RvUtil;
import util.logging.Rvlog;

/**
 * A block needs to have a Type describing the content of the data block that follows the header.
 * The types have unique ID numbers (16-bit), so a processing software knows how to interpret each block.
 * Negative IDs use a 64-bit block size, the others a 32-bit one.
 */
public enum BlockType implements NodeRole
{
    UNDEFINED             (0),
    IGNORE                (1),
    ROOT                  (2),

    CHECKSUM_BEGIN        (3),
    CHECKSUM_END          (4),
    TOC                   (5),

    VERSION               (6),
    VERSION_SOFTWARE      (7),

    META_DATA             (8),

    NUM_POINTS_GLOBAL     (10),
    FILE_IND_COUNT        (11),
    NUM_NODES_GLOBAL      (12),
    POINTER               (13),
    NAME                  (14),
    SOURCE_TYPE           (15),
    DATE_CREATED          (16),
    ELAPSED_CREATED       (17),
    DATE_SURVEY           (18),
    DATE_MODIFIED         (19),

    GRID_SIZE             (20),
    MAX_GRANULARITY       (21),
    COORD_PRECISION       (22),

    BB_32F_XYZ            (30),
    RANGED_META           (31),
    TRANSFORMATION        (32),
    MAX_STATIONS          (33),
    MAX_DISTANCE          (34),

    // Data Blocks
    ALLNODE_HEAVY_DATA    (40),
    SMALLNODE_DATA        (41),

    ALLNODE_INDEX         (50),
    SMALLNODE_INDEX       (51),
    ALLNODE_INDEX_CHECKSUM(52),

    LOCATOR               (70),
    NAME_PREFIX          (71),
    VIEW                 (72),
    VIEW_CUBEMAP         (73),
    RAW_FILE               (74),
    RAW_IMAGE                (75),

    LOC_TYPE             (80),
    LOC_SOURCE           (81),
    PRODUCER_NAME        (83),

    /**
     * END is the largest positive short, 32767. Any new ID must stay within short range because
     * the constructor casts.
     */
    END                  (32767);

    short m_iID;

    public short getID() {
        return m_iID;
    }

    /** Returns the BlockType having the passed ID, or UNDEFINED (logging an error) if none matches. */
    @NotNull
    public static BlockType find(short iID)
    {
        for(BlockType val : values())
            if(val.getID() == iID)
                return val;

        // Unknown IDs are logged and mapped to UNDEFINED, so the returned value is never null.
        Rvlog.logger.error("Unknown Block Type: " + iID);
        return UNDEFINED;
    }

    public static final int CHILDREN_BITMASK_SIZE = 1;
    /**
     * Size in bytes of an Int32 block size, as used by writeSize32 and getBlockSize.
     */
    @Deprecated /** Value in bytes. */ public static final int WRITE_SIZE32 = 4;
    public static final int CHECKSUM_SIZE = 4; /** Value in bytes. */
    public static final int BYTE_SIZE_BLOCK_ID = 2;

    protected static final BlockType[] RW_CONCAT_FILES = new BlockType[]{CHECKSUM_BEGIN, FILE_IND_COUNT};
    protected static final BlockType[] RW_FLAT_FILES = new BlockType[]{FILE_IND_COUNT};

    protected static final BlockType[] RW_GEOM_FORMAT = new BlockType[]{BB_32F_XYZ, GRID_SIZE, MAX_GRANULARITY, COORD_PRECISION, RANGED_META};
    /**
     * These arrays list block types per layout in the order they are concatenated. Reordering an
     * entry changes the order a caller built on them reads or writes.
     */
    protected static final BlockType[] RW_CONCAT_OCTREE_BLOCKS = RvUtil.concatAll(RW_CONCAT_FILES, RW_GEOM_FORMAT );

    protected static final BlockType[] RW_FLAT_OCTREE_BLOCKS = RvUtil.concatAll(RW_FLAT_FILES, RW_GEOM_FORMAT );

    protected static final BlockType[] RW_OCTREE_BLOCKS      = new BlockType[]{NUM_NODES_GLOBAL, NUM_POINTS_GLOBAL, MAX_STATIONS, MAX_DISTANCE, SOURCE_TYPE, DATE_CREATED, ELAPSED_CREATED};
    protected static final BlockType[] SMALL_DATA  = new BlockType[]{SMALLNODE_INDEX};

    /**
     * The write list leaves out ALLNODE_INDEX, which the read list includes, so concat write and
     * read sequences differ by that block.
     */
    protected static final BlockType[] W_HEAVY_DATA = new BlockType[]{ALLNODE_INDEX_CHECKSUM,CHECKSUM_END};
    protected static final BlockType[] R_HEAVY_DATA = new BlockType[]{ALLNODE_INDEX, ALLNODE_INDEX_CHECKSUM,CHECKSUM_END};

    protected static final BlockType[] FLAT_OCTREE_BLOCKS = RvUtil.concatAll(RW_FLAT_OCTREE_BLOCKS, RW_OCTREE_BLOCKS, SMALL_DATA );
    protected static final BlockType[] W_CONCAT_OCTREE_BLOCKS = RvUtil.concatAll(RW_CONCAT_OCTREE_BLOCKS, RW_OCTREE_BLOCKS, W_HEAVY_DATA);
    protected static final BlockType[] R_CONCAT_OCTREE_BLOCKS = RvUtil.concatAll(RW_CONCAT_OCTREE_BLOCKS, RW_OCTREE_BLOCKS, R_HEAVY_DATA);

    /**
     * The locator lists have no geometry-format blocks, only the file, octree and index blocks
     * ending with CHECKSUM_END.
     */
    protected static final BlockType[] W_CONCAT_LOCATOR_BLOCKS =
            RvUtil.concat(RvUtil.concatAll(RW_CONCAT_FILES, RW_OCTREE_BLOCKS), ALLNODE_INDEX,CHECKSUM_END);
    protected static final BlockType[] R_CONCAT_LOCATOR_BLOCKS =
            RvUtil.concat(RvUtil.concatAll(RW_CONCAT_FILES, RW_OCTREE_BLOCKS),ALLNODE_INDEX,     CHECKSUM_END);

    BlockType(int iID) {
        m_iID = (short) iID;
    }

    /** Writes the size as an Int32; throws if it does not fit. */
    @Deprecated
    public static int writeSize32(DataOutputStream dos, long iSize) throws IOException
    {
        if(RvUtil.fitsInto32(iSize))
            dos.writeInt((int) iSize);
        else
            throw new IOException("writeSize32: Int32 overflow detected.");

        return WRITE_SIZE32;
    }

    /** Because the size of the size depends on the blockType, this method helps readers/viewers do this.
     * If the block ID is negative, an Int64 size is written, otherwise an Int32 one. Returns the number of bytes written. */
    public int writeBlockSize(DataOutputStream dos, long iSize) throws IOException
    {
        // An Int32 size that does not fit throws instead of writing a truncated value that would
        // desynchronize every following block.
        if(is32Size()){
            if(RvUtil.fitsInto32(iSize))
                dos.writeInt((int) iSize);
            else throw new IOException("writeSize: Int32 overflow detected.");
            // The return value is the number of bytes written, so callers can add it to their
            // running offsets.
            return 4;
        }
        dos.writeLong(iSize);
        return 8;
    }

    @Deprecated
    public static int readSize32(DataInputStream dis) throws IOException
    {
        int iSize = dis.readInt();
        // A negative size cannot be a valid block length, so it is treated as corrupt input.
        if(iSize < 0) throw new IOException("readSize32: Read negative block size.");
        return iSize;
    }


    /** Number of bytes used to store the size of a block of the given type. */
    public static int byteSizePayloadSize(BlockType eType)
    {
        return eType.byteSizePayloadSize();
    }

    public int byteSizePayloadSize()
    {
        // This must agree with is32Size and getBlockSize, or a reader would consume the wrong
        // number of size bytes. For example, ID 40 gives a 4-byte size plus a 2-byte ID, a 6-byte
        // header.
        return getID() >= 0 ? Integer.BYTES : Long.BYTES;
    }

    public int byteSizeHeaderSize()
    {
        return byteSizePayloadSize() + BlockType.BYTE_SIZE_BLOCK_ID;
    }

    /** Reads the size of the block (32 or 64bits), depending on the block id. Any negative value throws.
     * @throws IOException on read errors or a negative size. */
    public long readBlockSize(DataInputStream dis) throws IOException
    {
        long iSize;
        if(is32Size()){
            // readInt is widened to long, so an Int32 value above Integer.MAX_VALUE arrives
            // negative and is rejected below.
            iSize = dis.readInt();
        }
        else  iSize = dis.readLong();

        if(iSize < 0)
            throw new IOException("readSize: Read negative block size. BlockID: "+m_iID);
        return iSize;
    }

    /** Number of bytes used to store the block size. */
    int getBlockSize()
    {
        return is32Size() ? WRITE_SIZE32 : Long.BYTES;
    }

    /** Negative blockIds are reserved for larger blocks (Int64 vs Int32).*/
    boolean is32Size()
    {
        // The sign of the ID picks the size field width: 0 or positive uses 4 bytes, negative uses
        // 8. All constants here are non-negative, so every current type uses Int32 sizes.
        return m_iID >= 0;
    }

    @Deprecated
    public static int writeStringType16(DataOutputStream outputStream, String sTypeValue) throws IOException
    {
        return RvRangedPointRecordAttribute.writeStringUTF16(outputStream, sTypeValue);
    }

    public static int writeStringType(DataOutputStream outputStream, String sTypeValue, boolean bDataSizePrecision8bit) throws IOException
    {
        return RvRangedPointRecordAttribute.writeString(outputStream, sTypeValue, bDataSizePrecision8bit);
    }

    @Deprecated
    public static String readStringType16(DataInputStream dataInputStream) throws IOException
    {
        return RvRangedPointRecordAttribute.readStringUTF16(dataInputStream);
    }

    public static String readStringType(DataInputStream dataInputStream) throws IOException
    {
        return RvRangedPointRecordAttribute.readString(dataInputStream);
    }

    public static int writeIntType(DataOutputStream outputStream, long iValue, int iIntBlockType) throws IOException
    {
        return RvRangedPointRecordAttribute.writeIntType(outputStream, iValue, iIntBlockType);
    }

    public static long readIntType(DataInputStream dataInputStream, int iIntBlockType) throws IOException
    {
        return RvRangedPointRecordAttribute.readIntType(dataInputStream, iIntBlockType);
    }

    public static int writeFloatType(DataOutputStream outputStream, double dValue, int iFloatBlockType) throws IOException
    {
        return RvRangedPointRecordAttribute.writeFloatType(outputStream, dValue, iFloatBlockType);
    }

    public static double readFloatType(DataInputStream dataInputStream, int ifloatBlockType) throws IOException
    {
        return RvRangedPointRecordAttribute.readFloatType(dataInputStream, ifloatBlockType);
    }

    @Override
    public boolean acceptsPayload(Object payload) {
        return true;
    }

    @Override
    public boolean acceptsChild(NodeRole childRole) {
        return true;
    }


}
