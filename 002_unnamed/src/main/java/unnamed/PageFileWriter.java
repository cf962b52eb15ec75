/*
 * Writes one page of a PageStore to a fresh file. writePage asks the store for the page's path,
 * and prepareFile replaces any existing file there and puts a random-access stream, wrapped in a
 * buffered DataOutputStream, into the store's fields. The store writes its data through that
 * stream, close releases both streams, and then the store's finishWrite runs. The writer holds no
 * stream state of its own, because the open streams live on the shared store. close runs before
 * finishWrite so buffered bytes reach the file first.
 */
package unnamed;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.function.Predicate;

public class PageFileWriter implements Predicate<File>, AutoCloseable {
	final PageStore store;
	
	public PageFileWriter(PageStore store) {
		super();
		this.store = store;
	}

	/**
	 * An existing file is deleted first so that createNewFile can succeed; if createNewFile still
	 * returns false, an IOException is thrown.
	 */
	protected void prepareFile(File file) throws IOException {
		Logger2.LOGGER.info(messages[2] + file);
		if (file.exists()) {
			Files.delete(file.toPath());
		}
		if (!file.createNewFile())
			throw new IOException(messages[0]);
		RandomAccessFile fso = new RandomAccessFile(file, messages[1]);
		this.store.fileOutput = new RandomAccessOutputStream(fso);
		// fileOutput is kept separately from the buffered DataOutputStream so that close can
		// release it on its own.
		BufferedOutputStream buffered = new BufferedOutputStream(this.store.fileOutput);
		this.store.dataOutput = new DataOutputStream(buffered);
	}
	
	/**
	 * Returns the size that writeData reports; prevId only picks the file path through pageFile.
	 */
	protected long writePage(int prevId) throws IOException {
		store.resolvedPath = store.pageFile(prevId);
		prepareFile(store.resolvedPath);
		long pageSize = this.store.writeData(this.store.dataOutput, null);
		this.close();
		this.store.finishWrite(true, true);
		return pageSize;
	}
	

	/**
	 * Always returns false, so as a filter this rejects every file.
	 */
	@Override
	public boolean test(File pageFile) {
		return false;
	}


	/**
	 * Closing dataOutput first flushes its buffer into fileOutput; each field is set to null so a
	 * repeated close does nothing.
	 */
	@Override
	public void close() throws IOException {
		if (this.store.dataOutput != null) {
			this.store.dataOutput.close();
			this.store.dataOutput = null;
		}
		if (this.store.fileOutput != null) {
			this.store.fileOutput.close();
			this.store.fileOutput = null;
		}
	}
	
	private static final String[] messages;
	// Decodes the packed message table.
	static {
		String[] decoded = new String[3];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\u001e';
		int offset = -1;
		while (true) {
			offset++;
			char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				switch (pos % 7) {
					case 0:
						key = 88;
						break;
					case 1:
						key = 32;
						break;
					case 2:
						key = 70;
						break;
					case 3:
						key = 85;
						break;
					case 4:
						key = 46;
						break;
					case 5:
						key = 85;
						break;
					default:
						key = 17;
						break;
				}
				chars[pos] ^= 65 ^ key;
			}
			decoded[count++] = new String(chars).intern();
			offset += chunkLength;
			if (offset >= packedLength) {
				break;
			}
			chunkLength = packed.charAt(offset);
		}
		messages = decoded;
	}

}
