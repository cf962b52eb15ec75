package license;

import util.RvTranslation;

/** The values shown for a licence metric. */
public enum MetricFieldType {
	MAX_ALLOWED, NB_USES, REMANING_USES, TOTAL_USES;

	/** @return the label of the field */
	public static String getDefaultName(MetricFieldType type) {
		return RvTranslation.getString("LicenseMetricsDialog." + type.name());
	}
}
