package unnamed;

/**
 * The options of the view settings (how the points are picked and drawn, and what is shown for
 * debugging), each with the kind of its value.
 */
public enum ViewOption implements Setting<Object> {
	METHOD(ColumnKind.ENUMERATION),
	OLD_SORT(ColumnKind.BOOLEAN),
	FREEZE_UPDATE(ColumnKind.BOOLEAN),
	SHOW_BB(ColumnKind.BOOLEAN),
	SHOW_FRUSTUM(ColumnKind.BOOLEAN),
	COLORIZE_NODES(ColumnKind.BOOLEAN),
	WALK_METHOD(ColumnKind.ENUMERATION),
	MAX_POINTS(ColumnKind.INTEGER),
	RANGE_START(ColumnKind.INTEGER),
	RANGE_END(ColumnKind.INTEGER),
	HISTO(ColumnKind.UNKNOWN),
	HISTO_POINTS(ColumnKind.BOOLEAN),
	HISTO_SPIKES(ColumnKind.SCALE),
	PERF(ColumnKind.STRING_MULTILINE),
	INFLATE(ColumnKind.SCALE),
	OVERLAP(ColumnKind.SCALE),
	BY_TAN(ColumnKind.BOOLEAN),
	GO_BEHIND(ColumnKind.SCALE);

	private final ColumnKind kind;

	ViewOption(ColumnKind kind) {
		this.kind = kind;
	}

	@Override
	public ColumnKind getKind() {
		return kind;
	}

	/** The option the setting is, null when it is not one of these. */
	public static ViewOption from(Setting<?> setting) {
		return setting instanceof ViewOption ? (ViewOption) setting : null;
	}
}
