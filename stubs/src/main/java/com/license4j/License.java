// Stand-in for the unserved com.license4j library (no registry serves it): it always refuses,
// no licence ever validates, activates, deactivates or is modified.
package com.license4j;

import java.util.Date;

/** A refused licence: not valid, not activated, with no licence text, key or string. */
public class License {
	private final ActivationStatus activationStatus;

	License(ActivationStatus activationStatus) {
		this.activationStatus = activationStatus;
	}

	public ValidationStatus getValidationStatus() {
		return ValidationStatus.LICENSE_INVALID;
	}

	public ActivationStatus getActivationStatus() {
		return activationStatus;
	}

	public ModificationStatus getModificationStatus() {
		return ModificationStatus.MODIFICATION_FAILED;
	}

	public boolean isActivationRequired() {
		return true;
	}

	public boolean isActivationCompleted() {
		return false;
	}

	public int getLicenseActivationDaysRemaining(Date currentDate) {
		return 0;
	}

	public LicenseText getLicenseText() {
		return null;
	}

	public LicenseKey getLicenseKey() {
		return null;
	}

	public String getLicenseString() {
		return null;
	}

	public String getManualActivationRequestString() {
		return "";
	}

	public String getManualDeactivationRequestString() {
		return "";
	}
}
