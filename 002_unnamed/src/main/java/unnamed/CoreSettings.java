package unnamed;

/** Settings shared by the core: the message sink used where a caller gives none (logs, keeps nothing). */
public final class CoreSettings {
	public static final ErrorSink defaultSink = new DefaultErrorSink(false);

	private CoreSettings() {
	}
}
