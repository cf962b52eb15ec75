package util.indexation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A raw file of a super-file: its light node points at the heavy node that holds the file's bytes. */
class RawFilePayloadTest {

	@Test
	void aWrittenLightNodeKeepsTheFileRangeOfItsHeavyPartner(@TempDir Path dir) throws Exception {
		Path file = Files.write(dir.resolve("plan.pdf"), new byte[50]);
		RawFilePayload light = new RawFilePayload(file.toFile());
		RawFilePayload heavy = light.getOrCreatePartner();
		// the heavy node's payload starts at 200, its file bytes follow the 4-byte length
		heavy.setRangePayload(200, 262);
		heavy.getRangeFile().set(204, 254);
		assertTrue(light.isLight());
		assertTrue(light.serializePayload(new DataOutputStream(new ByteArrayOutputStream())));
		assertEquals(heavy.getRangeFile(), light.getRangeFile());
	}
}
