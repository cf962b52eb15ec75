package unnamed;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Spliterator;

/**
 * A codec bound to its tile for reading: the record size and whether records carry normals or flags are worked out
 * once, so the record list is not walked again for each read.
 */
class CodecWrapper implements ChunkSizer {
	private final ChunkSizer codec;
	private final int dataSize;
	private final boolean normalNodes;
	private final boolean flagNodes;

	CodecWrapper(ChunkSizer from, TileNode source) {
		this.codec = from.withSource(source);
		this.dataSize = from.getDataSize();
		this.normalNodes = from.hasNormalNodes();
		this.flagNodes = from.hasFlagNodes();
	}

	@Override
	public RecordList getNodeMarker() {
		return codec.getNodeMarker();
	}

	@Override
	public TileNode getSource() {
		return codec.getSource();
	}

	@Override
	public ChunkSizer withSource(TileNode source) {
		return new CodecWrapper(codec, source);
	}

	@Override
	public boolean hasNormalNodes() {
		return normalNodes;
	}

	@Override
	public boolean hasFlagNodes() {
		return flagNodes;
	}

	@Override
	public int getDataSize() {
		return dataSize;
	}

	@Override
	public boolean isCompressed() {
		return codec.isCompressed();
	}

	@Override
	public OutputFormat getFormatType() {
		return codec.getFormatType();
	}

	@Override
	public Iterator<CloudPoint> iterateNodes(int start, ByteBuffer buffer) {
		return NodeIterator.iterate(start, buffer, this);
	}

	@Override
	public Spliterator<CloudPoint> spliterator(ByteBuffer buffer) {
		return new NodeSpliterator(this, iterateNodes(1, buffer), buffer);
	}

	@Override
	public ChunkSizer asCodecWrapper() {
		return this;
	}
}
