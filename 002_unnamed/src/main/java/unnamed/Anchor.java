package unnamed;

/**
 * Reference points of a shape: its centre, and its centre coordinates as reported values.
 */
public enum Anchor {
	CENTER_X, CENTER_Y, CENTER_Z, SUPER_CONSTRAINT_ON_AXIS_MODIFIED, CENTER;
}
