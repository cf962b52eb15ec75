package unnamed;

/** Loop switch of the callers; unset (null) unless a caller sets it. */
final class RuntimeState {
	private static String marker;

	private RuntimeState() {
	}

	static String getMarker() {
		return marker;
	}
}
