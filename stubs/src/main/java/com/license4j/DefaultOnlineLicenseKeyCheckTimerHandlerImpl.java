// Stand-in for the unserved com.license4j library (no registry serves it): it always refuses,
// no licence ever validates, activates, deactivates or is modified.
package com.license4j;

/** A handler passed to LicenseValidator.validate; never called, as this stand-in contacts no server. */
public class DefaultOnlineLicenseKeyCheckTimerHandlerImpl {
	public DefaultOnlineLicenseKeyCheckTimerHandlerImpl(String message, boolean exit) {
	}
}
