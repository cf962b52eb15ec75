/*
 * Writes a known 17-byte file (int, three bytes, short, double) and reads it back. The position
 * must equal the base offset 100 plus the bytes read or skipped since the last reset.
 * consumeByteCount returns the count of bytes since the last call and restarts it.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reading a binary file while keeping count of the position. */
class CountingDataInputStreamTest {

    @Test
    void readsAndSkipsKeepingPosition(@TempDir Path dir) throws Exception {
        Path f = dir.resolve("data.bin");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f.toFile()))) {
            out.writeInt(0x01020304);
            out.write(new byte[]{9, 9, 9});
            out.writeShort(-2);
            out.writeDouble(2.5);
        }
        // The second argument is the base offset the position starts from.
        try (CountingDataInputStream in = new CountingDataInputStream(new FileInputStream(f.toFile()), 100)) {
            assertEquals(100, in.getPosition());
            assertEquals(0x01020304, in.readInt());
            // An int takes four bytes: 100 + 4.
            assertEquals(104, in.getPosition());
            assertEquals(3, in.skip(3));
            assertEquals(107, in.getPosition());
            assertEquals(-2, in.readShort());
            // bytes read so far: 4 + 3 + 2; the counter restarts, the base offset stays
            assertEquals(9, in.consumeByteCount());
            assertEquals(100, in.getPosition());
            assertEquals(2.5, in.readDouble());
            // After the reset only the eight bytes of the double count: 100 + 8.
            assertEquals(108, in.getPosition());
        }
    }
}
