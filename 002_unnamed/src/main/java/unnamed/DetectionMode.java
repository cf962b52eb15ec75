package unnamed;

/**
 * What a pattern detector looks for.
 */
public enum DetectionMode {
	DETECT_CIRCLES,
	DETECT_SEGMENTS
}
