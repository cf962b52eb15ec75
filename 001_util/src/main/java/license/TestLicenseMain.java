/*
 * Console check of the License4J validator. It validates an embedded licence text against an
 * embedded public key for a fixed product ID: first with no product version, then twice with
 * version "2", printing the validation status after each call. It then prints four custom signed
 * features read from the last result.
 */
package license;

import com.license4j.License;
import com.license4j.LicenseValidator;

public class TestLicenseMain {

	
	public static void main(String[] args) {
		
		String licenseString = "395210e6d2d8e8752a9b4b5289dde4753f7fdb97365fcd6ed920ef1d38c0c223dd7387e7f045e1df9cc5ba67a3ecd22711dc539bd7d3835a40799732d9cf3a743f4b7ff9795142cdc59af88ef7a9b1f0283a5efd547385e9950e9b02ef2b4da54d6af22bf4382ffca570e223aa13faa803164635667040dedf38f6dc79fc596f8bc0b26838fde851458337924a86972fd01e5257db5e738c2ed2082a530a50a6036a197317ee294b0124616e2c99a69cbcac913a3ceb4330be2937f455fc4335cf5b6a5075ac2c5dd90daf033bc67f5f2a8e42e6578c66ab8e682094d17613331297d24f2b556df1a78c9e0f828cf235d1918004db9a515b55062cf23cfa16b59f8b430cab7a5e7cd96bad305b1b7346420b147d9bba4e9f5b44e8d7222a00ded34ccd3c5840a622e01255db572e8449f96bf648b52e59d86ca798c6ba8f60985390cb0075961d9cbeedec632b717ae62aa1a2fee650d2145b37166730e0ac8e9958154b1d1631ae752b875a61b0b49d1418c959965e5f9624d14c515df5f7d853c5e12c08288fb02771697e2dddab88951254a0873436ce00b6617a828c34a98f12d1afa932f4ff153cc8664aedd0c3f6b0464e375314832c42bbb1b393deae7fe824aac198d3e0d623d2e3e91610da5ac4fb7217f1e8fef0fc09ba5bc818b0b78d42b4212bd2ff1ee2decf5b17b8607e93500a0a396777f7d55a61596714baff65f3a5365667a01d08aef2cb4b272d64cfce2f6872d68d";
		String publickey = "30819f300d06092a864886f70d010101050003818d003081893032301006072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e000476c293fdc1cba253c9ac3a75d7523a39c4ccf6646e3d00d58b75bb04G02818100836bb5049aa90b0c316a7fa61f2c05ee52324c67b597c566880cdb82bfb31721ed53ddf18d96ab1bfed2d578a2eb685287f9692221cb06f2a41ea110591982b45020289ca29bbdd168bd10b4c7c77f5ddd2a0c7b8d988ae40271de66c6d00d7a03RSA4102413SHA512withRSA18195474ba3cd4e5a7d1f6ed4140502cd2b5e6a31569f5c0c17427c0d52d69f30203010001";
		String productID = "123";
		
		// The first call passes null for both the product edition and the product version.
		String productEdition = null;
		String productVersion = null;

		License license1 = LicenseValidator.validate(licenseString, publickey, productID, productEdition, productVersion,
				null, null);
		System.out.println("Validation Status: " + String.valueOf(license1.getValidationStatus()));
		
		// The second and third calls use this version and otherwise pass identical arguments.
		productVersion = "2";
		license1 = LicenseValidator.validate(licenseString, publickey, productID, productEdition, productVersion,
				null, null);
		System.out.println("Validation Status: " + String.valueOf(license1.getValidationStatus()));

		license1 = LicenseValidator.validate(licenseString, publickey, productID, productEdition, productVersion, null,
				null);
		System.out.println("Validation Status: " + String.valueOf(license1.getValidationStatus()));

		// Each feature is looked up by name in the licence text. If a lookup returns null, string
		// concatenation prints it as "null".
		String myCustomFeature1 = license1.getLicenseText().getCustomSignedFeature("someCustomFeature1");
		String myCustomFeature2 = license1.getLicenseText().getCustomSignedFeature("someCustomFeature2");
		String myCustomFeature3 = license1.getLicenseText().getCustomSignedFeature("someCustomFeature3");
		String myCustomFeature4 = license1.getLicenseText().getCustomSignedFeature("someCustomFeature4");

		System.out.println("someCustomFeature1=" + myCustomFeature1);
		System.out.println("someCustomFeature2=" + myCustomFeature2);
		System.out.println("someCustomFeature3=" + myCustomFeature3);
		System.out.println("someCustomFeature4=" + myCustomFeature4);
	
	}

}
