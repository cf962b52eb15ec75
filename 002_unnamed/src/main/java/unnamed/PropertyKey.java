package unnamed;

/**
 * Keys of properties: the attributes an image item shows (type to scanner model), the user of a
 * licence, and the mouse and camera settings, which carry the kind of value they take.
 */
public enum PropertyKey {
	TYPE, FILENAME, PATH, EXTENSION, LEVEL, X, Y, Z, NORTH_ANGLE, LINKED_LOCATOR, COLOR, HANDPICKED,
	PRODUCER_NAME, PIXEL_X, PIXEL_Y, SURVEY_NAME, EDF_PALIER, EDF_CNPE, EDF_TRANCHE, EDF_BATIMENT,
	EDF_PLANCHER, EDF_LOCAL, EDF_INDEX, EDF_NIVEAU, EDF_DED, EDF_DATESCAN, SCANNER_MODEL,
	USER_NAME, USER_COMPANY,
	MOUSE_ROTATION_IN_PANEL_MODE(PositionMode.ENUMERATION),
	MOUSE_ROTATION_DIRECTION_SPEED(PositionMode.INTEGER),
	MOUSE_ZOOM_CONTROL_INVERT(PositionMode.BOOLEAN),
	MOUSE_ZOOM_SPEED(PositionMode.INTEGER),
	MOUSE_ROTATION_DIRECTION_SPEED_IN_3D(PositionMode.INTEGER),
	MOUSE_ZOOM_CONTROL_INVERT_IN_3D(PositionMode.BOOLEAN),
	MOUSE_ZOOM_SPEED_IN_3D(PositionMode.INTEGER),
	LINEAR_SPEED_3D(PositionMode.SCALE),
	HEIGHT_HUMAN_METERS(PositionMode.SCALE),
	BIND_MOUSE_PIVOT_ROTATE_3D(PositionMode.MOUSE_BUTTON),
	BIND_MOUSE_PICK_PIVOT_ROTATE_3D(PositionMode.MOUSE_BUTTON),
	BIND_MOUSE_STATION_ROTATE_3D(PositionMode.MOUSE_BUTTON),
	BIND_MOUSE_PAN_3D(PositionMode.MOUSE_BUTTON),
	BIND_MOUSE_PAN_360(PositionMode.MOUSE_BUTTON),
	BIND_MOUSE_PAN_2D(PositionMode.MOUSE_BUTTON);

	private final PositionMode type;

	PropertyKey() { this(null); }

	PropertyKey(PositionMode type) { this.type = type; }

	/** Kind of value of a setting key; null for the keys that are no settings. */
	public PositionMode getType() { return type; }
}
