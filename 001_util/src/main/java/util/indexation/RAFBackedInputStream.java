/*
 * Lets a RandomAccessFile act as an InputStream. Each read starts at the file's current pointer
 * and moves it forward, and both read methods synchronize on this stream.
 */
package util.indexation;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class RAFBackedInputStream extends InputStream {

    final private RandomAccessFile raf;

    public RAFBackedInputStream(RandomAccessFile raf) {
        this.raf = raf;
    }

    @Override
    synchronized public int read() throws IOException {
        return raf.read();
    }

    @Override
    synchronized public int read(byte[] bytes, int off, int len) throws IOException {
        len = raf.read(bytes, off, len);
        return len;
    }
}
