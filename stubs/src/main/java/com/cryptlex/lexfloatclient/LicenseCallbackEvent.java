// Stand-in for the unserved com.cryptlex.lexfloatclient library (no registry serves it): it always refuses,
// no floating licence is ever leased from a server.
package com.cryptlex.lexfloatclient;

/** Told the status of a lease renewal; this stand-in holds no lease, so never calls it. */
public interface LicenseCallbackEvent {
	void LicenseCallback(int status);
}
