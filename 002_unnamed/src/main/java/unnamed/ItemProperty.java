package unnamed;

public enum ItemProperty implements Setting<Object> {
	COLOR(ColumnKind.COLOR), DRAWN(ColumnKind.BOOLEAN), DRAWN_IN_3D(ColumnKind.BOOLEAN), DRAWN_IN_MAP(ColumnKind.BOOLEAN),
	TRANSPARENCY(ColumnKind.PERCENTAGE_SIMPLE);

	private final ColumnKind kind;

	ItemProperty(ColumnKind kind) {
		this.kind = kind;
	}

	@Override
	public ColumnKind getKind() {
		return kind;
	}
}
