package unnamed;

import octree.OctreeNode;

/** The octree node a {@link Tile} is the payload of: a 001 {@link OctreeNode} whose local id can be set. */
public class TileEntry extends OctreeNode {

	/** A copy of the node: its box, ids, parent and octree. */
	public TileEntry(OctreeNode source) {
		super(source);
	}

	/** Sets the local id of the node (its octant under the parent). */
	public void setLevel(byte level) {
		setNodeLocalId(level);
	}
}
