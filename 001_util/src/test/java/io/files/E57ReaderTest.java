package io.files;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Points stored as bit-packed scaled integers, as scanners write them, read back by E57Reader. */
class E57ReaderTest {

	static final int PAGE = 1024, LOGICAL = PAGE - 4;

	/** values of min..max packed on 11 bits each, least significant bit first, as value - min */
	private static ByteBuffer packed(long min, long... raw) {
		ByteBuffer b = ByteBuffer.allocate((raw.length * 11 + 15) / 16 * 2).order(ByteOrder.LITTLE_ENDIAN);
		long bits = 0;
		int nbBits = 0;
		for (long r : raw) {
			bits |= (r - min) << nbBits;
			nbBits += 11;
			while (nbBits >= 16) {
				b.putShort((short) bits);
				bits >>>= 16;
				nbBits -= 16;
			}
		}
		if (nbBits > 0)
			b.putShort((short) bits);
		return b;
	}

	/** the header page, one compressed vector section holding one data packet, then the XML section */
	private static Path writeE57(Path dir, int n, ByteBuffer... streams) throws Exception {
		int packetLength = 6 + 2 * streams.length;
		for (ByteBuffer s : streams) packetLength += s.capacity();
		ByteBuffer section = ByteBuffer.allocate(32 + packetLength).order(ByteOrder.LITTLE_ENDIAN);
		section.put((byte) 1).put(new byte[7]).putLong(32 + packetLength).putLong(PAGE + 32).putLong(0);
		section.put((byte) 1).put((byte) 0).putShort((short) (packetLength - 1)).putShort((short) streams.length);
		for (ByteBuffer s : streams) section.putShort((short) s.capacity());
		for (ByteBuffer s : streams) section.put(s.array());

		String coordinate = " type=\"ScaledInteger\" minimum=\"-1000\" maximum=\"1000\" scale=\"0.001\"/>";
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><e57Root type=\"Structure\">"
				+ "<data3D type=\"Vector\"><vectorChild type=\"Structure\"><guid type=\"String\">42</guid><name type=\"String\">scan1</name>"
				+ "<points type=\"CompressedVector\" fileOffset=\"" + PAGE + "\" recordCount=\"" + n + "\"><prototype type=\"Structure\">"
				+ "<cartesianX" + coordinate + "<cartesianY" + coordinate + "<cartesianZ" + coordinate
				+ "</prototype><codecs type=\"Vector\"/></points></vectorChild></data3D><images2D type=\"Vector\"/></e57Root>";
		byte[] xmlBytes = xml.getBytes(StandardCharsets.UTF_8);

		int xmlLogical = LOGICAL + section.capacity();
		byte[] logical = new byte[xmlLogical + xmlBytes.length];
		System.arraycopy(section.array(), 0, logical, LOGICAL, section.capacity());
		System.arraycopy(xmlBytes, 0, logical, xmlLogical, xmlBytes.length);
		byte[] file = new byte[(logical.length + LOGICAL - 1) / LOGICAL * PAGE];
		ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN).put("ASTM-E57".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(0)
				.putLong(file.length).putLong(xmlLogical / LOGICAL * PAGE + xmlLogical % LOGICAL).putLong(xmlBytes.length).putLong(PAGE)
				.flip().get(logical, 0, 48);
		for (int i = 0; i < logical.length; i++)
			file[i / LOGICAL * PAGE + i % LOGICAL] = logical[i];
		return Files.write(dir.resolve("scan.e57"), file);
	}

	@Test
	void bitPackedScaledIntegersAreReadAsStored(@TempDir Path dir) throws Exception {
		long min = -1000;
		Path e57 = writeE57(dir, 4, packed(min, -1000, -500, 250, 1000), packed(min, 0, 1, -1, 999), packed(min, 7, -7, 700, -700));
		E57Reader reader = E57Reader.initReader(e57, false);
		assertNotNull(reader);
		E57Reader.PointsPrototype proto = reader.getDefaultPointsProto();
		assertEquals(4, proto.recordCount());

		Iterator<E57Reader.Prototype.InstancePack> it = proto.iterator(1000);
		assertTrue(it.hasNext());
		E57Reader.Prototype.InstancePack pack = it.next();
		assertEquals(4, pack.fullness);
		double[][] expected = { { -1, -0.5, 0.25, 1 }, { 0, 0.001, -0.001, 0.999 }, { 0.007, -0.007, 0.7, -0.7 } };
		int[] indices = { proto.indexCartesianX, proto.indexCartesianY, proto.indexCartesianZ };
		for (int c = 0; c < 3; c++)
			for (int i = 0; i < 4; i++)
				assertEquals(expected[c][i], pack.getValueAt(i, indices[c]).doubleValue(), 1e-9, "coordinate " + c + " of point " + i);
	}
}
