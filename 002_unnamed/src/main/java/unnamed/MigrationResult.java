/*
 * Three outcomes, FAIL, SKIP and SUCCESS, as constants with no data.
 */
package unnamed;

public enum MigrationResult {
	FAIL, SKIP, SUCCESS;
}
