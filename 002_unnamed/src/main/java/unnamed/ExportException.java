package unnamed;

/**
 * A failure while exporting pages, wrapping its cause.
 */
public class ExportException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ExportException(Throwable cause) {
		super(cause);
	}
}
