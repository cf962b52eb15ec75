package unnamed;

/**
 * Outcome of running an application.
 */
public enum ExecResult {
	SUCCESS,
	FAILED
}
