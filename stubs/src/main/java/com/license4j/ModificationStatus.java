// Stand-in for the unserved com.license4j library (no registry serves it): it always refuses,
// no licence ever validates, activates, deactivates or is modified.
package com.license4j;

public enum ModificationStatus {
	MODIFICATION_COMPLETED,
	MODIFICATION_COMPLETED_PREVIOUSLY,
	/** The status of every licence this stand-in returns. */
	MODIFICATION_FAILED
}
