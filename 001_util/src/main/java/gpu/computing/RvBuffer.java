package gpu.computing;

import com.jogamp.opencl.CLBuffer;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

import util.logging.Rvlog;

/**
 * Pairs a CLBuffer with its element layout: iTupleJava values of the Java buffer type per element,
 * matched with iTupleOCL values of typeOCL on the OpenCL side.
 */
public class RvBuffer<T extends Buffer> implements AutoCloseable
{
	/**
	 * Mutable and shared by every instance; it limits how many values print() emits before
	 * appending " ... ".
	 */
	public static int MAX_PRINT_ELEMENTS = 200;
	
	private final Class<T>		m_type;
	private final CLBuffer<T>	m_buffer;
	
	private final int			m_iTupleOCL;
	private final int			m_iTupleJava;
	private final CLType 		m_typeOCL;
	
	public int getTupleOCL()
	{
		return m_iTupleOCL;
	}
	
	public int getTupleJava()
	{
		return m_iTupleJava;
	}
	
	public int getTypeBytes()
	{
		// For CL_STRUCT the Java tuple count is used as the byte size of the type, so the
		// constructor check becomes elementSize * iTupleJava == iTupleJava * iTupleOCL.
		return (m_typeOCL == CLType.CL_STRUCT) ? m_iTupleJava : (m_typeOCL.getBytes() );
	}
	
	/**
	 * The size (in bytes) of a single element in the buffer (e.g. a vector 3 of float = 3*Float.BYTES).
	 */
	public int getElementSize()
	{
		return m_buffer.getElementSize() * m_iTupleJava;
	}
	
	/**
	 * Get the underlying {@link CLBuffer}.
	 */
	public CLBuffer<T> getCLBuffer()
	{
		return m_buffer;
	}
		
	/**
	 * Get the underlying wrapped {@link java.nio} buffer, this is the Java-side 
	 * buffer of the {@link CLBuffer}.
	 */
	public T getBuffer()
	{
		return m_buffer.getBuffer();
	}
	
	/**
	 * Get the OpenCL buffer type information.
	 */
	public CLType getType()
	{
		return m_typeOCL;
	}
	
	/**
	 * Capacity, number of elements in the {@link #getBuffer() inner buffer}.
	 */
	public int capacity()
	{
		return getBuffer().capacity();
	}
	
	/**
	 * The total allocated size of the OpenCL buffer.
	 */
	public long getSize()
	{
		return getCLBuffer().getCLSize();
	}
	
	/**
	 * Release the underlying {@link CLBuffer}.
	 */
	public void release()
	{
		m_buffer.release();
	}
	
	/**
	 * Check if the underlying {@link #getCLBuffer() CLBuffer} has been released.
	 */
	public boolean isReleased()
	{
		return m_buffer.isReleased();
	}
	
	/**
	 * Always prints as CL_CHAR; for IntBuffer, FloatBuffer and DoubleBuffer the type argument is
	 * ignored, and other buffer types give only an error message.
	 */
	@Override
	public String toString()
	{
		// just try Byte by default
		return print(CLType.CL_CHAR);	
	}
	
	protected RvBuffer(
			CLBuffer<T> buffer,
			int 		iTupleJava,
			CLType 		typeOCL,
			int 		iTupleOCL,
			Class<T>	type
	)
	{
		m_type			= type;
		m_typeOCL 		= typeOCL;
		m_buffer 		= buffer;
		m_iTupleOCL		= iTupleOCL;
		m_iTupleJava	= iTupleJava;
		
		// Both sides of the check must describe the same byte size per element; e.g. a FloatBuffer
		// (4 bytes) with iTupleJava 3 matches CL_FLOAT with iTupleOCL 3 (12 = 12). A mismatch is
		// only logged and construction still succeeds.
		if (buffer.getElementSize() * iTupleJava != (getTypeBytes() * iTupleOCL))
		{
			Rvlog.logger.error(String.format(
					"RvBuffer tuple mismatch. Java-side=%dx%d bytes but OCL has %s%d?",
					buffer.getElementSize(), iTupleJava,
					typeOCL.getName(),
					iTupleOCL * typeOCL.getBytes()
				));
		}
	}

