package unnamed;

/**
 * Reference points of a shape: its centre, and its centre coordinates as reported values (settings of the
 * shape, lengths); the change of the constraint on an axis is told under one more key.
 */
public enum Anchor implements Setting<Object> {
	CENTER_X(ColumnKind.LENGTH), CENTER_Y(ColumnKind.LENGTH), CENTER_Z(ColumnKind.LENGTH),
	SUPER_CONSTRAINT_ON_AXIS_MODIFIED(ColumnKind.NONE), CENTER(ColumnKind.POSITION3);

	private final ColumnKind kind;

	Anchor(ColumnKind kind) {
		this.kind = kind;
	}

	@Override
	public ColumnKind getKind() {
		return kind;
	}
}
