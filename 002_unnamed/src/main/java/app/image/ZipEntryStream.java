package app.image;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import unnamed.ExtensionChecker;

/** The stream of one entry of a zip file; closing it closes the zip file (as 001 resource.RvZipInputStream). */
final class ZipEntryStream extends FilterInputStream {

	private final ZipFile zipFile;

	ZipEntryStream(Path entryPath, ZipFile zf) throws IOException {
		super(entryStream(entryPath, zf));
		zipFile = zf;
	}

	private static InputStream entryStream(Path entryPath, ZipFile zf) throws IOException {
		ZipEntry entry = ExtensionChecker.findEntry(entryPath, zf);
		if (entry == null) {
			zf.close();
			throw new FileNotFoundException(entryPath + " in " + zf.getName());
		}
		return zf.getInputStream(entry);
	}

	@Override
	public void close() throws IOException {
		super.close();
		zipFile.close();
	}
}
