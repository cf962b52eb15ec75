package unnamed;

/**
 * A view of an image item: the projection it is shown in (planar, spherical, as a stream), the fall-back
 * view, and the base name of its files. The views q, o, p, h_3, g, b and c are those CheckTreeUtil lists;
 * their meaning is not known here.
 */
public enum ItemPath {
	BASE_NAME, FALLBACK, PLANAR, SPHERICAL, STREAM, q, o, p, h_3, g, b, c;
}
