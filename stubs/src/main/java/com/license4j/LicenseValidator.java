// Stand-in for the unserved com.license4j library (no registry serves it): it always refuses,
// no licence ever validates, activates, deactivates or is modified.
package com.license4j;

import java.net.InetAddress;
import java.util.Date;

/** Every call returns a refused License, whatever its arguments. */
public final class LicenseValidator {
	private LicenseValidator() {
	}

	/** Licence text. */
	public static License validate(String license, String publicKey, String productId, String edition, String version,
			Date currentDate, Date releaseDate) {
		return new License(ActivationStatus.ACTIVATION_FAILED);
	}

	/** Licence key. */
	public static License validate(String licenseKey, String publicKey, String hiddenString, String name, String company,
			int hardwareIdMethod) {
		return new License(ActivationStatus.ACTIVATION_FAILED);
	}

	/** Online licence key. */
	public static License validate(String licenseKey, String publicKey, String productId, String edition, String version,
			Date currentDate, Date releaseDate, String validationServer, DefaultOnlineLicenseKeyCheckTimerHandlerImpl timerHandler) {
		return new License(ActivationStatus.ACTIVATION_FAILED);
	}

	/** Licence key with a periodic online check. */
	public static License validate(String licenseKey, String publicKey, String hiddenString, String name, String company,
			Date currentDate, Date releaseDate, int onlineCheckPeriod, DefaultOnlineLicenseKeyCheckTimerHandlerImpl timerHandler) {
		return new License(ActivationStatus.ACTIVATION_FAILED);
	}

	/** Floating licence from a licence server (callers pass null for extra). */
	public static License validate(String publicKey, String productId, String edition, String version, Date currentDate,
			Date releaseDate, InetAddress host, int port, Object extra, DefaultFloatingLicenseInvalidHandlerImpl invalidHandler,
			DefaultFloatingLicenseServerConnectionErrorHandlerImpl connectionErrorHandler) {
		return new License(ActivationStatus.ACTIVATION_FAILED);
	}

	public static License autoActivate(License license) {
		return new License(ActivationStatus.ACTIVATION_FAILED);
	}

	public static License autoActivate(License license, String activationServer) {
		return new License(ActivationStatus.ACTIVATION_FAILED);
	}

	public static License autoDeactivate(License license) {
		return new License(ActivationStatus.DEACTIVATION_FAILED);
	}

	public static License autoDeactivate(License license, String deactivationServer) {
		return new License(ActivationStatus.DEACTIVATION_FAILED);
	}

	public static License modifyLicense(License license, String modificationServer, String modificationKey) {
		return new License(ActivationStatus.ACTIVATION_FAILED);
	}
}
