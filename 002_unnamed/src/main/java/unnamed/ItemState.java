/*
 * Five state constants with no fields or methods; their ordinals follow declaration order.
 */
package unnamed;

public enum ItemState {
	DE, LOC_RAW, PATCH, PUBLISHED, UNCONVERTED;
}
