// Stand-in for the unserved com.license4j library (no registry serves it): it always refuses,
// no licence ever validates, activates, deactivates or is modified.
package com.license4j;

import java.util.Date;

/** The signed data of a licence; this stand-in never has one (License.getLicenseText() is null). */
public interface LicenseText {
	long getLicenseID();

	Date getLicenseExpireDate();

	Long getLicenseGenerationDateTime();

	Date getActivationCompletedDateTime();

	String getUserFullName();

	String getUserEMail();

	String getUserCompany();

	String getCustomSignedFeature(String name);

	String getCustomUnsignedFeature(String name);
}
