package unnamed;

import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.WeakHashMap;

import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

/**
 * The settings under which a License4j licence of a product is read and validated: the licence text
 * and its type, the validation data, the floating server and the activation servers. No key is
 * held here: what the product does not give stays empty, and validation then refuses.
 */
public class LicenseReader {

	/** Licence types: 1 licence text, 2 floating server, 3 licence key, 4 licence key checked online. */
	public static final int DEFAULT_SOURCE = 0;

	/** The date licences are validated at: the start of this run. */
	public static final Date validationDate = new Date();
	/** The hardware id method licence keys are validated with (License4j's first method). */
	public static final int keyValidationDate = 0;

	private static final Set<License> validated = Collections.newSetFromMap(new WeakHashMap<>());

	/** What License4j checks a licence against. */
	public static class ValidationData {
		public String publicKey;
		public String internalString;
		public String nameForValidation;
		public String companyForValidation;
		public Date releaseDate;
		public String productId;
		public String productEdition;
		public String productVersion;
	}

	public final ValidationData validationData = new ValidationData();
	public final ProductType product;
	public final int source;
	public String licenseString;
	public int licenseType;
	public String overrideLicense;
	public String floatingServerHost;
	public int floatingServerPort;
	public int onlineCheckPeriod;
	public String activationParameter;
	public String deactivationParameter;
	public String modificationParameter;

	public LicenseReader(String licenseString, ProductType product) {
		this(licenseString, 1, DEFAULT_SOURCE, product);
	}

	public LicenseReader(String licenseString, int licenseType, int source, ProductType product) {
		this.licenseString = licenseString;
		this.licenseType = licenseType;
		this.source = source;
		this.product = product;
		this.validationData.productId = product == null ? null : product.name();
	}

	public void setLicenseString(String licenseString) {
		this.licenseString = licenseString;
	}

	public void setLicenseType(int licenseType) {
		this.licenseType = licenseType;
	}

	/** Validates the licence text or key of this reader. */
	public License read() {
		ValidationData v = this.validationData;
		return LicenseValidator.validate(this.licenseString, v.publicKey, v.productId, v.productEdition, v.productVersion,
				validationDate, v.releaseDate);
	}

	/** Reads the licence and, when asked, checks it online. */
	public License load(boolean checkOnline) {
		License license = read();
		checkLicense(license, checkOnline);
		return license;
	}

	public License getLicense(boolean forActivation) {
		return read();
	}

	/** True when the licence validates; an invalid licence is logged, and checked again online when asked. */
	public static boolean checkLicense(License license, boolean checkOnline) {
		boolean valid = license != null && license.getValidationStatus() == ValidationStatus.LICENSE_VALID;
		if (!valid) {
			Log.logger.warn("Licence not valid: " + (license == null ? null : license.getValidationStatus()));
		} else if (checkOnline) {
			valid = isValidated(license);
		}
		return valid;
	}

	public static boolean applyCheckOnline(License license, boolean checkOnline) {
		return checkLicense(license, checkOnline);
	}

	/** Marks the licence as checked (or not) against its server in this run. */
	public static void setValidated(License license, boolean isValidated) {
		if (license == null) {
			return;
		}
		if (isValidated) {
			validated.add(license);
		} else {
			validated.remove(license);
		}
	}

	public static boolean isValidated(License license) {
		return validated.contains(license);
	}

	/** The edition named in the header of the licence, null without a licence text. */
	public static Edition detectEdition(License license) {
		if (license == null || license.getLicenseText() == null) {
			return null;
		}
		return Edition.parseEdition(license.getLicenseString());
	}

	public static Edition editionOf(License license) {
		return detectEdition(license);
	}

	/** A signed field of the licence text, null without one. */
	public static String getField(License license, String name) {
		LicenseText text = license == null ? null : license.getLicenseText();
		return text == null ? null : text.getCustomSignedFeature(name);
	}

	public static String readField(License license, String name) {
		return getField(license, name);
	}
}
