package unnamed;

public enum CoreKey {
    TYPE_MS, VERSION_SOFT, NAME, DATE_CREATED, COMMENT, CREATOR;
}
