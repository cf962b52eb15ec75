package app.image;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import unnamed.FileExtension;

/** Reads no bytes: the content of an empty in-memory resource. */
final class MemoryReader implements Reader2 {

	@Override
	public InputStream openStream() {
		return new ByteArrayInputStream(MemoryResource.EMPTY);
	}

	@Override
	public FileExtension getMetadata() {
		return FileExtension.NONE;
	}
}
