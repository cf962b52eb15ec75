/*
 * Describes how spatial indexing point records are laid out and read. A LEGACY record is a fixed
 * 20 bytes, and every LEGACY instance shares one static meta. An OCTREE_V1 record's layout comes
 * from a record meta, which createLegacyRangedMeta or createFastRangedMeta builds attribute by
 * attribute, optionally bound to an octree node through forNode. compile() turns an OCTREE_V1 into
 * V1_COMPILED, which caches one reader per attribute and reads a record from a ByteBuffer by
 * running those readers in order. Iterators and spliterators walk a byte buffer record by record,
 * and the OCTREE_V1 spliterator splits on record boundaries for parallel streams.
 */
package util.indexation;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;

import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;

import util.gen.IntRange;
import util.gen.RvUtilExceptions;
import util.logging.Rvlog;

/**
 * Point record formats used by spatial indexing groups, and helpers to build
 * their record metas.
 */
public class RvSpatialIndexingPointFormats
{
    /**
     * Default record meta for LEGACY format (aka ".oc").
     */
    public static final RvPointRecordMeta legacyMeta = RvPointCloudOctree.flattenRecordMeta(createLegacyRangedMeta(), 0, OCTREE_V1.class)[0].getMeta();

    /**
     * Default format class.
     */
    public static final Class<OCTREE_V1> defaultClass = OCTREE_V1.class;

    /**
     * Reads and writes data in the LEGACY format (aka ".oc").
     */
    public static class LEGACY implements IRvSpatialIndexingFormat
    {
        /**
         * Twenty bytes per record: 12 for XYZ, 4 for IRGB colour and 4 for the station ID, the
         * same three attributes that createLegacyRangedMeta declares.
         */
        public final static int LEGACY_RECORD_SIZE = 20;

        @Override
        public boolean hasNormals()
        {
            return false;
        }

        @Override
        public boolean hasFlags()
        {
            return false;
        }

        @Override
        public boolean readRecord(DataInputStream inputStream, IRvMutableSpatialIndexingRecord rec) throws IOException
        {
            // A fresh buffer is used for each record, and readFully throws EOFException if the
            // stream ends before all 20 bytes arrive, so a partial trailing record is never
            // decoded.
            byte[] bbuff = new byte[LEGACY_RECORD_SIZE];
            inputStream.readFully(bbuff);
            IRvMutableSpatialIndexingRecord result = RvSpatialIndexingRecord_legacy.readBytesRaw(bbuff, 0, rec);
            // The record counts as read only when the legacy decoder returns a non-null record.
            if (result != null) return true;

            return false;
        }

        @Override
        public int recordByteSize()
        {
            return LEGACY_RECORD_SIZE;
        }

        @Override
        public void writeRecord(DataOutputStream outputStream, IRvSpatialIndexingRecord rec) throws IOException
        {
            RvSpatialIndexingRecord_legacy.writeRecord(outputStream, rec);
        }

        @Override
        public Iterator<IRvSpatialIndexingRecord> createIterator(int stride, ByteBuffer bytes)
        {
            return RvSpatialIndexingRecord_legacy.createIterator(stride, bytes, ".oc");
        }

        @Override
        public Spliterator<IRvSpatialIndexingRecord> createSpliterator(ByteBuffer bytes)
        {
            // Legacy buffers are walked with stride 1; the spliterator reports no size, and 1024
            // is the Spliterator.IMMUTABLE flag.
            return Spliterators.spliteratorUnknownSize(createIterator(1, bytes), 1024);
        }

        @Override
        public RvSpatialIndexingPointGroupFormat getGroupFormat()
        {
            return RvSpatialIndexingPointGroupFormat.OCTREE_LEGACY;
        }

        @Override
        public RvPointRecordMeta getMeta()
        {
            // Every LEGACY instance returns the shared static legacyMeta, built at class load by
            // flattening createLegacyRangedMeta for OCTREE_V1 and keeping the first result.
            return legacyMeta;
        }

        @Override
        public RvPointCloudOctreeNode getNode()
        {
            // LEGACY formats are not tied to a node.
            return null;
        }

        @Override
        public IRvSpatialIndexingFormat forNode(RvPointCloudOctreeNode node)
        {
            // There is no per-node state, so the same instance serves every node.
            return this;
        }

