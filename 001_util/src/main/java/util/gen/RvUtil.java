package util.gen;

import app.ITreeNode;

import io.CountingDataInputStream;
import io.CountingDataOutputStream;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiPredicate;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.ListModel;
import javax.swing.UIManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.math3.util.Precision;
import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Tuple4d;
import org.w3c.dom.NodeList;

import properties.RvConstraints;

import resource.Resource;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Point3;
import tuples.Points.Point2d;
import tuples.Points.Point2f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Points.Point4d;
import tuples.Points.Point4f;
import tuples.Tuple2;
import tuples.Tuple3;
import tuples.Tuple4;
import tuples.Vector3;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.HyperPath;
import util.RvDebug;
import util.RvTranslation;
import util.components.RvIconHelper;
import util.config.RvConfiguration;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.images.IRvFileExt;
import util.indexation.ByteBufferBackedInputStream;
import util.indexation.ByteBufferBackedOutputStream;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RAFBackedInputStream;
import util.indexation.RAFBackedOutputStream;
import util.logging.Rvlog;
import util.orga.RvMessageManager;
import util.orga.RvMetadataSet;
import util.picking.RvPickingItemElements;
import util.units.Measurable;
import util.units.RvMeasurement;
import util.units.UnitOfAngle;
import util.units.UnitOfLength;
import util.units.UnitOfSurface;
import util.units.UnitOfVolume;

import view.gen.IRvMaskEnum;

/**
 * Various utility function used in RV Classes
 *
 */
public class RvUtil {

	/**
	 * Separator placed between the parts of composed names.
	 */
	public static final String sepcar = "_";

	public static enum Result {
		SUCCESS, FAIL, SKIP
	};
	
	public enum OperatingSystem {
	    WINDOWS, LINUX;

	    /**
	     * Any OS name not starting with "WINDOWS" counts as LINUX, so every non-Windows system
	     * takes the Linux branch.
	     */
	    public static OperatingSystem getOs() {
	        String os = System.getProperty("os.name").toUpperCase();
	        return os.startsWith(WINDOWS.toString()) ? WINDOWS : LINUX;
	    }
	    
	    public static boolean isWindows() {
	    	if(getOs() == WINDOWS) {
	    		return true;
	    	}
	    	
	    	return false;
	    }
	    
	    public static boolean isLinux() {
	    	if(getOs() == LINUX) {
	    		return true;
	    	}
	    	
	    	return false;
	    }
	    
	    public static String computerName() {
	        InetAddress add = RvConfiguration.get_HOSTCOMPUTER_INETAddress();
	    	return (add != null) ? add.getHostName() : "@UNKNOWN";
	    }
	    
	    /**
	     * Upper-cased, so comparisons against this value must use upper case as well.
	     */
	    public static String userName() {
	        return System.getProperty("user.name").toUpperCase();
	    }
	    
	    public static String localAppDataPath() {
	        return (isWindows() ? System.getenv("LOCALAPPDATA") : System.getProperty("user.home"));
	    }
	    
	    public static String appDataPath() {
	        return (isWindows() ? System.getenv("APPDATA") : System.getProperty("user.home"));
	    }
	    
	    /**
	     * Off Windows the result is the user's home directory joined with the user name.
	     */
	    public static String userDesktopPath() {
	        return (isWindows() ? Paths.get(System.getProperty("user.home"), "Desktop").toString() : Paths.get(System.getProperty("user.home"), System.getProperty("user.name")).toString());
	    }
	}
	
	@FunctionalInterface
	public interface ThrowingRunnable<E extends Exception>
	{
	    void run() throws E;
	}
	
	@FunctionalInterface
	public interface IOThrowingSupplier<T> {
		T call() throws IOException, Error;
	}

	@FunctionalInterface
	public interface IOThrowingMapper<T, R> {
		R call(T input) throws IOException;
	}

	@FunctionalInterface
	public interface IOThrowingCallback<T> {
		void call(T input) throws IOException;
	}

	@FunctionalInterface
	public interface IOMapper<T, R> extends Function<T, R> {
		public R apply(T input);
	}

	@FunctionalInterface
	public interface IOCallback<T> extends Consumer<T> {
		public void accept(T input);
	}

	/**
	 * Creates a swing Icon described by the String.
	 * 
	 * @param iconPath Icon path as String
	 * @return Icon
	 */
	public static Icon iconFromString(String iconPath) {
		// Stays null for a null or empty path, so callers get a null icon rather than an
		// exception.
		ImageIcon icon = null;
		if (iconPath != null && !iconPath.equals("")) {
			icon = RvIconHelper.setImageIcon("", iconPath, 16);
		}
		return icon;
	}

	/**
	 * @param val      byte
	 * @param position bit position to be check (from right)
	 * @return boolean (true if bit is set to 1)
	 */
	public static boolean getBit(byte val, int position) {
		// The position counts from the least significant bit, e.g. val 0b0100 with position 2
		// gives true.
		if ((byte) ((val >> position) & 1) == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * getRGB() packs alpha into the top byte, and substring(2) drops those two hex digits, e.g.
	 * opaque red 0xFFFF0000 gives "ffff0000" and then "#ff0000".
	 */
	public static String colorToHEX(Color color) {
		return "#" + String.format("%x", color.getRGB()).substring(2);
	}

	/**
	 * Set a bit in a byte (8-bits)
	 * 
	 * @param val      actual value
	 * @param position bit position to be set (from right)
	 * @param bit      value (true => bit 1; false => bit 0)
	 * @return new value
	 */
	public static byte setBit8(byte val, int position, boolean bit) {
		// Position counts from the right; positions outside 0..7 set bits that the byte cast in
		// setBit8ByMask then drops.
		int iMask = (1 << position);
		return setBit8ByMask(val, iMask, bit);
	}
	
	/**
	 * Only the low 8 bits of iMask can survive the implicit narrowing back to byte.
	 */
	public static byte setBit8ByMask(byte val, int iMask, boolean bit) {
		if (bit) {
			val |= iMask;
		} else {
			val &= ~iMask;
		}
		return val;
	}
	
	public static int setBit32ByMask(int val, int iMask, boolean bit) {
		if (bit) {
			val |= iMask;
		} else {
			val &= ~iMask;
		}
		return val;
	}

	/**
	 * n must be in 0..15, the size of POW10; other values throw ArrayIndexOutOfBoundsException.
	 */
	public static long pow10(int n) {
		return POW10[n];
	}

	/**
	 * Exact powers of ten up to 10^15, used as scale factors by fastDoubleInStringBuilder.
	 */
	private static final long[] POW10 = { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000,
			10000000000L, 100000000000L, 1000000000000L, 10000000000000L, 100000000000000L, 1000000000000000L };

	/**
	 * Parses a number with the dot as decimal mark, commas being replaced by dots first.
	 */
	public static double parseDouble(String string) throws ParseException {
		try {
			// Commas are turned into dots before parsing, and the dot is read as the decimal
			// mark.
			NumberFormat nf = NumberFormat.getInstance(Locale.US);
			return nf.parse(string.replace(",", ".")).doubleValue();

		} catch (NumberFormatException e) {
			// Only NumberFormatException is caught here; an unparsable string still escapes as
			// ParseException.
			Rvlog.logger.error("value ", string, " doesn't parse to a double ! returning 0.0");
			return 0.0;
		}

	}

	/**
	 * Formats a double with the given number of decimals.
	 *
	 * @param val
	 * @param precision
	 * @return
	 */
	public static String fastDoubleToString(double val, int precision) {
		// 21 characters is the starting capacity; the builder grows if the text is longer.
		StringBuilder sb = new StringBuilder(21);
		fastDoubleInStringBuilder(val, precision, sb, true);
		return sb.toString();
	}

	public static void fastDoubleInStringBuilder(double val, int precision, StringBuilder sb, boolean forceifzero) {

		// With forceifzero false, zero prints as "0.0" whatever the precision.
		if ((val == 0) & (!forceifzero)) {
			sb.append("0.0");
			return;
		}

		// The sign is written first and the magnitude is formatted, so rounding is symmetric
		// around zero.
		if (val < 0) {
			sb.append('-');
			val = -val;
		}
		// precision is bounded by POW10, so it must be 0..15.
		long exp = POW10[precision];
		// Adding 0.5 before truncating rounds half up, e.g. 3.14159 with precision 2 gives lval
		// 314.
		long lval = (long) (val * exp + 0.5);
		// The integer part comes from lval, so a carry from rounding is included, e.g. 2.999 with
		// precision 2 gives "3.00".
		sb.append(lval / exp).append('.');
		long fval = lval % exp;
		// Pads leading zeros of the fractional part, e.g. 3.05 with precision 2 gives fval 5, one
		// '0' is added, and the result is "3.05".
		for (int p = precision - 1; p > 0 && fval < POW10[p]; p--) {
			sb.append('0');
		}
		// With precision 0, exp is 1 and fval is 0, so the output ends in ".0", e.g. "3.0".
		sb.append(fval);

	}

	/**
	 * Return a String constructed by repeating 'num' times String 's'
	 * 
	 * @param s
	 * @param num
	 * @return
	 */
	public static String repeatString(String s, int num) {
		// num must be non-negative, because the builder capacity is num * s.length().
		final StringBuilder b = new StringBuilder(num * s.length());
		for (int i = 0; i < num; i++)
			b.append(s);
		return b.toString();
	}

	/**
	 * Copies a list of Point4f into an array (null if the list is empty).
	 *
	 * @param ptList
	 * @return Point4f
	 */
	public static Point4f[] ArrayListToTablePoint4f(ArrayList<Point4f> ptList) {

		// An empty list returns null rather than an empty array; a null list throws.
		if (ptList.isEmpty())
			return null;

		Point4f[] theTab = new Point4f[ptList.size()];
		Iterator<Point4f> itr = ptList.iterator();
		int i = 0;

		while (itr.hasNext()) {
			Point4f element = itr.next();
			// Each point is copied, so the array does not share objects with the list.
			theTab[i++] = new Point4f(element.x, element.y, element.z, element.w);
		}

		return theTab;
	}

	/**
	 * Sorts a[firstIndex..lastIndex] in place; both bounds are inclusive.
	 */
	public static void quickSort(double[] a, int firstIndex, int lastIndex) {

		if (firstIndex < lastIndex) {
			// Hoare partition: the pivot can end up in either half, so the left call includes q
			// itself.
			int q = partition(a, firstIndex, lastIndex);
			quickSort(a, firstIndex, q);
			quickSort(a, q + 1, lastIndex);
		}
	}

	public static void quickSort(int[] a, int firstIndex, int lastIndex) {
		if (firstIndex < lastIndex) {
			int q = partition(a, firstIndex, lastIndex);
			quickSort(a, firstIndex, q);
			quickSort(a, q + 1, lastIndex);
		}
	}

	/**
	 * The pivot is the first element. The returned j splits the range so that every element of
	 * [first..j] is <= every element of [j+1..last].
	 */
	private static int partition(double[] a, int firstIndex, int lastIndex) {

		double x = a[firstIndex];

		int i = firstIndex - 1;
		int j = lastIndex + 1;

		while (true) {
			while (++i < lastIndex && (a[i] < x));
			while (--j > firstIndex && (a[j] > x));
			// Once the scans cross, j is the split point.
			if (i >= j) break;

			swap(a, i, j);
		}

		return j;
	}

	private static int partition(int[] a, int firstIndex, int lastIndex) {

		int x = a[firstIndex];

		int i = firstIndex - 1;
		int j = lastIndex + 1;

		while (true) {
			while (++i < lastIndex && (a[i] < x));
			while (--j > firstIndex && (a[j] > x));
			if (i >= j) break;

			swap(a, i, j);
		}

		return j;
	}

	private static void swap(double[] a, int i, int j) {
		double temp = a[i];
		a[i] = a[j];
		a[j] = temp;
	}

	private static void swap(int[] a, int i, int j) {
		int temp = a[i];
		a[i] = a[j];
		a[j] = temp;
	}

	public static boolean writeFileASCII(String content, String filename) {

		FileWriter outFile = null;
		PrintWriter out = null;

		try {
			// FileWriter uses the platform default charset, whatever the method name says.
			outFile = new FileWriter(filename);
			out = new PrintWriter(outFile);

		} catch (IOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));

		}
		// When opening fails the error is logged at debug level only, and false is returned.
		if (out == null)
			return false;

		// Each '\n'-separated line is written with println, so line endings become the platform
		// separator. split() drops trailing empty lines.
		if (content.contains("\n")) {
			// Cut!
			String[] tmpSplit = content.split("\n");
			for (int i = 0; i < tmpSplit.length; i++) {
				out.println(tmpSplit[i]);

			}

		} else {
			// Mono line file
			out.println(content);

		}

		// Closing flushes the PrintWriter; write errors are not reported through the return value.
		out.close();

		return true;
	}

