package unnamed;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.function.Consumer;

/**
 * Goes over the points of a tile's records for a stream; splits the buffer on a record boundary so that halves are
 * read in parallel. The iterator is not shared between threads: each split half gets its own from the codec.
 */
class NodeSpliterator implements Spliterator<CloudPoint> {
	private final ChunkSizer codec;
	private final Iterator<CloudPoint> iterator;
	private final ByteBuffer buffer;

	NodeSpliterator(ChunkSizer codec, Iterator<CloudPoint> iterator, ByteBuffer buffer) {
		this.codec = codec;
		this.iterator = iterator;
		this.buffer = buffer;
	}

	@Override
	public boolean tryAdvance(Consumer<? super CloudPoint> action) {
		if (!iterator.hasNext()) {
			return false;
		}
		action.accept(iterator.next());
		return true;
	}

	/** Splits off the second half of the records, only before any was read and for buffers of 4096 bytes or more. */
	@Override
	public Spliterator<CloudPoint> trySplit() {
		if (buffer.position() != 0) {
			throw new IllegalStateException();
		}
		int numRemaining = (int) estimateSize();
		if (buffer.remaining() < 4096) {
			return null;
		}
		int splitPosition = codec.getDataSize() * (numRemaining / 2);
		ByteBuffer right = buffer.slice(splitPosition, buffer.remaining() - splitPosition);
		buffer.limit(splitPosition);
		return codec.spliterator(right);
	}

	/** The whole records left in the buffer. */
	@Override
	public long estimateSize() {
		return buffer.remaining() / codec.getDataSize();
	}

	@Override
	public int characteristics() {
		return Spliterator.IMMUTABLE | Spliterator.ORDERED | Spliterator.SIZED | Spliterator.SUBSIZED;
	}
}
