package unnamed;

/**
 * Settings of a point cloud segmented out of another: actions to extract, import or clear its
 * points, and its imported file; as {@code RvSegmentationItem.SegmentationProperty}.
 */
public enum ImportProperty implements Setting<Object> {
	EXTRACT(ColumnKind.BUTTON),
	IMPORT(ColumnKind.BUTTON),
	CLEAR(ColumnKind.BUTTON),
	IMPORTED_FILE(ColumnKind.STRING),
	HIDE_SOURCE_POINTS(ColumnKind.BOOLEAN),
	PREFER_IMPORTED(ColumnKind.BOOLEAN),
	NUM_POINTS(ColumnKind.INTEGER),
	INFLATION(ColumnKind.LENGTH);

	private final ColumnKind kind;

	ImportProperty(ColumnKind kind) {
		this.kind = kind;
	}

	@Override
	public ColumnKind getKind() {
		return kind;
	}
}
