/*
 * Mutable render preset holding a sample count, quality and smoothing, starting from the MEDIUM
 * level's values. findPreset returns the standard level whose three values all match, or else
 * these settings as a custom preset.
 */
package unnamed;

/** The primary render settings chosen by the user, matched against the standard presets. */
public class RenderSettings implements Preset {

	private String name;
	/**
	 * Because these defaults copy MEDIUM, a fresh instance resolves to MEDIUM.
	 */
	private int samples = PrimaryLevel.MEDIUM.getSamples();
	private int quality = PrimaryLevel.MEDIUM.getQuality();
	private boolean smoothing = PrimaryLevel.MEDIUM.isSmoothing();

	public RenderSettings() {
	}

	/** Settings of the given sample count (size), quality (offset in percent) and smoothing. */
	public RenderSettings(int samples, int quality, boolean smoothing) {
		this.samples = samples;
		this.quality = quality;
		this.smoothing = smoothing;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int getSamples() {
		return samples;
	}

	@Override
	public void setSamples(int samples) {
		this.samples = samples;
	}

	@Override
	public int getQuality() {
		return quality;
	}

	@Override
	public void setQuality(int quality) {
		this.quality = quality;
	}

	@Override
	public boolean isSmoothing() {
		return smoothing;
	}

	@Override
	public void setSmoothing(boolean smoothing) {
		this.smoothing = smoothing;
	}

	@Override
	public Preset findPreset() {
		// Levels are checked in declaration order and the first match wins. The name is not
		// compared, so a renamed copy of a level still resolves to that level.
		for (PrimaryLevel level : PrimaryLevel.values()) {
			if (level.getSamples() == samples && level.getQuality() == quality && level.isSmoothing() == smoothing) {
				return level;
			}
		}
		return this;
	}
}
