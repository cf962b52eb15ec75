package app.image;

import java.io.IOException;
import java.io.InputStream;

import unnamed.FileExtension;

/** Reads the URL of a {@link UrlResource}. */
final class UrlReader implements Reader2 {

	private final UrlResource resource;

	UrlReader(UrlResource resource) {
		this.resource = resource;
	}

	@Override
	public InputStream openStream() throws IOException {
		return resource.url.openStream();
	}

	@Override
	public FileExtension getMetadata() {
		return resource.getHandle();
	}
}
