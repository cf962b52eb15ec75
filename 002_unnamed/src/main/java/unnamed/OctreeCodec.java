/*
 * Pairs an octree RecordList with an optional source TileNode and reads octree nodes through
 * NodeIterator, which receives this codec so it can query the list and flags. Both fields are
 * final; withSource returns a new codec with the same list instead of changing this one. The flag
 * queries tolerate a missing list or entry list, but getDataSize reads the list directly. The
 * warning text is decoded once when the class loads and is logged when the total size is not
 * positive.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Spliterator;

/**
 * Octree codec that reads its nodes through {@link NodeIterator}.
 *
 * @see NodeIterator
 * @see ChunkSizer
 */
public class OctreeCodec implements ChunkSizer {

    private final TileNode source;
    private final RecordList octree;

    /**
     * Decoded once at class load with key 26 and logged by getDataSize.
     */
    private static final String sizeWarning = decodeLocal("", 26);

    /**
     * Constructor with octree only.
     * Creates a codec with null source.
     *
     * @param octree the octree record list
     */
    public OctreeCodec(RecordList octree) {
        this(null, octree);
    }

    /**
     * Full constructor with source TileNode.
     */
    public OctreeCodec(TileNode source, RecordList octree) {
        this.source = source;
        this.octree = octree;
    }

    /** Returns the octree record list. */
    @Override
    public RecordList getNodeMarker() {
        return octree;
    }

    @Override
    public TileNode getSource() {
        return source;
    }

    @Override
    public ChunkSizer withSource(TileNode w) {
        return new OctreeCodec(w, octree);
    }

    @Override
    public boolean hasNormalNodes() {
        // A null list or a null entry list counts as having no NORMAL records rather than raising
        // an error.
        if (octree == null || octree.getEntries() == null) {
            return false;
        }
        return octree.getEntries().stream()
                .anyMatch(ie -> ie.getType() == RecordType.NORMAL);
    }

    @Override
    public boolean hasFlagNodes() {
        if (octree == null || octree.getEntries() == null) {
            return false;
        }
        return octree.getEntries().stream()
                .anyMatch(ie -> ie.getType() == RecordType.FLAG);
    }

    @Override
    public int getDataSize() {
        // Unlike the two flag checks, this assumes octree is not null; a size of zero or less is
        // logged but still returned to the caller.
        int result = octree.getTotalSize();
        if (result <= 0) {
            Log.Logger2.error(sizeWarning);
        }
        return result;
    }

    /**
     * Returns an iterator over all nodes in the octree.
     */
    @Override
    public Iterator<CloudPoint> iterateNodes(int fileOffset, ByteBuffer buffer) {
        // The codec passes itself so that NodeIterator can read the octree and source through the
        // ChunkSizer methods.
        return NodeIterator.iterate(fileOffset, buffer, this);
    }

    /**
     * Returns a spliterator over all nodes in the octree.
     */
    @Override
    public Spliterator<CloudPoint> spliterator(ByteBuffer sharedBuffer) {
        // Iteration starts at offset 1, and the same buffer goes to both the iterator and the
        // spliterator, so they share its state.
        Iterator<CloudPoint> iterator = iterateNodes(1, sharedBuffer);
        return new NodeSpliterator(this, iterator, sharedBuffer);
    }

    @Override
    public boolean isCompressed() {
        return false;
    }

    @Override
    public OutputFormat getFormatType() {
        return OutputFormat.OCTREE_V1;
    }

    @Override
    public ChunkSizer asCodecWrapper() {
        // Wraps this codec together with its current source, so a later withSource on this codec
        // does not change the wrapper.
        return new CodecWrapper(this, getSource());
    }

    private static String decodeLocal(String encodedString, int key) {
        char[] chars = encodedString.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= (key ^ switch (i % 7) {
                case 0 -> 34;
                case 1 -> 24;
                case 2 -> 68;
                case 3 -> 2;
                case 4 -> 23;
                case 5 -> 28;
                default -> 80;
            });
        }
        return new String(chars).intern();
    }
}
