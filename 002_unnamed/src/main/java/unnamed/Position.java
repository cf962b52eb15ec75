/*
 * A one-constant enum: TOP is the only position it offers.
 */
package unnamed;

public enum Position {
	TOP;
}
