package license;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import system.MySurveyConfiguration;

/** The program's licence check refuses when no licence can be validated or activated. */
class LicenseManagerTest {

	@Test
	void noLicenceIsAllowedWithoutValidationAndActivation() {
		MySurveyConfiguration conf = MySurveyConfiguration.getcurrent();

		// a CryptLex key that the licensing back end does not activate
		LicenseManager cryptlex = new LicenseManager(conf, ProductLicense.Product.MYSURVEYAPPLICATION, "ABCD-1234", false);
		assertFalse(cryptlex.isLicenseActivated());
		assertFalse(cryptlex.isLicenseValidated());
		assertFalse(cryptlex.hasLicense());
		assertFalse(cryptlex.isLicenseAllowed());

		// no licence loaded at all
		LicenseManager none = new LicenseManager(conf, ProductLicense.Product.MYSURVEYAPPLICATION, false);
		assertFalse(none.hasLicense());
		assertFalse(none.isLicenseAllowed());
	}
}
