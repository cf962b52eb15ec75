package unnamed;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;

import io.files.E57IO;

/**
 * Positions and header of a paged E57 file, whose pages end in a checksum (see {@link E57IO}).
 */
final class Offsets {

	private Offsets() {
	}

	/**
	 * The physical position reached after {@code length} logical bytes from the physical position
	 * {@code start}, in pages of {@code blockSize} bytes.
	 */
	static long alignedEnd(long start, long length, int blockSize) {
		return E57IO.computePhysicalPosition(start, length, blockSize);
	}

	/** The header of the E57 file. */
	static E57Header readState(File file) throws IOException {
		return new E57Header(E57IO.readHeader(file));
	}

	/** The XML section of the file, page checksums and trailing zero bytes left out. */
	static InputStream openStream(File file, E57Header state) throws IOException {
		return new ByteArrayInputStream(E57IO.extractXMLBytes(file, state.header));
	}

	/** The XML read; null when it is not well formed. */
	static Document parseDocument(InputStream in) throws IOException {
		return E57IO.readXML(in.readAllBytes());
	}

	/** Writes the header back into the first page of the file. */
	static void writeState(File file, E57Header state) throws IOException {
		state.header.xmlPhysicalOffset = state.start;
		state.header.pageSize = state.length;
		state.header.xmlLogicalLength = state.size;
		state.header.filePhysicalLength = state.fileLength;
		E57IO.updateHeader(file, state.header);
	}
}
