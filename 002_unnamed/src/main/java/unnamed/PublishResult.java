/*
 * Two publish outcomes, skipped or success, as plain constants.
 */
package unnamed;

public enum PublishResult {
	SKIPPED, SUCCESS;
}
