package unnamed;

import java.io.File;
import java.net.URI;

/** A file of the program, made through {@link FileFactory}. */
class SafeFile extends File {

	private static final long serialVersionUID = 1L;

	SafeFile(File file) {
		super(file.getPath());
	}

	SafeFile(URI uri) {
		super(uri);
	}

	SafeFile(File parent, String child) {
		super(parent, child);
	}

	SafeFile(String path) {
		super(path);
	}

	SafeFile(String parent, String child) {
		super(parent, child);
	}
}
