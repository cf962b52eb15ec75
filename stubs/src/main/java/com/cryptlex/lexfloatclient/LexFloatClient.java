// Stand-in for the unserved com.cryptlex.lexfloatclient library (no registry serves it): it always refuses,
// no floating licence is ever leased from a server.
package com.cryptlex.lexfloatclient;

import java.io.UnsupportedEncodingException;

/** Never holds a floating licence: requests and drops throw, licence getters answer empty or 0, lookups throw. */
public final class LexFloatClient {
	private static final int FAILED = 1;

	private LexFloatClient() {
	}

	private static LexFloatClientException refused() {
		return new LexFloatClientException(FAILED);
	}

	public static void SetHostProductId(String productId) throws LexFloatClientException {
	}

	public static void SetHostUrl(String hostUrl) throws LexFloatClientException {
	}

	public static void AddLicenseCallbackListener(LicenseCallbackEvent listener) throws LexFloatClientException {
	}

	public static void RequestFloatingLicense() throws LexFloatClientException {
		throw refused();
	}

	public static void DropFloatingLicense() throws LexFloatClientException {
		throw refused();
	}

	public static boolean HasFloatingLicense() throws LexFloatClientException {
		return false;
	}

	/**
	 * This stub answers 0 without error. The library throws LexFloatClientException when no
	 * floating licence is held.
	 */
	public static int GetHostLicenseExpiryDate() throws LexFloatClientException {
		return 0;
	}

	public static String GetHostProductVersionDisplayName() throws LexFloatClientException, UnsupportedEncodingException {
		return "";
	}

	public static HostProductVersionFeatureFlag GetHostProductVersionFeatureFlag(String name)
			throws LexFloatClientException, UnsupportedEncodingException {
		throw refused();
	}

	public static String GetHostLicenseMetadata(String key) throws LexFloatClientException, UnsupportedEncodingException {
		throw refused();
	}

	public static HostLicenseMeterAttribute GetHostLicenseMeterAttribute(String name)
			throws LexFloatClientException, UnsupportedEncodingException {
		throw refused();
	}

	public static int GetFloatingClientMeterAttributeUses(String name) throws LexFloatClientException, UnsupportedEncodingException {
		throw refused();
	}

	public static void IncrementFloatingClientMeterAttributeUses(String name, int increment)
			throws LexFloatClientException, UnsupportedEncodingException {
		throw refused();
	}

	public static void DecrementFloatingClientMeterAttributeUses(String name, int decrement)
			throws LexFloatClientException, UnsupportedEncodingException {
		throw refused();
	}
}