	@Deprecated
	public static void delete(File file) throws IOException {

		// Recursive; a directory is removed only once all its children are gone, because
		// File.delete fails on a non-empty directory.
		if (file.isDirectory()) {

			if (file.list().length != 0) {

				// list all the directory contents
				String files[] = file.list();

				for (String temp : files) {
					// construct the file structure
					File fileDelete = new File(file, temp);

					// recursive delete
					delete(fileDelete);
				}

				// check the directory again, if empty then delete it
				if (file.list().length == 0) {
					file.delete();
				}
			} else {
				// Directory is empty, so delete
				file.delete();
			}

		} else {
			// if file, then delete it
			file.delete();
		}
	}

	/**
	 * Convert a 4-byte array into a 32-bit integer
	 *
	 * Convert from Network Order To Host order converterNtoH = A(1) + B(2) + C(3) + D(4)
	 * 
	 * @param bytes
	 * @return integer
	 */
	public static int fromByteArray(byte[] bytes) {
		// Big-endian, e.g. {0x01,0x02,0x03,0x04} gives 0x01020304. bytes[0] needs no mask because
		// the shift by 24 pushes its sign bits out.
		return bytes[0] << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
	}

	public static short fromByteArrayToShort(byte[] bytes) {
		// Big-endian: bytes[0] is the high byte.
		return (short) ((bytes[0] & 0xFF) << 8 | (bytes[1] & 0xFF));
	}

