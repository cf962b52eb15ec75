package settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The color file maps each index to the color name written on its line, in whatever order the lines come. */
class RvColorSettingsTest {

	@Test
	void indexesListedOutOfOrderKeepTheirNames(@TempDir Path dir) throws Exception {
		Path conf = dir.resolve("color.conf");
		Files.writeString(conf, "1::RED\n0::BLUE\n**\nRED::255 0 0\nBLUE::0 0 255\n");
		RvColorSettings settings = new RvColorSettings(conf.toString());
		assertEquals("BLUE", settings.getColorName(0));
		assertEquals("RED", settings.getColorName(1));
	}
}
