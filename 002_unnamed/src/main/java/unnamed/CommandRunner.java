package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/**
 * Runs external programs and waits for them.
 */
public final class CommandRunner {

	private CommandRunner() {
	}

	/**
	 * Runs {@code command} in {@code dir}, copying its output and errors into {@code out}.
	 *
	 * @return the exit code, -1 when the program could not be run or was interrupted
	 */
	public static int execute(StringWriter out, File dir, String... command) {
		try {
			Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
			try (InputStream in = p.getInputStream()) {
				out.write(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			return p.waitFor();
		} catch (IOException e) {
			out.write(String.valueOf(e.getMessage()));
			return -1;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return -1;
		}
	}

	/** Runs {@code program} with two arguments in the current folder, its output discarded. */
	public static int execute(String program, String first, String second) {
		return execute(new StringWriter(), null, program, first, second);
	}
}
