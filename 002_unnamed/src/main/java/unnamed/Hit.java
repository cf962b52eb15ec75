package unnamed;

/**
 * A point picked in a tile, with its distance off the pick ray.
 */
public class Hit {

	final CloudPoint record;
	final TileNode node;
	final double offset;

	public Hit(CloudPoint record, TileNode node, double offset) {
		this.record = record;
		this.node = node;
		this.offset = offset;
	}

	public CloudPoint getRecord() {
		return record;
	}

	public TileNode getNode() {
		return node;
	}

	public double getOffset() {
		return offset;
	}
}
