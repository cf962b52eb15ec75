package unnamed;

/**
 * Which settings a rule or registration uses: the default ones or the secondary ones.
 */
public enum SettingsKind {
	DEFAULT,
	SECONDARY;

	/**
	 * Listener used by jobs that are given none.
	 */
	public static MessageEntry listener;

	/**
	 * Reporter used by exporters that are given none.
	 */
	public static Reporter defaultReporter;
}
