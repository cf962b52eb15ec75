// Stand-in for the unserved com.license4j library (no registry serves it): it always refuses,
// no licence ever validates, activates, deactivates or is modified.
package com.license4j;

/** A licence key; this stand-in never has one (License.getLicenseKey() is null). */
public interface LicenseKey {
	String getTheKey();
}
