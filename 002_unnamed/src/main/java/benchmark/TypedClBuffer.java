/*
 * Wraps an OpenCL buffer together with its element count, width, CLType and NIO buffer class, and
 * exposes size queries, release through AutoCloseable, text dumps of the contents and typed bulk
 * writers. The constructor checks that the CL byte size agrees with component count times width,
 * and only logs a mismatch. describe picks a dump by NIO class. Byte buffers are read as a chosen
 * scalar type through switchTable, and int, float and double buffers are read in their own type.
 * Each dump rewinds the buffer and puts the caller's position back afterwards, and each put method
 * leaves the position at 0. All messages come from STRINGS, which the static initializer fills
 * once.
 */
package benchmark;

import com.jogamp.opencl.CLBuffer;

import gpu.computing.CLType;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

import unnamed.Log;

public class TypedClBuffer<T extends Buffer> implements AutoCloseable {

	/**
	 * Message texts looked up by index, used both as format strings and as error texts.
	 */
	private static final String[] STRINGS;
	/**
	 * Public and mutable. Dumps append a marker once this many elements have been read.
	 */
	public static int MAX_ELEMENTS;

	/**
	 * Owned by this wrapper and released by release or close.
	 */
	private final CLBuffer<T> buffer;
	private final int width;
	private final int length;
	private final Class<T> elementClass;
	private final CLType type;
	/**
	 * Lazily built by switchTable. Concurrent callers may each build a table, but every build has
	 * the same content.
	 */
	private static volatile int[] cachedSwitchTable;

	public int getWidth() {
		return width;
	}

	public int getLength() {
		return length;
	}

	public int getComponentCount() {
		// For CL_STRUCT the count is length. For any other type it is the type's byte count, so
		// the constructor check becomes width times that byte count.
		return type == CLType.CL_STRUCT ? length : type.getBytes();
	}

	public int getByteSize() {
		// Computed from the CL element size and length, not from the NIO capacity.
		return buffer.getElementSize() * length;
	}

	public CLBuffer<T> getClBuffer() {
		return buffer;
	}

	public T getNioBuffer() {
		return buffer.getBuffer();
	}

	public CLType getType() {
		return type;
	}

	public int getCapacity() {
		return getNioBuffer().capacity();
	}

	public long getClSize() {
		return getClBuffer().getCLSize();
	}

	public void release() {
		buffer.release();
	}

	public boolean isReleased() {
		return buffer.isReleased();
	}

	@Override
	public String toString() {
		return describe(CLType.CL_CHAR);
	}

	protected TypedClBuffer(final CLBuffer<T> buffer, final int length, final CLType type, final int width,
			final Class<T> elementClass) {
		this.elementClass = elementClass;
		this.type = type;
		this.buffer = buffer;
		this.width = width;
		this.length = length;
		// Example: element size 4 and length 10 give 40 bytes, which matches a type of 4 bytes
		// with width 10. For CL_STRUCT the check reduces to width equal to the element size.
		if (buffer.getElementSize() * length != getComponentCount() * width) {
			final String format = String.format(STRINGS[0], buffer.getElementSize(), length, type.getName(),
					width * type.getBytes());
			Log.logger.error(format);
		}
	}

	/**
	 * scalarType only matters for ByteBuffer contents. Other buffer classes, such as short or
	 * long, get the error text back instead of a dump.
	 */
	public String describe(final CLType scalarType) {
		if (elementClass == ByteBuffer.class) {
			return describe((ByteBuffer) getNioBuffer(), scalarType);
		}
		if (elementClass == IntBuffer.class || elementClass == FloatBuffer.class || elementClass == DoubleBuffer.class) {
			return describeBuffer();
		}
		final String description = STRINGS[14] + elementClass;
		Log.logger.error(description);
		return description;
	}

	private String describeBuffer() {
		final Buffer buffer = getNioBuffer();
		final int[] checkResult = BenchSupport.check();
		final StringBuilder description = new StringBuilder();
		// The position is saved here and restored after the loop, so a dump does not disturb a
		// caller that is mid-read.
		final int position = buffer.position();
		buffer.rewind();
		description.append(STRINGS[13] + elementClass + STRINGS[4] + buffer.capacity() + STRINGS[2]
				+ "");
		// without a check result the first element is read before the bounds test
		boolean checkBounds = checkResult != null;
		while (!checkBounds || buffer.position() < buffer.capacity()) {
			checkBounds = true;
			// Separator goes before every element except the first, because position is 0 only
			// before the first read.
			if (buffer.position() > 0) {
				description.append("\n");
			}
			if (elementClass == IntBuffer.class) {
				description.append(((IntBuffer) buffer).get());
			}
			if (elementClass == FloatBuffer.class) {
				description.append(((FloatBuffer) buffer).get());
			}
			if (elementClass == DoubleBuffer.class) {
				description.append(((DoubleBuffer) buffer).get());
			}
			// Position counts elements here. With MAX_ELEMENTS 200 and capacity 500, the 200th
			// read leaves position 200, the marker is appended, and with a check result the loop
			// stops.
			if (buffer.position() >= MAX_ELEMENTS) {
				description.append(STRINGS[9]);
				if (checkResult != null) {
					break;
				}
			}
		}
		buffer.position(position);
		description.append("");
		return description.toString();
	}

