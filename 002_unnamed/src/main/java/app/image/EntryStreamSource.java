package app.image;

import java.io.FilterInputStream;
import java.io.IOException;

import unnamed.FileFilter2;

/**
 * A source opening a stream over a resource entry.
 */
final class EntryStreamSource implements Reader2 {

	final ZipEntryResource source;

	EntryStreamSource(ZipEntryResource source) {
		this.source = source;
	}

	@Override
	public FileFilter2 getMetadata() {
		return source.metadata();
	}

	@Override
	public FilterInputStream openStream() throws IOException {
		return new CLConstants(source.path, source.archive.open());
	}

}
