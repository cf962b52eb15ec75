// Stand-in for the unserved com.license4j library (no registry serves it): it always refuses,
// no licence ever validates, activates, deactivates or is modified.
package com.license4j;

public enum ValidationStatus {
	LICENSE_VALID,
	LICENSE_EXPIRED,
	LICENSE_MAINTENANCE_EXPIRED,
	/** The status of every licence this stand-in validates. */
	LICENSE_INVALID
}
