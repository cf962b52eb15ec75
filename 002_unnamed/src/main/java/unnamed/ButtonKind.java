package unnamed;

public enum ButtonKind {
    ZOOM, MOVE_AROUND, MOVE_LEGACY;
}
