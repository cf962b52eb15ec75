package unnamed;

/**
 * A preset of the primary render settings: its name, sample count (the size), quality (the offset)
 * and smoothing (the enabled flag).
 */
public interface Preset {

	String getName();

	void setName(String name);

	int getSamples();

	void setSamples(int samples);

	int getQuality();

	void setQuality(int quality);

	boolean isSmoothing();

	void setSmoothing(boolean smoothing);

	/** The standard preset with the same values, or this one when none has them. */
	Preset findPreset();

	default int getSize() {
		return getSamples();
	}

	default void setSize(int size) {
		setSamples(size);
	}

	default int getOffset() {
		return getQuality();
	}

	default void setOffset(int offset) {
		setQuality(offset);
	}

	default boolean isEnabledFlag() {
		return isSmoothing();
	}

	default void setEnabledFlag(boolean enabled) {
		setSmoothing(enabled);
	}

	default Preset resolve() {
		return findPreset();
	}
}
