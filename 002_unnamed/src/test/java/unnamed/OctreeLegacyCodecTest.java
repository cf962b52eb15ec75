package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

/** Reading and writing the 20-byte records of the legacy octree format: -x, z, y in millimetres, colour, id (big-endian ints). */
class OctreeLegacyCodecTest {

	private static byte[] record(int minusXmm, int zmm, int ymm, int color, int id) {
		return ByteBuffer.allocate(20).putInt(minusXmm).putInt(zmm).putInt(ymm).putInt(color).putInt(id).array();
	}

	@Test
	void iterateNodesReadsRecordsInOrderAndWriteNodeGivesTheSameBytes() throws Exception {
		byte[] r1 = record(-1500, 3000, -2250, 0xFF102030, 7); // (1.5, -2.25, 3.0)
		byte[] r2 = record(250, 0, 500, 0x80FFFFFF, 42); // (-0.25, 0.5, 0)
		ByteBuffer buf = ByteBuffer.allocate(50);
		buf.put(r1).put(r2).put(new byte[10]).flip(); // 10 trailing bytes: no whole record

		OctreeLegacyCodec codec = new OctreeLegacyCodec();
		Iterator<CloudPoint> it = codec.iterateNodes(5, buf);
		assertTrue(it.hasNext());
		CloudPoint p = it.next();
		assertEquals(1.5f, p.getX(), 1e-6f);
		assertEquals(-2.25f, p.getY(), 1e-6f);
		assertEquals(3.0f, p.getZ(), 1e-6f);
		assertEquals(0xFF102030, p.getColor());
		assertEquals(7, p.getId());
		assertEquals(5, p.getIndex());
		assertEquals(1f, p.getAlpha(), 1e-6f);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		codec.writeNode(new DataOutputStream(bytes), p);
		assertArrayEquals(r1, bytes.toByteArray());

		CloudPoint q = it.next();
		assertEquals(-0.25f, q.getX(), 1e-6f);
		assertEquals(0.5f, q.getY(), 1e-6f);
		assertEquals(0f, q.getZ(), 1e-6f);
		assertEquals(42, q.getId());
		assertEquals(6, q.getIndex());
		assertEquals(128f / 255f, q.getAlpha(), 1e-6f);
		assertFalse(it.hasNext());
	}

	@Test
	void matchesStreamNeedsARecordAwayFromTheOrigin() throws Exception {
		OctreeLegacyCodec codec = new OctreeLegacyCodec();
		byte[] one = record(-1000, 0, 0, 0, 1);
		assertTrue(codec.matchesStream(new DataInputStream(new ByteArrayInputStream(one)), null));
		byte[] zero = new byte[20];
		Arrays.fill(zero, (byte) 0);
		assertFalse(codec.matchesStream(new DataInputStream(new ByteArrayInputStream(zero)), null));
		assertEquals(OctreeLegacyCodec.HEADER_LENGTH, codec.getDataSize());
	}
}
