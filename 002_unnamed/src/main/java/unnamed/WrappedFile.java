package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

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

	/**
	 * The files a list file names, one path a line (blank lines skipped): null in place of a
	 * file that is not there. An unreadable list names none.
	 */
	static List<WrappedFile> readAll(Path listFile) {
		List<WrappedFile> files = new ArrayList<>();
		List<String> lines;
		try {
			lines = Files.readAllLines(listFile);
		} catch (IOException e) {
			return files;
		}
		for (String line : lines) {
			if (line.isBlank()) {
				continue;
			}
			WrappedFile file = new WrappedFile(line.trim());
			files.add(file.exists() ? file : null);
		}
		return files;
	}
}
