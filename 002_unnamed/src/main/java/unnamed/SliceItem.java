package unnamed;

/**
 * A point kept from a slice of a cloud: its values copied from the point the store gave (stores may
 * reuse their point objects while iterating); attributes, raw value and geometry are read from the
 * source point.
 */
public class SliceItem implements CloudPoint {

	private final CloudPoint source;
	private final long id;
	private final int index;
	private final float x, y, z;
	private final int color;
	private final float alpha;
	private final int label, packedBits, level, group;
	private final double start, end;

	public SliceItem(CloudPoint source) {
		this.source = source;
		this.id = source.getId();
		this.index = source.getIndex();
		this.x = source.getX();
		this.y = source.getY();
		this.z = source.getZ();
		this.color = source.getColor();
		this.alpha = source.getAlpha();
		this.label = source.getLabel();
		this.packedBits = source.getPackedBits();
		this.level = source.getLevel();
		this.group = source.getGroup();
		this.start = source.getStart();
		this.end = source.getEnd();
	}

	@Override
	public long getId() {
		return this.id;
	}

	@Override
	public int getIndex() {
		return this.index;
	}

	@Override
	public float getX() {
		return this.x;
	}

	@Override
	public float getY() {
		return this.y;
	}

	@Override
	public float getZ() {
		return this.z;
	}

	@Override
	public int getColor() {
		return this.color;
	}

	@Override
	public float getAlpha() {
		return this.alpha;
	}

	@Override
	public long getAttribute(int index) {
		return this.source.getAttribute(index);
	}

	@Override
	public int getLabel() {
		return this.label;
	}

	@Override
	public int getPackedBits() {
		return this.packedBits;
	}

	@Override
	public int getLevel() {
		return this.level;
	}

	@Override
	public int getGroup() {
		return this.group;
	}

	@Override
	public double getStart() {
		return this.start;
	}

	@Override
	public double getEnd() {
		return this.end;
	}

	@Override
	public Object getRaw() {
		return this.source.getRaw();
	}

	@Override
	public Object getGeometry() {
		return this.source.getGeometry();
	}
}
