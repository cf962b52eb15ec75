package unnamed;

/**
 * How a setting of an item can be edited.
 */
public enum EnabledState {
	READ_ONLY,
	ENABLED,
	DISABLED,
	HIDDEN,
	UNKNOWN
}
