/*
 * A plain two-value enum whose constants carry no data or behaviour.
 */
package unnamed;

public enum KeyMode {
	ENTER_KEY, QUERY_SERVER;
}
