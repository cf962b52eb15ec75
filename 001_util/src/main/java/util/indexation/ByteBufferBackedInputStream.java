/*
 * Adapts a ByteBuffer to InputStream, handing out the bytes between the buffer's position and
 * limit and advancing the position as they are read.
 */
package util.indexation;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads from the buffer at its current position, so the stream moves that position.
 */
public class ByteBufferBackedInputStream extends InputStream {

    final private ByteBuffer buf;

    public ByteBufferBackedInputStream(ByteBuffer buf) {
        this.buf = buf;
    }

    @Override
    public int read() {
        if (!buf.hasRemaining()) {
            return -1;
        }
        // Masking with 0xFF turns a negative byte such as (byte) 0xF0 into 240, so only the end of
        // the buffer yields -1.
        return buf.get() & 0xFF;
    }

    @Override
    public int read(byte[] bytes, int off, int len) {
        // A zero-length request returns 0 even when the buffer is empty, as the InputStream
        // contract requires.
        if (len == 0) {
            return 0;
        }
        if (!buf.hasRemaining()) {
            return -1;
        }
        // Clamping to the remaining count avoids a BufferUnderflowException: asking for 100 bytes
        // with 30 left copies and returns 30.
        len = Math.min(len, buf.remaining());
        buf.get(bytes, off, len);
        return len;
    }

    @Override
    public int available() {
        return buf.remaining();
    }
}
