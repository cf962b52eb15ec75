package unnamed;

/** The values a tile node gives its points (one float a point), with the style they are drawn in. */
public class PointSource {
	private final TileNode node;
	private final float[] values;
	private final PointStyle style;

	public PointSource(TileNode node) {
		this(node, null, null);
	}

	public PointSource(TileNode node, float[] values, PointStyle style) {
		this.node = node;
		this.values = values;
		this.style = style;
	}

	public TileNode getNode() { return node; }
	public PointStyle getStyle() { return style; }
	public boolean hasData() { return values != null; }
	public float[] getValues() { return values; }
	public float[] getPoints() { return values; }
	/** Number of points that have a value. */
	public int getCount() { return values == null ? 0 : values.length; }
	public int size() { return getCount(); }
	public boolean isEmpty() { return getCount() == 0; }
}
