package main.launch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launch file of a project, as read from its MYP file. */
class MySurvey_ProjectLaunchFileTest {

	@Test
	void launchFileThatCouldNotBeReadIsNotOverwrittenWithTheLinks(@TempDir Path dir) throws Exception {
		// a launch file written by an older version in Latin-1: the accented letter is not UTF-8
		Path file = dir.resolve("project.myp");
		byte[] bytes = "PROJECT_ID=42\nPROJECT_NAME=B\u00e9ton\nPROJECT_OWNER=me\n".getBytes(StandardCharsets.ISO_8859_1);
		Files.write(file, bytes);

		MySurvey_ProjectLaunchFile launchFile = new MySurvey_ProjectLaunchFile(file.toFile(), true, false);
		launchFile.build_PROJECT_CRYPTEDDATA(null, "key", "domain", "");

		assertArrayEquals(bytes, Files.readAllBytes(file));
	}
}
