package app.image;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.zip.ZipFile;

/** Resolves paths to the entries of one zip file (as 001 resource.ZipSource). */
class ZipArchive implements Opener<Path> {

	final Path zipPath;

	ZipArchive(Path zipPath) {
		this.zipPath = Objects.requireNonNull(zipPath);
	}

	@Override
	public Resource resolve(Config config, Path key) {
		return config.share(new ZipEntryResource(key, this, config));
	}

	/** Opens the zip file; the caller closes it. */
	ZipFile open() throws IOException {
		return new ZipFile(zipPath.toFile());
	}

	ZipFile openZipFile() throws IOException {
		return open();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ZipArchive other && zipPath.equals(other.zipPath);
	}

	@Override
	public int hashCode() {
		return zipPath.hashCode();
	}

	@Override
	public String toString() {
		return zipPath.toString();
	}
}
