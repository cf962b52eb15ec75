/*
 * Adapts a ZipEntryResource to Reader2: metadata is passed through from the resource, and each
 * openStream call opens the archive again and wraps it in a new ZipEntryStream for the entry's
 * path.
 */
package app.image;

import java.io.FilterInputStream;
import java.io.IOException;

import unnamed.FileExtension;

/**
 * A source opening a stream over a resource entry.
 */
final class EntryStreamSource implements Reader2 {

	final ZipEntryResource source;

	EntryStreamSource(ZipEntryResource source) {
		this.source = source;
	}

	@Override
	public FileExtension getMetadata() {
		return source.metadata();
	}

	@Override
	public FilterInputStream openStream() throws IOException {
		return new ZipEntryStream(source.path, source.archive.open());
	}

}
