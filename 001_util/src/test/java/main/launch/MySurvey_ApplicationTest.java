package main.launch;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start's early commands end the process. */
class MySurvey_ApplicationTest {

	@Test
	void versionPrintsAndEnds(@TempDir Path home) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		File out = home.resolve("out.txt").toFile();
		String classPath = System.getProperty("java.class.path");
		if (Thread.currentThread().getContextClassLoader() instanceof URLClassLoader loader) // a launcher's own class path
			for (URL url : loader.getURLs())
				classPath += File.pathSeparator + Path.of(url.toURI());
		Process start = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + home, "-cp", classPath, MySurvey_Application.class.getName(), "-v")
				.redirectErrorStream(true).redirectOutput(out).start();
		boolean ended = start.waitFor(60, TimeUnit.SECONDS);
		start.destroyForcibly();
		assertTrue(ended);
		assertEquals(0, start.exitValue());
		assertTrue(java.nio.file.Files.readString(out.toPath()).contains("MySurvey version: "));
	}
}
