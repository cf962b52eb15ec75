/*
 * Holds a typed byte payload with its offset and a text copy; writeTo hands the raw bytes to the
 * PayloadType, which does the serialization.
 */
package unnamed;

import java.nio.ByteBuffer;

public class RawBlock {

    public PayloadType getType() {
        return this.type;
    }

    final PayloadType type;

    private final byte[] data;

    private final int offset;

    private String text;

    public RawBlock(PayloadType type, byte[] buffer, int offset) {
        this.type = type;
        this.data = buffer;
        this.offset = offset;
        // Decodes the whole buffer with the platform default charset.
        text = new String(buffer);

        // For ENVIRONMENT_PROPS payloads a string is read from the start of a fresh wrapper and
        // printed to standard output; the wrapper leaves no position change on other readers of
        // the array.
        if (getType() == PayloadType.ENVIRONMENT_PROPS) {
            String val = BufferReader.readString(ByteBuffer.wrap(buffer), false);
            System.out.println(val);
        }
    }

    public byte[] getData() {
        return this.data;
    }

    public void writeTo(ByteBuffer output) {
        this.type.write(output, this.data);
    }
}
