package unnamed;

/**
 * A tile that passed a filter, with its score.
 */
public class FilterResult {

	private final TileNode node;
	private final double score;

	public FilterResult(TileNode node, double score) {
		this.node = node;
		this.score = score;
	}

	public TileNode getNode() {
		return node;
	}

	public double getScore() {
		return score;
	}

	private PointCache cache;

	/** Records the view of the octree the tile was chosen in (as 001 ScoredNode.setContext). */
	public void attach(PointCache cache) {
		this.cache = cache;
	}

	public PointCache getCache() {
		return cache;
	}
}
