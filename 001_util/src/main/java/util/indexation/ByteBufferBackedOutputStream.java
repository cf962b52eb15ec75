package util.indexation;

import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Writes into the buffer at its current position; writing past its limit throws a
 * {@link java.nio.BufferOverflowException}.
 */
public class ByteBufferBackedOutputStream extends OutputStream {

    final private ByteBuffer buf;

    public ByteBufferBackedOutputStream(ByteBuffer buf) {
        this.buf = buf;
    }

    @Override
    public void write(int b) {
        buf.put((byte) b);
    }

    @Override
    public void write(byte[] bytes, int off, int len) {
        buf.put(bytes, off, len);
    }
}
