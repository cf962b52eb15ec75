package app.image;

import java.io.IOException;
import java.io.InputStream;

import unnamed.FileExtension;

/** Opens the content of a resource as a stream, and tells the resource's metadata. */
public interface Reader2 {

	/** A new stream over the content; the caller closes it. */
	InputStream openStream() throws IOException;

	FileExtension getMetadata();

	default InputStream open() throws IOException {
		return openStream();
	}
}
