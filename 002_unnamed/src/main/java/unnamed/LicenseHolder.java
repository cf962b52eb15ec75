package unnamed;

import com.license4j.License;

/** The licence the running application was activated with; null while none is. */
public final class LicenseHolder {
	private static volatile License current;

	private LicenseHolder() {
	}

	public static License currentLicense() {
		return current;
	}

}