	/**
	 * Reinterprets the raw bytes as scalarType, using the ByteBuffer's current byte order.
	 */
	private static String describe(final ByteBuffer buffer, final CLType scalarType) {
		final int[] checkResult = BenchSupport.check();
		final StringBuilder description = new StringBuilder();
		final int position = buffer.position();
		buffer.rewind();
		description.append(STRINGS[10] + scalarType + STRINGS[12]
				+ buffer.capacity() + STRINGS[6]
						+ "");
		if (scalarType == CLType.CL_CHAR || scalarType == CLType.CL_INT || scalarType == CLType.CL_FLOAT
				|| scalarType == CLType.CL_DOUBLE) {
			// Reads only while a whole scalar still fits. For a 4-byte type and capacity 10, reads
			// start at 0 and 4; at 8 the test 8 <= 6 fails, and the last two bytes are skipped.
			while (buffer.position() <= buffer.capacity() - scalarType.getBytes()) {
				if (buffer.position() > 0) {
					description.append(STRINGS[1]);
				}
				// The table turns the CLType ordinal into a case label: CL_CHAR gives 4, CL_INT 8,
				// CL_FLOAT 11, CL_DOUBLE 12. Any type mapped to another label reaches default and
				// reads nothing.
				switch (switchTable()[scalarType.ordinal()]) {
				case 4:
					description.append(buffer.get());
					if (checkResult != null) {
						break;
					}
					// without a check result the following reads are performed as well
				case 8:
					description.append(buffer.getInt());
					if (checkResult != null) {
						break;
					}
				case 11:
					description.append(buffer.getFloat());
					if (checkResult != null) {
						break;
					}
				case 12:
					description.append(buffer.getDouble());
					break;
				default:
					break;
				}
				// Byte position divided by scalar size is the number of elements read so far,
				// compared against the limit.
				if (buffer.position() / scalarType.getBytes() < MAX_ELEMENTS)
					continue;
				description.append(STRINGS[7]);
				if (checkResult != null) {
					break;
				}
			}
		} else {
			final String format = STRINGS[3] + scalarType;
			Log.logger.error(format);
			return format;
		}
		buffer.position(position);
		description.append("");
		return description.toString();
	}

	@Override
	public void close() throws IOException {
		// The null check lets close run on a wrapper whose buffer is null.
		if (buffer != null) {
			buffer.release();
		}
	}

	/**
	 * Each put method requires a non-null array and the matching NIO buffer class, and throws
	 * otherwise. NIO put throws BufferOverflowException if the array is longer than the capacity.
	 */
	public TypedClBuffer<T> putBytes(final byte[] bytes) throws Exception {
		final int[] checkResult = BenchSupport.check();
		if (bytes != null && getNioBuffer() instanceof ByteBuffer) {
			final ByteBuffer buffer = (ByteBuffer) getNioBuffer();
			buffer.position(0);
			buffer.put(bytes);
			// Position is reset to 0 so the data can be read or transferred from the start.
			buffer.position(0);
			if (checkResult != null) {
				return this;
			}
		}
		throw new Exception(STRINGS[11]);
	}

	public TypedClBuffer<T> putChars(final char[] chars) throws Exception {
		final int[] checkResult = BenchSupport.check();
		if (chars != null && getNioBuffer() instanceof ByteBuffer) {
			final ByteBuffer buffer = (ByteBuffer) getNioBuffer();
			buffer.position(0);
			int i = 0;
			// without a check result the first character is written before the bounds test
			boolean checkBounds = checkResult != null;
			// Stops at the shorter of the array and the capacity, so extra characters are dropped
			// without an error.
			while (!checkBounds || (i < chars.length && i < buffer.capacity())) {
				// Keeps only the low byte: U+00E9 is stored as 0xE9, and U+0141 as 0x41.
				buffer.put((byte) chars[i]);
				++i;
				checkBounds = true;
			}
			buffer.position(0);
			if (checkResult != null) {
				return this;
			}
		}
		throw new Exception(STRINGS[8]);
	}

	public TypedClBuffer<T> putShorts(final short[] shorts) throws Exception {
		final int[] checkResult = BenchSupport.check();
		if (shorts != null && getNioBuffer() instanceof ShortBuffer) {
			final ShortBuffer buffer = (ShortBuffer) getNioBuffer();
			buffer.position(0);
			buffer.put(shorts);
			buffer.position(0);
			if (checkResult != null) {
				return this;
			}
		}
		throw new Exception(STRINGS[17]);
	}

