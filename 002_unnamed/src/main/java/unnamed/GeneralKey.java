package unnamed;

/**
 * The properties of a locator (station) beside the base ones of {@link CoreKey}, each with the kind of its
 * value: those of pov.RvLocator.LocatorProperty that the tables show.
 */
public enum GeneralKey implements Setting<Object> {
	LOC_ID(ColumnKind.INTEGER), VERSIONDATE(ColumnKind.STRING), LOC_SOURCE(ColumnKind.STRING), LOC_TYPE(ColumnKind.STRING),
	LOC_STATUS(ColumnKind.STRING), DATECREATION(ColumnKind.STRING), PRODUCERNAME(ColumnKind.STRING);

	private final ColumnKind kind;

	GeneralKey(ColumnKind kind) {
		this.kind = kind;
	}

	@Override
	public ColumnKind getKind() {
		return kind;
	}
}
