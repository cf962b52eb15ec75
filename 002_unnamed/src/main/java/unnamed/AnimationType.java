package unnamed;

/**
 * Display state of an animated item.
 */
public enum AnimationType {
	HIDDEN, SHOWN, DEBUG
}
