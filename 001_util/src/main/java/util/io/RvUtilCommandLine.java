package util.io;

import java.io.File;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

import rv3D.Nullable;

import util.logging.Rvlog;

/**
 * Simple utility methods for deailing with the command line (simple Y/N answers, waiting for keys being pressed).
 * 
 */
public class RvUtilCommandLine {


	private static final int MAX_TRIES = 3;
	/**
	 * Queries the user for simple text input, and accepts common answers for "yes"/"no".
	 * 
	 * @param msg the message that should be displayed
	 * @param defaultAnswer the value that will be returned on an empty String input from the user. Null means no default
	 * @param out the output stream where we print
	 * @param in where we read stuff
	 * @return whether the user manifested his consent
	 * @throws IOException
	 */
	public static boolean askForConfirm(String msg, Boolean defaultAnswer, PrintStream out, InputStream in) throws IOException {
		String def = "y/n";
		if (defaultAnswer != null) {
			def = (defaultAnswer ? "Y/n" : "y/N");
		}

		// Each rejected answer costs one try, so at most MAX_TRIES prompts are shown before the
		// method falls through to false.
		for (int i = MAX_TRIES; i > 0; i--) {
			out.println(msg + " " + def + "[enter] to confirm choice");
			String inputString = RvUtilCommandLine.waitForInputString(in);

			switch (inputString.toLowerCase()) {
			case "no", "n", "non":
				return false;
			case "yes", "y", "oui", "o":
				return true;
			// An empty line returns the default only when one is given; with a null default it
			// falls out of the switch and counts as an unrecognized answer.
			case "":
				if (defaultAnswer != null) {
					return defaultAnswer;
				}
			}
			// Input is lower-cased only for matching; the echo shows the trimmed text exactly as
			// typed.
			out.println("sorry, " + inputString + " not recognized. please answer any of yes, y, oui, o, no, non or n");
			if (defaultAnswer != null) {
				out.println("you can just type enter for " + (defaultAnswer ? "yes" : "no"));
			}
			out.println(i + " tries remaining.");
		}
		out.println("3 tries used. Assuming NO.");
		return false;
	}

	/**
	 * Wraps an #waitForInput method, printing the message to System.out
	 * 
	 * @see #waitForInput(InputStream, String, PrintStream)
	 * @param in
	 * @param msg
	 * @return
	 */
	public static boolean waitForInput(InputStream in, String msg) {
		PrintStream out = System.out;
		return waitForInput(in, msg, out);
	}

	/**
	 * @param in From where we expect some input from the user
	 * @param msg some text that we display to the user to
	 * @param out where we push that message
	 * @return true if we got input, false on read error
	 */
	public static boolean waitForInput(InputStream in, String msg, PrintStream out) {
		boolean done = false;
		out.printf(msg);
		char read;

		try {
			read = (char) in.read();
			// On a CR LF line ending the LF is read too, so it is not left in the stream for the
			// next read. A bare LF or any other key consumes just one character.
			if (read == '\r') {
				in.read();
			}
			done = true;
		} catch (IOException e) {
			done = false;
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return done;
	}

	/**
	 * 
	 * @param in the input stream to wait for and trim on an ENTER
	 * @return
	 * @throws IOException when the stream breaks
	 */
	public static String waitForInputString(InputStream in) throws IOException {
		char read;

		StringBuilder b = new StringBuilder();
		int r;
		while (true) {
			// End of stream (-1) ends the wait with an EOFException instead of polling forever.
			r = in.read();
			if (r != -1) {
				read = (char) r;
				if (read == '\n') {
					// Only LF ends the line; a preceding CR is kept in the builder and removed
					// here by trim().
					return b.toString().trim();
				} else {
					b.append(read);
				}
			} else
				throw new EOFException("end of input");
			Thread.yield();
		}
	}


	public static int runCommand(String... command) {
		return runCommand(null, null, command);
	}

	public static int runCommand(StringWriter writer, String... command) {
		return runCommand(writer, null, command);
	}

	/**
	 * 
	 * @param savedConsole appends outputText of the process to that object (and not to system.out)
	 * @param pathCWD directory in which the command should be executed
	 * @param command the command with arguments
	 * @return
	 */
	public static int runCommand(@Nullable StringWriter savedConsole, @Nullable File pathCWD, String... command) {
		// Null parts are dropped, so callers can pass optional arguments as null without building
		// the list themselves.
		List<String> commandList = new ArrayList<String>(command.length);
		for (String commandPart : command) {
			if (commandPart != null) {
				commandList.add(commandPart);
			}
		}
		Rvlog.logger.debug("runCommand: {}", commandList);
		try {
			ProcessBuilder pb = new ProcessBuilder().command(commandList);

			if (savedConsole == null) {
				// Without a writer the child shares this JVM's console; with one, its output must
				// stay on a pipe so it can be read below.
				pb.inheritIO();
			}
			if (pathCWD != null) {
				pb.directory(pathCWD);
			}
			// Merging stderr into stdout means one stream to drain, so a full stderr pipe cannot
			// block the child while only stdout is read.
			pb.redirectErrorStream(true);

			Process proc = pb.start();
			if (savedConsole != null) {
				// Reading until end of stream before waitFor keeps the child from stalling on a
				// full pipe. The output is decoded as UTF-8.
				savedConsole.append(IOUtils.toString(proc.getInputStream(), StandardCharsets.UTF_8));

			}
			return proc.waitFor();

		} catch (IOException e) {
			Rvlog.logger.error(Rvlog.toString(e));
		} catch (InterruptedException e) {
			Rvlog.logger.error(Rvlog.toString(e));
			Thread.currentThread().interrupt();
		}
		// 999 is returned after an I/O failure or interruption, so callers can tell it apart from
		// an exit code the process produced.
		return 999;
	}

	/**
	 * Runs command with exec and gets output
	 * 
	 * @param command String describing what to run
	 * @param output Screen output from the process
	 * @return exit code of the process
	 */
	@Deprecated
	public static int runCommand(String command, StringBuilder output) {
		char ch;
		int exitCode = -2;
		try {
			Process process = Runtime.getRuntime().exec(command);
			InputStream in = process.getInputStream();
			// read() returns -1 at end of stream, which the cast turns into the char 65535; this
			// loop treats that value as the end.
			while ((ch = (char) in.read()) != (char) 65535) {
				output.append(ch);
			}
			in.close();
			exitCode = process.waitFor();
		} catch (Exception ex) {
			Rvlog.logger.error("runCommand failed: " + ex.getMessage() + "\n" + ex.getStackTrace());
		}

		return exitCode;
	}
}
