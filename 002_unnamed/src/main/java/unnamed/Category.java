package unnamed;

public enum Category {
    LINECHECK_STATE_DELETE_WITH_EQUIPMENT;
}
