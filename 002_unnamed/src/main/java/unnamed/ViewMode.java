package unnamed;

/** Display modes of a 3D view. */
public enum ViewMode {
	ESON
}
