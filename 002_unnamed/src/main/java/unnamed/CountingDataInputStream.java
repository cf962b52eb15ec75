package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.CountingInputStream;

/**
 * DataInputStream counting the bytes read and
 * reporting the current position relative to a base offset
 */
public class CountingDataInputStream extends DataInputStream {

    final CountingInputStream counter
            = (CountingInputStream) in;

    /**
     * Returns value of the predefined
     * offset of the input stream
     *
     * @return offset
     */
    public long getBaseOffset() {
        return baseOffset;
    }

    /**
     * Base offset added to the counted bytes
     */
    protected final long baseOffset;

    public CountingDataInputStream(InputStream in) {this(in, 0);}

    /**
     * Constructor creates a new CountingDataInputStream object with passed in
     * parameter position
     *
     * @param in receiving data stream
     * @param baseOffset base (initial) offset of input stream position
     */
    public CountingDataInputStream(InputStream in, long baseOffset) {
        super(new CountingInputStream(in));
        this.baseOffset = baseOffset;
    }

    /**
     * Returns the object of current input stream
     * calculating a number of bytes already read
     */
    public CountingInputStream getCounter() {
        return counter;
    }

    /**
     * Provides caller of the current operation position.
     *
     * @return Base offset incremented by number of bytes read because of bytes skip
     * or read operations by the caller.
     */
    public long getPosition() {
        return (this.getBaseOffset() + this.getCounter().getByteCount());
    }

    /**
     * Retrieves value how many bytes passed through the origin stream
     * and resets the counter.
     *
     * @return number of bytes read
     */
    public long consumeByteCount() {
        return getCounter().resetByteCount();
    }

    /**
     * Skips the content of input stream by repeating the underlying skip
     * until <i>n</i> bytes are skipped or the end of the stream is reached.
     *
     * @param n number of bytes to skip
     * @return number of bytes actually skipped
     * @throws IOException
     */
    @Override
    public long skip(long n) throws IOException {
        long bytesSkipped = n;
        boolean indexed = RuntimeFlags.current() != null;
        // without a marker the first skip happens before the remaining count is checked
        if (!(indexed)) bytesSkipped -= getCounter().skip(bytesSkipped);
        long step;
        while (bytesSkipped > 0L && (step = getCounter().skip(bytesSkipped)) > 0L) bytesSkipped -= step;
        return (n - bytesSkipped);
    }
}
