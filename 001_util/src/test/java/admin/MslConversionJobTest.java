package admin;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pov.LocatorHelper;

/** The admin conversion job (pano to MSL): its command line. */
class MslConversionJobTest {

	@Test
	void commandLineIsParsedInAnyOrder() {
		LegacyToMslParameter p = MslConversionJob.parseParams("-d", "/data/src", "-t", "UHD_ONLY", "/data/out", "-unpack");
		assertNotNull(p);
		assertEquals(Paths.get("/data/src"), p.getPathSrc());
		assertEquals(Paths.get("/data/out"), p.getPathDest());
		assertTrue(p.bDeleteIMG);
		assertTrue(p.bUnpack);
		assertEquals(LocatorHelper.LocFilter.UHD_ONLY, p.eFilter);

		// without a destination the conversion is written in place
		LegacyToMslParameter inPlace = MslConversionJob.parseParams("/data/src");
		assertEquals(Paths.get("/data/src"), inPlace.getPathDest());
		assertFalse(inPlace.bDeleteIMG);
		assertEquals(LocatorHelper.LocFilter.BOTH, inPlace.eFilter);
	}

	@Test
	void badCommandLinesAreRefused() {
		assertNull(MslConversionJob.parseParams());
		assertNull(MslConversionJob.parseParams("/a", "/b", "/c"));
		assertNull(MslConversionJob.parseParams("/a", "-x"));
		// -t must name a filter; NONE would switch the discovery off
		assertNull(MslConversionJob.parseParams("/a", "-t", "NONE"));
		assertNull(MslConversionJob.parseParams("/a", "-t"));
		// help stops the parsing: no job
		assertNull(MslConversionJob.parseParams("/a", "-h"));
	}

	@Test
	void batchNeedsAnExistingSourceWithLocators(@TempDir Path dir) {
		// an empty source folder holds no locator: the batch fails without converting anything
		LegacyToMslParameter empty = MslConversionJob.parseParams(dir.toString());
		assertFalse(MslConversionJob.panoToMslBatch(empty, null));
		// a source that is no folder is refused before the search
		LegacyToMslParameter missing = MslConversionJob.parseParams(dir.resolve("none").toString());
		assertThrows(IllegalArgumentException.class, () -> MslConversionJob.panoToMslBatch(missing, null));
	}
}
