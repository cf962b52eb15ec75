package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.time.Duration;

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
        try (CountingDataInputStream in = new CountingDataInputStream(new FileInputStream(f.toFile()), 100)) {
            assertEquals(100, in.getPosition());
            assertEquals(0x01020304, in.readInt());
            assertEquals(104, in.getPosition());
            assertEquals(3, in.skip(3));
            assertEquals(107, in.getPosition());
            assertEquals(-2, in.readShort());
            // bytes read so far: 4 + 3 + 2; the counter restarts, the base offset stays
            assertEquals(9, in.consumeByteCount());
            assertEquals(100, in.getPosition());
            assertEquals(2.5, in.readDouble());
            assertEquals(108, in.getPosition());
        }
    }

    @Test
    void skipPastTheEndStopsAtTheEnd() throws Exception {
        try (CountingDataInputStream in = new CountingDataInputStream(new ByteArrayInputStream(new byte[]{1, 2, 3, 4, 5}), 100)) {
            in.readByte();
            // four bytes remain: the skip ends there and tells how many it skipped
            assertEquals(4, assertTimeoutPreemptively(Duration.ofSeconds(5), () -> in.skip(10)));
            assertEquals(105, in.getPosition());
        }
    }
}
