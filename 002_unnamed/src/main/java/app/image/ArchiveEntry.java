package app.image;

import java.io.File;

import unnamed.FileExtension;

/** An entry stored as a byte range of a file. */
final class ArchiveEntry {

	/** Where the entry's bytes lie in the file. */
	record Range(long offset, long length) {}

	final File file;
	final Range range;
	final FileExtension metadata;

	ArchiveEntry(File file, long offset, long length, FileExtension metadata) {
		this.file = file;
		this.range = new Range(offset, length);
		this.metadata = metadata;
	}
}
