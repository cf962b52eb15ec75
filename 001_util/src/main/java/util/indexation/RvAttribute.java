/*
 * Abstract base for attributes that read and write themselves on binary data streams, with
 * subclasses supplying read and write. It also supplies static helpers for strings, signed and
 * unsigned integers of a chosen byte width, floats and 4x4 double matrices. Each write helper
 * returns the number of bytes it wrote. The instance overloads take the width from m_iByteSize, so
 * a subclass must set that field before calling them.
 */
package util.indexation;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import tuples.Matrices;

import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;

/**
 * an attribute (may be metadata or class data)
 * 
 * e.g: A room  class (metadata)
 * 		A fkt property (class data)
 * 		or an issue tracker property (class data)
 * 
 */
public abstract class RvAttribute {
	static final int ENUM_BYTES = 2;
	
	
    protected AttributeStyle m_style = AttributeStyle.UNDEFINED;
    public AttributeStyle getStyle() {return m_style;}
   
    /**
     * Byte width used by the instance integer and float read and write overloads. It must be one
     * of the widths their switches accept.
     */
    protected int m_iByteSize = 0;
    public int getByteSize() { return m_iByteSize; }
    
    /** This name will map to a column of values for the attribute */
    protected String m_sName = "Untitled";
    /**
     * A null name reads back as "Untitled".
     */
    public String getName() { return m_sName != null ? m_sName : "Untitled"; }
    
    protected RvAttribute() {}
    /**
     * read runs inside this superclass constructor, before any field initializers of the subclass
     * have run.
     */
    public RvAttribute(DataInputStream in) throws IOException {
    	read(in);
    }
    
    public abstract int write(DataOutputStream out) throws IOException;
    protected abstract void read(DataInputStream in) throws IOException;   

	@Deprecated
	public static String readStringUTF16(DataInputStream in) throws IOException {
		// The length prefix is one unsigned byte, 0 to 255, followed by that many two-byte
		// big-endian chars.
		int stringLen = in.read() & 0xFF;
		char[] label = new char[stringLen];

		for (int c = 0; c < stringLen; c++) {
			label[c] = in.readChar();
		}
		return new String(label);
	}

	public static String readString(DataInputStream in) throws IOException {
		return in.readUTF();
	}

	@Deprecated
	public static int writeStringUTF16(DataOutputStream out, String text) throws IOException {
		// simple pascal string
		int iLen = text.length();
		// Longer text is cut to 255 chars and logged. The return value is 1 + 2 * length, so "abc"
		// gives 7.
		if (iLen > 255) {
			iLen = 255;
			text = text.substring(0, iLen);
			Rvlog.logger.error("writeString had to truncate to 255 length! " + text);
		}
		byte stringLen = (byte) iLen;
		out.write(stringLen);
		out.writeChars(text);
		return 1 + (iLen * 2);
	}
	
	public static int writeString(DataOutputStream out, String text, boolean bSizeToo) throws IOException {
		// writeUTF output is buffered first so its encoded size is known before anything goes to
		// out.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(text.length()*2);
		DataOutputStream dos = new DataOutputStream(bos);
		// The output is a two-byte length followed by modified UTF-8. Text that encodes to more
		// than 65535 bytes makes writeUTF throw.
		dos.writeUTF(text);
		int iLength = bos.size();
		// The optional int prefix is not counted in the return value. For "abc", 5 is returned,
		// but 9 bytes are written when bSizeToo is set.
		if(bSizeToo) out.writeInt(iLength);
		bos.writeTo(out);
		return iLength;
	}
	
    public static int writeIntType(DataOutputStream os, long value, int byteSize) throws IOException {
        switch(byteSize) {
        	// A zero width writes nothing and returns 0.
        	case 0:
        		break;
	        case 1:
	    		// Narrowing keeps the low-order bytes, so 300 at width 1 writes 44.
	    		os.write((byte) value);
	    		break;
	    	case 2:
	    		os.writeShort((short) value);
	    		break;
	    	case 4:
	    		os.writeInt((int) value);
	    		break;
	    	case 8:
	    		os.writeLong(value);
	    		break;
	    	default:
	    		throw new IOException("Unsupported bitdepth for writing integer type"+byteSize);
        }
        return byteSize;
    }
    
    public static long readIntType(DataInputStream buffIn, int byteSize) throws IOException {
    	switch(byteSize) {
        case 1:
            // The value is sign-extended, so a byte 0xFF reads as -1.
            return buffIn.readByte();
    	case 2:
    		return buffIn.readShort();
    	case 4:
    		return buffIn.readInt();
    	case 8:
    		return buffIn.readLong();
    	default:
    		throw new java.io.IOException("Unsupported bitdepth for reading SIGNED integer type "+byteSize);
    	}
    }
    
    public static long readUIntType(DataInputStream buffIn, int byteSize) throws IOException {    	
    	switch(byteSize) {
        case 1:
            // Masking gives the unsigned value, so 0xFF reads as 255. Width 8 is rejected because
            // an unsigned 64-bit value cannot fit in a long.
            return (long)(buffIn.readByte() & 0xFF);
        case 2:
        	return (long)(buffIn.readShort() & 0xFFFF);
        case 4:
        	return buffIn.readInt() & 0xFFFFFFFFL;
    	default:
    		throw new java.io.IOException("Unsupported bitdepth for reading UNSIGNED integer type "+byteSize);
    	}
    }
    public long readIntType(DataInputStream buffIn) throws IOException {
    	return readIntType(buffIn,getByteSize());
    }
    public long readUIntType(DataInputStream buffIn) throws IOException {
    	return readUIntType(buffIn,getByteSize());
    }
    
    public int writeIntType(DataOutputStream os, long value) throws IOException { return writeIntType(os, value, getByteSize()); }

    public static double readFloatType(DataInputStream buffIn, int byteSize) throws IOException {
    	switch(byteSize) {
    	case 4:
    		return buffIn.readFloat();
    	case 8:
    		return buffIn.readDouble();
    	default:
    		throw new IOException("Unsupported bitdepth for reading float type "+byteSize);
    	}
    }
    
    public static int writeFloatType(DataOutputStream os, double value, int byteSize) throws IOException {
        switch(byteSize) {
	        case 4:
	    		// Width 4 narrows the value to float precision.
	    		os.writeFloat((float) value);
	    		break;
	    	case 8:
	    		os.writeDouble(value);
	    		break;
	    	default:
	    		throw new IOException("Unsupported bitdepth for writing float type"+byteSize);
        }
        return byteSize;
    }
    
    public int writeFloatType(DataOutputStream os, double value) throws IOException { return writeFloatType(os, value, getByteSize()); }
    
	public static Matrices.Mat4d readMatrix(DataInputStream dataIn) throws IOException {
		Matrices.Mat4d mtx = new Matrices.Mat4d();
		// Reads 16 big-endian doubles in row-major order, which matches writeMatrix.
		for (int iRow = 0; iRow < 4; ++iRow) {
			for (int iCol = 0; iCol < 4; ++iCol) {
				mtx.setElement(iRow, iCol, dataIn.readDouble());
			}
		}
		return mtx;
	}

	public static int writeMatrix(DataOutputStream dataOut, Matrices.Mat4d mtx) throws IOException {
		if (mtx == null)
			mtx = RvMatrixTransformation.getIdentity4dByRef();
		for (int iRow = 0; iRow < 4; ++iRow) {
			for (int iCol = 0; iCol < 4; ++iCol) {
				dataOut.writeDouble(mtx.getElement(iRow, iCol));
			}
		}
		// 16 doubles of 8 bytes each make 128 bytes.
		return 128;
	}

    
    
}
