package unnamed;

/**
 * Holds the shared log entries read by the media dialogs; unset (null) until assigned.
 */
public final class AudioDevice {

	private static Log3[] logs;

	private AudioDevice() {
	}

	public static Log3[] loadLogs() {
		return logs;
	}
}
