package unnamed;

/**
 * Whether a label is shown.
 */
public enum DisplayState {
	HIDDEN,
	SHOWN,
	DEBUG
}
