/*
 * Four plain outcome values, with no data or behaviour attached.
 */
package unnamed;

public enum ResultStatus {
	SUCCESS, UNDEFINED, SELECTION_CHANGED, MULTI_SELECTION;
}
