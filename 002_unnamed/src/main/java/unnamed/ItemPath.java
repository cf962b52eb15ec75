package unnamed;

public enum ItemPath {
	BASE_NAME, FALLBACK, PLANAR, SPHERICAL, STREAM;
}
