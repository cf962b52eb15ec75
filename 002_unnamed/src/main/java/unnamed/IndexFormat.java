/*
 * Five named index formats; the constants carry no fields or behaviour.
 */
package unnamed;

public enum IndexFormat {
	FLAT, HORIZONTALLY, SIZE_LIMIT, UNDEFINED, VERTICALLY;
}
