package unnamed;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * A stream over a file that reads it block by block and can be moved to any position. Closing it closes the
 * file.
 */
public class BufferedSeekStream extends InputStream {

	private final FileInputStream in;
	private final FileChannel channel;
	private final ByteBuffer buffer;
	/** File position of the first byte of the buffer. */
	private long bufferStart;

	public BufferedSeekStream(FileInputStream in, int blockSize) {
		this.in = in;
		this.channel = in.getChannel();
		this.buffer = ByteBuffer.allocate(Math.max(1, blockSize));
		this.buffer.limit(0);
	}

	/** Moves to {@code position} of the file; the next read starts there. */
	public void seek(long position) throws IOException {
		if (position < 0) {
			throw new IOException("negative position " + position);
		}
		long offset = position - bufferStart;
		if (offset >= 0 && offset <= buffer.limit()) {
			buffer.position((int) offset);
		} else {
			bufferStart = position;
			buffer.limit(0);
		}
	}

	/** The file position of the next byte read. */
	public long position() {
		return bufferStart + buffer.position();
	}

	/** Reads the next block into the buffer; false at the end of the file. */
	private boolean fill() throws IOException {
		bufferStart += buffer.limit();
		buffer.clear();
		int n;
		do {
			n = channel.read(buffer, bufferStart + buffer.position());
		} while (n == 0 && buffer.hasRemaining());
		buffer.flip();
		return buffer.hasRemaining();
	}

	@Override
	public int read() throws IOException {
		if (!buffer.hasRemaining() && !fill()) {
			return -1;
		}
		return buffer.get() & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		int total = 0;
		while (total < len) {
			if (!buffer.hasRemaining() && !fill()) {
				break;
			}
			int n = Math.min(len - total, buffer.remaining());
			buffer.get(b, off + total, n);
			total += n;
		}
		return total == 0 ? -1 : total;
	}

	@Override
	public int available() {
		return buffer.remaining();
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
