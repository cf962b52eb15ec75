/*
 * Two load modes, AUTOMATIC and MANUAL, with no behaviour of their own.
 */
package unnamed;

public enum LoadMode {
	AUTOMATIC, MANUAL;
}
