package app.calib;

/**
 * Fixed switches read by the calibration tools. isEnabled() is false: an image pair that cannot be
 * read or matched is skipped, and features saved on disk are reused, not detected again.
 * isActive() is true: the first inpainted tile of a row, and the first row, start the result
 * instead of being joined to it. useAlternatePath() is true: the OCR run uses the first of its two
 * tool layouts.
 */
final class FeatureOps {

	private FeatureOps() {
	}

	static boolean isEnabled() {
		return false;
	}

	static boolean isActive() {
		return true;
	}

	static boolean useAlternatePath() {
		return true;
	}
}
