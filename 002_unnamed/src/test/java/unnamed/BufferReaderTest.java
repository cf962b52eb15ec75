package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** BufferReader.readString: a length-prefixed string, UTF-8 bytes or UTF-16 chars. */
class BufferReaderTest {

	@Test
	void readsUtf8AndWideStringsInSequence() {
		byte[] utf8 = "Zürich".getBytes(StandardCharsets.UTF_8);
		ByteBuffer b = ByteBuffer.allocate(64);
		b.putInt(utf8.length).put(utf8);
		b.putInt(2).putChar('é').putChar('x');
		b.putInt(-1);
		b.flip();
		assertEquals("Zürich", BufferReader.readString(b, false));
		assertEquals("éx", BufferReader.readString(b, true));
		assertEquals("", BufferReader.readString(b, false));
		assertFalse(b.hasRemaining());
	}
}
