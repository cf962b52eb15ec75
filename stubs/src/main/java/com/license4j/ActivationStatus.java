// Stand-in for the unserved com.license4j library (no registry serves it): it always refuses,
// no licence ever validates, activates, deactivates or is modified.
package com.license4j;

public enum ActivationStatus {
	ACTIVATION_COMPLETED,
	ACTIVATION_NOT_REQUIRED,
	ACTIVATION_NOT_FOUND_ON_SERVER,
	ACTIVATION_SERVER_CONNECTION_ERROR,
	DEACTIVATION_COMPLETED,
	/** The status of every licence this stand-in validates or activates. */
	ACTIVATION_FAILED,
	/** The status of every licence this stand-in deactivates. */
	DEACTIVATION_FAILED
}
