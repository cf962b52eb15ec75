package unnamed;

/** Kind of value a setting takes, and so the control that edits it. */
public enum PositionMode {
	BOOLEAN, INTEGER, SCALE, ENUMERATION, MOUSE_BUTTON;
}