        @Override
        public boolean isOptimizedForByteBuffer()
        {
            return false;
        }
    }

    /**
     * General point format whose record layout is described by a record meta,
     * optionally bound to an octree node.
     */

    public static class OCTREE_V1 implements IRvSpatialIndexingFormat
    {
        /**
         * Null when the format is built from the meta alone; a different node needs a new instance
         * made through forNode.
         */
        private final RvPointCloudOctreeNode m_node;
        private final RvPointRecordMeta m_meta;

        public OCTREE_V1(RvPointRecordMeta meta)
        {
            this(null, meta);
        }

        public OCTREE_V1(RvPointCloudOctreeNode node, RvPointRecordMeta meta)
        {
            m_node = node;
            m_meta = meta;
        }

        @Override
        public RvPointRecordMeta getMeta()
        {
            return m_meta;
        }

        @Override
        public RvPointCloudOctreeNode getNode()
        {
            return m_node;
        }

        @Override
        public IRvSpatialIndexingFormat forNode(RvPointCloudOctreeNode node)
        {
            // Returns a new format that shares this meta, leaving this instance's node unchanged.
            return new OCTREE_V1(node, m_meta);
        }

        @Override
        public boolean hasNormals()
        {
            // A missing meta or attribute list reports no normals; otherwise one attribute of type
            // NORMAL is enough, and hasFlags applies the same rule with FLAG.
            if (m_meta != null && m_meta.getAttributes() != null)
                return m_meta.getAttributes().stream().anyMatch(att -> att.getType() == AttributePoint.NORMAL);
            return false;
        }

        @Override
        public boolean hasFlags()
        {
            if (m_meta != null && m_meta.getAttributes() != null)
                return m_meta.getAttributes().stream().anyMatch(att -> att.getType() == AttributePoint.FLAG);
            return false;
        }

        @Override
        public int recordByteSize()
        {
            // The meta must already be flattened: a size of zero or less is only logged and still
            // returned, and the spliterator below divides by this value.
            int size = m_meta.getRecordByteSize();
            if (size <= 0)
                Rvlog.logger.error("recordByteSize called on unflattened/empty record!");
            return size;
        }

        @Override
        public Iterator<IRvSpatialIndexingRecord> createIterator(int stride, ByteBuffer bytes)
        {
            return RvSpatialIndexingRecordV1.createIterator(stride, bytes, this);
        }

        @Override
        public Spliterator<IRvSpatialIndexingRecord> createSpliterator(ByteBuffer bytes)
        {
            // One stride-1 iterator is made over the whole buffer up front, and tryAdvance only
            // drains it.
            final Iterator<IRvSpatialIndexingRecord> it = createIterator(1, bytes);
            return new Spliterator<IRvSpatialIndexingRecord>()
            {
                @Override
                public boolean tryAdvance(Consumer<? super IRvSpatialIndexingRecord> action)
                {
                    if (!it.hasNext()) return false;
                    action.accept(it.next());
                    return true;
                }

                @Override
                public Spliterator<IRvSpatialIndexingRecord> trySplit()
                {
                    // Splitting is only allowed while the buffer position is 0, because the split
                    // offset and the absolute slice below are measured from the buffer start.
                    if (bytes.position() != 0) throw new IllegalStateException();
                    int numRemaining = (int) estimateSize();
                    // With fewer than 4096 bytes remaining the work stays whole, and null tells
                    // the stream not to split.
                    if (bytes.remaining() < 4096) return null;
                    // The split falls on a record boundary at half the record count. For example,
                    // 16-byte records in 5000 bytes give 312 records, so splitPosition is 16 * 156
                    // = 2496; this half keeps bytes 0 to 2495 and the right slice holds the other
                    // 2504.
                    int splitPosition = recordByteSize() * (numRemaining / 2);
                    // The absolute slice shares content with bytes but has its own position and
                    // limit, and createSpliterator gives it its own iterator.
                    ByteBuffer right = bytes.slice(splitPosition, bytes.remaining() - splitPosition);
                    bytes.limit(splitPosition);
                    if (bytes.remaining() % recordByteSize() != 0) throw new IllegalStateException(); // assert
                    return createSpliterator(right);
                }

                @Override
                public long estimateSize()
                {
                    // Remaining bytes divided by the record size, rounded down; this is why SIZED
                    // and SUBSIZED are reported.
                    int len = bytes.remaining();
                    int size = recordByteSize();
                    int numRemaining = len / size;
                    return numRemaining;
                }

                @Override
                public int characteristics()
                {
                    return Spliterator.IMMUTABLE | Spliterator.ORDERED | Spliterator.SIZED |
                            Spliterator.SUBSIZED;
                }
            };
        }