	public String print(CLType typeOCL)
	{
		if (m_type == ByteBuffer.class)
		{
			return print((ByteBuffer)getBuffer(), typeOCL);
		}
		else if (m_type == IntBuffer.class
			||   m_type == FloatBuffer.class
			||   m_type == DoubleBuffer.class
		){
			return print();
		}
		else
		{
			String str = "Don't know how to display a buffer of type: " + m_type;
			
			Rvlog.logger.error(str);
			
			return str;
		}	
	}
	
	private String print()
	{		
		T buff = getBuffer();
		
		StringBuilder str = new StringBuilder();
		
		int pos = buff.position();
		
		buff.rewind();
		
		str.append("RvBuffer of " + m_type + " (" + buff.capacity() + "): [\n");
		
		while (buff.position() < buff.capacity())
		{
			if (buff.position() > 0)
			{
				str.append("\n");
			}
			
			if (m_type == IntBuffer.class)
			{
				str.append(((IntBuffer)buff).get());
			}
			else if (m_type == FloatBuffer.class)
			{
				str.append(((FloatBuffer)buff).get());
			}
			else if (m_type == DoubleBuffer.class)
			{
				str.append(((DoubleBuffer)buff).get());
			}
			
			// Position counts elements here, so this stops after MAX_PRINT_ELEMENTS values.
			if (buff.position() >= MAX_PRINT_ELEMENTS)
			{
				str.append(" ... ");	// show first MAX_PRINT_ELEMENTS elements
				break;
			}
		}
		
		// Restores the caller's position, since rewind and get() moved it; printing leaves the
		// buffer's position as it was.
		buff.position(pos);
		
		str.append("]");
		
		return str.toString();
	}
	
	private static String 	print(ByteBuffer buff, CLType typeOCL)
	{
		StringBuilder str = new StringBuilder();
		
		int pos = buff.position();
		
		buff.rewind();
		
		str.append("RvBuffer<ByteBuffer> as " + typeOCL + " (" + buff.capacity() + "): [");
		
		if (typeOCL != CLType.CL_CHAR
		&&  typeOCL != CLType.CL_INT
		&&  typeOCL != CLType.CL_FLOAT
		&&  typeOCL != CLType.CL_DOUBLE)
		{
			String strErr = "Don't know how to interpret a buffer as: " + typeOCL;
			
			Rvlog.logger.error(strErr);
			
			// Position is restored on this early return too, even though nothing has been read
			// yet.
			buff.position(pos);
			
			return strErr;
		}
		
		// Loop only while a whole value of typeOCL's width still fits, so a trailing partial value
		// is skipped; e.g. 10 bytes as CL_INT prints 2 ints and ignores the last 2 bytes.
		while (buff.position() <= buff.capacity() - typeOCL.getBytes())
		{
			if (buff.position() > 0)
			{
				str.append(", ");
			}
			
			switch (typeOCL)
			{
			case CL_CHAR:
				str.append(buff.get());
				break;
			case CL_INT:
				str.append(buff.getInt());
				break;
			case CL_FLOAT:
				str.append(buff.getFloat());
				break;
			case CL_DOUBLE:
				str.append(buff.getDouble());
				break;
			default:
				break;
			}
			
			// Counts values, not bytes: position 800 as CL_INT is 200 values, which stops at the
			// default MAX_PRINT_ELEMENTS.
			if (buff.position() / typeOCL.getBytes() >= MAX_PRINT_ELEMENTS)
			{
				str.append(" ... ");	// show first MAX_PRINT_ELEMENTS elements
				break;
			}
		}
		
		buff.position(pos);
		
		str.append("]");
		
		return str.toString();
	}

	@Override
	/**
	 * Releases the underlying {@link CLBuffer Open-CL buffer}, if any.
	 */
	public void close() throws IOException
	{
		// Null check lets close() run even when no CLBuffer is held.
		if (m_buffer != null)
		{
			m_buffer.release();	
		}
	}
	
