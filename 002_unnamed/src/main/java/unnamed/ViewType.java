package unnamed;

/**
 * The kinds of view: the panoramic point of view, the top view and the 3D view.
 */
public enum ViewType {
	POV,
	TOP_VIEW,
	VIEW3D
}
