package unnamed;

/**
 * What a pattern detector looks for: circles or segments.
 */
public enum DetectionMode {
	DETECT_CIRCLES,
	DETECT_SEGMENTS
}
