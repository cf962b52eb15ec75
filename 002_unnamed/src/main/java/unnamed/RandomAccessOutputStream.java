/*
 * Adapts a RandomAccessFile to OutputStream: every write goes to the file at its file pointer and
 * advances it, so seeking the file between writes moves the output.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/** Writes to a random access file at its current position. */
public class RandomAccessOutputStream extends OutputStream {
	private final RandomAccessFile file;

	public RandomAccessOutputStream(RandomAccessFile file) { this.file = file; }

	public RandomAccessFile getFile() { return file; }

	@Override public void write(int b) throws IOException { file.write(b); }
	@Override public void write(byte[] b, int off, int len) throws IOException { file.write(b, off, len); }
	/**
	 * Closing the stream also closes the wrapped file, including for callers still holding it
	 * through getFile.
	 */
	@Override public void close() throws IOException { file.close(); }
}
