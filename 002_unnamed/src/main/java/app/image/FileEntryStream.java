/*
 * Serves one archive entry as a Reader2 by copying the bytes at the entry's offset and length in
 * its file into memory and returning them as a ByteArrayInputStream. Any failure, including a
 * short skip or a short read, is logged and becomes a null result. The file is closed by
 * try-with-resources before the caller gets the stream, so the returned stream does not depend on
 * the file staying open.
 */
package app.image;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import rv3D.Nullable;
import unnamed.FileExtension;
import unnamed.Log;

/**
 * A stream containing a single entry read from its file.
 */
class FileEntryStream implements Reader2 {

	final ArchiveEntry entry;

	/**
	 * Create an entry stream from an {@link ArchiveEntry}.
	 */
	FileEntryStream(ArchiveEntry entry) {
		this.entry = entry;
	}

	@Override
	@Nullable
	public InputStream openStream() {
		try {
			try (FileInputStream stream = new FileInputStream(entry.file)) {
				// Skip to entry offset
				long skipped = stream.skip(entry.range.offset());

				// skip can move fewer bytes than requested, for example when the offset lies past
				// the end of the file, so the entry's bytes cannot be reached; messages[1] is
				// formatted with the offset, the skipped count and the file.
				if (skipped != entry.range.offset())
					throw new Exception(String.format(messages[1],
							entry.range.offset(), skipped, entry.file));

				// Copy to byte array
				byte[] data = new byte[(int) entry.range.length()];
				// A single read call may fill less than the array, or return -1 at end of file.
				// Any count other than the full length is treated as an error rather than read
				// again, and messages[0] reports offset, length, count and file.
				long read = stream.read(data);

				if (read != entry.range.length())
					throw new Exception(String.format(messages[0],
							entry.range.offset(), entry.range.length(), read, entry.file));

				return new ByteArrayInputStream(data);
			}
		} catch (Exception ex) {
			Log.Logger2.error(Log.format(ex));
		}

		return null;
	}

	@Override
	public FileExtension getMetadata() {
		return entry.metadata;
	}

	private static final String[] messages;
	// Decode the encrypted string table
	static {
		String[] decoded = new String[2];
		int count = 0;
		String blob = "";
		int blobLength = "".length();
		char chunkLength = 'N';
		int pos = -1;
		while (true) {
			pos++;
			char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
			int j = 0;
			do {
				int mask;
				switch (j % 7) {
					case 0:
						mask = 40;
						break;
					case 1:
						mask = 62;
						break;
					case 2:
						mask = 3;
						break;
					case 3:
						mask = 110;
						break;
					case 4:
						mask = 67;
						break;
					case 5:
						mask = 15;
						break;
					default:
						mask = 50;
						break;
				}
				chars[j] = (char) (chars[j] ^ (83 ^ mask));
				j++;
			} while (j < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((pos += chunkLength) >= blobLength)
				break;
			chunkLength = blob.charAt(pos);
		}
		messages = decoded;
	}

}
