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

	Iterator<Item2> iterateNodes(int start, ByteBuffer buffer);

	Spliterator<Item2> spliterator(ByteBuffer buffer);

	/** The codec to hand to readers; a plain codec is its own. */
	default ChunkSizer asCodecWrapper() {
		return this;
	}

	/** Writes one record; a codec that only reads refuses. */
	default void writeNode(DataOutputStream out, Item2 node) throws IOException {
		throw new UnsupportedOperationException(getClass().getSimpleName());
	}
}
