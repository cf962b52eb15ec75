/*
 * Converts byte arrays to and from zlib deflate data in memory by pulling them through a
 * DeflaterInputStream or InflaterInputStream and copying the result into a ByteArrayOutputStream.
 */
package io.gen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DeflaterInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.commons.io.IOUtils;

public class CompressionUtils {

	public static byte[] compress(byte[] data) throws IOException {

		InputStream is = new DeflaterInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		IOUtils.copy(is, os);

		return os.toByteArray();
	}

	public static byte[] decompress(byte[] data) throws IOException {

		InflaterInputStream iis = new InflaterInputStream(new ByteArrayInputStream(data));
		// The compressed length is only a starting capacity; the buffer grows as the inflated
		// output exceeds it.
		ByteArrayOutputStream bout = new ByteArrayOutputStream(data.length);

		IOUtils.copy(iis, bout);

		return bout.toByteArray();

	}

}
