/*
 * Validates one license string with license4j against an embedded public key and product ID,
 * printing the validation status after each attempt. The first attempt passes no product version,
 * and the next two pass version "1". Four custom signed features are then read from the license
 * returned by the last attempt and printed.
 */
package scratchpad;

import com.license4j.License;
import com.license4j.LicenseValidator;

public class TestLicenseMain
{

	public static void main (String[] args)
	{
		String licenseString = "LICENSE_STRING_PLACEHOLDER";
		String publickey = "30819f300d06092a864886f70d010101050003818d003081893032301006072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e000476c293fdc1cba253c9ac3a75d7523a39c4ccf6646e3d00d58b75bb04G02818100836bb5049aa90b0c316a7fa61f2c05ee52324c67b597c566880cdb82bfb31721ed53ddf18d96ab1bfed2d578a2eb685287f9692221cb06f2a41ea110591982b45020289ca29bbdd168bd10b4c7c77f5ddd2a0c7b8d988ae40271de66c6d00d7a03RSA4102413SHA512withRSA18195474ba3cd4e5a7d1f6ed4140502cd2b5e6a31569f5c0c17427c0d52d69f30203010001";

		// Replace this with your real productID.
		String productID = "123";

		// Null edition and version are passed through to validate, as are its two trailing
		// arguments.
		String productEdition = null;
		String productVersion = null;

		License license = LicenseValidator.validate(licenseString, publickey, productID, productEdition, productVersion, null, null);

		System.out.println("Validation Status: " + String.valueOf(license.getValidationStatus()));

		// From here on version "1" is supplied, so the status printed below can differ from the
		// first one.
		productVersion = "1";

		license = LicenseValidator.validate(licenseString, publickey, productID, productEdition, productVersion, null, null);

		System.out.println("Validation Status: " + String.valueOf(license.getValidationStatus()));

		license = LicenseValidator.validate(licenseString, publickey, productID, productEdition, productVersion, null, null);

		System.out.println("Validation Status: " + String.valueOf(license.getValidationStatus()));

		// Reads the features from the license text of the most recent validation result.
		String myCustomFeature1 = license.getLicenseText().getCustomSignedFeature("someCustomFeature1");
		String myCustomFeature2 = license.getLicenseText().getCustomSignedFeature("someCustomFeature2");

		String myCustomFeature3 = license.getLicenseText().getCustomSignedFeature("someCustomFeature3");
		String myCustomFeature4 = license.getLicenseText().getCustomSignedFeature("someCustomFeature4");

		System.out.println("someCustomFeature1=" + myCustomFeature1);
		System.out.println("someCustomFeature2=" + myCustomFeature2);
		System.out.println("someCustomFeature3=" + myCustomFeature3);
		System.out.println("someCustomFeature4=" + myCustomFeature4);
	}
}
