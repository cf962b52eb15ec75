package unnamed;

public enum Anchor {
    CENTER_X, CENTER_Y, CENTER_Z, SUPER_CONSTRAINT_ON_AXIS_MODIFIED, CENTER;
}
