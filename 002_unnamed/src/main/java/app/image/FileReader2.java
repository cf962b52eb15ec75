package app.image;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import unnamed.FileExtension;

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
	public FileExtension getMetadata() {
		return resource.getHandle();
	}
}
