package unnamed;

/**
 * The base properties every element has, each with the kind of its value.
 */
public enum CoreKey implements Setting<Object> {
	NAME(ColumnKind.STRING), ID(ColumnKind.INTEGER), TYPE_MS(ColumnKind.STRING), CREATOR(ColumnKind.STRING),
	DATE_CREATED(ColumnKind.STRING), MOD_BY(ColumnKind.STRING), DATE_MOD(ColumnKind.STRING), VERSION_SOFT(ColumnKind.STRING),
	COMMENT(ColumnKind.STRING_MULTILINE), SHOWCOMMENT(ColumnKind.BOOLEAN), LOCKED(ColumnKind.BOOLEAN);

	private final ColumnKind kind;

	CoreKey(ColumnKind kind) {
		this.kind = kind;
	}

	public ColumnKind getKind() {
		return kind;
	}
}
