package unnamed;

/**
 * How a histogram threshold is given: as a share of the highest count or as a count. Also holds
 * the fixed switches that the menus read.
 */
public enum Settings2 {
	PERCENT_THRESHOLD,
	VALUE_THRESHOLD;

	/** On: menu items are reordered with the deferred ones last, each once. */
	public static boolean isDebug() {
		return true;
	}

	/** Off: a check box item toggled on press swallows the press. */
	public static boolean isToggleFlag() {
		return false;
	}

	/** On: a state item toggled on press swallows the press, so the menu stays open. */
	public static boolean commitsOnClick() {
		return true;
	}
}
