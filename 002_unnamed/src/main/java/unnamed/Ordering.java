/*
 * Declares an ordering enum whose only constant is SPATIALLY.
 */
package unnamed;

public enum Ordering {
	SPATIALLY;
}
