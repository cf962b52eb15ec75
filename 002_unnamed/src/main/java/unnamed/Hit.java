package unnamed;

/**
 * A point picked in a tile, with its distance off the pick ray.
 */
public class Hit {

	final Item2 record;
	final TileNode node;
	final double offset;

	public Hit(Item2 record, TileNode node, double offset) {
		this.record = record;
		this.node = node;
		this.offset = offset;
	}

	public Item2 getRecord() {
		return record;
	}

	public TileNode getNode() {
		return node;
	}

	public double getOffset() {
		return offset;
	}
}
