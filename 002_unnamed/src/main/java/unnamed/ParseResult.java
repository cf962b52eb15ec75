/*
 * Four outcomes a parse step can report, declared as plain constants.
 */
package unnamed;

public enum ParseResult {
	FAILED, STEP_IN, SUCCESS, UNHANDLED;
}
