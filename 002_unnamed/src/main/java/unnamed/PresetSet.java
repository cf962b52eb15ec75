package unnamed;

/**
 * The standard presets of the secondary render settings; the settings file may change their values
 * (far: the depth, near: the iterations, height: the size).
 */
public enum PresetSet implements SecondaryPreset {
	MEDIUM(1, 5, 10), POWERFUL(2, 10, 20), SMALL(1, 3, 5);

	private int depth;
	private int iterations;
	private int size;

	PresetSet(int depth, int iterations, int size) {
		this.depth = depth;
		this.iterations = iterations;
		this.size = size;
	}

	@Override
	public String getName() {
		return name();
	}

	/** A standard preset keeps its name. */
	@Override
	public void setName(String name) {
	}

	@Override
	public int getDepth() {
		return depth;
	}

	@Override
	public void setDepth(int depth) {
		this.depth = depth;
	}

	@Override
	public int getIterations() {
		return iterations;
	}

	@Override
	public void setIterations(int iterations) {
		this.iterations = iterations;
	}

	@Override
	public int getSize() {
		return size;
	}

	@Override
	public void setSize(int size) {
		this.size = size;
	}

	public int getFar() {
		return depth;
	}

	public void setFar(int far) {
		depth = far;
	}

	public int getNear() {
		return iterations;
	}

	public void setNear(int near) {
		iterations = near;
	}

	public int getHeight() {
		return size;
	}

	public void setHeight(int height) {
		size = height;
	}

	@Override
	public SecondaryPreset matchPreset() {
		return this;
	}
}
