// Stand-in for the unserved com.license4j library (no registry serves it): it always refuses,
// no licence ever validates, activates, deactivates or is modified.
package com.license4j;

public final class HardwareID {
	private HardwareID() {
	}

	/** No hardware ID is computed: always empty. */
	public static String getHardwareIDFromHostName() {
		return "";
	}
}
