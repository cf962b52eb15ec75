package unnamed;

/**
 * The frame and size values a plate or box reports: the components of its three axis directions and its
 * width, depth and height (settings of the shape, lengths).
 */
public enum FrameField implements Setting<Object> {
	DIR_X_X(ColumnKind.LENGTH), DIR_X_Y(ColumnKind.LENGTH), DIR_X_Z(ColumnKind.LENGTH),
	DIR_Y_X(ColumnKind.LENGTH), DIR_Y_Y(ColumnKind.LENGTH), DIR_Y_Z(ColumnKind.LENGTH),
	DIR_Z_X(ColumnKind.LENGTH), DIR_Z_Y(ColumnKind.LENGTH), DIR_Z_Z(ColumnKind.LENGTH),
	WIDTH(ColumnKind.LENGTH), DEPTH(ColumnKind.LENGTH), HEIGHT(ColumnKind.LENGTH);

	private final ColumnKind kind;

	FrameField(ColumnKind kind) {
		this.kind = kind;
	}

	@Override
	public ColumnKind getKind() {
		return kind;
	}
}
