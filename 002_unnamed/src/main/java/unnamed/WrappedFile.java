package unnamed;

import java.io.File;
import java.net.URI;

/** A file of the program, made through {@link FileFactory}. */
class WrappedFile extends File {

	private static final long serialVersionUID = 1L;

	WrappedFile(File file) {
		super(file.getPath());
	}

	WrappedFile(URI uri) {
		super(uri);
	}

	WrappedFile(File parent, String child) {
		super(parent, child);
	}

	WrappedFile(String path) {
		super(path);
	}

	WrappedFile(String parent, String child) {
		super(parent, child);
	}
}
