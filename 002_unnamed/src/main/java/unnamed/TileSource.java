package unnamed;

import benchmark.TypedClBuffer;

/** The stored points of tiles: bound to one tile at a time, it builds that tile's point buffer. */
public interface TileSource {

	/** Makes the tile the one whose points {@link #build()} reads. */
	void bind(TileNode leaf);

	/** The points of the bound tile, in a device buffer. */
	TypedClBuffer build();

	/** The size of a point grid step at the level (0: the root). */
	double getScale(int level);
}
