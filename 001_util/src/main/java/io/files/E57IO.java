package io.files;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32C;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import util.logging.Rvlog;

/**
 * Low level access to ASTM E57 files: the file is made of pages whose last 4 bytes hold a CRC-32C
 * of the page (big-endian); "physical" positions count every byte of the file, "logical" ones
 * leave the checksums out. The 48-byte header (little-endian) opens the first page.
 */
public class E57IO {

	public static final String SIGNATURE = "ASTM-E57";
	public static final int HEADER_SIZE = 48;
	public static final int CHECKSUM_SIZE = 4;

	/** the file header */
	public static class Header {
		public int majorVersion;
		public int minorVersion;
		public long filePhysicalLength;
		public long xmlPhysicalOffset;
		public long xmlLogicalLength;
		public int pageSize;
	}

	/**
	 * Physical position reached after reading logicalLength logical bytes from physicalStart.
	 */
	public static long computePhysicalPosition(long physicalStart, long logicalLength, int pageSize) {
		final int logicalPage = pageSize - CHECKSUM_SIZE;
		final long pageStart = physicalStart - physicalStart % pageSize;
		final long logicalFromPageStart = physicalStart % pageSize + logicalLength;
		return pageStart + (logicalFromPageStart / logicalPage) * pageSize + logicalFromPageStart % logicalPage;
	}

	public static Header readHeader(File file) throws IOException {
		final byte[] bytes = new byte[HEADER_SIZE];
		try (FileInputStream in = new FileInputStream(file)) {
			if (in.readNBytes(bytes, 0, HEADER_SIZE) != HEADER_SIZE) {
				throw new EOFException("E57 header too short: " + file);
			}
		}
		if (!SIGNATURE.equals(new String(bytes, 0, 8, StandardCharsets.US_ASCII))) {
			throw new IOException("not an E57 file: " + file);
		}
		final ByteBuffer buffer = ByteBuffer.wrap(bytes, 8, HEADER_SIZE - 8).order(ByteOrder.LITTLE_ENDIAN);
		final Header header = new Header();
		header.majorVersion = buffer.getInt();
		header.minorVersion = buffer.getInt();
		header.filePhysicalLength = buffer.getLong();
		header.xmlPhysicalOffset = buffer.getLong();
		header.xmlLogicalLength = buffer.getLong();
		header.pageSize = (int) buffer.getLong();
		return header;
	}

