package unnamed;

public enum CompletionState {
    DONE, NONE;
}
