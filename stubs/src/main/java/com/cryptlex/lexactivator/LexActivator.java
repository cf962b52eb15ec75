// Stand-in for the unserved com.cryptlex.lexactivator library (no registry serves it): it always refuses,
// no key is accepted and no licence is ever activated, genuine or deactivated.
package com.cryptlex.lexactivator;

import java.io.UnsupportedEncodingException;

/**
 * Status calls answer FAILED (the callers' "Operation failed" / "not activated"), licence getters answer
 * empty or 0, and calls that need a key or an activated licence throw.
 */
public final class LexActivator {
	private static final int FAILED = 1;

	private LexActivator() {
	}

	private static LexActivatorException refused() {
		return new LexActivatorException(FAILED);
	}

	public static void SetProductData(String productData) throws LexActivatorException {
	}

	public static void SetProductId(String productId, int flags) throws LexActivatorException {
	}

	public static void SetLicenseCallbackListener(LicenseCallbackEvent listener) throws LexActivatorException {
	}

	public static void Reset() throws LexActivatorException {
	}

	/** No key is accepted. */
	public static void SetLicenseKey(String licenseKey) throws LexActivatorException {
		throw refused();
	}

	public static String GetLicenseKey() throws LexActivatorException, UnsupportedEncodingException {
		return "";
	}

	/**
	 * This stub returns the failure code 1. The library instead returns a status for success or a
	 * known licence state, and throws LexActivatorException for other failures.
	 */
	public static int ActivateLicense() throws LexActivatorException {
		return FAILED;
	}

	public static int ActivateLicenseOffline(String filePath) throws LexActivatorException {
		return FAILED;
	}

	public static int DeactivateLicense() throws LexActivatorException {
		return FAILED;
	}

	public static int IsLicenseGenuine() throws LexActivatorException {
		return FAILED;
	}

	public static void GenerateOfflineActivationRequest(String filePath) throws LexActivatorException {
		throw refused();
	}

	public static void GenerateOfflineDeactivationRequest(String filePath) throws LexActivatorException {
		throw refused();
	}

	/**
	 * These getters answer 0 or an empty string here without error. The library throws
	 * LexActivatorException when there is no activated licence to read from.
	 */
	public static int GetServerSyncGracePeriodExpiryDate() throws LexActivatorException {
		return 0;
	}

	public static int GetLicenseExpiryDate() throws LexActivatorException {
		return 0;
	}

	public static long GetLicenseAllowedActivations() throws LexActivatorException {
		return 0;
	}

	public static int GetLicenseTotalActivations() throws LexActivatorException {
		return 0;
	}

	public static String GetLicenseType() throws LexActivatorException, UnsupportedEncodingException {
		return "";
	}

	public static String GetProductVersionDisplayName() throws LexActivatorException, UnsupportedEncodingException {
		return "";
	}

	public static String GetLicenseUserName() throws LexActivatorException, UnsupportedEncodingException {
		return "";
	}

	public static String GetLicenseUserEmail() throws LexActivatorException, UnsupportedEncodingException {
		return "";
	}

	public static String GetLicenseUserCompany() throws LexActivatorException, UnsupportedEncodingException {
		return "";
	}

	public static ProductVersionFeatureFlag GetProductVersionFeatureFlag(String name)
			throws LexActivatorException, UnsupportedEncodingException {
		throw refused();
	}

	public static String GetLicenseMetadata(String key) throws LexActivatorException, UnsupportedEncodingException {
		throw refused();
	}

	public static String GetLicenseUserMetadata(String key) throws LexActivatorException, UnsupportedEncodingException {
		throw refused();
	}

	public static String GetProductMetadata(String key) throws LexActivatorException, UnsupportedEncodingException {
		throw refused();
	}

	public static String GetActivationMetadata(String key) throws LexActivatorException, UnsupportedEncodingException {
		throw refused();
	}

	public static LicenseMeterAttribute GetLicenseMeterAttribute(String name)
			throws LexActivatorException, UnsupportedEncodingException {
		throw refused();
	}

	public static int GetActivationMeterAttributeUses(String name) throws LexActivatorException, UnsupportedEncodingException {
		throw refused();
	}

	public static void IncrementActivationMeterAttributeUses(String name, int increment)
			throws LexActivatorException, UnsupportedEncodingException {
		throw refused();
	}

	public static void DecrementActivationMeterAttributeUses(String name, int decrement)
			throws LexActivatorException, UnsupportedEncodingException {
		throw refused();
	}
}
