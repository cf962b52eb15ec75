package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

/**
 * A zip archive opened as a file system, to write entries into it by path.
 */
public class ArchiveFileSystem implements AutoCloseable {

	private final FileSystem fileSystem;

	/** Opens the archive; with {@code MountOption.CREATE} a missing archive is created. */
	public ArchiveFileSystem(Path archive, MountOption... options) throws IOException {
		boolean create = Arrays.asList(options).contains(MountOption.CREATE);
		this.fileSystem = FileSystems.newFileSystem(archive, Map.of("create", String.valueOf(create)));
	}

	/** A path inside the archive; no parts gives its root. */
	public Path getPath(String... parts) {
		if (parts.length == 0) {
			return fileSystem.getPath("/");
		}
		return fileSystem.getPath(parts[0], Arrays.copyOfRange(parts, 1, parts.length));
	}

	/** Opens an entry for writing, creating its folders; {@code CREATE_OR_TRUNCATE} replaces an existing entry. */
	public OutputStream newOutputStream(WriteOption option, Path entry) throws IOException {
		if (entry.getParent() != null) {
			Files.createDirectories(entry.getParent());
		}
		if (option == WriteOption.CREATE_OR_TRUNCATE) {
			return Files.newOutputStream(entry);
		}
		return Files.newOutputStream(entry, java.nio.file.StandardOpenOption.CREATE_NEW);
	}

	@Override
	public void close() throws IOException {
		fileSystem.close();
	}
}
