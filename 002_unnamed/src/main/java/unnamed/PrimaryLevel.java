package unnamed;

/** The standard presets of the primary render settings, from the lightest (SMALL) to the heaviest (POWERFUL). */
public enum PrimaryLevel implements Preset {
	MEDIUM(4, 1, true), POWERFUL(8, 2, true), SMALL(2, 0, false);

	private int samples;
	private int quality;
	private boolean smoothing;

	PrimaryLevel(int samples, int quality, boolean smoothing) {
		this.samples = samples;
		this.quality = quality;
		this.smoothing = smoothing;
	}

	@Override
	public String getName() {
		return name();
	}

	@Override
	public int getSamples() {
		return samples;
	}

	@Override
	public int getQuality() {
		return quality;
	}

	@Override
	public boolean isSmoothing() {
		return smoothing;
	}

	/** A standard preset keeps its name. */
	@Override
	public void setName(String name) {
	}

	@Override
	public void setSamples(int samples) {
		this.samples = samples;
	}

	@Override
	public void setQuality(int quality) {
		this.quality = quality;
	}

	@Override
	public void setSmoothing(boolean smoothing) {
		this.smoothing = smoothing;
	}

	@Override
	public Preset findPreset() {
		return this;
	}
}
