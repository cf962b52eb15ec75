package unnamed;

import tuples.Points.Point3d;

/** A point held on its own: a copy of a store's point, or a bare position with no other values. */
public class PointItem implements CloudPoint {

	private final long id;
	private final int index;
	private final float x, y, z;
	private final int color;
	private final float alpha;
	private final long[] attributes;
	private final int label, packedBits, level, group;
	private final double start, end;
	private final Object raw;
	private final Object geometry;

	/** Copies the values of the given point. */
	public PointItem(CloudPoint source) {
		id = source.getId();
		index = source.getIndex();
		x = source.getX();
		y = source.getY();
		z = source.getZ();
		color = source.getColor();
		alpha = source.getAlpha();
		attributes = new long[] {source.getAttribute(0), source.getAttribute(1)};
		label = source.getLabel();
		packedBits = source.getPackedBits();
		level = source.getLevel();
		group = source.getGroup();
		start = source.getStart();
		end = source.getEnd();
		raw = source.getRaw();
		geometry = source.getGeometry();
	}

	/** A point at the given position. */
	public PointItem(Point3d position) {
		id = -1;
		index = -1;
		x = (float) position.x;
		y = (float) position.y;
		z = (float) position.z;
		color = 0;
		alpha = 1f;
		attributes = new long[2];
		label = packedBits = level = group = 0;
		start = end = 0;
		raw = null;
		geometry = null;
	}

	@Override public long getId() { return id; }
	@Override public int getIndex() { return index; }
	@Override public float getX() { return x; }
	@Override public float getY() { return y; }
	@Override public float getZ() { return z; }
	@Override public int getColor() { return color; }
	@Override public float getAlpha() { return alpha; }
	@Override public long getAttribute(int i) { return i >= 0 && i < attributes.length ? attributes[i] : 0; }
	@Override public int getLabel() { return label; }
	@Override public int getPackedBits() { return packedBits; }
	@Override public int getLevel() { return level; }
	@Override public int getGroup() { return group; }
	@Override public double getStart() { return start; }
	@Override public double getEnd() { return end; }
	@Override public Object getRaw() { return raw; }
	@Override public Object getGeometry() { return geometry; }
}
