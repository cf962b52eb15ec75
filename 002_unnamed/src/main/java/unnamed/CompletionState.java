package unnamed;

/**
 * Whether a recorded step is done.
 */
public enum CompletionState {
	DONE, NONE;
}
