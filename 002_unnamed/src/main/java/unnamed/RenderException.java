package unnamed;

/** A render pass of the point renderer failed: the message, the status it ended with and the cause, if any. */
public class RenderException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final RenderStatus status;

	public RenderException(String message, RenderStatus status) {
		super(message);
		this.status = status;
	}

	public RenderException(String message, RenderStatus status, Throwable cause) {
		super(message, cause);
		this.status = status;
	}

	public RenderStatus getStatus() {
		return status;
	}
}
