package unnamed;

/** A copy of a point, with its own position that can be moved. */
public class CopiedPoint extends PointItem implements EditablePoint {

	private float x, y, z;

	public CopiedPoint(CloudPoint source) {
		super(source);
		set(source.getX(), source.getY(), source.getZ());
	}

	@Override
	public float getX() {
		return x;
	}

	@Override
	public float getY() {
		return y;
	}

	@Override
	public float getZ() {
		return z;
	}

	@Override
	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
