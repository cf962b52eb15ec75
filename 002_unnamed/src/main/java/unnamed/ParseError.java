package unnamed;

/** An error found in a rule file, with the line it was found on (-1 if unknown). */
public class ParseError extends Exception {
	private final int line;

	public ParseError(String message, int line) {
		super(line >= 0 ? message + " (" + line + ")" : message);
		this.line = line;
	}

}
