package preferences;

/**
 * What the cloud and the CAD display performance parameters share: a caption key, and the
 * reduction to an equal preset (one type can hold both kinds, as CloudVisParams does).
 */
public interface I3DPerfParams {

	/** @return the translation key of the caption */
	String getText();

	void setText(String text);

	/** @return a preset holding the same values, else these parameters */
	default Object reduceToPreset() {
		return this;
	}
}
