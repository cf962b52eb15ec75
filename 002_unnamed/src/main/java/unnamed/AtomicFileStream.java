package unnamed;

import java.io.File;
import java.io.IOException;

import io.files.E57IO;

/**
 * Writes logical bytes in place into a paged E57 file from a physical position, page by page with
 * their checksums; on close the file ends after the last page (see {@link E57IO.E57OutputStream}).
 */
final class AtomicFileStream extends E57IO.E57OutputStream {

	/** Writes from the physical position {@code start} in pages of {@code length} bytes. */
	AtomicFileStream(File file, long start, int length) throws IOException {
		super(file, length, start);
	}
}