        @Override
        public RvSpatialIndexingPointGroupFormat getGroupFormat()
        {
            return RvSpatialIndexingPointGroupFormat.OCTREE_V1;
        }

        @Override
        public IRvSpatialIndexingFormat compile()
        {
            // Compiles against this format's own node, and each call builds a new V1_COMPILED.
            return new V1_COMPILED(this, this.getNode());
        }

        @Override
        public boolean isOptimizedForByteBuffer()
        {
            return false;
        }
    }


    /**
     * Reads one attribute of a record from a byte buffer into a record.
     */
    @FunctionalInterface
    interface CompiledAttribute
    {
        boolean read(ByteBuffer bytes, IRvMutableSpatialIndexingRecord rec);
    }

    /**
     * OCTREE_V1 format with its attributes compiled for fast reading from byte buffers.
     */
    private static final class V1_COMPILED extends OCTREE_V1 implements IRvSpatialIndexingFormat
    {
        /**
         * One reader per meta attribute in the meta's list order, each compiled for the node
         * argument of the constructor.
         */
        private final CompiledAttribute[] m_attr;
        private final int m_rbs;
        private final boolean m_hasNormals;
        private final boolean m_hasFlags;
        private final OCTREE_V1 m_from;

        public V1_COMPILED(OCTREE_V1 from, RvPointCloudOctreeNode node)
        {
            // The node passed to super comes from the source format, while the readers below are
            // compiled for the node argument.
            super(from.getNode(), from.getMeta());
            List<RvRangedPointRecordAttribute> attributes = from.getMeta().getAttributes();
            m_attr = new CompiledAttribute[attributes.size()];
            for (int i = 0; i < m_attr.length; ++i)
                m_attr[i] = attributes.get(i).compile(node);
            // The record size and the normals and flags answers are computed once here, so the
            // overrides below return cached values.
            m_rbs = from.recordByteSize();
            m_hasNormals = from.hasNormals();
            m_hasFlags = from.hasFlags();
            m_from = from;
        }

        @Override
        public int recordByteSize()
        {
            return m_rbs;
        }

        @Override
        public boolean hasNormals()
        {
            return m_hasNormals;
        }

        @Override
        public boolean hasFlags()
        {
            return m_hasFlags;
        }

        @Override
        public boolean isOptimizedForByteBuffer()
        {
            return true;
        }

        @Override
        public RvSpatialIndexingPointGroupFormat getGroupFormat()
        {
            return m_from.getGroupFormat();
        }

        @Override
        public boolean readRecord(ByteBuffer buff, IRvMutableSpatialIndexingRecord rec) throws IOException
        {
            // Attributes are read in list order; the first reader that returns false ends the
            // record with false, possibly after earlier readers have already filled rec.
            for (CompiledAttribute attr : m_attr)
                if (!attr.read(buff, rec))
                    return false;
            return true;
        }

        @Override
        public boolean readRecord(DataInputStream buff, IRvMutableSpatialIndexingRecord rec) throws IOException
        {
            // The compiled form reads only from ByteBuffer, so stream reading throws.
            throw new RvUtilExceptions.NotImplementedException();
        }

        @Override
        public Iterator<IRvSpatialIndexingRecord> createIterator(int stride, ByteBuffer bytes)
        {
            // The iterator gets a freshly compiled copy of the source format, not this instance.
            return RvSpatialIndexingRecordV1.createIterator(stride, bytes, m_from.compile());
        }
    }

