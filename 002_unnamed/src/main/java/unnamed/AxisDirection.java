package unnamed;

/**
 * The exported values of a sleeve: its centre and lengths (lengths) and the components of its three axes
 * (scale factors), as the settings of ShapeParam.
 */
public enum AxisDirection implements Setting<Object> {
	CENTER_X(ColumnKind.LENGTH), CENTER_Y(ColumnKind.LENGTH), CENTER_Z(ColumnKind.LENGTH),
	LENGTH_U(ColumnKind.LENGTH), LENGTH_V(ColumnKind.LENGTH),
	DIR_X_X(ColumnKind.SCALE), DIR_X_Y(ColumnKind.SCALE), DIR_X_Z(ColumnKind.SCALE),
	DIR_Y_X(ColumnKind.SCALE), DIR_Y_Y(ColumnKind.SCALE), DIR_Y_Z(ColumnKind.SCALE),
	DIR_Z_X(ColumnKind.SCALE), DIR_Z_Y(ColumnKind.SCALE), DIR_Z_Z(ColumnKind.SCALE);

	private final ColumnKind kind;

	AxisDirection(ColumnKind kind) {
		this.kind = kind;
	}

	@Override
	public ColumnKind getKind() {
		return kind;
	}
}
