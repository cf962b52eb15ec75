package unnamed;

public enum AnimationType {
    HIDDEN;
}
