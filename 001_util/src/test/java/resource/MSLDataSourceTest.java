package resource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pov.LocImageType;
import util.indexation.ImageResourcePayload;

class MSLDataSourceTest
{
	@Test
	void aPayloadIsReadFromItsOwnRange(@TempDir Path dir) throws Exception
	{
		Path fileMSL = dir.resolve("station.msl");
		MSLDataSource source = MSLDataSource.createAndRead(fileMSL, null);

		byte[] content = new byte[100];
		for (int i = 0; i < content.length; i++)
			content[i] = (byte) i;
		Files.write(fileMSL, content);
		// a 5 byte image stored at offset 10 of the file
		ImageResourcePayload payload = new ImageResourcePayload(LocImageType.Z_RES_COLOR);
		payload.getRangeFile().set(10, 15);
		source.m_mRanges.put(LocImageType.Z_RES_COLOR, payload);

		try (InputStream in = source.load(LocImageType.Z_RES_COLOR).get())
		{
			assertArrayEquals(new byte[] { 10, 11, 12, 13, 14 }, in.readAllBytes());
		}
	}
}
