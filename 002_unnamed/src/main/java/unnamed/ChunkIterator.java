package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import io.files.E57IO;

/**
 * Reads the records of a table (an E57 compressed vector section) chunk by chunk: one channel per
 * column reads that column's bytestream from the section's data packets ({@link EntryReader}), one
 * packet after another (as {@code io.files.E57Reader.E57CompressedVector} does for 001).
 */
class ChunkIterator {

	final Table schema;
	final File file;
	final int blockSize;
	/** Physical position of the first data packet. */
	private final long dataOffset;
	/** Physical position of the end of the section. */
	private final long sectionEnd;
	private final LinkedList<EntryReader> packets = new LinkedList<>();
	private final Channel[] channels;
	long rowsRead;

	ChunkIterator(File file, Table schema, int blockSize) throws IOException {
		this.schema = schema;
		this.file = file;
		this.blockSize = blockSize;
		// the table's dataSize is where its section starts (fileOffset of 001's E57Reader.Prototype)
		long sectionStart = schema.dataSize;
		try (E57IO.E57InputStream in = new E57IO.E57InputStream(new FileInputStream(file), blockSize)) {
			in.skipPhysical(sectionStart);
			byte[] header = new byte[32];
			in.read(header);
			// section id (1), 7 reserved bytes, then logical length, data offset, index offset
			LongBuffer longs = ByteBuffer.wrap(header, 8, 24).slice().order(Util.byteOrder).asLongBuffer();
			long sectionLength = longs.get();
			dataOffset = longs.get();
			sectionEnd = Offsets.alignedEnd(sectionStart, sectionLength, blockSize);
		}
		channels = new Channel[schema.getColumnCount()];
		for (int i = 0; i < channels.length; i++) {
			channels[i] = new Channel(i, schema.columns[i]);
		}
	}

	/** The chunks of up to {@code n} records; the same chunk is refilled at each step. */
	Iterator<RecordChunk> iterate(int n) {
		RecordChunk chunk = new RecordChunk(schema, n);
		return new Iterator<RecordChunk>() {

			/** set once a read fails or gives nothing, so the iteration cannot loop forever */
			private boolean stopped;

			@Override
			public boolean hasNext() {
				return !stopped && ChunkIterator.this.hasNext();
			}

			@Override
			public RecordChunk next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				try {
					read(chunk);
					stopped = chunk.index == 0;
					return chunk;
				} catch (IOException exception) {
					stopped = true;
					Log.Logger2.error(Log.format(exception));
					return null;
				}
			}
		};
	}

	boolean hasNext() {
		return rowsRead < schema.rowCount;
	}

	/** Fills the chunk with the next records. */
	RecordChunk read(RecordChunk chunk) throws IOException {
		rowsRead += schema.fillChunk(chunk, channels);
		return chunk;
	}

	/** The packet of that index, read when first asked for; null past the end of the section. */
	EntryReader getPacket(int index) {
		while (packets.size() <= index) {
			long position = packets.isEmpty() ? dataOffset : packets.getLast().offset;
			if (position > sectionEnd) {
				return null;
			}
			try {
				packets.add(new EntryReader(this, position));
			} catch (IOException exception) {
				return null;
			}
		}
		return packets.get(index);
	}

	/** Reads one column's values, from its bytestream in packet after packet. */
	final class Channel implements ColumnReader {

		final int index;
		private final SampleSpec spec;
		private NumberSupplier values;
		private int packetIndex = -1;
		private int position;
		private int pastReads;

		Channel(int index, SampleSpec spec) {
			this.index = index;
			this.spec = spec;
		}

		/** Whether values remain to read. */
		@Override
		public boolean isValid() {
			if (values == null || position >= values.count) {
				if (!nextPacket()) {
					return false;
				}
			}
			return position < values.count;
		}

		/** The number of values read so far. */
		@Override
		public int getWidth() {
			return pastReads + position;
		}

		@Override
		public Number getValue() throws IOException {
			if (!isValid()) {
				throw new IOException();
			}
			position++;
			return values.get();
		}

		@Override
		public int fill(double[] target, int offset, int count) {
			int remaining = remaining();
			int read = 0;
			while (count > remaining) {
				int part = fill(target, offset, remaining);
				read += part;
				offset += part;
				count -= part;
				if (!nextPacket()) {
					return read;
				}
				remaining = remaining();
			}
			for (int i = 0; i < count; i++) {
				target[offset + i] = values.get().doubleValue();
			}
			position += count;
			return read + count;
		}

		private int remaining() {
			return isValid() ? values.count - position : 0;
		}

		private boolean nextPacket() {
			packetIndex++;
			pastReads += position;
			position = 0;
			EntryReader packet = getPacket(packetIndex);
			if (packet == null) {
				return false;
			}
			try {
				values = spec.read(packet.takeBuffer(index), values);
				return true;
			} catch (IOException exception) {
				return false;
			}
		}
	}
}