	/**
	 * Writes the header back into the first page and renews that page's checksum.
	 */
	public static void updateHeader(File file, Header header) throws IOException {
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			final byte[] page = new byte[header.pageSize];
			raf.readFully(page);
			final ByteBuffer buffer = ByteBuffer.wrap(page).order(ByteOrder.LITTLE_ENDIAN);
			buffer.put(SIGNATURE.getBytes(StandardCharsets.US_ASCII));
			buffer.putInt(header.majorVersion);
			buffer.putInt(header.minorVersion);
			buffer.putLong(header.filePhysicalLength);
			buffer.putLong(header.xmlPhysicalOffset);
			buffer.putLong(header.xmlLogicalLength);
			buffer.putLong(header.pageSize);
			putChecksum(page);
			raf.seek(0);
			raf.write(page);
		}
	}

	/** the XML section, without the checksums and without trailing zero bytes */
	public static byte[] extractXMLBytes(File file, Header header) throws IOException {
		try (E57InputStream in = new E57InputStream(file, header.pageSize)) {
			in.skipPhysical(header.xmlPhysicalOffset);
			final byte[] xml = in.readNBytes((int) header.xmlLogicalLength);
			int len = xml.length;
			while (len > 0 && xml[len - 1] == 0) {
				len--;
			}
			return len == xml.length ? xml : java.util.Arrays.copyOf(xml, len);
		}
	}

	/** parses the XML section; null when it is not well formed */
	public static Document readXML(byte[] xmlBytes) {
		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xmlBytes));
		} catch (Exception e) {
			Rvlog.logger.error("E57: cannot parse the XML section: " + e.getMessage());
			return null;
		}
	}

	/** computes the CRC-32C of the page's logical part into its last 4 bytes */
	static void putChecksum(byte[] page) {
		final CRC32C crc = new CRC32C();
		crc.update(page, 0, page.length - CHECKSUM_SIZE);
		ByteBuffer.wrap(page, page.length - CHECKSUM_SIZE, CHECKSUM_SIZE).order(ByteOrder.BIG_ENDIAN).putInt((int) crc.getValue());
	}

	/**
	 * Reads the logical bytes of a paged file, skipping the checksums. Checksums are not verified.
	 */
	public static class E57InputStream extends FilterInputStream {

		private final int m_pageSize;
		private long m_physicalPosition = 0;

		public E57InputStream(InputStream in, int pageSize) {
			super(new BufferedInputStream(in));
			m_pageSize = pageSize;
		}

		public E57InputStream(File file, int pageSize) throws IOException {
			this(new FileInputStream(file), pageSize);
		}

		/** moves forward to the given physical position of the file */
		public void skipPhysical(long physicalPosition) throws IOException {
			long toSkip = physicalPosition - m_physicalPosition;
			while (toSkip > 0) {
				final long n = in.skip(toSkip);
				if (n <= 0) {
					throw new EOFException();
				}
				toSkip -= n;
				m_physicalPosition += n;
			}
		}

		/** skips the checksum when the position stands on it */
		private void skipChecksum() throws IOException {
			final long inPage = m_physicalPosition % m_pageSize;
			if (inPage >= m_pageSize - CHECKSUM_SIZE) {
				skipPhysical(m_physicalPosition + m_pageSize - inPage);
			}
		}

		@Override
		public int read() throws IOException {
			skipChecksum();
			final int b = in.read();
			if (b >= 0) {
				m_physicalPosition++;
			}
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int total = 0;
			while (total < len) {
				try {
					skipChecksum();
				} catch (EOFException e) {
					break;
				}
				final int inPage = (int) (m_physicalPosition % m_pageSize);
				final int n = in.read(b, off + total, Math.min(len - total, m_pageSize - CHECKSUM_SIZE - inPage));
				if (n < 0) {
					break;
				}
				total += n;
				m_physicalPosition += n;
			}
			return total == 0 && len > 0 ? -1 : total;
		}

		@Override
		public long skip(long n) throws IOException {
			skipPhysical(computePhysicalPosition(m_physicalPosition, n, m_pageSize));
			return n;
		}

		@Override
		public boolean markSupported() {
			return false;
		}
	}

	/**
	 * Writes logical bytes in place from a physical position, page by page with their checksums.
	 * The bytes before the start in its page are kept; on close the last page is padded with
	 * zeros and the file ends after it.
	 */
	public static class E57OutputStream extends OutputStream {

		private final RandomAccessFile m_file;
		private final byte[] m_page;
		private long m_pageStart;
		private int m_inPage;
		private boolean m_closed = false;

		public E57OutputStream(File file, int pageSize, long physicalOffset) throws IOException {
			m_file = new RandomAccessFile(file, "rw");
			m_page = new byte[pageSize];
			m_pageStart = physicalOffset - physicalOffset % pageSize;
			m_inPage = (int) (physicalOffset % pageSize);
			if (m_inPage > 0) {
				m_file.seek(m_pageStart);
				m_file.readFully(m_page, 0, m_inPage);
			}
		}

		@Override
		public void write(int b) throws IOException {
			m_page[m_inPage++] = (byte) b;
			if (m_inPage == m_page.length - CHECKSUM_SIZE) {
				writePage();
			}
		}

		private void writePage() throws IOException {
			putChecksum(m_page);
			m_file.seek(m_pageStart);
			m_file.write(m_page);
			m_pageStart += m_page.length;
			m_inPage = 0;
			java.util.Arrays.fill(m_page, (byte) 0);
		}

		@Override
		public void close() throws IOException {
			// a wrapping stream may close this one again; the file is already closed then
			if (m_closed) return;
			m_closed = true;
			try {
				if (m_inPage > 0) {
					writePage();
				}
				m_file.setLength(m_pageStart);
			} finally {
				m_file.close();
			}
		}
	}
}