	public TypedClBuffer<T> putInts(final int[] ints) throws Exception {
		final int[] checkResult = BenchSupport.check();
		if (ints != null && getNioBuffer() instanceof IntBuffer) {
			final IntBuffer buffer = (IntBuffer) getNioBuffer();
			buffer.position(0);
			buffer.put(ints);
			buffer.position(0);
			if (checkResult != null) {
				return this;
			}
		}
		throw new Exception(STRINGS[16]);
	}

	public TypedClBuffer<T> putLongs(final long[] longs) throws Exception {
		final int[] checkResult = BenchSupport.check();
		if (longs != null && getNioBuffer() instanceof LongBuffer) {
			final LongBuffer buffer = (LongBuffer) getNioBuffer();
			buffer.position(0);
			buffer.put(longs);
			buffer.position(0);
			if (checkResult != null) {
				return this;
			}
		}
		throw new Exception(STRINGS[15]);
	}

	public TypedClBuffer<T> putFloats(final float[] floats) throws Exception {
		final int[] checkResult = BenchSupport.check();
		if (floats != null && getNioBuffer() instanceof FloatBuffer) {
			final FloatBuffer buffer = (FloatBuffer) getNioBuffer();
			buffer.position(0);
			buffer.put(floats);
			buffer.position(0);
			if (checkResult != null) {
				return this;
			}
		}
		throw new Exception(STRINGS[5]);
	}

	public TypedClBuffer<T> putDoubles(final double[] doubles) throws Exception {
		final int[] checkResult = BenchSupport.check();
		if (doubles != null && getNioBuffer() instanceof DoubleBuffer) {
			final DoubleBuffer buffer = (DoubleBuffer) getNioBuffer();
			buffer.position(0);
			buffer.put(doubles);
			buffer.position(0);
			if (checkResult != null) {
				return this;
			}
		}
		throw new Exception(STRINGS[18]);
	}

	/**
	 * Maps each CLType ordinal to a fixed switch label. Every assignment is guarded, so if a
	 * constant is absent from CLType its slot stays 0 and falls to default.
	 */
	static int[] switchTable() {
		final int[] cached = TypedClBuffer.cachedSwitchTable;
		if (cached != null)
			return cached;
		final int[] table = new int[CLType.values().length];
		try {
			table[CLType.CL_BOOL.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			table[CLType.CL_CHAR.ordinal()] = 4;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			table[CLType.CL_DOUBLE.ordinal()] = 12;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			table[CLType.CL_FLOAT.ordinal()] = 11;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			table[CLType.CL_INT.ordinal()] = 8;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			table[CLType.CL_LONG.ordinal()] = 10;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			table[CLType.CL_SHORT.ordinal()] = 6;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			table[CLType.CL_STRUCT.ordinal()] = 13;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			table[CLType.CL_UCHAR.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			table[CLType.CL_UINT.ordinal()] = 7;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			table[CLType.CL_ULONG.ordinal()] = 9;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			table[CLType.CL_USHORT.ordinal()] = 5;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			table[CLType.CL_VOID.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		// Publishes the finished table through the volatile field before returning it.
		return TypedClBuffer.cachedSwitchTable = table;
	}

	// Decodes the message table from two encoded blocks of length-prefixed segments.
	static {
		// Holds 19 slots, one for each index from 0 to 18 used above.
		final String[] strings = new String[19];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		int segmentLength = 64;
		int offset = -1;
		int key = 93;
		boolean lastBlock = false;
		while (true) {
			// Skips the length character in front of each segment. The starting value of -1
			// cancels this step for the first segment.
			offset++;
			final char[] chars = encoded.substring(offset, offset + segmentLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				char mask;
				// The mask cycles with period 7 over the segment, and each character is XORed with
				// key ^ mask.
				switch (i % 7) {
				case 0:
					mask = '\u0013';
					break;
				case 1:
					mask = '\b';
					break;
				case 2:
					mask = 'd';
					break;
				case 3:
					mask = 'E';
					break;
				case 4:
					mask = '*';
					break;
				case 5:
					mask = '|';
					break;
				default:
					mask = 'k';
					break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			strings[count++] = new String(chars).intern();
			// After a segment, the character at offset gives the next segment's length.
			offset += segmentLength;
			if (offset < encodedLength) {
				segmentLength = encoded.charAt(offset);
				continue;
			}
			if (lastBlock) {
				break;
			}
			// Switches to the second block with its own first length and key. When that block is
			// used up, the loop exits.
			lastBlock = true;
			encoded = "";
			encodedLength = encoded.length();
			segmentLength = 48;
			offset = -1;
			key = 35;
		}
		STRINGS = strings;
		// Default dump limit, which callers can change because the field is public.
		MAX_ELEMENTS = 200;
	}
}
