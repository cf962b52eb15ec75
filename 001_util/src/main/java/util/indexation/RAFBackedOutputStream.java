/*
 * Adapts a RandomAccessFile to OutputStream: writes go to the file's current position and advance
 * it, each write is synchronized on this stream, closing the stream closes the file, and getRAF
 * returns that file.
 */
package util.indexation;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class RAFBackedOutputStream extends OutputStream {

    final private RandomAccessFile raf;

    public RAFBackedOutputStream(RandomAccessFile raf) {
        this.raf = raf;
    }

    public RandomAccessFile getRAF() {
        return raf;
    }

    @Override
    public void close() throws IOException {
        raf.close();
    }

    @Override
    synchronized public void write(int b) throws IOException {
        raf.write((byte) b);
    }

    @Override
    synchronized public void write(byte[] bytes, int off, int len) throws IOException {
        raf.write(bytes, off, len);
    }
}
