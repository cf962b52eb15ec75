package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An id item
 *
 */
public abstract class ID {

    static final int DEFAULT_PRECISION = 2;

    protected DataType dataType = DataType.UNDEFINED;

    public DataType getDataType() {
        return dataType;
    }

    protected int size = 0;
    protected String name;

    private static final String[] messages;

    // Decodes the message table.
    static {
        String[] decoded = new String[8];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        int chunkLength = '5';
        int pos = -1;
        int seed = 69;
        boolean lastPart = false;

        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 5;
                        break;
                    case 1:
                        key = 29;
                        break;
                    case 2:
                        key = 97;
                        break;
                    case 3:
                        key = 83;
                        break;
                    case 4:
                        key = 60;
                        break;
                    case 5:
                        key = 16;
                        break;
                    default:
                        key = 36;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (seed ^ key));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();

            if ((pos += chunkLength) < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (lastPart) {
                break;
            }
            lastPart = true;
            data = "";
            dataLength = data.length();
            chunkLength = '+';
            pos = -1;
            seed = 27;
        }
        messages = decoded;
    }

    /**
     * Length of this item.
     *
     * @return
     */
    public int getSize() {
        return size;
    }

    /**
     * Returns the name of this item.
     *
     * @return
     */
    public String getName() {
        return name != null ? name : messages[5];
    }

    protected ID() {
        name = messages[7];
    }

    /**
     * Create a new item from input stream
     *
     * @param in
     * @throws IOException
     */
    public ID(DataInputStream in) throws IOException {
        name = messages[5];
        read(in);
    }

    /**
     * Read from input stream.
     *
     * @param in
     * @throws IOException
     */
    protected abstract void read(DataInputStream in) throws IOException;

    /**
     * Write content of this item to output stream.
     *
     * @param os
     * @return
     * @throws IOException
     */
    public abstract int write(DataOutputStream os) throws IOException;

    @Deprecated
    public static String readString(DataInputStream in) throws IOException {
        int[] cipherKey = AbstractStore.getCipherKey();
        int length = in.read();
        char[] chars = new char[length];
        int index = 0;
        boolean check = cipherKey != null;

        while(true) {
            if(!check) {
                try {
                    chars[index] = in.readChar();
                    ++index;
                } catch (IOException e) {
                    throw wrapException(e);
                }

                check = true;
            } else {
                if(index >= length) {
                    return new String(chars);
                }

                check = false;
            }
        }
    }

    /**
     * Reads UTF String
     *
     * @param in
     * @return String
     * @throws IOException
     */
    public static String readUtf(DataInputStream in) throws IOException {
        return in.readUTF();
    }

    /**
     * Write string
     *
     * @param out
     * @param data
     * @return byte count
     * @throws IOException
     */
    @Deprecated
    public static int writeString(DataOutputStream out, String data) throws IOException {
        int len = data.length();
        if (len > 0x00FF) {
            len = 0x00FF;
            data = data.substring(0, len);
            Log.logger.error(messages[6] + data);
        }
        out.write((byte) len);
        out.writeChars(data);
        return 1 + (2 * len); // 2 bytes for each char
    }

    /**
     * Write utf string
     *
     * @param out
     * @param data
     * @param writeSize
     * @return
     * @throws IOException
     */
    public static int writeUtfString(DataOutputStream out, String data, boolean writeSize) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(2 * data.length()); // can be small but UTF-8 is variable length =could take up more
        final DataOutputStream daos = new DataOutputStream(baos);
        daos.writeUTF(data);

        final int len = baos.size(); // this is size for whole item
        try {
            if (writeSize) {
                out.writeInt(len); // writing size of whole thing
            }
        } catch (IOException e) {
            throw wrapException(e);
        }
        baos.writeTo(out); // writing data out
        return len;
    }

    /**
     * Write integer of 1, 2, 4 or 8 bytes
     *
     * @param out
     * @param number integer value
     * @param size number of bytes [1,2,4,8]
     * @return byte count
     * @throws IOException
     */
    public static int writeInteger(DataOutputStream out, long number, int size) throws IOException {
        int[] cipherKey = AbstractStore.getCipherKey();

        try {
            // without a key each case falls through to the next one
            switch(size) {
                case 0:
                    if(cipherKey != null) {
                        return size;
                    }
                case 1:
                    out.write((int)number);

                    if(cipherKey != null) {
                        return size;
                    }
                case 2:
                    out.writeShort((int)number);

                    if(cipherKey != null) {
                        return size;
                    }
                case 4:
                    out.writeInt((int)number);

                    if(cipherKey != null) {
                        return size;
                    }
                case 8:
                    out.writeLong(number);

                    if(cipherKey != null) {
                        return size;
                    }
                default:
                    throw new IOException(messages[4] + size);
            }
        } catch (IOException e) {
            throw wrapException(e);
        }
    }

    public static long readSignedInteger(DataInputStream in, int size) throws IOException {
        try {
            switch (size) {
                case 1:
                    return in.readByte();
                case 2:
                    return in.readShort();
                case 4:
                    return in.readInt();
                case 8:
                    return in.readLong();
            }
        } catch (IOException e) {
            throw wrapException(e);
        }
        throw new IOException(messages[0] + size);
    }

    /**
     * Reads integer with byte size specified.
     *
     * @param in
     * @param size
     * @return
     * @throws IOException
     */
    public static long readUnsignedInteger(DataInputStream in, int size) throws IOException {
        try {
            switch (size) {
                case 1:
                    return in.readByte() & 0xFFL;
                case 2:
                    return in.readShort() & 0xFFFFL;
                case 4:
                    return in.readInt() & 0xFFFFFFFFL;
            }
        } catch (IOException e) {
            throw wrapException(e);
        }
        throw new IOException(messages[2] + size);
    }

    public long readSignedValue(DataInputStream in) throws IOException {
        return readSignedInteger(in, getSize());
    }

    /**
     * Reads unsigned integer
     *
     * @param in
     * @return
     * @throws IOException
     */
    public long readUnsignedValue(DataInputStream in) throws IOException {
        return readUnsignedInteger(in, getSize());
    }

    /**
     * Write integer with size accordingly to the size of this object.
     *
     * @param out
     * @param number
     * @return
     * @throws IOException
     */
    public int writeValue(DataOutputStream out, long number) throws IOException {
        return writeInteger(out, number, getSize());
    }

    /**
     * Reads real of floats or doubles
     *
     * @param in
     * @param size
     * @return
     * @throws IOException
     */
    public static double readReal(DataInputStream in, int size) throws IOException {
        try {
            switch (size) {
                case 4:
                    return in.readFloat();
                case 8:
                    return in.readDouble();
            }
        } catch (IOException e) {
            throw wrapException(e);
        }
        throw new IOException(messages[3] + size);
    }

    /**
     * Write real of floats or doubles
     *
     * @param out
     * @param number
     * @param size float (4) or double (8)
     * @return
     * @throws IOException
     */
    public static int writeReal(DataOutputStream out, double number, int size) throws IOException {
        int[] cipherKey = AbstractStore.getCipherKey();

        try {
            // without a key each case falls through to the next one
            switch(size) {
                case 4:
                    out.writeFloat((float)number);

                    if(cipherKey != null) {
                        return size;
                    }
                case 8:
                    out.writeDouble(number);

                    if(cipherKey != null) {
                        return size;
                    }
                default:
                    throw new IOException(messages[1] + size);
            }
        } catch (IOException e) {
            throw wrapException(e);
        }
    }

    /**
     * Write real od float or double according to this size.
     *
     * @param out
     * @param number
     * @return
     * @throws IOException
     */
    public int writeDoubleValue(DataOutputStream out, double number) throws IOException {
        return writeReal(out, number, getSize());
    }

    /**
     * Read transformation matrix. Reads 16 doubles.
     *
     * @param in
     * @return the matrix read
     * @throws java.io.IOException
     */
    public static tuples.Matrices.Mat4d readMatrix(final DataInputStream in) throws IOException {
        final tuples.Matrices.Mat4d m = new tuples.Matrices.Mat4d();
        int[] cipherKey = AbstractStore.getCipherKey();
        int x = 0;
        boolean checkX = cipherKey != null;

        while (true) {
            if (checkX) {
                if (x >= 4) {
                    return m;
                }

                checkX = false;
                continue;
            }

            int y = 0;
            boolean checkY = cipherKey != null;

            while (true) {
                if (checkY) {
                    if (y >= 4) {
                        ++x;
                        checkX = true;
                        break;
                    }

                    checkY = false;
                    continue;
                }

                m.setElement(x, y, in.readDouble());
                ++y;
                checkY = true;
            }
        }
    }

    /**
     * Writes 16 double values (using Java's #DataRW.writeDouble writes 8 bytes
     * each, so this method writes out 16 x 8 = 128 bytes) of the matrix
     * according to it's standard order.
     *
     * @param out
     * @param matrix
     * @return number of bytes written [128]
     * @throws IOException
     */
    public static int writeMatrix(DataOutputStream out, tuples.Matrices.Mat4d matrix) throws IOException {
        int[] cipherKey = AbstractStore.getCipherKey();
        if(matrix == null) {
            matrix = MatUtil.defaultMatrix();
        }

        int x = 0;
        boolean checkX = cipherKey != null;

        while(true) {
            if(checkX) {
                if(x >= 4) {
                    return 128;
                }

                checkX = false;
                continue;
            }

            int y = 0;
            boolean checkY = cipherKey != null;

            while(true) {
                if(checkY) {
                    if(y >= 4) {
                        ++x;
                        checkX = true;
                        break;
                    }

                    checkY = false;
                    continue;
                }

                out.writeDouble(matrix.getElement(x, y));
                ++y;
                checkY = true;
            }
        }
    }

    private static IOException wrapException(IOException e) {
        return e;
    }
}
