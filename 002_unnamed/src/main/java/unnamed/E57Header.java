package unnamed;

import io.files.E57IO;

/**
 * The header of an E57 file, as the pose writer reads and updates it (see {@link E57IO.Header}).
 */
final class E57Header {

	/** The header read; what the fields below leave out is written back unchanged. */
	final E57IO.Header header;
	/** Physical offset of the XML section. */
	long start;
	/** Page length of the file, its checksum included. */
	int length;
	/** Logical length of the XML section. */
	long size;
	/** Physical length of the file. */
	long fileLength;

	E57Header(E57IO.Header header) {
		this.header = header;
		this.start = header.xmlPhysicalOffset;
		this.length = header.pageSize;
		this.size = header.xmlLogicalLength;
		this.fileLength = header.filePhysicalLength;
	}
}
