package unnamed;

/** A file could not be read in: it is missing or not of a kind that can be imported. */
public class ImportException extends Exception {
	private static final long serialVersionUID = 1L;

	public ImportException(String message) {
		super(message);
	}
}
