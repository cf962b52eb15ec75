package unnamed;

import java.io.PrintStream;

/**
 * Reports the progress and messages of a batch run on the console, each line led by the prefix.
 * Progress lines are printed only when verbose; info, warnings and errors always.
 */
public class ConsoleReporter {

	private final boolean verbose;
	private final String prefix;
	private final PrintStream out = System.out;
	private final PrintStream err = System.err;
	private int steps;

	public ConsoleReporter(boolean verbose, String prefix) {
		this.verbose = verbose;
		this.prefix = prefix != null ? prefix : "";
	}

	public void info(String message) {
		out.println(this.prefix + message);
	}

	public void warn(String message) {
		err.println(this.prefix + message);
	}

	public void error(String message) {
		err.println(this.prefix + message);
	}

	/** The run has reached this percentage, doing what the message says. */
	public void accept(float percent, String message) {
		if (this.verbose) {
			out.println(this.prefix + String.format("%5.1f%% ", percent) + message);
		}
	}

	/** One more item is done. */
	public void advance() {
		this.steps++;
	}

	/** The run is over: the count of items done is printed when verbose. */
	public void finish() {
		if (this.verbose) {
			out.println(this.prefix + this.steps);
		}
		out.flush();
		err.flush();
	}
}
