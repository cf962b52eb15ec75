package app;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import io.CountingDataInputStream;
import util.indexation.BlockType;
import util.indexation.ProviderMslPayload;

/** The MSL node and payload tree: blocks written, read back, searched. */
class MslNodeTest {

	private static byte[] write(MslNode node) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		assertTrue(node.serializePayload(new DataOutputStream(bos)));
		return bos.toByteArray();
	}

	@Test
	void blockIsWrittenAndReadBack() throws IOException {
		MslNode written = new MslNode(null, new ProviderMslPayload.StringMslPayload(BlockType.NAME, null, 0, 0));
		((ProviderMslPayload<?>) written.getPayload()).setValue("Station 12", false);
		byte[] bytes = write(written);
		// block = 2-byte type, 4-byte length, then the body
		assertEquals(BlockType.NAME.getID(), ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff));

		MslNode read = new MslNode();
		MslPayload payload = read.deserializePayload(new CountingDataInputStream(new ByteArrayInputStream(bytes)));
		assertSame(payload, read.getPayload());
		assertEquals(BlockType.NAME, read.getBlockType());
		assertEquals("Station 12", ((ProviderMslPayload<?>) payload).getValue());
		// the body range covers exactly the bytes after the 6-byte header
		assertEquals(6, payload.getRangePayload().min());
		assertEquals(bytes.length, payload.getRangePayload().max());
	}

	@Test
	void wrongLengthIsRefused() throws IOException {
		MslNode written = new MslNode(null, new ProviderMslPayload.IntMslPayload(BlockType.CHECKSUM_END, null, 0, 0));
		((ProviderMslPayload<?>) written.getPayload()).setValue(7, false);
		byte[] bytes = write(written);
		bytes[5]++; // declared length one byte too long
		assertThrows(IOException.class,
				() -> new MslNode().deserializePayload(new CountingDataInputStream(new ByteArrayInputStream(bytes))));
	}

	@Test
	void treeSearchByBlockType() {
		MslNode root = new MslNode();
		MslNode meta = root.findFirstOrCreate(BlockType.META_DATA, ITreeNode.SearchStyle.DFS);
		assertEquals(BlockType.META_DATA, meta.getBlockType());
		// a second call finds the node made by the first
		assertSame(meta, root.findFirstOrCreate(BlockType.META_DATA, ITreeNode.SearchStyle.DFS));
		MslNode name = meta.findFirstOrCreate(BlockType.NAME, ITreeNode.SearchStyle.DFS);
		assertSame(meta, name.findAncestor(BlockType.META_DATA));
		assertNull(name.findAncestor(BlockType.TOC));
		assertEquals(List.of(name), root.findAll(BlockType.NAME, true));
		assertTrue(root.findAll(BlockType.NAME, false).isEmpty());
		assertEquals(1, root.countBlocks(BlockType.META_DATA, false));
		assertEquals(-1L, root.getBlockDataStart(BlockType.TOC));
	}

	@Test
	void childrenAreWrittenAndReadBack() throws IOException {
		MslNode root = new MslNode();
		MslNode child = new MslNode(root, new ProviderMslPayload.StringMslPayload(BlockType.NAME, null, 0, 0));
		((ProviderMslPayload<?>) child.getPayload()).setValue("Level 2", false);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		assertTrue(root.serializeChildrenRecursive(new DataOutputStream(bos)));

		// the last child has no children, so its count of 0 ends the stream
		MslNode read = new MslNode();
		assertTrue(read.deserializeChildrenRecursive(new CountingDataInputStream(new ByteArrayInputStream(bos.toByteArray()))));
		assertEquals(1, read.getNumChildren());
		assertEquals("Level 2", ((ProviderMslPayload<?>) read.getChild(0).getPayload()).getValue());
	}
}