    /**
     * The three attributes add up to 12 + 4 + 4 = 20 bytes, matching LEGACY_RECORD_SIZE.
     */
    public static RvPointRecordMeta createLegacyRangedMeta()
    {
        // Standardmeta
        // See RvSpatialIndexingRecord_legacy.java
        RvPointRecordMeta rangedMeta = new RvPointRecordMeta(-1, null);
        rangedMeta.addAttribute(new RvRangedPointRecordAttribute(
                AttributePoint.COORDS, 12, AttributeStyle.XYZ_MM_SIGNED, IntRange.FULL, "XYZ"));
        rangedMeta.addAttribute(new RvRangedPointRecordAttribute(
                AttributePoint.COLOR_IRGB, Integer.BYTES, AttributeStyle.UNSIGNED, IntRange.FULL, "IRGB"));
        rangedMeta.addAttribute(new RvRangedPointRecordAttribute(
                AttributePoint.SOURCE_ID, Integer.BYTES, AttributeStyle.UNSIGNED, IntRange.FULL, "StationID"));
        return rangedMeta;
    }

    public static RvPointRecordMeta createFastRangedMeta(boolean bQuality, int iMaxSrcID, boolean bNormals, int iNumColors)
    {
        // Same as the five-argument form, with no flag attribute.
        return createFastRangedMeta(bQuality, iMaxSrcID, bNormals, false, iNumColors);
    }

    public static RvPointRecordMeta createFastRangedMeta(boolean bQuality, int iMaxSrcID, boolean bNormals, boolean bFlags,
                                                         int iNumColors)
    {
        Rvlog.logger.debug("createFastRangedMeta ----------------------------------");
        RvPointRecordMeta rangedMeta = new RvPointRecordMeta(-1);

        //coordinates
        rangedMeta.addAttribute(new RvRangedPointRecordAttribute(
                AttributePoint.COORDS, 12, AttributeStyle.XYZ_FLOAT_MOTOR, IntRange.FULL, "XYZ"));

        // Colors
        switch (iNumColors)
        {
            // iNumColors chooses the colour attribute by byte width: 1 gives intensity, 3 gives
            // RGB and 4 gives IRGB. Any other value is logged and leaves the meta without a colour
            // attribute.
            case 1:

                rangedMeta.addAttribute(new RvRangedPointRecordAttribute(
                        AttributePoint.COLOR_INTENSITY, 1, AttributeStyle.UNSIGNED, IntRange.FULL, "Intensity"));
                break;

            case 3:

                rangedMeta.addAttribute(new RvRangedPointRecordAttribute(
                        AttributePoint.COLOR_RGB, 3, AttributeStyle.UNSIGNED, IntRange.FULL, "RGB"));
                break;

            case 4:
                rangedMeta.addAttribute(new RvRangedPointRecordAttribute(
                        AttributePoint.COLOR_IRGB, Integer.BYTES, AttributeStyle.UNSIGNED, IntRange.FULL, "IRGB"));
                break;

            default:
                Rvlog.logger.error("Invalid COLOR model '" + iNumColors + "' in createFastRangedMeta.");
                break;
        }

        //station data
        RvOctreeSerializer.setOptimizedRangeStationID(rangedMeta, iMaxSrcID);

        // Quality, normal and flag are appended in that fixed order after whatever
        // setOptimizedRangeStationID adds for iMaxSrcID. V1_COMPILED reads attributes in list
        // order, so this order is part of the layout.
        if (bQuality)
        {
            //quality
            rangedMeta.addAttribute(new RvRangedPointRecordAttribute(
                    AttributePoint.QUALITY_V1, 1, AttributeStyle.UNSIGNED, IntRange.FULL, "Quality"));
        }
        if (bNormals)
        {
            //Normals,4 bytes
            rangedMeta.addAttribute(new RvRangedPointRecordAttribute(
                    AttributePoint.NORMAL, Integer.BYTES, AttributeStyle.GENERIC, IntRange.FULL, "Normal"));
        }

        if (bFlags)
        {
            String fieldName = "Flag";
            Map<Integer, String> sLabels = null;
            // The flag attribute is declared with type byte 0, 4 bytes and null labels.
            rangedMeta.addAttribute(new RvRangedPointRecordAttribute(
                    (byte) 0, Integer.BYTES, AttributeStyle.GENERIC, IntRange.FULL,
                    fieldName, sLabels));
        }
        return rangedMeta;
    }

}
