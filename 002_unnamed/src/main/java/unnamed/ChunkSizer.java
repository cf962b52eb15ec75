package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Spliterator;

/**
 * The codec of the point records of an octree tile: how the records of a node are laid out and read back.
 */
public interface ChunkSizer {

	RecordList getNodeMarker();

	TileNode getSource();

	/** This codec bound to the tile {@code source}. */
	ChunkSizer withSource(TileNode source);

	boolean hasNormalNodes();

	boolean hasFlagNodes();

	/** Bytes per record. */
	int getDataSize();

	boolean isCompressed();

	OutputFormat getFormatType();

	Iterator<CloudPoint> iterateNodes(int start, ByteBuffer buffer);

	Spliterator<CloudPoint> spliterator(ByteBuffer buffer);

	/** The codec to hand to readers; a plain codec is its own. */
	default ChunkSizer asCodecWrapper() {
		return this;
	}

	/** Whether the stream starts with a record this codec reads; a codec without a record signature recognises none. */
	default boolean matchesStream(java.io.DataInputStream buffer, RecordFormat format) throws IOException {
		return false;
	}

	/** Writes one record; a codec that only reads refuses. */
	default void writeNode(DataOutputStream out, CloudPoint node) throws IOException {
		throw new UnsupportedOperationException(getClass().getSimpleName());
	}

	/** This codec bound to the node (see withSource). */
	default ChunkSizer bind(TileNode source) {
		return withSource(source);
	}

	/** Bytes per record (see getDataSize). */
	default int getChunkSize() {
		return getDataSize();
	}

	default int getRecordSize() {
		return getDataSize();
	}

	/** The codec that reads the records (see asCodecWrapper). */
	default ChunkSizer getReader() {
		return asCodecWrapper();
	}

	/** Whether the records carry the flags of a node hierarchy. */
	default boolean isHierarchical() {
		return hasFlagNodes();
	}

	default boolean isFlat() {
		return !isHierarchical();
	}

	/** The records of the buffer from the start one on (see iterateNodes). */
	default Iterator<CloudPoint> iterate(int start, ByteBuffer buffer) {
		return iterateNodes(start, buffer);
	}
}
