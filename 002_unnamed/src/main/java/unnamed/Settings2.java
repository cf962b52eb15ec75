package unnamed;

/**
 * How a histogram threshold is given: as a share of the highest count or as a count. Also holds
 * the switch, off by default, that makes menu clicks act at once.
 */
public enum Settings2 {
	PERCENT_THRESHOLD,
	VALUE_THRESHOLD;

	private static boolean immediate;

	public static boolean isDebug() {
		return immediate;
	}

	public static boolean isToggleFlag() {
		return immediate;
	}

	public static boolean commitsOnClick() {
		return immediate;
	}
}
