/*
 * Lists OpenCL scalar types with their source-language name, signedness, byte width and the NIO
 * buffer class that holds such values on the host. ArgInfo uses the names for declarations and the
 * widths for sizes, and isCompatible matches a JOCL buffer against a type.
 */
package gpu.computing;

import com.jogamp.opencl.CLBuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

public enum CLType {
    /**
     * A null buffer class marks a type with no host buffer class here; bool and struct each count
     * as one byte.
     */
    CL_VOID("void", false, 0, null),
    CL_BOOL("bool", false, 1, null),
    CL_UCHAR("uchar", false, 1, ByteBuffer.class),
    CL_CHAR("char", true, 1, ByteBuffer.class), // .class returns thr class as an object
    CL_USHORT("ushort", false, 2, null),
    CL_SHORT("short", true, 2, ShortBuffer.class),
    CL_UINT("uint", false, 4, null),
    CL_INT("int", true, 4, IntBuffer.class),
    CL_ULONG("ulong", false, 8, null),
    CL_LONG("long", true, 8, LongBuffer.class),
    CL_FLOAT("float", true, 4, FloatBuffer.class),
    CL_DOUBLE("double", true, 8, DoubleBuffer.class),
    CL_STRUCT("struct", false, 1, null);

    private final String m_name;
    private final boolean m_signed;
    private final int m_bytes;
    private final Class<? extends Buffer> m_bufferClass;

    CLType(String name, boolean signed, int bytes, Class<? extends Buffer> bufferClass) {
        this.m_name = name;
        this.m_signed = signed;
        this.m_bytes = bytes;
        this.m_bufferClass = bufferClass;
    }

    public String getName() {
        return m_name;
    }

    public boolean isSigned() {
        return m_signed;
    }

    public int getBytes() {
        return m_bytes;
    }

    public Class<?> getBufferClass() {
        return m_bufferClass;
    }
    public boolean isCompatible(CLBuffer<?> buffer){
        // Checks the class of the NIO buffer wrapped by the CLBuffer, so char and uchar both
        // accept a ByteBuffer and are not told apart.
        return m_bufferClass.isAssignableFrom(buffer.getBuffer().getClass());
    }
 }
