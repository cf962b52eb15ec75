/*
 * Static helpers about operating system processes: the current process id, whether a given id
 * shows up in a system process listing, and a worker count derived from the processor count. The
 * private constructor throws, so the class cannot be instantiated.
 */
package main.launch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;

import util.logging.Rvlog;

public class RvUtilProcess {

	private RvUtilProcess() {
		throw new IllegalStateException("RvUtilProcess is a Utility class");
	}

	/**
	 * The runtime name is parsed up to the first "@", e.g. "4588@host" gives 4588; an empty or
	 * unparsable name yields 0.
	 */
	public static long getPID() {
		String processName = ManagementFactory.getRuntimeMXBean().getName();
		if ((processName != null) && (processName.length() > 0)) {
			try {
				return Long.parseLong(processName.split("@")[0]);
			} catch (Exception e) {
				Rvlog.logger.error("Could not obtain PID of current process! " + processName);
				return 0;
			}
		} else {
			return 0;
		}
	}

	/**
	 * Windows uses tasklist filtered on the id. Linux and Unix list the ids of java processes
	 * through pidof, wrapped in spaces by echo so the first and last ids are also space-delimited.
	 * Any other OS name returns false.
	 */
	public static boolean isStillAllive(String pidStr) {
		//ToDo find sub java process
		String os = System.getProperty("os.name").toLowerCase();
		String[] commands = { "ps", "-p", "pidStr" };
		if (os.indexOf("win") >= 0) {
			String comms[] = { "tasklist", "/FI", "\"PID eq " + pidStr + "\"" };
			commands = comms;
		} else if (os.indexOf("nix") >= 0 || os.indexOf("nux") >= 0) {
			String comms[] = { "/bin/bash", "-c", "echo \" $(pidof java) \"" };
			commands = comms;
		} else {
			Rvlog.logger.error("Unsuported OS: Check alive for Pid: [{}] return false", pidStr);
			return false;
		}
		return isProcessIdRunning(pidStr, commands);
	}

	/**
	 * Returns true on the first output line that contains the id with a space on each side, so 458
	 * does not match 4588. It returns false when the command cannot start, when reading fails, or
	 * when no line matches.
	 */
	private static boolean isProcessIdRunning(String pid, String[] commands) {

		Rvlog.logger.debug("Command [{}]", String.join(" ", commands));
		Process p = null;
		ProcessBuilder b = new ProcessBuilder(commands);
		try {
			p = b.start();
		} catch (IOException e) {
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}

		// 1 Java 4588 Services 0 2188 K Exécution
		try {
			BufferedReader bReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String strLine = null;
			while ((strLine = bReader.readLine()) != null) {
				if (strLine.contains(" " + pid + " ")) {
					return true;
				}
			}
		} catch (Exception e) {
			Rvlog.logger.warn("Got exception using system command " + String.join(" ", commands));
			Rvlog.logger.warn(Rvlog.toString(e));
			return false;
		}
		return false;
	}

	public static int getNumProcsForJobs() {
		int processors = Runtime.getRuntime().availableProcessors();
		// Leaves two processors free but never goes below one: 8 gives 6, and 2 or 1 give 1.
		return Math.max(processors - 2, 1);
	}

}
