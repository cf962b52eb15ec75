package unnamed;

import java.nio.file.Path;

/** Point records written to a file: the file and how many records it holds. */
public class RecordSet {
	private final Path file;
	private final long count;

	public RecordSet(Path file, long count) {
		this.file = file;
		this.count = count;
	}

	public Path getFile() {
		return file;
	}

	public long size() {
		return count;
	}
}
