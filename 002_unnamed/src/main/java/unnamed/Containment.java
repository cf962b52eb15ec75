package unnamed;

/**
 * Where an object stands relative to a region: inside, crossing it, outside, or not known.
 */
public enum Containment {
	INCLUDED, PARTIALLY, EXCLUDED, UNKNOWN;
}
