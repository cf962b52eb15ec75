package unnamed;

/**
 * Whether a survey file is written for export.
 */
public enum ExportMode {
	NONE,
	EXPORT;

	public boolean isEnabled() {
		return this != NONE;
	}
}