	/**
	 * Convert an integer into a 4-byte array
	 *
	 * @param value
	 * @return Byte
	 */
	public static byte[] toByteArray(int value) {
		// Big-endian, the reverse of fromByteArray.
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	/**
	 * Writes value big-endian at currCtr and returns the next free index. The array needs 4 bytes
	 * from currCtr.
	 */
	public static int addInteger_DUM(int value, byte[] bytes, int currCtr) {

		bytes[currCtr] = (byte) (value >> 24);
		bytes[currCtr + 1] = (byte) (value >> 16);
		bytes[currCtr + 2] = (byte) (value >> 8);
		bytes[currCtr + 3] = (byte) value;

		return currCtr + 4;
	}

	public static int addFloat_DUM(float value, byte[] bytes, int currCtr) {

		// ByteBuffer defaults to big-endian, so the layout matches addInteger_DUM.
		byte[] tmp = ByteBuffer.allocate(4).putFloat(value).array();

		bytes[currCtr] = tmp[0];
		bytes[currCtr + 1] = tmp[1];
		bytes[currCtr + 2] = tmp[2];
		bytes[currCtr + 3] = tmp[3];

		return currCtr + 4;
	}

	public static byte[] toByteArray(short value) {
		return ByteBuffer.allocate(2).putShort(value).array();
	}

	/**
	 * Keeps only the low numBytes bytes, big-endian, e.g. 0x1234 with numBytes 2 gives
	 * {0x12,0x34}. Higher bytes are dropped.
	 */
	public static byte[] toByteArray(long value, int numBytes) {
		ByteBuffer buff = ByteBuffer.allocate(numBytes);
		for (int shift = (numBytes - 1) * 8; shift >= 0; shift -= 0x8) {
			buff.put((byte) (value >> shift));
		}
		return buff.array();
	}

	public static byte[] toByteArray(float value) {
		return ByteBuffer.allocate(4).putFloat(value).array();
	}

	public static float fromByteArrayToFloat(byte[] bytes) {
		// Reads the first 4 bytes big-endian; fewer than 4 throws BufferUnderflowException.
		ByteBuffer buf = ByteBuffer.wrap(bytes);

		return buf.getFloat();
	}

	/**
	 * Read a byte array written with toByteArray(long value, int numBytes)
	 *
	 * @param bytes
	 * @param numBytes
	 * @return long
	 */
	public static long fromByteArrayToLong(byte[] bytes, int numBytes) {
		// Inverse of toByteArray(long, int). No sign extension, e.g. {0xFF,0xFF} gives 65535, not
		// -1.
		long value = 0;

		int i = 0;
		for (int shift = (numBytes - 1) * 8; shift >= 0; shift -= 0x8) {
			value |= (long) (bytes[i++] & 0xFF) << shift;
		}

		return value;
	}

	public static long fromByteArrayToLong(byte[] bytes) {
		return fromByteArrayToLong(bytes, bytes.length);
	}

	public static byte readByte(InputStream inputStream) throws IOException {
		// End of stream yields 0, which cannot be told apart from a real zero byte.
		int num = inputStream.read();
		if (num == -1)
			return (byte) 0;
		return (byte) num;
	}

	public static int readInt(InputStream inputStream) throws IOException {

		final int num = 0x4;
		byte[] b = new byte[num];
		// A single read() may return fewer bytes than asked even before end of stream; any short
		// read gives 0, and the bytes it did consume are lost.
		if (inputStream.read(b, 0, num) != num)
			return 0;
		return fromByteArray(b);
	}

	public static float readFloat(InputStream inputStream) throws IOException {

		final int num = 0x4;
		byte[] b = new byte[num];
		if (inputStream.read(b, 0, num) != num)
			return 0;
		return fromByteArrayToFloat(b);
	}

	public static long readLong(InputStream inputStream) throws IOException {

		final int num = 8;
		byte[] b = new byte[num];
		if (inputStream.read(b, 0, num) != num)
			return 0L;
		return fromByteArrayToLong(b, num);
	}

	public static void writeInt(OutputStream outputStream, int iVal) throws IOException {
		outputStream.write(toByteArray(iVal));
	}

	public static void writeFloat(OutputStream outputStream, float fVal) throws IOException {
		outputStream.write(toByteArray(fVal));
	}

	public static void writeLong(OutputStream outputStream, long lVal) throws IOException {
		outputStream.write(toByteArray(lVal, 8));
	}

	public static int readShort(ByteBuffer buffIn) {
		final int num = 2;
		byte[] b = new byte[num];
		// Advances the buffer position by 2; throws BufferUnderflowException if fewer remain.
		buffIn.get(b, 0, num);
		return fromByteArrayToShort(b);
	}

	public static int readInt(ByteBuffer buffIn) {

		final int num = 0x4;
		byte[] b = new byte[num];
		buffIn.get(b, 0, num);
		return fromByteArray(b);
	}

	public static float readFloat(ByteBuffer buffIn) {

		final int num = 0x4;
		byte[] b = new byte[num];
		buffIn.get(b, 0, num);
		return fromByteArrayToFloat(b);
	}

	public static long readLong(ByteBuffer buffIn) {

		final int num = 8;
		byte[] b = new byte[num];
		buffIn.get(b, 0, num);
		return fromByteArrayToLong(b, num);
	}

	public static void writeInt(ByteBuffer buffOut, int iVal) {
		buffOut.put(toByteArray(iVal));
	}

	public static void writeFloat(ByteBuffer buffOut, float fVal) {
		buffOut.put(toByteArray(fVal));
	}

	public static void writeLong(ByteBuffer buffOut, long lVal) {
		buffOut.put(toByteArray(lVal, 8));
	}

	public static byte[] floatArrayToByteArray(float[] floats) {
		// Four big-endian bytes per float.
		ByteBuffer buffer = ByteBuffer.allocate(4 * floats.length);
		FloatBuffer floatBuffer = buffer.asFloatBuffer();
		floatBuffer.put(floats);
		return buffer.array();
	}

	public static float[] byteArrayToFloatArray(byte[] bytes) {
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		FloatBuffer fb = buffer.asFloatBuffer();

		// Trailing bytes that do not make up a full float are ignored, e.g. 10 bytes give 2
		// floats.
		float[] floatArray = new float[fb.limit()];
		fb.get(floatArray);
		return floatArray;
	}

	/*
	 * Long
	 */

	public static boolean isAnyFieldTrue(long mask, long inThisGlobalStatusFlag) {
		// True if at least one bit of mask is set in the flag.
		if ((inThisGlobalStatusFlag & mask) != 0)
			return true;
		return false;
	}

	public static boolean areAllFieldsTrue(long mask, long inThisGlobalStatusFlag) {
		// True only if every bit of mask is set; an empty mask is always true.
		if ((inThisGlobalStatusFlag & mask) == mask)
			return true;
		return false;
	}

	public static long setField(byte fieldIndex, boolean val, long inThisGlobalStatusFlag) {

		long resultGlobalStatusFlag = inThisGlobalStatusFlag;
		// Long shift, so fieldIndex 0..63 is addressable; Java takes the shift count mod 64.
		long mask = 1L << fieldIndex;
		if (val)
			resultGlobalStatusFlag |= mask;
		else
			resultGlobalStatusFlag &= ~mask;

		return resultGlobalStatusFlag;
	}

	/**
	 * Reads the whole stream as UTF-8 text.
	 *
	 * @param in file to be read
	 * @return
	 * @throws IOException
	 */
	public static String readString(InputStream in) throws IOException {
		// "UTF8" is the Java alias for UTF-8.
		return readString(in, "UTF8");
	}

	public static String readString(InputStream in, String charset) throws IOException {
		StringBuilder sb = new StringBuilder();
		// The reader wraps in but is not closed here, so the caller still owns the stream.
		BufferedReader r = new BufferedReader(new InputStreamReader(in, charset));

		char[] buffer = new char[1024];
		int count;
		while ((count = r.read(buffer)) != -1) {
			sb.append(buffer, 0, count);
		}

		return sb.toString();
	}

	public static long makeMaskFromIndices(byte... indices) {
		long mask = 0L;
		for (byte bit : indices) {
			// 1L keeps the shift in 64 bits; indices are taken mod 64.
			mask |= (1L << bit);
		}
		return mask;
	}

	/**
	 * Test bit at the given bitindex Example: onWhichThisHasTobeTested =
	 * 1101100111001110110011001011111 bitIndexToBeChecked = 24
	 * 
	 * 
	 * @param bitIndexToBeChecked
	 * @param onWhichThisHasTobeTested
	 * @return
	 */
	public static boolean isBitActivated(int bitIndexToBeChecked, int onWhichThisHasTobeTested) {

		// Int shift, so the index is taken mod 32, e.g. index 33 tests bit 1.
		int bitToBeChecked = 1 << bitIndexToBeChecked;
		int isBitSet = onWhichThisHasTobeTested & bitToBeChecked;
		if (isBitSet != 0) {
			return true;
		}
		return false;
	}

	/**
	 * @param obj
	 * @return A point3f if input is a Tuple3f or a Point3d
	 *         <p>
	 *         otherwise null !
	 */
	public static Point3f getPoint3f(Object obj) {

		Point3f point;

		// Any Tuple3f, vectors included, is accepted; on the double side only Point3d is.
		if (obj instanceof Tuple3f) {
			point = new Point3f((Tuple3f) obj);
		} else if (obj instanceof Point3d) {
			point = new Point3f((Tuple3d) obj);
		} else {
			return null;
		}

		return point;
	}

	@Deprecated
	public static Point3d getPoint3d(Object obj) {

		Point3d point = null;

		if (obj instanceof Tuple3f) {
			point = new Point3d((Tuple3f) obj);
		} else if (obj instanceof Tuple3d) {
			point = new Point3d((Tuple3d) obj);
		}

		return point;
	}

	public static Tuple3f getTuple3f(Object obj) {
		Tuple3f point = null;

		if (obj instanceof Tuple3f) {
			// A Tuple3f is returned as is, not copied; the converted types are new objects.
			point = (Tuple3f) obj;
		} else if (obj instanceof Point3d) {
			point = new Point3f((Point3d) obj);
		} else if (obj instanceof Vector3d) {
			point = new Vector3f((Vector3d) obj);
		}

		return point;
	}

	public static Tuple3d getTuple3d(Object obj) {
		Tuple3d point = null;

		if (obj instanceof Tuple3d) {
			// A Tuple3d is returned as is, not copied. A Point2f gets z = 0.
			point = (Tuple3d) obj;
		} else if (obj instanceof Point3f) {
			point = new Point3d((Point3f) obj);
		} else if (obj instanceof Vector3f) {
			point = new Vector3d((Vector3f) obj);
		} else if (obj instanceof Point2f) {
			Point2f point2f = (Point2f) obj;
			point = new Point3d(point2f.x, point2f.y, 0.0);
		}

		return point;
	}

	public static boolean isSomethingWrongWith(Tuple2 tuple) {
		// Null or any NaN component counts as wrong; infinities do not.
		if (tuple == null || Double.isNaN(tuple.xd()) || Double.isNaN(tuple.yd()))
			return true;
		return false;
	}

	public static boolean isSomethingWrongWith(Tuple3 tuple) {
		if (tuple == null || Double.isNaN(tuple.xd()) || Double.isNaN(tuple.yd()) || Double.isNaN(tuple.zd()))
			return true;
		return false;
	}

	public static boolean isSomethingWrongWith(Tuple4 tuple) {
		if (tuple == null || Double.isNaN(tuple.xd()) || Double.isNaN(tuple.yd()) || Double.isNaN(tuple.zd())
				|| Double.isNaN(tuple.wd()))
			return true;
		return false;
	}

	/**
	 * Build a Mat4d object from a Mat4f or Mat4d matrix
	 *
	 * @param obj
	 * @return
	 */
	public static Mat4d convertToMatrix4d(Object obj) {

		// Unknown types, null included, are logged and give null.
		Mat4d mat = (Mat4d) null;
		if (obj instanceof Mat4f)
			mat = new Mat4d((Mat4f) obj);

		else if (obj instanceof Mat4d) {
			mat = (Mat4d) obj;

		} else {
			Rvlog.logger.error("convertToMat4d cannot convert from type: " + obj);
		}

		return mat;
	}

	public static String getSecureString(String aPossiblyNullString) {
		return (aPossiblyNullString != null) ? aPossiblyNullString : "";
	}

	/**
	 * @Deprecated now .. we use pretty print with UnitsOflength
	 *
	 * @param dist
	 * @param nbDecimals
	 * @param metricSystem
	 * @return
	 */
	@Deprecated
	public static String getStringDistance(double dist, int nbDecimals, int metricSystem) {

		// nbDecimals and metricSystem are ignored; dist is taken in UnitOfLength.PIVOT.
		return getStringDistance(Double.valueOf(dist), UnitOfLength.PIVOT);
	}

	public static String getStringDistance(Number dist) {

		return getStringDistance(dist, UnitOfLength.PIVOT);
	}

	/**
	 * Same as pretty print numberOnly !
	 * 
	 * @param distInMeters
	 * @return
	 */
	public static String getStringDistanceNumberOnly(Number distInMeters) {

		// The input is taken as metres and converted to the current display unit.
		RvMeasurement<UnitOfLength> m = new RvMeasurement<UnitOfLength>(UnitOfLength.METRE, distInMeters);

		return m.toCurrent().prettyPrintNumberOnly();
	}

	/**
	 * Convert the unit in meters and pick the "best" unit for display use the
	 * default precision
	 * 
	 * @return
	 */
	public static String getStringDistance(Number dist, UnitOfLength fromUnit) {

		String info = UnitOfLength
				.PrettyPrint(Double.valueOf(UnitOfLength.ConvertFrom(dist, fromUnit)));
		return info;
	}

	/**
	 * Convert the unit in meters and pick the "best" unit for display use the given
	 * precision
	 * 
	 * @return
	 */
	public static String getStringDistance(Number dist, int nbDecimals, UnitOfLength fromUnit) {

		String info = UnitOfLength
				.PrettyPrint(Double.valueOf(UnitOfLength.ConvertFrom(dist, fromUnit)), nbDecimals);

		return info;
	}

	/**
	 * Convert the unit to "best unit" for display use the given precision
	 * Convertfrom from meter
	 * 
	 * @return
	 */
	public static String getStringDistance(Number dist, int nbDecimals) {

		String info = UnitOfLength.PrettyPrint(Double.valueOf(UnitOfLength.Convert(dist)), nbDecimals);
		return info;
	}

	/**
	 * Convert from degree (no param) => deg, arcmin, arcsec ..
	 *
	 * @param angle
	 * @return
	 */
	public static String getStringAngle(double angle) {

		String info = UnitOfAngle.PrettyPrint(UnitOfAngle.Convert(Double.valueOf(angle)));

		return info;
	}

	public static String getStringAngle(double angle, UnitOfAngle fromUnit) {

		return UnitOfAngle.PrettyPrint(UnitOfAngle.ConvertFrom(Double.valueOf(angle), fromUnit));
	}

	public static String getStringAngle(double angle, int nbDecimals) {

		// nbDecimals is not passed on, so the default precision applies.
		return UnitOfAngle.PrettyPrint(UnitOfAngle.Convert(Double.valueOf(angle)));
	}

	public static String getStringAngle(double angle, int nbDecimals, UnitOfAngle fromUnit) {

		String info = UnitOfAngle.PrettyPrint(UnitOfAngle.ConvertFrom(Double.valueOf(angle), fromUnit));

		return info;
	}

	/**
	 * Describes a direction with cardinal points, e.g. "E 30 N 18 U".<br>
	 * U / D give the elevation (phi above / below the horizontal plane).
	 *
	 */
	public static String getVectorDescription(Vector3 V, int nbDecimals) {

		if (V == null)
			return null;

		Point2d sphericalCoords = new Point2d();
		RvMatrixTransformation.getSphericalCoordinatesFast(V.xd(), V.yd(), V.zd(), sphericalCoords);
		// The spherical x is the azimuth and y the elevation, both converted to degrees.
		double radToDeg = 180 / Math.PI;
		// Theta ;
		double theta_0_360 = radToDeg * sphericalCoords.x;
		// Phi ;
		double phi_minus90_plus90 = radToDeg * sphericalCoords.y;

		// Exact comparison: only a vertical vector lands here, and it gets no azimuth part.
		if (phi_minus90_plus90 == (90))
			return "U";

		if (phi_minus90_plus90 == (-90))
			return "D";

		String result = "";

		double valDeg90;
		// Theta theta_0_360 : angle depuis l'Est dans le plan horizontal (90 = Nord)
		if (theta_0_360 == 0) {
			// Parfaitement Est
			result = result + "E";
		} else if (theta_0_360 < 90) {
			// The quadrant names the nearer axis first, e.g. theta 30 gives "E 30 N" and theta 60
			// gives "N 30 E".
			valDeg90 = theta_0_360;
			if (valDeg90 <= 45)
				result = result + "E " + String.format("%." + nbDecimals + "f", valDeg90) + " N";
			else
				result = result + "N " + String.format("%." + nbDecimals + "f", 90 - valDeg90) + " E";
		} else if (theta_0_360 == 90) {
			result = result + "N";
		} else if (theta_0_360 < 180) {
			valDeg90 = theta_0_360 - 90;
			if (valDeg90 <= 45)
				result = result + "N " + String.format("%." + nbDecimals + "f", valDeg90) + " W";
			else
				result = result + "W " + String.format("%." + nbDecimals + "f", 90 - valDeg90) + " N";
		} else if (theta_0_360 == 180) {
			// Parfaitement Ouest
			result = result + "W";
		} else if (theta_0_360 < 270) {
			valDeg90 = theta_0_360 - 180;
			if (valDeg90 <= 45)
				result = result + "W " + String.format("%." + nbDecimals + "f", valDeg90) + " S";
			else
				result = result + "S " + String.format("%." + nbDecimals + "f", 90 - valDeg90) + " W";
		} else if (theta_0_360 == 270) {
			result = result + "S";
		} else {
			valDeg90 = theta_0_360 - 270;
			if (valDeg90 <= 45)
				result = result + "S " + String.format("%." + nbDecimals + "f", valDeg90) + " E";
			else
				result = result + "E " + String.format("%." + nbDecimals + "f", 90 - valDeg90) + " S";
		}

		// With zero elevation the horizontal part alone is returned.
		if (phi_minus90_plus90 == 0)
			return result;

		if (phi_minus90_plus90 > 0)
			result = result + " " + String.format("%." + nbDecimals + "f", phi_minus90_plus90) + " U";
		else if (phi_minus90_plus90 < 0)
			result = result + " " + String.format("%." + nbDecimals + "f", -phi_minus90_plus90) + " D";

		return result;
	}

	public static String getStringSurface(double surface) {

		String info = UnitOfSurface.PrettyPrint(UnitOfSurface.Convert(Double.valueOf(surface)));
		return info;
	}

	public static String getStringSurface(double surface, UnitOfSurface fromUnit) {

		String info = UnitOfSurface.PrettyPrint(UnitOfSurface.ConvertFrom(Double.valueOf(surface), fromUnit));
		return info;
	}

	public static String getStringSurface(double surface, int nbDecimals) {

		// nbDecimals is not passed on, as in the other overloads taking only a precision.
		String info = UnitOfSurface.PrettyPrint(UnitOfSurface.Convert(Double.valueOf(surface)));

		return info;
	}

	public static String getStringSurface(double surface, int nbDecimals, UnitOfSurface fromUnit) {

		String info = UnitOfSurface.PrettyPrint(UnitOfSurface.ConvertFrom(Double.valueOf(surface), fromUnit));

		return info;
	}

	public static String getStringVolume(double volume) {

		String info = UnitOfVolume.PrettyPrint(UnitOfVolume.Convert(Double.valueOf(volume)));
		return info;
	}

	public static String getStringVolume(double volume, UnitOfVolume fromUnit) {

		String info = UnitOfVolume.PrettyPrint(UnitOfVolume.ConvertFrom(Double.valueOf(volume), fromUnit));
		return info;
	}

	public static String getStringVolume(double volume, int nbDecimals) {

		String info = UnitOfVolume.PrettyPrint(UnitOfVolume.Convert(Double.valueOf(volume)));

		return info;
	}

	public static String getStringVolume(double volume, int nbDecimals, UnitOfVolume fromUnit) {

		String info = UnitOfVolume.PrettyPrint(UnitOfVolume.ConvertFrom(Double.valueOf(volume), fromUnit));

		return info;
	}

	public static String getStringCoordinatesNoUnit(double dxMotor, double dyMotor, double dzMotor,
			String separator) {

		int nbDecimals = 3;
		// Values are rounded half up to 3 decimals before formatting, e.g. 1.23456 gives "1.235".
		// The decimal mark follows the default locale.
		double precision = Math.pow(10, nbDecimals);

		String xstr = String.format("%." + nbDecimals + "f",
				Double.valueOf(Math.round(dxMotor * precision) / precision));
		String ystr = String.format("%." + nbDecimals + "f",
				Double.valueOf(Math.round(dyMotor * precision) / precision));
		String zstr = String.format("%." + nbDecimals + "f",
				Double.valueOf(Math.round(dzMotor * precision) / precision));

		String info = xstr + separator + ystr + separator + zstr;

		return info;
	}

	public static String getStringCoordinatesNoUnit(double dxMotor, double dyMotor, String separator) {

		int nbDecimals = 3;
		double precision = Math.pow(10, nbDecimals);

		String xstr = String.format("%." + nbDecimals + "f",
				Double.valueOf(Math.round(dxMotor * precision) / precision));
		String ystr = String.format("%." + nbDecimals + "f",
				Double.valueOf(Math.round(dyMotor * precision) / precision));

		String info = xstr + separator + ystr;

		return info;
	}

	public static String getStringCoordinatesNoUnit(Tuple2 tuple, String separator) {
		int nbDecimals = 3;
		double precision = Math.pow(10, nbDecimals);
		String xstr = String.format("%." + nbDecimals + "f",
				Double.valueOf(Math.round(tuple.xd() * precision) / precision));
		String ystr = String.format("%." + nbDecimals + "f",
				Double.valueOf(Math.round(tuple.yd() * precision) / precision));
		String info = xstr + separator + ystr;

		return info;
	}

	public static String getStringCoordinatesNoUnit(Tuple3 tuple, String separator) {
		int nbDecimals = 3;
		double precision = Math.pow(10, nbDecimals);
		String xstr = String.format("%." + nbDecimals + "f",
				Double.valueOf(Math.round(tuple.xd() * precision) / precision));
		String ystr = String.format("%." + nbDecimals + "f",
				Double.valueOf(Math.round(tuple.yd() * precision) / precision));
		String zstr = String.format("%." + nbDecimals + "f",
				Double.valueOf(Math.round(tuple.zd() * precision) / precision));

		String info = xstr + separator + ystr + separator + zstr;

		return info;
	}

	public static String getStringCoordinatesNoUnit(Tuple4 tuple, String separator) {
		int nbDecimals = 3;
		double precision = Math.pow(10, nbDecimals);
		String xstr = String.format("%." + nbDecimals + "f",
				Double.valueOf(Math.round(tuple.xd() * precision) / precision));
		String ystr = String.format("%." + nbDecimals + "f",
				Double.valueOf(Math.round(tuple.yd() * precision) / precision));
		String zstr = String.format("%." + nbDecimals + "f",
				Double.valueOf(Math.round(tuple.zd() * precision) / precision));
		String wstr = String.format("%." + nbDecimals + "f",
				Double.valueOf(Math.round(tuple.wd() * precision) / precision));

		String info = xstr + separator + ystr + separator + zstr + separator + wstr;

		return info;
	}

	public static String getStringCoordinates(double dxMotor, double dyMotor, double dzMotor, String separator) {

		String xstr = getStringDistance(Double.valueOf(dxMotor), UnitOfLength.METRE);
		String ystr = getStringDistance(Double.valueOf(dyMotor), UnitOfLength.METRE);
		String zstr = getStringDistance(Double.valueOf(dzMotor), UnitOfLength.METRE);

		String info = xstr + separator + ystr + separator + zstr;

		return info;
	}

	public static String getStringCoordinates(double dxMotor, double dyMotor, String separator) {

		String xstr = getStringDistance(Double.valueOf(dxMotor), UnitOfLength.METRE);
		String ystr = getStringDistance(Double.valueOf(dyMotor), UnitOfLength.METRE);

		String info = xstr + separator + ystr;
		return info;
	}

	public static String getStringCoordinates(double dxMotor, double dyMotor, double dzMotor, int nbDecimals,
			String separator) {

		String xstr = getStringDistance(Double.valueOf(dxMotor), nbDecimals, UnitOfLength.METRE);
		String ystr = getStringDistance(Double.valueOf(dyMotor), nbDecimals, UnitOfLength.METRE);
		String zstr = getStringDistance(Double.valueOf(dzMotor), nbDecimals, UnitOfLength.METRE);

		String info = xstr + separator + ystr + separator + zstr;
		return info;
	}

	public static String getStringCoordinates(double dxMotor, double dyMotor, int nbDecimals, String separator) {

		String xstr = getStringDistance(Double.valueOf(dxMotor), nbDecimals, UnitOfLength.METRE);
		String ystr = getStringDistance(Double.valueOf(dyMotor), nbDecimals, UnitOfLength.METRE);

		String info = xstr + separator + ystr;

		return info;
	}

	/**
	 * Beware: the axes are reordered as (-dx, dz, dy).
	 *
	 * @param dxMotor
	 * @param dyMotor
	 * @param dzMotor
	 * @param separator
	 * @param eMable
	 * @return
	 */
	public static String getStringDeltas(double dxMotor, double dyMotor, double dzMotor, String separator,
			@NotNull Measurable eMable) {

		return getStringDeltas(dxMotor, dyMotor, dzMotor, eMable, separator);
	}

	public static String getStringDeltas(double dxMotor, double dyMotor, double dzMotor, @NotNull Measurable eMable,
			String separator) {

		// Axes are reordered to (-x, z, y) before formatting.
		return RvUtilFrom.toStringTupleUnits(new Point3d(-dxMotor, dzMotor, dyMotor), eMable, separator, true);
	}

	public static String getStringScalar(double val, int nbDecimals) {

		double precision = Math.pow(10, nbDecimals);
		// The decimal mark follows the default locale, because String.format is called without
		// one.
		return String.format("%." + nbDecimals + "f", Double.valueOf(Math.round(val * precision) / precision));
	}

	/**
	 * Rounds to three decimals (millimetres when the value is in metres).
	 * 
	 * @param val
	 * @return
	 */
	public static float roundMilli(double val) {
		// Result is a float, so large values lose precision.
		return round(val, 3);
	}

	public static float round(double val, int nbDecimals) {
		return Math.round(val * RvUtilGeom.power(nbDecimals)) / RvUtilGeom.power(nbDecimals);
	}

	/**
	 * Return the nanotime span in milli second
	 *
	 * @param start : System.nanoTime
	 * @param end   : System.nanoTime
	 * @return
	 */
	public static String nanoTimeSpan(long start, long end, int decimals) {
		long span = end - start;
		// Nanoseconds to milliseconds, e.g. a span of 1500000 gives "1.500" with 3 decimals.
		double millisecs = span / 1E6;
		String format = "%." + decimals + "f";

		return String.format(format, millisecs);
	}

	public static String nanoTimeSpan(long start, long end) {
		return nanoTimeSpan(start, end, 3);
	}

	public static <T> T safeCastOrNull(Object o, Class<T> clazz, boolean verbose) {
		// Null input or null class returns null without logging.
		if (o == null || clazz == null)
			return null;

		try {
			return clazz.cast(o);

		} catch (ClassCastException e) {
			if (!verbose) {
				return null;
			}

			String tName = clazz.getSimpleName();
			String oName = o.getClass().getSimpleName();

			Rvlog.logger.warn("Problematic cast from " + oName + " to " + tName + ".");
			return null;
		}
	}

	public static <T extends U, U> T safeCastOrNull(U o, Class<T> clazz) {
		return safeCastOrNull(o, clazz, true);
	}

	/**
	 * Make an unchecked class cast validation !
	 *
	 * @param <T>
	 * @param what
	 * @param clazz
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T> ArrayList<T> uncheckedCastList(ArrayList<?> what, Class<T> clazz) {

		// Not checked at runtime: a wrong element type fails only when the element is read.
		return (ArrayList<T>) what;
	}

	/**
	 * Make an unchecked classCast by checking first element of list ! (even it can
	 * contains different type)
	 *
	 * @param <T>
	 * @param what
	 * @param clazz
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> uncheckedCastList(List<?> what, Class<T> clazz) {

		// Only the first element is checked; later elements of another type still pass. A null or
		// empty list is returned unchanged.
		if (what == null || what.isEmpty() || clazz.isInstance(what.get(0))) {

			return (List<T>) what;

		}

		// First element is not of a compatible class!
		// returning empty
		return new ArrayList<T>();

	}

	/**
	 * Make an unchecked class cast validation !
	 *
	 * @param <T>
	 * @param what
	 * @param clazz
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T> Enumeration<T> uncheckedCastEnum(Enumeration<?> what, Class<T> clazz) {

		return (Enumeration<T>) what;
	}

	/**
	 * Replaces accented letters by their plain counterpart.
	 * 
	 * @param text
	 * @return
	 */
	public static String withoutAccent(String text) {

		// Each accented character maps to the letter at the same index in letters, so both strings
		// must stay the same length.
		String accents = "ÀÁÂÃÄÅàáâãäåÇçÈÉÊËèéêëÏÎïîìíÑñÒÓÖÔòóôö";
		String letters = "AAAAAAaaaaaaCcEEEEeeeeIIiiiiNnOOOOoooo";

		StringBuffer buffer = null;
		for (int i = text.length() - 1; i >= 0; i--) {
			char car = text.charAt(i);
			int index = accents.indexOf(car);
			if (index >= 0) {
				// The copy is made only on the first match, so text with no accents is returned as
				// the same instance.
				if (buffer == null)
					buffer = new StringBuffer(text);
				buffer.setCharAt(i, letters.charAt(index));
			}
		}
		return (buffer == null) ? text : buffer.toString();

	}

	final static String[] SIZES_FR = new String[] { "O", "KO", "MO", "GO", "TO", "PO", "ZO" };
	final static String[] SIZES_EN = new String[] { "B", "KB", "MB", "GB", "TB", "PB", "ZB" };
	final static String FULL_RANGE = "[Full Range]";

	public static String readableByteSize(long sizeInBytes) {

		Locale locale = Locale.getDefault();

		// Compared by identity, so only the exact Locale.FRENCH constant picks the French
		// suffixes; "fr_FR" gets the English ones.
		String[] sizes = (locale == Locale.FRENCH) ? SIZES_FR : SIZES_EN;

		int i = 0;
		float f = sizeInBytes;
		// Strictly greater, so 1024 stays in bytes; 1536 gives "1.5 KB".
		while (f > 1024.0f) {
			f /= 1024.0f;
			i++;

		}

		if (i == 0)
			return String.format("%d O", (int) sizeInBytes);

		return String.format("%.1f %s", f, sizes[i]);
	}

	public static float clamp(final float value, final float min, final float max) {
		// min is tested first, so with min > max the result is min.
		float x = value;
		if (x < min)
			x = min;
		else if (x > max)
			x = max;
		return x;
	}

	public static double clamp(final double value, final double min, final double max) {
		double x = value;
		if (x < min)
			x = min;
		else if (x > max)
			x = max;
		return x;
	}

	public static int clamp(final int value, final int min, final int max) {
		int x = value;
		if (x < min)
			x = min;
		else if (x > max)
			x = max;
		return x;
	}

	public static long clamp(final long value, final long min, final long max) {
		long x = value;
		if (x < min)
			x = min;
		else if (x > max)
			x = max;
		return x;
	}

	public static Point3d clampPointToBox(@NotNull final Point3 p, @NotNull Point3 bmin, @NotNull Point3 bmax) {
		return new Point3d(clamp(p.xd(), bmin.xd(), bmax.xd()), clamp(p.yd(), bmin.yd(), bmax.yd()),
				clamp(p.zd(), bmin.zd(), bmax.zd()));
	}

	public static double lerp(final double start, final double end, double t) {
		return (end - start) * t + start;
	}

	public static Point3d lerp(@NotNull final Tuple3 a, @NotNull final Tuple3 b, final double t) {
		return new Point3d(lerp(a.xd(), b.xd(), t), lerp(a.yd(), b.yd(), t), lerp(a.zd(), b.zd(), t));
	}

	/**
	 * Performs linear interpolation
	 *
	 * @param x:    query x
	 * @param xMin: min x (x is clamped to x>=xMin and x<=xMax)
	 * @param xMax: max x (x is clamped to x>=xMin and x<=xMax)
	 * @param yMin: y value when x = xMin
	 * @param yMax: y value when x = xMax
	 */
	public static double lerp2d(double x, double xMin, double xMax, double yMin, double yMax) {
		x = clamp(x, xMin, xMax);
		// x is clamped first, so the result always lies between yMin and yMax, e.g. x 5 in [0,10]
		// mapped to [0,100] gives 50.
		return yMin + (yMax - yMin) * (x - xMin) / (xMax - xMin);
	}

	/**
	 * Tells how many bytes are needed to store a long value (such as a File or
	 * Resource size).
	 * <p>
	 * <= 0 -> 0 <br>
	 * [1, 255] -> 1 <br>
	 * [256, 65535] -> 2 <br>
	 * [65536, 4294967295] -> 4 <br>
	 * [4294967296, MAX] -> 8 <br>
	 * There are also no validation errors for negative numbers.
	 *
	 * @param maxValue
	 * @return
	 */
	public static int howManyBytesToFitInt(long maxValue) {
		// 3 is never returned, e.g. 70000 needs 4. Zero and negative values give 0.
		return (maxValue <= 0L) ? 0 : (maxValue < 0x100L) ? 0x1 : (maxValue < 0x10000L) ? 0x2 : (maxValue < 0x100000000L) ? 0x4 : 0x8;
	}

	/**
	 * Wrap a byte array as a DataOutputStream through a
	 * {@link ByteBufferBackedOutputStream}.
	 *
	 * @param bytesOut Output byte array
	 * @return a DataOutputStream
	 */
	public static DataOutputStream funnelToOutputStream(byte[] bytesOut) {
		return funnelToOutputStream(ByteBuffer.wrap(bytesOut));
	}

	/**
	 * Wrap a ByteBuffer as a DataOutputStream through a
	 * {@link ByteBufferBackedOutputStream}.
	 *
	 * @param buffOut Output byte array as a ByteBuffer
	 * @return a DataOutputStream
	 */
	public static DataOutputStream funnelToOutputStream(ByteBuffer buffOut) {
		return funnelToOutputStream(new ByteBufferBackedOutputStream(buffOut));
	}

	/**
	 * Wrap a RandomAccessFile as a DataOutputStream through a
	 * {@link RAFBackedOutputStream}.
	 *
	 * @param raf Output buffer as a RandomAccessFile
	 * @return a DataOutputStream
	 */
	public static DataOutputStream funnelToOutputStream(RandomAccessFile raf) {
		return funnelToOutputStream(new RAFBackedOutputStream(raf));
	}

	public static DataOutputStream funnelToOutputStream(OutputStream out) {
		// Every output overload ends here, so all of them count written bytes.
		return new CountingDataOutputStream(out);
	}

	/**
	 * Wrap a File as a CountingDataInputStream funneled through a
	 * FileInputStream
	 *
	 * @param file File
	 * @return CountingDataInputStream
	 * @throws FileNotFoundException
	 */
	public static CountingDataInputStream funnelToInputStream(File file) throws FileNotFoundException {
		return funnelToInputStream(new FileInputStream(file));
	}

	/**
	 * Wrap a FileInputStream as a CountingDataInputStream
	 *
	 * @param in FileInputStream
	 * @return CountingDataInputStream
	 */
	public static CountingDataInputStream funnelToInputStream(FileInputStream in) {
		// File input is buffered before the counting wrapper is added.
		return funnelToInputStream(new BufferedInputStream(in));
	}

	/**
	 * Wrap a RandomAccessFile as a CountingDataInputStream through a
	 * {@link RAFBackedInputStream}.
	 *
	 * @param raf InputStream as a RandomAccessFile
	 * @return a CountingDataInputStream
	 */
	public static CountingDataInputStream funnelToInputStream(RandomAccessFile raf) {
		return funnelToInputStream(new RAFBackedInputStream(raf));
	}

	/**
	 * Wrap a ByteBuffer as a CountingDataInputStream through a
	 * {@link ByteBufferBackedInputStream}.
	 *
	 * @param buff InputStream as a ByteBuffer
	 * @return a CountingDataInputStream
	 */
	public static CountingDataInputStream funnelToInputStream(ByteBuffer buff) {
		return funnelToInputStream(new ByteBufferBackedInputStream(buff));
	}

	/**
	 * Wrap a byte array as a CountingDataInputStream through a
	 * ByteArrayInputStream.
	 *
	 * @param bytesIn InputStream as a byte array
	 * @return a CountingDataInputStream
	 */
	public static CountingDataInputStream funnelToInputStream(byte[] bytesIn) {
		// Offset 0 means reading starts at the beginning of the array.
		return funnelToInputStream(new ByteArrayInputStream(bytesIn), 0);
	}

	/**
	 * Wrap a byte array as a CountingDataInputStream through a
	 * ByteArrayInputStream then seek at offset.
	 *
	 * @param bytesIn      InputStream as a byte array
	 * @param iStartOffset offset to set the channel at
	 * @return a CountingDataInputStream
	 */
	public static CountingDataInputStream funnelToInputStream(byte[] bytesIn, long iStartOffset) {
		return funnelToInputStream(new ByteArrayInputStream(bytesIn), iStartOffset);
	}

	/**
	 * Wrap an already existing duplicated ByteArrayInputStream as a
	 * CountingDataInputStream
	 *
	 * @param byteStreamIn duplicated ByteArrayInputStream
	 * @return a CountingDataInputStream
	 */
	public static CountingDataInputStream funnelToInputStream(ByteArrayInputStream byteStreamIn) {
		return funnelToInputStream(byteStreamIn, 0);
	}

	/**
	 * Wrap an already existing duplicated ByteArrayInputStream then seek at
	 * iStartOffset
	 *
	 * @param byteStreamIn duplicated ByteArrayInputStream
	 * @param iStartOffset start offset to seek at
	 * @return a CountingDataInputStream
	 */
	public static CountingDataInputStream funnelToInputStream(ByteArrayInputStream byteStreamIn, long iStartOffset) {
		return new CountingDataInputStream(byteStreamIn, iStartOffset);
	}

	public static CountingDataInputStream funnelToInputStream(InputStream in) {
		return new CountingDataInputStream(in);
	}

	/**
	 * Helper function to generate a mask
	 *
	 * @param types
	 * @return
	 */
	public static <T extends IRvMaskEnum> int getMask(T... types) {
		// Combines the asMask() bits of all types with OR; duplicates do not change the result.
		int mask = 0;
		for (IRvMaskEnum t : types) {
			mask |= t.asMask();
		}
		return mask;
	}

	/**
	 * Gets class to be used for a PointRecord
	 *
	 * @param samplePointsOrSinglePoint
	 * @return
	 */
	public static Class<?> getPointRecordClass(Object samplePointsOrSinglePoint) {

		if (samplePointsOrSinglePoint == null)
			return null;

		// Only the first element decides the type; an empty or null-leading list or array gives
		// null.
		Object firstPt = null;
		// is list of points ?
		if (samplePointsOrSinglePoint instanceof List) {
			if (!((List<?>) samplePointsOrSinglePoint).isEmpty())
				firstPt = ((List<?>) samplePointsOrSinglePoint).get(0);
		} 
		else if (samplePointsOrSinglePoint.getClass().isArray()) 
		{
			// first element
			if (((Object[]) samplePointsOrSinglePoint).length > 0)
				firstPt = ((Object[]) samplePointsOrSinglePoint)[0];
		} 
		else 
		{

			// only one pt ?
			firstPt = samplePointsOrSinglePoint;
		}

		if (firstPt == null)
			return null;

		Class<?> srcDataType = firstPt.getClass();

		// Overriding !
		if (IRvSpatialIndexingRecord.class.isAssignableFrom(srcDataType)) {
			srcDataType = IRvSpatialIndexingRecord.class;
		}
		
		return srcDataType;
	}
	
	public static <T, R> List<R> mapAll(final List<T> initialList, final Function<T, R> mapper, final boolean bParallelizable) {
		
		Stream<T> stream = initialList.stream();
		
	    if (bParallelizable) 
	    {
	        // With a parallel stream the mapper must tolerate concurrent calls; element order in
	        // the result is kept.
	        stream = stream.parallel();
	    }
	    
	    return stream.map(mapper).collect(Collectors.toList());
	}


	/**
	 * Concatenate multiple array of Generic
	 *
	 * @param first
	 * @param rest
	 * @return
	 */
	public static <T> T[] concatAll(T[] first, T[]... rest) {

		int totalLength = first.length;
		for (T[] array : rest) {
			totalLength += array.length;
		}
		// The result has the runtime type of first, so elements from rest must be storable in it
		// or ArrayStoreException is thrown.
		T[] result = Arrays.copyOf(first, totalLength);
		int offset = first.length;
		for (T[] array : rest) {
			System.arraycopy(array, 0, result, offset, array.length);
			offset += array.length;
		}
		return result;
	}
	
	/**
	 * Concatenate arrays of Generic
	 * @param <T>
	 * @param first
	 * @param rest
	 * @return
	 */
	public static <T> T[] concat(T[] first, T... rest) {
		return concatAll(first, rest);
	}

	/**
	 * Concatenate array with one value of Generic
	 *
	 * @param first
	 * @param rest
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] concat(T first, T... rest) {

		// The array type is first's runtime class, so a rest element of a sibling type throws
		// ArrayStoreException.
		T[] firstArray = (T[]) Array.newInstance(first.getClass(), 1);
		firstArray[0] = first;

		return concatAll(firstArray, rest);
	}
	
	/**
	 * Returns last element of given data, if present
	 * 
	 * @param arr the array
	 * @return the last element, or {@code null} if array is empty
	 */
	public static <T> T last(T[] arr) {
		
		// A null array throws; only an empty one gives null.
		if (arr.length == 0)
			return null;
		
		return arr[arr.length - 1];
	}	

	/**
	 * Returns last element of given list, if present
	 * 
	 * @param vList the list
	 * @return the last element, or {@code null} if list is null or empty
	 */
	public static <T> T last(List<T> vList) {

		if (isNullOrEmpty(vList))
			return null;

		return vList.get(vList.size() - 1);
	}
	
	/**
	 * Builds a list with element given as parameter
	 * 
	 * @param <T>
	 * @param values
	 * @return
	 */
	public static <T extends U, U> java.util.List<U> listOf(T... values) {
		// A fixed-size view backed by values: add and remove throw, and writes go through to the
		// array.
		return java.util.Arrays.asList(values);
	}
	
	@NotNull
	public static <T> java.util.List<T> listCloneOf(@Nullable T[] values) {
		
		if (values == null)
			return new java.util.ArrayList<>(0);
		
		List<T> vList = new java.util.ArrayList<>(values.length);
		
		// A growable copy, independent of values.
		Collections.addAll(vList, values);
		
		return vList;
	}


	public static <T> java.util.List<T> listOf(Stream<T> values) {
		return values.collect(java.util.stream.Collectors.toList());
	}
	
	/**
	 * Converts the first parameter to type variable even when null
	 *
	 * @param val is the object to be casted into Tplus type (Tplus SHALL HAVE same type as val or be superclass of it)
	 * @param defaultValue if val==null then defaultValue will be used as default Tplus
	 * @return Tplus 
	 * 
	 */
	@SuppressWarnings("unchecked")
	public static <T,U extends T> T defaultIfNull(T val, U defaultValue) {
		if (Objects.isNull(val)) {
			return defaultValue;
		}
		return val;
	}
	
	/**
	 * Returns the first non-null reference from input, or null if there are none
	 *
	 * @param candidates
	 *
	 * @return first non null element or null
	 */
	@Nullable
	@SuppressWarnings("unchecked")
	public static <T> T firstNotNull(@Nullable T... candidates) {
		// A null varargs array itself throws NullPointerException.
		for(T element: candidates) {
			if (element != null) {
				return element;
			}
		}
		
		return null;
	}

	/**
	 * Converts the first parameter to type variable even when null
	 *
	 * @param val is the object to be casted into Tplus type (Tplus SHALL HAVE same type as val or be superclass of it)
	 * @param defaultValueGen if val==null then the generated value will be used as default Tplus
	 * @return Tplus 
	 * 
	 */
	@SuppressWarnings("unchecked")
	public static <T,U extends T> T defaultIfNull(T val, Supplier<U> defaultValueGen) {
		if (Objects.isNull(val)) {
			return defaultValueGen.get();
		}
		return val;
	}

	/**
	 * Convert the first parameter to type parameter even when null
	 *
	 * @param val                is the object to be casted into Tplus type
	 *                           (Tplus SHALL HAVE same type as val or be superclass
	 *                           of it)
	 * @param transformIfNotNull transform function to be executed if val != null
	 * @param defaultValue       if val==null then defaultValue will be used as
	 *                           default Tplus
	 * @return Tplus
	 * 
	 */
	public static <T, U extends T, V> T defaultIfNull(V val, Function<V, T> transformIfNotNull, U defaultValue) {
		if (val == null) {
			return defaultValue;
		}
		// The transform may return null, and then defaultValue is used too.
		return defaultIfNull(transformIfNotNull.apply(val), defaultValue);
	}

	/**
	 * C-like formatting using default US locale.
	 *
	 * @see String#format(String, Object...)
	 *
	 * @param format
	 * @param args
	 * @return a String
	 */
	public static String sprintf(String format, Object... args) {
		// Locale.US always gives '.' as decimal mark, whatever the default locale.
		return String.format(Locale.US, format, args);
	}

	
	
	public static String fmt(String pattern, Object... arguments) {
		// MessageFormat treats single quotes as escapes and '{n}' as placeholders.
		MessageFormat formatter = new MessageFormat(pattern);
		return formatter.format(arguments);
	}	
	
	public static boolean stringEqual(@Nullable String str1, @Nullable String str2) {
		return stringEqual(str1, str2, false);
	}

	/**
	 * Compare strings with null or empty check.
	 *
	 * @param str1
	 * @param str2
	 * @param bIgnoreCase remove case if true
	 * @return equality of not null or not empty
	 */
	public static boolean stringEqual(@Nullable String str1, @Nullable String str2, boolean bIgnoreCase) {
		// Null and "" count as equal to each other.
		if (isNullOrEmpty(str1)) {
			return isNullOrEmpty(str2);
		}

		if (isNullOrEmpty(str2)) {
			return isNullOrEmpty(str1);
		}

		return bIgnoreCase ? str1.equalsIgnoreCase(str2) : str1.equals(str2);
	}
	
	public static boolean stringEqual(Object obj1, Object obj2, boolean bIgnoreCase) {
		return stringEqual(obj1 != null? obj1.toString():"",obj2 != null? obj2.toString():"",bIgnoreCase);
	}
	
	public static boolean stringContains(Object objContainer, Object objInside, boolean bIgnoreCase) {
		return stringContains(objContainer != null? objContainer.toString():"",objInside != null? objInside.toString():"", bIgnoreCase);
	}
	
	/**
	 * String contains with null or empty check 
	 *
	 * @param strContainer
	 * @param strInside
	 * @param bIgnoreCase remove case if true
	 * @return
	 */
	public static boolean stringContains(String strContainer, String strInside, boolean bIgnoreCase) {
		// An empty needle gives false here, unlike String.contains.
		if (isNullOrEmpty(strContainer) || isNullOrEmpty(strInside)) {
			return false;
		}			
				
		// toLowerCase uses the default locale.
		return bIgnoreCase ? strContainer.toLowerCase().contains(strInside.toLowerCase()) : strContainer.contains(strInside);
	}
	
	public static boolean stringStartsWith(Object objContainer, Object objInside, boolean bIgnoreCase) {
		return stringStartsWith(objContainer != null? objContainer.toString():"",objInside != null? objInside.toString():"", bIgnoreCase);
	}
	
	/**
	 * @param strContainer
	 * @param strInside
	 * @param bIgnoreCase
	 * @return
	 */
	public static boolean stringStartsWith(String strContainer, String strInside, boolean bIgnoreCase) {
		if (isNullOrEmpty(strContainer) || isNullOrEmpty(strInside)) {
			return false;
		}			
				
		return bIgnoreCase ? strContainer.toLowerCase().startsWith(strInside.toLowerCase()) : strContainer.startsWith(strInside);
	}
	
	public static boolean stringEndsWith(Object objContainer, Object objInside, boolean bIgnoreCase) {
		return stringEndsWith(objContainer != null? objContainer.toString():"",objInside != null? objInside.toString():"", bIgnoreCase);
	}
	
	/**
	 * @param strContainer
	 * @param strInside
	 * @param bIgnoreCase
	 * @return
	 */
	public static boolean stringEndsWith(String strContainer, String strInside, boolean bIgnoreCase) {
		if (isNullOrEmpty(strContainer) || isNullOrEmpty(strInside)) {
			return false;
		}			
				
		return bIgnoreCase ? strContainer.toLowerCase().endsWith(strInside.toLowerCase()) : strContainer.endsWith(strInside);
		
	}	

	/**
	 * Safe check of null or empty state of map.
	 *
	 * @param map
	 * @return
	 */
	public static <T, U> boolean isNullOrEmpty(Map<T, U> map) {
		return ((map == null) || map.isEmpty()) ? true : false;
	}
	
	public static boolean isNullOrEmpty(RvMetadataSet mdata) {
		return ((mdata == null) || mdata.isEmpty()) ? true : false;
	}

	/**
	 * Safe check of null or empty state of StringBuilder.
	 *
	 * @param sb StringBuilder
	 * @return
	 */
	public static <T, U> boolean isNullOrEmpty(StringBuilder sb) {
		return ((sb == null) || (sb.length() == 0)) ? true : false;
	}

	/**
	 * Safe check of null or empty state of collection.
	 *
	 * @param list list
	 * @return
	 */

	public static <T> boolean isNullOrEmpty(Collection<T> list) {
		return ((list == null) || list.isEmpty()) ? true : false;
	}

	/**
	 * Safe check of null or empty state of array.
	 *
	 * @param list array
	 * @return
	 */

	public static <T> boolean isNullOrEmpty(T[] list) {
		return ((list == null) || (list.length == 0)) ? true : false;
	}
	/**
	 * Safe check of null or empty state of int[]
	 *
	 * @param list int[]
	 * @return
	 */

	public static boolean isNullOrEmpty(int[] list) {
		return ((list == null) || (list.length == 0)) ? true : false;
	}

	
	/**
	 * Safe check of null or empty state of float[]
	 *
	 * @param list float[]
	 * @return
	 */

	public static boolean isNullOrEmpty(float[] list) {
		return ((list == null) || (list.length == 0)) ? true : false;
	}	

	/**
	 * Safe check of null or empty state of string.
	 *
	 * @param text string
	 * @return
	 */
	public static boolean isNullOrEmpty(String text) {
		return ((text == null) || text.isEmpty()) ? true : false;
	}

	/**
	 * Safe check of null or empty state of NodeList (W3C).
	 *
	 * @param List NodeList
	 * @return
	 */
	public static boolean isNullOrEmpty(NodeList list) {
		return ((list == null) || (list.getLength() == 0)) ? true : false;
	}

	public static boolean isNullOrEmpty(RvArrayPoint3f list) {
		return ((list == null) || (list.size() == 0)) ? true : false;
	}

	/**
	 * Safe check of null or empty state of resource.
	 *
	 * @param res resource
	 * @return null or empty state
	 */
	public static boolean isNullOrEmpty(Resource<?> res) {
		return ((res == null) || !res.exists()) ? true : false;
	}

	public static boolean isNullOrEmpty(Path path) {
		return ((path == null) || path.toString().isEmpty()) ? true : false;
	}

	public static boolean isNullOrEmpty(HyperPath hyperPath) {
		return ((hyperPath == null) || hyperPath.isEmpty()) ? true : false;
	}

	/**
	 * Safe check of null or empty state of Uri.
	 *
	 * @param uri uri
	 * @return
	 */
	public static boolean isNullOrEmpty(URI uri) {
		return ((uri == null) || uri.toString().isEmpty()) ? true : false;
	}

	/**
	 * Safe check of null or empty state of file.
	 *
	 * @param file file
	 * @return
	 */
	public static boolean isNullOrEmpty(File file) {
		return ((file == null) || file.toString().isEmpty()) ? true : false;
	}
	
	public static boolean isNullOrEmpty(IRvFileExt ext) {
		return ((ext == null) || ext.getExt().isEmpty()) ? true : false;
	}

	/**
	 * @param pick RvPickingItemElements
	 * @return true if picked elements is empty
	 */
	public static boolean isNullOrEmpty(RvPickingItemElements pick) {
		
		return ((pick == null) || !pick.isSomeElementPicked()) ? true : false;

	}
	
	public static boolean isNullOrEmpty(RvTranslation tr) {
		return isNullOrEmpty(tr, false);
	}
	
	public static boolean isNullOrEmpty(RvTranslation tr, boolean orMissing) {
		return ((tr == null) || tr.isEmpty() || (orMissing && !tr.hasString())) ? true : false;
	}	
	
	public static boolean isNullOrEmpty(RvMessageManager mgr) {
		return ((mgr == null) || (mgr.nbCategories() <= 0)) ? true : false;
	}

	public static boolean isNullOrEmpty(IntRange range) {
		return ((range == null) || (range.size() <= 0)) ? true : false;
	}
	
	public static boolean isNullOrEmpty(LongRange range) {
		return ((range == null) || (range.size() <= 0L)) ? true : false;
	}	

	public static boolean isNullOrEmpty(Tuple3 pt) {
		if (pt == null) {
			return true;
		}

		// Empty means every component is zero or NaN, so the origin counts as empty.
		if (((pt.xd() == 0.0) || Double.isNaN(pt.xd())) 
		&& ((pt.yd() == 0.0) || Double.isNaN(pt.yd()))
		&& ((pt.zd() == 0.0) || Double.isNaN(pt.zd())) ) {
			return true;
		}

		return false;
	}
	
	public static boolean isNullOrEmpty(Tuple4d pt) {
		if (pt == null) {
			return true;
		}

		// Same rule as the Tuple3 case, applied to all four components.
		if (((pt.getW() == 0.0) || Double.isNaN(pt.getW()))
			&& ((pt.getX() == 0.0) || Double.isNaN(pt.getX()))
			&& ((pt.getY() == 0.0) || Double.isNaN(pt.getY()))
			&& ((pt.getZ() == 0.0) || Double.isNaN(pt.getZ()))) {
			return true;
		}
		return false;
	}	
	
	/**
	 * Safe check of null or empty state of Iterable.
	 *
	 * @param list Iterable
	 * @return
	 */
	public static boolean isNullOrEmpty(Iterable<?> list) {
		// Creates an iterator; for single-pass iterables this may use one up.
		return ((list == null) || !list.iterator().hasNext()) ? true : false;
	}
	
	
	public static boolean isNullOrEmpty(@Nullable Date date) {
		// The epoch instant is treated as empty.
		return ((date == null) || new Date(0L).equals(date)) ? true : false;
	}
	
	public static boolean isNullOrEmpty(@Nullable ITreeNode node) {
		
		return ((node == null) || node.isEmpty()) ? true : false;
	}	

	public static boolean isNullOrEmpty(RvConstraints mig) {
		return ((mig == null) || mig.isEmpty()) ? true : false;
	}	

	public static boolean fitsInto32(final long value) {
		// Negative values are rejected even though they fit in an int.
		if (value <= Integer.MAX_VALUE && value >= 0) {
			return true;
		}

		return false;
	}
	


	/**
	 * Returns Computer Name<br>
	 * COMPUTERNAME (Windows) or HOSTNAME (shell environment)
	 *
	 * @return
	 */
	public static String getComputerName() {
		Map<String, String> env = System.getenv();
		// COMPUTERNAME is tried before HOSTNAME.
		if (env.containsKey("COMPUTERNAME"))
			return env.get("COMPUTERNAME");
		else if (env.containsKey("HOSTNAME"))
			return env.get("HOSTNAME");
		else
			return "Unknown Computer";
	}

	public final static Runnable DO_NOTHING = () -> {
	};

	/**
	 * Return the list of elements in list1 and list2
	 *
	 * @param list1
	 * @param list2
	 * @return
	 */
	public <T> List<T> intersection(List<T> list1, List<T> list2) {
		List<T> list = new ArrayList<T>();

		for (T t : list1) {
			// Order and duplicates of list1 are kept; contains is linear, so the cost is O(n*m).
			if (list2.contains(t)) {
				list.add(t);
			}
		}

		return list;
	}

	/**
	 * Determine whether the OS is unix (os name containing "nix" or "nux")
	 *
	 * @return
	 */
	public static boolean isUnix() {
		// Unlike OperatingSystem.getOs, only "nix" or "nux" names count here.
		String os = System.getProperty("os.name").toLowerCase();
		return ((os.indexOf("nix") >= 0 || os.indexOf("nux") >= 0));
	}
	
	/**
	 * @param <T>
	 * @param list
	 * @return get first index
	 */
	@Nullable
	public static <T> T getFirst(@Nullable List<T> list) {
		
		return (isNullOrEmpty(list)) ? null :  list.get(0);
	}
	
	/**
	 * @param <T>
	 * @param list
	 * @return get first index
	 */
	@Nullable
	public static <T> T getFirst(@Nullable Set<T> list) {
		
		return isNullOrEmpty(list) ? null : list.iterator().next();
	}	
	

	
	/**
	 * Launch an external application, based on its executable name
	 * This executable must share APPLICATION path
	 * 
	 * @param execName executable name to launch (means it must have same parent directory than application)
	 * @param arguments user custom arguments , if any
	 */
	public static void launchExternalApp(final String execName, final String... arguments) 
	{
		if (isNullOrEmpty(execName)) {
			Rvlog.logger.error("Executable name to launch is undefined!");
			return;
		}
		
		// Part 1 : Build executable path or name that will be launched
		Path appPath = Paths.get(RvConfiguration.getcurrent().get_APPLICATION_PATH());
		Path execPath;
		// In development the tool is looked up in ant/tools-manager beside the application
		// directory; in a release it sits in the application directory.
		if (RvDebug.isDevelopmentEnvironment()) {
			// Development environment: tools are expected in ant/tools-manager
			// beside the application directory
			execPath = appPath.getParent().resolve(Paths.get("ant", "tools-manager", execName));
		} else {
			// If working on a release one
			execPath = appPath.resolve(Paths.get(execName));
		}
		
		// Part 2 : Process
		Rvlog.logger.info("Try launch following executable {} at {} ", execName, execPath);
		
		try 
		{
			final ProcessBuilder pb = new ProcessBuilder();
			// The child shares this process's console streams.
			pb.inheritIO(); 			
			
			List<String> cmd = new ArrayList<String>();
			cmd.add(execPath.toString());
			if (arguments != null) {
				cmd.addAll(Arrays.asList(arguments)); 
			}
			
			pb.command(cmd);
			// The process is started but not awaited, and its exit code is not checked.
			pb.start();
		
		} catch (IOException e) {
			Rvlog.logger.error(e.getMessage());
		}

	}	
	
	/**
	 * Safely access data with index and fall back to default
	 * 
	 * @param <T>
	 * @param data
	 * @param index
	 * @param defaultVal
	 * @return
	 */
	public static <T> T safeIndex(T data[], int index, T defaultVal) {
		if (data == null || index < 0 || index >= data.length) {
			return defaultVal;
		}
		
		return data[index];
	}	
	
	/**
	 * Safely access data with index and fall back to default
	 * 
	 * @param <T>
	 * @param data
	 * @param index
	 * @param defaultVal
	 * @return
	 */
	public static <T> T safeIndexWithList(List<T> data, int index, T defaultVal) {
		if (data == null || index < 0 || index >= data.size()) {
			return defaultVal;
		}
		return data.get(index);
	}

	/**
	 * Join a list of boolean futures into one boolean future
	 * 
	 * @param vFutures
	 * @return
	 */
	public static CompletableFuture<Boolean> reduce(final Collection<CompletableFuture<Boolean>> vFutures) {

		// Starts from true and ANDs the results, so an empty collection yields true.
		return reduce(vFutures, true, (acc, f) -> acc && f);
	}
	
	/**
	 * Generic join a list of X futures into one X future. 
	 * A reducer method is required to get the reduced X
	 * 
	 * @param vFutures
	 * @return
	 */
	private static <T> CompletableFuture<T> reduce(final java.util.Collection<CompletableFuture<T>> vFutures, final T identity, final BinaryOperator<T> accumulator) {
		
		CompletableFuture<?>[] aFutures = new CompletableFuture<?>[vFutures.size()];
		int i = 0;
		for (CompletableFuture<?> future : vFutures) {
			aFutures[i++] = future;
		}
		
        // allOf completes only once every future is done, so join() does not block; one
        // exceptional future makes the whole result exceptional.
        return CompletableFuture.allOf(aFutures)
                .thenApply(futures -> vFutures.stream().map(CompletableFuture::join).reduce(identity, accumulator));
	}
	
	
	/**
	 * Sanitise a string - replacing any forbidden character
	 * 
	 * @param theString to sanitize
	 * @param replacement character
	 * @param forbidden string
	 * @return replaced string
	 * 
	 */
	public static String sanitize(String theString, String replacement, String forbidden)
	{   
		StringBuilder builder = new StringBuilder();
		for (int i=0; i<theString.length(); i++) {
			// Each char is tested against forbidden on its own; a surrogate pair is split into two
			// halves.
			String sub = theString.substring(i, i+1);
			if (forbidden.contains(sub)) {
				builder.append(replacement);
			} else {
				builder.append(sub);
			}
		}
		
		return builder.toString();
	}
	
	
	/**
	 * Wraps an IO throwing callback, rethrowing IOException as UncheckedIOException
	 * 
	 * @param c
	 * @return
	 */
	public static <T> IOCallback<T> wrap(IOThrowingCallback<T> c) {
		// Only IOException is converted; runtime exceptions pass through unchanged.
		return t -> {
			try {
				c.call(t);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		};
	}
	
	
	public static <T, R> IOMapper<T, R> wrap(IOThrowingMapper<T, R> c) {
		return t -> {
			try {
				return c.call(t);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		};
	}

	public static <T> Supplier<T> wrap(IOThrowingSupplier<T> c) {
		return () -> {
			try {
				return c.call();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		};
	}

	public static <T> Consumer<T> noop() {
		return unused -> {
			// nothing to do
		};
	}

	/**
	 * Append path separator based on running OS<br>
	 * OS return '/' or '\'
	 *
	 * @param s : String path
	 * @return : string + path
	 */
	@Deprecated
	public static String addPathSeparator(final String s) {

		return (((s != null) && !s.isEmpty() && !s.endsWith(File.separator)) ? (s + File.separator) : s);

	}

	
	/**
	 * Trim of given characters the given String and set the result to the length
	 * maxlength.
	 * 
	 * @param input String to be trim
	 * @return formated String
	 * 
	 */
	public static String cleanAndFormat(final String input, int maxlength) {
		
		// remove characters
		String result = input.replaceAll("[ \\\\/:*?<>|\"]", "");
		result = result.replaceAll(Pattern.quote("."), "");
		result = result.replaceAll(Pattern.quote("+"), "");
		result = result.replaceAll(Pattern.quote(";"), "");
		result = result.replaceAll(Pattern.quote("-"), "");
		result = result.replaceAll("_", "");
		
		// uppercast
		result = result.toUpperCase();
		
		// truncate
		result = result.length()>maxlength?result.substring(0,maxlength):result;
		
		return result;
	
	}
	
	/**
	 * Delete prefixed files
	 * 
	 * @param dirpath
	 * @param filePrefix
	 * @param bDeleteAlsoDirectories
	 * @return the number of files and/or directories deleted
	 */
	public static int deletePrefixedFiles(final Path dirpath, final String filePrefix, boolean bDeleteAlsoDirectories) {

		if (dirpath == null) {
			return 0;
		}

		int ind = 0;
		final File dir = dirpath.toFile();
		int nbFilesAndDirectoriesDeleted = 0;
		if (dir.exists() && dir.isDirectory()) {

			// File collections
			List<Integer> filesAndDirectoriesToDelete = new ArrayList<Integer>();
			List<File> files = new ArrayList<File>();
			int ctr = 0;
			// The listing is finished before anything is deleted, so deletions never run during
			// the scan.
			for (final File fileEntry : dir.listFiles()) {

				final String fn = fileEntry.getName();
				// Record matching entries, removed below

				if (fn.startsWith(filePrefix))
					filesAndDirectoriesToDelete.add(ctr);

				files.add(fileEntry);
				ctr++;
			}

			// delete ..
			for (Integer integer : filesAndDirectoriesToDelete) {
				ind = integer.intValue();
				File f = files.get(ind);

				if (!f.exists()) {
					// An entry that disappeared since the listing is skipped and not counted.
					continue;
				} else if (f.isDirectory() && bDeleteAlsoDirectories) {
					// Is this a directory ..
					try {
						FileUtils.deleteDirectory(f);
						nbFilesAndDirectoriesDeleted++;
					} catch (Exception e) {
						Rvlog.logger.error("unable to delete directory " + f.getAbsolutePath());
					}
				} else {
					// Is this a file ..
					try {
						// File.delete returns false instead of throwing, so the count rises
						// whenever no exception occurs. With bDeleteAlsoDirectories false, a
						// directory reaches this branch too.
						f.delete();
						nbFilesAndDirectoriesDeleted++;
					} catch (Exception e) {
						Rvlog.logger.error("unable to delete file " + f.getAbsolutePath());
					}
				}
			}

		}
		return nbFilesAndDirectoriesDeleted;
	}

	public static double[] toTabCoord3(List<?> points) {

		// The parser is chosen from the first element only, so every point must have the same
		// type.
		BiPredicate<Object, double[]> visitor = getPointParser(points);

		if (visitor == null) {
			return null;
		}

		// Packed x,y,z per point; any point the parser rejects makes the whole result null.
		double[] tab = new double[3 * points.size()];
		double P[] = new double[3];
		for (int i = 0; i < points.size(); i++) {
			if (!visitor.test(points.get(i), P))
				return null;

			for (int k = 0; k < 3; k++)
				tab[3 * i + k] = P[k];
		}

		return tab;
	}

	/**
	 * Rechercher le parser approprié à la nature / type des objets du tableau !
	 * 
	 * @param points
	 * @return
	 */
	public static BiPredicate<Object, double[]> getPointParser(Object points) {

		// Modèle sample

		Class<?> srcDataType = RvUtil.getPointRecordClass(points);

		if (srcDataType == Point4d.class) {
			return (point, coord) -> {
				Point4d P = (Point4d) point;
				coord[0] = P.x;
				coord[1] = P.y;
				coord[2] = P.z;
				if (coord.length >= 4) {
					// Next column ! integer !
					coord[3] = (int) P.w;
				}
				return true;
			};

		} else if (srcDataType == Point4f.class) {
			return (point, coord) -> {
				Point4f P = (Point4f) point;
				coord[0] = P.x;
				coord[1] = P.y;
				coord[2] = P.z;

				if (coord.length >= 4) {
					// Next column ! integer !
					coord[3] = (int) P.w;
				}
				return true;
			};
		} else if (srcDataType == Point3d.class) {
			return (point, coord) -> {
				Point3d P = (Point3d) point;
				coord[0] = P.x;
				coord[1] = P.y;
				coord[2] = P.z;
				return true;
			};

		} else if (srcDataType == Point3f.class) {
			return (point, coord) -> {
				Point3f P = (Point3f) point;
				coord[0] = P.x;
				coord[1] = P.y;
				coord[2] = P.z;
				return true;
			};

		} else if (srcDataType == Point2d.class) {
			return (point, coord) -> {
				Point2d P = (Point2d) point;
				coord[0] = P.x;
				coord[1] = P.y;
				// 2D points get z = 0.
				coord[2] = 0.0;
				return true;
			};

		} else if (srcDataType == Point2f.class) {
			return (point, coord) -> {
				Point2f P = (Point2f) point;
				coord[0] = P.x;
				coord[1] = P.y;
				coord[2] = 0.0;
				return true;
			};

		} else if (srcDataType == IRvSpatialIndexingRecord.class ) {
			return (point, coord) -> {
				IRvSpatialIndexingRecord P = (IRvSpatialIndexingRecord) point;
				coord[0] = P.getXD();
				coord[1] = P.getYD();
				coord[2] = P.getZD();
				if (coord.length >= 4) {
					// Next column ! integer !
					coord[3] = (double) P.getColor();
				}
				return true;
			};

		}

		return null; // Invalid !
	}

	public static Point3d getCoordinates(Object point, BiPredicate<Object, double[]> visitor) {

		if ((visitor == null) || (point == null))
			return null;

		// 2. Création du tableau de coordonnées à partir des points du tableau
		double[] coord = new double[3];

		// 3. Lecture des coordonnées par le visiteur (échec si type incompatible)
		if (!visitor.test(point, coord))
			return null;

		return new Point3d(coord);
	}

	/**
	 * 
	 * @param x
	 * @param increasingXi
	 * @param yi
	 * @return
	 */
	public static Double getYValue(double x, double[] increasingXi, double[] yi) {
		if ((increasingXi == null) || (yi == null) || (increasingXi.length != yi.length))
			return null;

		int n = increasingXi.length;

		if (n == 1) {
			// No linear interpolation possible
			return null;
		}

		// Outside the sample range gives null; there is no extrapolation.
		if ((x < increasingXi[0]) || (x > increasingXi[n - 1]))
			return null;

		int ind = -1;
		for (int i = 0; i < n - 1; i++) {
			// Takes the first segment whose right end is >= x, so a point shared by two segments
			// uses the left one.
			if (x <= increasingXi[i + 1]) {
				ind = i;
				break;
			}
		}

		if (ind == -1)
			return null;

		// Trivial linear interpolation
		return new Double(yi[ind] + (x - increasingXi[ind]) * (yi[ind + 1] - yi[ind]) / (increasingXi[ind + 1] - increasingXi[ind]));
	}

	/**
	 * Shortcut for {@link java.util.Objects#equals(Object, Object)}.
	 *
	 * @param a can be {@code null}
	 * @param b can be {@code null}
	 * @return {@code true} if {@code a == null && b == null} or if
	 * {@code a.equals(b)} returns {@code true}; {@code false} otherwise
	 */
	public static <T> boolean equalityCheck(final T a, final T b)
	{
		return Objects.equals(a, b);
	}
	
	
	/**
	 * A String.join based joiner for RvTranslation
	 *
	 * @param joiner the delimiter.
	 * @param vTranslations the translations to join
	 * @return joined/concatenated elements
	 */
	public static String join(String joiner, RvTranslation... vTranslations) 
	{
		String[] elements = new String[vTranslations.length];
		for(int i=0; i < vTranslations.length; i++)
		{
			elements[i] = vTranslations[i].toString();
		}
				
		return String.join(joiner, elements);
	}
	
	/**
	 * Robust version of {@link Enum#valueOf(Class, String)} returning def instead of Exception The function is case-sensitive and will return def if enum is not found.
	 *
	 * @param enumType enum class
	 * @param name     name of enum
	 * @param def      default value
	 * @return Found enum whereas the given type If enum was found, else def.
	 * 
	 */
	@SuppressWarnings({"unused", "null"})
	@Nullable
	public static <T extends Enum<T>> T valueOf(final Class<T> enumType, @Nullable final String name, @Nullable final T def, final boolean bWarn) {
		for (final T value : enumType.getEnumConstants()) {
			// Exact, case-sensitive match; a null name matches nothing and gives def.
			if (value.name().equals(name)) {
				return value;
			}
		}
		
		if (bWarn) {
			Rvlog.logger.debug("Enum '{}' not found in {}", name, enumType.getSimpleName());
		}
		
		return def;
	}
	
	/**
	 * Robust version of {@link Enum#valueOf(Class, String)} returning def instead of Exception 
	 * The function is case-sensitive and will return def if enum is not found.
	 * 
	 *
	 * @param enumType enum class
	 * @param name     name of enum
	 * @param def      default value
	 * @return Found enum whereas the given type If ench enum was found, else def.
	 */
	
	@Nullable
	public static <T extends Enum<T>> T valueOf(final Class<T> enumType, @Nullable final String name, @Nullable final T def) {
			
			return valueOf(enumType, name, def,false);
	}
	
	public static <T extends Enum<T>> T valueOf(final Class<T> enumType, final String sName) {
		// Returns null if not found, and logs it at debug level.
		return valueOf(enumType, sName, null, true);
	}

	/**
	 * Generate hashmap where 
	 * the key is the enum name 
	 * and value the enum itself
	 * 
	 * @param <T>       enum type
	 * @param enumType  enum class
	 * @return
	 */
	public static <T extends Enum<T>> Map<String, T> getEnumHash(final Class<T> enumType) {

		final Map<String, T> hash = new HashMap<>(enumType.getEnumConstants().length);
		
		for (final T eKey : enumType.getEnumConstants()) {
			hash.put(eKey.name(), eKey);
		}

		return hash;
	}
	
	
	/**
	 * Fast trimming of String tokens (string.split)
	 * 
	 * @param vStrings
	 * @return
	 */
	public static String[] trimAll(String[] vStrings, final boolean bToUpperCase)
	{
		if (vStrings != null) {
			for (int i = 0; i < vStrings.length; i++) {
				// Modifies the given array in place and returns the same array; a null element
				// throws.
				vStrings[i] = vStrings[i].trim();
				if (bToUpperCase) {
					vStrings[i] = vStrings[i].toUpperCase();
				}
			}

			return vStrings;
		}

		return vStrings;
	} 
	
	/**
	 * Fast trimming of String tokens (string.split)
	 * 
	 * @param str
	 * @param bToUpperCase 
	 * @return
	 */
	public static String[] splitAndTrim(String str, final String sDelim, final boolean bToUpperCase) {
		if (str == null) {
			return null;
		}

		// sDelim is a regex, and split drops trailing empty tokens.
		return trimAll(str.split(sDelim), bToUpperCase);
	} 
	
	/**
	 * Merge two maps with the same type
	 * 
	 * @param m1
	 * @param m2
	 * @return two maps merged in one map
	 */
	public static <K,V> Map<K,V> mergeMaps(final java.util.Map<K,V> m1, final java.util.Map<K,V> m2){
        
		for( final java.util.Map.Entry<K, V> entry : m2.entrySet()){
            // m1 is modified and returned; values from m2 win for duplicate keys.
            m1.put( entry.getKey(), entry.getValue() );
        }
        return m1;
	}	
	
	
	/**
	 * Generate int id flood
	 * 
	 * @param iMin
	 * @return
	 */

	public static int getFirstUniqueInt(Set<Integer> setInts, int iMin)
	{
		return getFirstUniqueInt(setInts, iMin, Integer.MAX_VALUE);
	}
	
	/**
	 * Generate int id flood
	 * 
	 * @param iLow
	 * @param iHigh
	 * @return
	 */
	public static int getFirstUniqueInt(Set<Integer> setInts, int iLow, int iHigh)
	{
		// If iLow > iHigh, iHigh comes back unchecked.
		if (iLow > iHigh) {
			return iHigh;
		}
		
		// iHigh itself is never tested; when every value below it is taken, iHigh is returned even
		// if it is in the set.
		for(int i=iLow; i<iHigh; i++) {
			if (!setInts.contains(i)) {
				return i;
			}
		}
		
		return iHigh;
		
	}
	
	/**
	 * Used to convert one array into another one by applying the given function.
	 * 
	 * @param source
	 * @param converter
	 * @param arrayCreator
	 * @return
	 */
	public static <T, U> U[] convertArray(final T[] source, final Function<T,U> converter, final IntFunction<U[]> arrayCreator){
	    return Stream.of(source)
	               .map(converter)
	               .toArray(arrayCreator);
	}
	
	/**
	 * Used to convert one array into another one by applying the given function.
	 * 
	 * @param source
	 * @param converter
	 * @param model
	 * @return
	 */
	public static <T, U> U[] convertArray(final T[] source, final Function<T,U> converter, final U[] model){
	    return convertArray(source, converter, i -> createArrayWithModel(model, i));
	}	
	private static <T> T[] createArrayWithModel(final T[] model, final int i) {
	    // A model of the exact size is reused and filled, so its contents are overwritten.
	    if(model.length == i) return model;
	    return (T[]) Array.newInstance(model.getClass().getComponentType(), i);
	}	
	
	/**
	 * Removes characters that are not supported in CSV (tsv)
	 * 
	 * @param text
	 * @return formatted text
	 */
	public static String safeStringForCSV(final String text)
	{
	   // Removes the no-break space and the narrow no-break space, which some locales use as digit
	   // grouping.
	   return text.replaceAll("[\u00A0\u202F]","");
	}
	

	/**
	 * Might return default value to false if your supplied param is null. 
	 * Used to unbox null variables and convert them into primitive.
	 *
	 * @param maybeNullBooleanValue input primitive of type boolean or null
	 * @return boolean primitive type (if null => false)
	 */
	public static boolean unBox(@Nullable Boolean maybeNullBooleanValue) {
		
		return Boolean.TRUE.equals(maybeNullBooleanValue);
	}
	
	/**
	 * Used to unbox weak references into primitive ref
	 *
	 * @param <T>
	 * @param ref
	 * @return
	 */
	public static <T> T unBox(final java.lang.ref.WeakReference<T> ref) {

		if (ref != null) {
			// Gives null if the referent has been collected.
			return ref.get();
		}

		return null;
	}
	
	/**
	 * Run a series of tasks in parallel
	 *
	 * @param vTasksParallel  the list of tasks to run in parallel
	 * @return A CompletableFuture of Void that is in a "ready" state if all tasks complete successfully
	 *         or in an 'exceptional' state if any of the tasks results in an exception
	 */
	public static CompletableFuture<Void> all(final List<CompletableFuture<?>> vTasksParallel) {
		// Completes exceptionally if any task does; the tasks' results are not gathered.
		return CompletableFuture.allOf(vTasksParallel.toArray(new CompletableFuture<?>[vTasksParallel.size()]));
	}
	
	
	/**
	 * Find the index of an object in a list.
	 * Note: This returns -1 if null is passed in. 
	 * @see ArrayUtils#indexOf(Object[], Object)
	 * 
	 * @param list
	 * @param entryToFind
	 */
	public static <T> int indexOf(final T[] list, final T entryToFind)
	{
		return ArrayUtils.indexOf(list, entryToFind);
	}

	/**
	 * Utility APIs to test against accuracy issue due to floating point number error
	 * 
	 * @param d1 : first value
	 * @param d2 : second value
	 * @param eps : value epsilon
	 */
	public static boolean epsilonEquals( double d1, double d2, double eps )
    {
    	// With commons-math Precision.equals, the values are equal when |d1 - d2| <= eps.
    	return Precision.equals(d1, d2, eps);
    }

	
	/**
	 * Test with default epsilon 
	 * 
	 * @param d1 : first value
	 * @param d2 : second value
	 */
	public static boolean epsilonEquals( double d1, double d2 ) 
	{
		// 1e-20 is below double resolution for ordinary magnitudes, so this is close to exact
		// equality.
		return Precision.equals(d1, d2, 1e-20);
	}
	
	/**
	 * Test with given epsilon 
	 * 
	 * @param d1 : first value
	 * @param d2 : second value
	 * @param eps : value epsilon
	 */
	public static boolean epsilonEquals( float d1, float d2, float eps )
    {
    	return Precision.equals(d1, d2, eps);
    }
	
	/**
	 * Test with default epsilon
	 * 
	 * @param d1 : first value
	 * @param d2 : second value
	 */
	public static boolean epsilonEquals( float d1, float d2 ) 
	{
		final float EPSILON = 1E-7f;
		return Precision.equals(d1, d2, EPSILON);
	}	
	

	/**
	 * Convert list model to list
	 * 
	 * @param <T>
	 * @param lm
	 * @return list
	 */
    public static <T> List<T> toList(final ListModel<T> lm) 
    {
        List<T> l = new ArrayList<T>();
        for (int i = 0; i < lm.getSize(); i++)
        {
            T t = lm.getElementAt(i);
            l.add(t);
        }
        return l;
    }	
    
	/**
	 * Convert list to list model
	 * 
	 * @param <T>
	 * @param l
	 * @return list model
	 */
    public static <T> DefaultListModel<T> toDefaultListModel(final List<T> l) 
    {
        DefaultListModel<T> lm = new DefaultListModel<T>();
        for (int i = 0; i < l.size(); i++)
        {
            T t = l.get(i);
            lm.addElement(t);
        }
        return lm;
    }

	/**
	 * Convenient method to correctly manage a String
	 *
	 * @param text to be evaluated
	 * @return true if text is not blank (see trim) or null
	 */
    public static boolean isNotBlank(final String text) {
		if (text == null || text.trim().isEmpty()) {
			return false;
		}
		return true;
	}
	
    /**
     * Generic method to filter a java Collection based on a predicate
     * 
     * @param <T>
     * @param items : the collection to be filtered
     * @param keep : predicate of the items to keep
     */
    public static <T> void filter(@Nullable final Collection<T> items, final Predicate<T> keep) {
        if (items != null) {
            // Removes in place the items the predicate rejects; the collection must support
            // removal.
            items.removeIf(keep.negate());
        }
    }
    /** 
     * Force buttons labels of all option panes to be translated 
     */
    public static void setOptionPaneButtonsWithLocal()
    {
    	// Applies to option panes created after this call.
    	UIManager.put("OptionPane.okButtonText", RvTranslation.getString("Base.OK"));  
        UIManager.put("OptionPane.yesButtonText", RvTranslation.getString("Base.YES")); 
        UIManager.put("OptionPane.noButtonText", RvTranslation.getString("Base.NO")); 
        UIManager.put("OptionPane.cancelButtonText", RvTranslation.getString("Base.CANCEL")); 
    }
    /** 
     * Force buttons/labels of all color chooser to be translated 
     */
    public static void setColorChooserPaneButtonsWithLocal()
    {
    	UIManager.put("ColorChooser.okText", RvTranslation.getString("Base.OK")); 
    	UIManager.put("ColorChooser.yesButtonText", RvTranslation.getString("Base.YES")); 
    	UIManager.put("ColorChooser.noButtonText", RvTranslation.getString("Base.NO")); 
    	UIManager.put("ColorChooser.cancelText", RvTranslation.getString("Base.CANCEL")); 
    	UIManager.put("ColorChooser.resetText", RvTranslation.getString("Base.REVERT"));
    	UIManager.put("ColorChooser.previewText", RvTranslation.getString("ColorChooser.preview"));
    	UIManager.put("ColorChooser.swatchesNameText", RvTranslation.getString("ColorChooser.swatches"));
    	UIManager.put("ColorChooser.swatchesRecentText", RvTranslation.getString("ColorChooser.swatches.recent"));
    	UIManager.put("ColorChooser.rgbNameText", RvTranslation.getString("ColorChooser.rgb"));
    	UIManager.put("ColorChooser.rgbRedText", RvTranslation.getString("ColorChooser.rgb.red"));
    	UIManager.put("ColorChooser.rgbGreenText", RvTranslation.getString("ColorChooser.rgb.green"));
    	UIManager.put("ColorChooser.rgbBlueText", RvTranslation.getString("ColorChooser.rgb.blue"));
    	UIManager.put("ColorChooser.rgbAlphaText", RvTranslation.getString("ColorChooser.alpha")); 
    	UIManager.put("ColorChooser.rgbHexCodeText", RvTranslation.getString("ColorChooser.rgb.code")); 
    	UIManager.put("ColorChooser.hsvHueText", RvTranslation.getString("ColorChooser.hsv.hue"));
    	UIManager.put("ColorChooser.hsvSaturationText", RvTranslation.getString("ColorChooser.hsv.saturation")); 
    	UIManager.put("ColorChooser.hsvValueText", RvTranslation.getString("ColorChooser.hsv.value")); 
    	UIManager.put("ColorChooser.hsvTransparencyText", RvTranslation.getString("ColorChooser.transparency"));
    	UIManager.put("ColorChooser.hslHueText", RvTranslation.getString("ColorChooser.hsv.hue")); 
    	UIManager.put("ColorChooser.hslSaturationText", RvTranslation.getString("ColorChooser.hsv.saturation")); 
    	UIManager.put("ColorChooser.hslLightnessText", RvTranslation.getString("ColorChooser.hsl.lightness")); 
    	UIManager.put("ColorChooser.hslTransparencyText", RvTranslation.getString("ColorChooser.transparency")); 
    	UIManager.put("ColorChooser.cmykCyanText", RvTranslation.getString("ColorChooser.cmyk.cyan")); 
    	UIManager.put("ColorChooser.cmykMagentaText", RvTranslation.getString("ColorChooser.cmyk.magenta")); 
    	UIManager.put("ColorChooser.cmykYellowText", RvTranslation.getString("ColorChooser.cmyk.yellow")); 
    	UIManager.put("ColorChooser.cmykAlphaText", RvTranslation.getString("ColorChooser.alpha")); 
    }
    
    /**
     * Simple function to give coordinates that rounds them to four decimal digits
     * 
     * @param tuple to give coordinates of
     * @return String containing the value of the coordinates
     */
    public static String getStringCoords(final Tuple3 tuple) {
    	return getStringCoords(tuple.xd(), tuple.yd(), tuple.zd());
    }
    
    /**
     * Simple function to give coordinates that rounds them to four decimal digits
     * 
     * @param x
     * @param y
     * @param z
     * @return String containing the value of the coordinates
     */
    public static String getStringCoords(final double x, final double y, final double z) {
    	return getStringScalar(x) + ' ' + getStringScalar(y) + ' ' + getStringScalar(z);
    }
    
    /**
     * Rounds the input to four decimal digits
     * 
     * @param val
     * @return String version of value rounded
     */
    public static String getStringScalar(final double val) {
    	// Rounds half up to 4 decimals and divides by a float, e.g. 1.23456 gives "1.2346". Large
    	// values lose digits to float precision.
    	return String.valueOf(Math.round(val * 10000d) / 10000f);
    }
    
    /**
     * Converts a path to an 'OS agnostic' String. This way, if we store paths as strings in state files (for example) they will always be readable by all OSes.
     * <p>
     * Note: regular <code>getPath().toString()</code> will render paths in the native OS file scheme and this will introduce inconsistencies between OSes when reading a state file.
     */
    public static String toOsAgnosticString(final Path path) {
    	// Backslashes become '/', so a name with a literal backslash on Unix is changed too.
    	return path.toString().replace("\\", "/");
    }
}; // End of class
