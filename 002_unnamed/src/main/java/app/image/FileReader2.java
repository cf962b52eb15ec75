/*
 * Gives a file resource's bytes as a new stream on each call, which the caller closes, and gives
 * the resource's handle as its metadata.
 */
package app.image;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import unnamed.FileFilter2;

/** Reads the file of a {@link FileResource}. */
final class FileReader2 implements Reader2 {

	private final FileResource resource;

	FileReader2(FileResource resource) {
		this.resource = resource;
	}

	@Override
	public InputStream openStream() throws IOException {
		return Files.newInputStream(resource.getPath());
	}

	@Override
	public FileFilter2 getMetadata() {
		return resource.getHandle();
	}
}
