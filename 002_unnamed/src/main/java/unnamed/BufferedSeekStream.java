package unnamed;

import java.io.FileInputStream;
import java.io.IOException;

import io.files.E57IO;

/**
 * The logical bytes of a paged E57 file, page checksums skipped (see {@link E57IO.E57InputStream}),
 * movable forward to a physical position of the file. Closing it closes the file.
 */
public class BufferedSeekStream extends E57IO.E57InputStream {

	public BufferedSeekStream(FileInputStream in, int blockSize) {
		super(in, blockSize);
	}

	/** Moves forward to the physical {@code position} of the file; the next read starts there. */
	public void seek(long position) throws IOException {
		skipPhysical(position);
	}
}
