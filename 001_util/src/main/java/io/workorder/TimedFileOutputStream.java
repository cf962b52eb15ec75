/*
 * A buffered output stream for a file that stamps the time of every write and flush, and sorts
 * streams by how many bytes each has buffered, largest first.
 */
package io.workorder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class TimedFileOutputStream extends BufferedOutputStream implements AutoCloseable, Comparable<TimedFileOutputStream> {

    /**
     * Last-activity time in milliseconds, set by refresh() in the constructor, every write and
     * every flush.
     */
    long m_time;
    private final File m_file;

    public TimedFileOutputStream(File file, int bufferSize) throws IOException {
        super(WriteJob.create(file), bufferSize);
        m_file = file;
        refresh();
    }

    @Override
    public synchronized void write(int b) throws IOException {
        super.write(b);
        refresh();
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        super.write(b, off, len);
        refresh();
    }

    @Override
    public synchronized void flush() throws IOException {
        super.flush();
        refresh();
    }

    private long refresh() {
        return m_time = System.currentTimeMillis();
    }

    /**
     * Arguments are swapped, so the stream with more buffered bytes sorts first: 800 pending bytes
     * come before 200.
     */
    @Override
    public int compareTo(final TimedFileOutputStream o) {
        // in reverse order of buffered byte count
        return Integer.compare(o.count, count);
    }

    /**
     * Copies all remaining bytes into a new array, which moves the buffer's position to its limit,
     * then writes them and returns that count. Unlike the other writes, the time is stamped before
     * writing.
     */
    public int write(final ByteBuffer buff) throws IOException {
        refresh();
        int len = buff.remaining();
        byte[] bytes = new byte[len];
        buff.get(bytes, 0, len);
        super.write(bytes, 0, bytes.length);
        return bytes.length;
    }

    public File file() {
        return m_file;
    }

    public long currentBufferSize() {
        return count;
    }
}
