// Stand-in for the unserved com.cryptlex.lexactivator library (no registry serves it): it always refuses,
// no key is accepted and no licence is ever activated, genuine or deactivated.
package com.cryptlex.lexactivator;

/** Told the licence status after a server sync; this stand-in syncs with no server, so never calls it. */
public interface LicenseCallbackEvent {
	void LicenseCallback(int status);
}
