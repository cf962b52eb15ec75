/*
 * Stateless codec for the legacy octree format that answers every metadata query with a constant
 * and hands stream matching, node iteration and record writing to OctreeIO. Sources are ignored:
 * withSource returns this same instance and getSource gives null. Header checks and getDataSize
 * both rely on the fixed HEADER_LENGTH, and iteration passes a key string that is decoded once
 * when the class loads.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;

/**
 * Codec for the legacy octree format; record reading and writing is delegated to {@link OctreeIO}.
 *
 * @see ChunkSizer
 * @see OctreeIO
 */
public class OctreeLegacyCodec implements ChunkSizer {

    /**
     * Decoded once with key 108 at class load and passed to OctreeIO on every iteration.
     */
    private static final String stringKey = decodeLocal("", 108);

    @Override
    public RecordList getNodeMarker() {
        return RecordLists.LEGACY;
    }

    @Override
    public TileNode getSource() {
        return null;
    }

    @Override
    public ChunkSizer withSource(TileNode w) {
        // Returns this same instance and drops w, because this codec keeps no source.
        return this;
    }

    @Override
    public boolean hasNormalNodes() {
        return false;
    }

    @Override
    public boolean hasFlagNodes() {
        return false;
    }

    @Override
    public boolean isCompressed() {
        return false;
    }

    @Override
    public int getDataSize() {
        return HEADER_LENGTH;  // 20 bytes
    }

    @Override
    public OutputFormat getFormatType() {
        return OutputFormat.OCTREE_LEGACY;
    }

    @Override
    public boolean matchesStream(DataInputStream buffer, RecordFormat format) throws IOException {
        byte[] header = new byte[HEADER_LENGTH];
        // readFully takes exactly HEADER_LENGTH bytes from the stream, so the caller loses those
        // bytes even when the result is false, and a shorter stream throws EOFException.
        buffer.readFully(header);
        // The header matches when OctreeIO finds a record at offset 0 for the given format.
        return OctreeIO.findRecord(header, 0, format) != null;
    }

    @Override
    public Iterator<CloudPoint> iterateNodes(int startVertex, ByteBuffer buffer) {
        return OctreeIO.iterate(startVertex, buffer, stringKey);
    }

    @Override
    public void writeNode(DataOutputStream out, CloudPoint node) throws IOException {
        OctreeIO.writeRecord(out, node);
    }

    @Override
    public Spliterator<CloudPoint> spliterator(ByteBuffer buffer) {
        Iterator<CloudPoint> iterator = iterateNodes(1, buffer);
        // Size is unknown up front and the spliterator is marked IMMUTABLE; iteration starts at 1,
        // the same start OctreeCodec uses.
        return Spliterators.spliteratorUnknownSize(iterator, Spliterator.IMMUTABLE);
    }

    /** Octree header size in bytes */
    public static final int HEADER_LENGTH = 20;

    private static String decodeLocal(String encodedString, int key) {
        char[] chars = encodedString.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= (key ^ switch (i % 7) {
                case 0 -> 43;
                case 1 -> 94;
                case 2 -> 123;
                case 3 -> 93;
                case 4 -> 61;
                case 5 -> 126;
                default -> 52;
            });
        }
        return new String(chars).intern();
    }
}
