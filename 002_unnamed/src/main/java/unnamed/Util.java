package unnamed;

import java.nio.ByteOrder;

import org.jogamp.vecmath.Quat4f;

import io.files.E57Reader;
import tuples.Matrices.Mat3f;

/**
 * Helpers of the E57 readers: the byte order of the binary sections, the text values of the XML
 * part, and the bits an integer range takes.
 */
public final class Util {

	/** E57 binary data is little-endian. */
	public static final ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;

	/** Records read per chunk when none is asked for. */
	public static final int defaultChunk = 1000;

	/** The branch switches of the readers; null when none is set. */
	private static int[] flags;

	private Util() {
	}

	public static int[] getFlags() {
		return flags;
	}

	public static int[] branchFlags() {
		return flags;
	}

	/** The float in the text, 0 when it has none; warns naming the source when asked. */
	public static float parseFloat(String text, String from, boolean verbose) {
		return E57Reader.stringToFloat(text, from, verbose);
	}

	public static double parseDouble(String text, String from, boolean verbose) {
		return E57Reader.stringToDouble(text, from, verbose);
	}

	public static Number parseNumber(String text, String from, boolean verbose) {
		return E57Reader.stringToDouble(text, from, verbose);
	}

	public static long parseOffset(String text, String from, boolean verbose) {
		return E57Reader.stringToLong(text, from, verbose);
	}

	/** The bits needed to store the integers from minimum to maximum. */
	public static int bitsFor(long minimum, long maximum) {
		return 64 - Long.numberOfLeadingZeros(maximum - minimum);
	}

	/** The rotation of the quaternion (w, x, y, z) of an E57 pose, normalized first. */
	public static Mat3f toMatrix(float w, float x, float y, float z) {
		Quat4f q = new Quat4f(x, y, z, w);
		q.normalize();
		Mat3f rotation = new Mat3f();
		rotation.set(q);
		return rotation;
	}

	/** The E57 file read by this reader; set by {@link #Util(java.io.File)}. */
	java.io.File file;

	/** The header of the file read: its page size is the block size of the binary sections. */
	io.files.E57IO.Header settings;

	/** A reader of the E57 file: reads its header. */
	Util(java.io.File file) throws java.io.IOException {
		this.file = file;
		this.settings = io.files.E57IO.readHeader(file);
	}

	/** The E57 file read. */
	public java.io.File source() {
		return file;
	}

	/** Records read per chunk by the point iterators of a scan. */
	public static final int SAMPLES_PER_CURVE = defaultChunk;

	/** Opens the E57 file read. */
	public java.io.FileInputStream openFile() throws java.io.FileNotFoundException {
		return new java.io.FileInputStream(file);
	}
}
