package unnamed;

public enum ConflictState {
    CLASH, NONE;
}
