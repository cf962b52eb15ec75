package unnamed;

/**
 * How a setting can be edited, and the default edit mode of the 3D editor.
 */
public enum EditMode {
	READ_ONLY,
	ENABLED,
	DISABLED,
	HIDDEN,
	UNKNOWN,
	TRANSLATE
}
