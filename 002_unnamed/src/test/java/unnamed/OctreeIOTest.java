package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

/** OctreeIO: 20-byte legacy octree records written and read back in order. */
class OctreeIOTest {

	@Test
	void writeThenIterateRecords() throws Exception {
		RecordFormat a = RecordFormat.of(point(1.5f, -2.25f, 3f, 0xFF102030));
		RecordFormat b = RecordFormat.of(point(-0.25f, 0.5f, 0f, 0x80FFFFFF));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		OctreeIO.writeRecord(out, a);
		OctreeIO.writeRecord(out, b);
		out.write(new byte[7]); // no whole record
		assertEquals(47, bytes.size());

		Iterator<CloudPoint> it = OctreeIO.iterate(3, ByteBuffer.wrap(bytes.toByteArray()), null);
		CloudPoint p = it.next();
		assertEquals(1.5f, p.getX(), 1e-6f);
		assertEquals(-2.25f, p.getY(), 1e-6f);
		assertEquals(3f, p.getZ(), 1e-6f);
		assertEquals(0xFF102030, p.getColor());
		assertEquals(3, p.getIndex());
		CloudPoint q = it.next();
		assertEquals(0.5f, q.getY(), 1e-6f);
		assertEquals(128f / 255f, q.getAlpha(), 1e-6f);
		assertFalse(it.hasNext());
		assertThrows(java.util.NoSuchElementException.class, it::next);

		assertNull(OctreeIO.findRecord(bytes.toByteArray(), 30, null)); // 17 bytes left
		assertEquals(-0.25f, OctreeIO.read(bytes.toByteArray(), 20).x, 1e-6f);
	}

	private static RecordFormat point(float x, float y, float z, int color) {
		RecordFormat r = new RecordFormat();
		r.set(x, y, z, color);
		return r;
	}
}
