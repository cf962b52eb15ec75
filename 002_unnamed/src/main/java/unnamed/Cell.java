package unnamed;

/**
 * A hit of a shape: a point and its colour.
 */
public interface Cell {

	void set(float x, float y, float z, int rgb);

	/** Sets the packed surface normal (see NormalEncoder). */
	void setNormal(int packed);
}
