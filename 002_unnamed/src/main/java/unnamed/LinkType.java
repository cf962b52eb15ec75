/*
 * Enumerates link kinds; its only constant is NONE.
 */
package unnamed;

public enum LinkType {
	NONE;
}
