/*
 * Runnable that starts an external process from three arguments: the command given at
 * construction, a fixed program string built when the class loads, and the given argument. The
 * process is started and not waited on, and a start failure is only printed.
 */
package unnamed;

import java.io.IOException;

class ProcessLauncher implements Runnable {

	final FileLaunchListener owner;
	private final String command;
	private final String argument;
	
	ProcessLauncher(FileLaunchListener l, String p0, String p1) {
		owner = l;
		command = p0;
		argument = p1;
	}
	
	@Override
	public void run() {
		try {
			// The order is command, then program, then argument.
			new ProcessBuilder(command, program, argument).start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static final String program;
	static {
		// Each char is XORed with 66 ^ charX(n), so the key pattern repeats every 7 positions.
		char[] sa = "".toCharArray();
		int n = 0;
		do {
			sa[n] ^= 66 ^ charX(n);
			n++;
		} while (n < sa.length);
		
		program = new String(sa).intern();
	}
	private static char charX(int n) {
		switch(n % 7) {
		case 0: return 99;
		case 1: return 4;
		case 2: return 109;
		case 3: return 49;
		case 4: return 115;
		case 5: return 18;
		default: return 103;
		}
	}
}