	/**
	 * Write to the internal NIO {@link ByteBuffer}.
	 */
	public RvBuffer<T> write(byte[] srcBuffer) throws Exception
	{
		if (srcBuffer != null
		&&  getBuffer() instanceof ByteBuffer
		){
			ByteBuffer temp = (ByteBuffer) getBuffer();	
			// Every array write starts at index 0 and resets the position to 0 afterwards, so a
			// following read or transfer sees the data from the start. The array put throws if the
			// array is longer than the remaining capacity.
			temp.position(0);
			temp.put(srcBuffer);
			temp.position(0);
			return this;
		}
		else
		{
			// A null array and a buffer of the wrong kind both raise the same exception.
			throw new Exception("RvBuffer.write(ByteBuffer) input type mismatch.");
		}
	}
	
	/**
	 * Write to the internal NIO {@link ByteBuffer}.
	 * 
	 * Casts {@code char}s to {@code byte}s, stopping at the buffer capacity.
	 */
	public RvBuffer<T> write(char[] srcBuffer) throws Exception
	{
		if (srcBuffer != null
		&&  getBuffer() instanceof ByteBuffer
		){
			ByteBuffer temp = (ByteBuffer) getBuffer();	
			temp.position(0);
			// Stops at the buffer capacity instead of throwing on overflow; each char keeps only
			// its low 8 bits.
			for (int i = 0; i < srcBuffer.length && i < temp.capacity(); i++)
			{
				temp.put((byte)srcBuffer[i]);
			}
			
			temp.position(0);
			return this;
		}
		else
		{
			throw new Exception("RvBuffer.write(CharBuffer) input type mismatch.");
		}
	}	
	
	/**
	 * Write to the internal NIO {@link ShortBuffer}.
	 */
	public RvBuffer<T> write(short[] srcBuffer) throws Exception
	{
		if (srcBuffer != null
		&&  getBuffer() instanceof ShortBuffer
		){
			ShortBuffer temp = (ShortBuffer) getBuffer();	
			temp.position(0);
			temp.put(srcBuffer);
			temp.position(0);
			return this;
		}
		else
		{
			throw new Exception("RvBuffer.write(ShortBuffer) input type mismatch.");
		}
	}
	
	/**
	 * Write to the internal NIO {@link IntBuffer}.
	 */
	public RvBuffer<T> write(int[] srcBuffer) throws Exception
	{
		if (srcBuffer != null
		&&  getBuffer() instanceof IntBuffer
		){
			IntBuffer temp = (IntBuffer) getBuffer();	
			temp.position(0);
			temp.put(srcBuffer);
			temp.position(0);
			return this;
		}
		else
		{
			throw new Exception("RvBuffer.write(IntBuffer) input type mismatch.");
		}
	}
	
	/**
	 * Write to the internal NIO {@link LongBuffer}.
	 */
	public RvBuffer<T> write(long[] srcBuffer) throws Exception
	{
		if (srcBuffer != null
		&&  getBuffer() instanceof LongBuffer
		){
			LongBuffer temp = (LongBuffer) getBuffer();	
			temp.position(0);
			temp.put(srcBuffer);
			temp.position(0);
			return this;
		}
		else
		{
			throw new Exception("RvBuffer.write(LongBuffer) input type mismatch.");
		}
	}
	
	/**
	 * Write to the internal NIO {@link FloatBuffer}.
	 */
	public RvBuffer<T> write(float[] srcBuffer) throws Exception
	{
		if (srcBuffer != null
		&&  getBuffer() instanceof FloatBuffer
		){
			FloatBuffer temp = (FloatBuffer) getBuffer();	
			temp.position(0);
			temp.put(srcBuffer);
			temp.position(0);
			return this;
		}
		else
		{
			throw new Exception("RvBuffer.write(FloatBuffer) input type mismatch.");
		}
	}
	
	/**
	 * Write to the internal NIO {@link DoubleBuffer}.
	 */
	public RvBuffer<T> write(double[] srcBuffer) throws Exception
	{
		if (srcBuffer != null
		&&  getBuffer() instanceof DoubleBuffer
		){
			DoubleBuffer temp = (DoubleBuffer) getBuffer();	
			temp.position(0);
			temp.put(srcBuffer);
			temp.position(0);
			return this;
		}
		else
		{
			throw new Exception("RvBuffer.write(DoubleBuffer) input type mismatch.");
		}
	}
}
