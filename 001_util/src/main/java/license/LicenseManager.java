/*
 * Wraps two license back ends behind one API: a License4J license kept in a LicenceInformation,
 * and a CryptLex license held as the HOSTED or ON_PREMISE constant of CryptLexLicense. The field
 * currentFormat picks which back end each query uses. Most getters switch on it and fall back to
 * "", false, null, -1 or LicenceVersion.UNDEFINED when the matching back end object is absent.
 * Every constructor chains to the three-argument boolean one, which stores the configuration,
 * builds the LicenceInformation and can detect the format from disk; the CryptLex constructors
 * then force the format, initialize the license object and activate it. Callers then load or
 * submit a key, query status, and activate, deactivate or release tokens.
 */
package license;

import com.license4j.ActivationStatus;
import com.license4j.License;
import com.license4j.LicenseKey;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import license.format.IMySurveyLicense;
import license.format.LicenseFormat;
import license.format.cryptlex.CryptLexLicense;
import license.format.cryptlex.CryptLexLicenseMetric;
import license.format.cryptlex.MetadataOrigin;
import license.format.cryptlex.ProductData;

import preferences.Translation;

import rv3D.NotNull;

import system.MySurveyConfiguration;

import util.RvUtilFile;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;

public class LicenseManager {
	
	/**
	 * Supplies the license folder, file prefix, host DNS domain and dialog context used by the
	 * methods below.
	 */
	private MySurveyConfiguration mySurveyConfig;
	/**
	 * Created in the base constructor, which every other constructor calls, so it is set on every
	 * instance; it holds the License4J license object and the current product.
	 */
	private LicenceInformation licenceInfo;
	/**
	 * Stays null until a CryptLex path assigns it; it then refers to a static CryptLexLicense
	 * constant, so any initialize call on it also changes that constant for every other holder.
	 */
	private CryptLexLicense m_cryptLexLicense;
	
	/**
	 * Decides which back end every dispatching method consults; it is UNDEFINED only until
	 * detection, a CryptLex constructor or a key submission sets it.
	 */
	private LicenseFormat currentFormat = LicenseFormat.UNDEFINED;

	/**
	 * Constructor for License 4J
	 * @param mySurveyConf the configuration;
	 * @param product the current product ;
	 */
	public LicenseManager(MySurveyConfiguration mySurveyConf, ProductLicense.Product product){
		// Passes true so the license format is detected from files on disk during construction.
		this(mySurveyConf, product, true);
	}
	
	/**
	 * Constructor for CryptLex License format
	 * @param mySurveyConf the configuration;
	 * @param product the current product;
	 * @param cryptLexLicenseKey the license key
	 */
	public LicenseManager(MySurveyConfiguration mySurveyConf, ProductLicense.Product product, String cryptLexLicenseKey) {
		this(mySurveyConf, product, cryptLexLicenseKey, false);
	}

	/**
	 * Constructor for CryptLex License format
	 * @param mySurveyConf the configuration;
	 * @param product the current product;
	 * @param cryptLexLicenseKey the license key
	 */
	public LicenseManager(MySurveyConfiguration mySurveyConf, ProductLicense.Product product, String cryptLexLicenseKey, boolean displayErrorMsg) {
		// Passes false because the format is forced to CRYPTLEX on the next line, which would
		// overwrite any detected format.
		this(mySurveyConf, product, false);
		this.currentFormat = LicenseFormat.CRYPTLEX;
		this.m_cryptLexLicense = CryptLexLicense.HOSTED;
		ProductData productData = ProductData.getProductData(product);
		// Format and license object are set before activateLicense runs, because that method
		// dispatches on currentFormat and does nothing while the CryptLex object is null.
		m_cryptLexLicense.initialize(cryptLexLicenseKey, productData, true);
		activateLicense(displayErrorMsg);
	}

	/**
	 * Constructor for the On Premise license
	 * @param mySurveyConfiguration the configuration
	 * @param licenseServerUrl url of the on premise server
	 */
	public LicenseManager(MySurveyConfiguration mySurveyConfiguration, String licenseServerUrl) {
		// The on-premise path always uses the MYSURVEYAPPLICATION product and skips disk
		// detection.
		this(mySurveyConfiguration, ProductLicense.Product.MYSURVEYAPPLICATION, false);
		this.currentFormat = LicenseFormat.CRYPTLEX;
		this.m_cryptLexLicense = CryptLexLicense.ON_PREMISE;
		// Uses the server-URL overload of initialize instead of the key and product-data overload.
		m_cryptLexLicense.initialize(licenseServerUrl, false);
		activateLicense(false);
	}
	/**
	 * @param mySurveyConfiguration
	 * @param product
	 * @param searchLicense
	 */
	public LicenseManager(MySurveyConfiguration mySurveyConfiguration, ProductLicense.Product product, boolean searchLicense) {
		this.mySurveyConfig = mySurveyConfiguration;
		licenceInfo = new LicenceInformation(product);
		// Without detection, currentFormat stays UNDEFINED until a later call sets it.
		if (searchLicense)
			searchExistingLicenseFormat(product);
	}

	/**
	 * For CRYPTLEX it creates the hosted license with an empty key if none exists, optionally
	 * shows the license dialog, runs the custom feature check only when activated and returns the
	 * activation state. Any other format, UNDEFINED included, is switched to LICENSE4J and
	 * delegated to check_Licence_ONLAUNCH.
	 */
	public boolean loadExistingLicense(boolean forceDisplay) {
		Rvlog.logger.info("Loading license format {}: ",currentFormat);
		if (currentFormat == LicenseFormat.CRYPTLEX) {
			if (this.m_cryptLexLicense == null) {
				this.m_cryptLexLicense = CryptLexLicense.HOSTED;
				ProductData product = ProductData.getProductData(getCurrentProduct());
				m_cryptLexLicense.initialize("", product, false);
			}
			if (forceDisplay) {
				// The dialog is opened before the activation test, so that test is made after the
				// dialog call returns.
				MySurveyLicenceUtility.displayLicenseDialog(null, mySurveyConfig) ;
			}

			if (this.m_cryptLexLicense.isLicenseActivated()) {
				checkCustomFeatures();
			}
			return m_cryptLexLicense.isLicenseActivated();
		} else {
			// UNDEFINED lands here too, so after this call the format is never left undefined.
			this.currentFormat = LicenseFormat.LICENSE4J;
			if (licenceInfo.check_Licence_ONLAUNCH(mySurveyConfig, forceDisplay)) {
				return true;
			} 
		}
		return false;
	}

	/**
	 * Chooses a format in this order: the header of the key file on disk; then a license file in
	 * the application path, giving LICENSE4J; then an existing CryptLex license for a compatible
	 * product, giving CRYPTLEX; otherwise LICENSE4J. An UNDEFINED result from the first step
	 * always falls through to one of the two known formats.
	 */
	private void searchExistingLicenseFormat(ProductLicense.Product product) {
		this.currentFormat = LicenseFormat.UNDEFINED;
		String licenseDependencyName = mySurveyConfig.getLicensePrefix();
		Rvlog.logger.debug("licenseDependencyName = " + licenseDependencyName);
		Path licensePath = mySurveyConfig.get_LICENSE_PATH();
		// For a prefix P the file is P_Key.MSlic inside the configured license folder;
		// getKeyFileOnDisk resolves the same name for non-License4J formats.
		File licenceKeyFileOnDisk = licensePath.resolve(licenseDependencyName + "_Key.MSlic").toFile();
		currentFormat = readExistingLicenseFormat(licenceKeyFileOnDisk);
		if (currentFormat == LicenseFormat.UNDEFINED) {
			if (licenceInfo.isLicenseFileInApplicationPath(mySurveyConfig)) {
				this.currentFormat = LicenseFormat.LICENSE4J;
			} else {
				// The && short-circuits, so the CryptLex probe, which initializes the shared
				// HOSTED object, runs only for products compatible with CryptLex.
				if (product.isCompatibleWithLicence(LicenseFormat.CRYPTLEX) && cryptLexLicenceAlreadyExist()) {
					this.currentFormat = LicenseFormat.CRYPTLEX;
				} else {
					this.currentFormat = LicenseFormat.LICENSE4J;
				}
			}
		}
	}
	

	private boolean cryptLexLicenceAlreadyExist() {
		// Initializes the shared HOSTED object with a null key as a side effect, so later uses of
		// HOSTED start from this state.
		CryptLexLicense license = CryptLexLicense.HOSTED;
		ProductData productData = ProductData.getProductData(getCurrentProduct());
		license.initialize(null, productData, false);
		return license.firstCheckExistingLicense();
	}

	/**
	 * return the existing license's format read on key file on disk if any
	 * @param licenceKeyFileOnDisk
	 * @return
	 */
	private LicenseFormat readExistingLicenseFormat(File licenceKeyFileOnDisk) {
		// Returns UNDEFINED when the file is missing or cannot be read; the IOException is logged,
		// not rethrown.
		String keyFileString;
		try {
			if (licenceKeyFileOnDisk.exists()) {
				keyFileString = RvUtilFile.readFileAsString(licenceKeyFileOnDisk.toPath());
				return LicenseFormat.dertermineFormatKey(getLicenceKeyFromHeader(keyFileString));
			}
		} catch (IOException e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return LicenseFormat.UNDEFINED;
	}

	/**
	 * A text starting with "**" is treated as having a header. The key starts four characters
	 * after the last "**", skipping the two stars and two separator characters. Example:
	 * "**HEADER**\r\nKEY" has its last "**" at index 8, so the key is substring(12), "KEY". If
	 * nothing follows that point, or the input is null, the result is "". Text without a header is
	 * returned whole.
	 */
	private String getLicenceKeyFromHeader(String keyFileString) {
		String licFileKey = "";
		if (keyFileString == null)
			return "";
		if (keyFileString.startsWith("**")) {
			int beginIndex = keyFileString.lastIndexOf("**");
			if (keyFileString.length() > (beginIndex + 4))
				licFileKey = keyFileString.substring(beginIndex + 4);
		} else {
			licFileKey = keyFileString;
		}
		return licFileKey;
	}

	/**
	 * For License4J, any stored license object counts, even an invalid one; for CryptLex, the
	 * object must be validated or activated.
	 */
	public boolean hasLicense() {
		switch (currentFormat) {
		case LICENSE4J:
			if (licenceInfo.getL4jLicense() != null)
				return true;
			break;
		case CRYPTLEX:
			if (this.m_cryptLexLicense != null) {
				if (m_cryptLexLicense.isLicenseValidated() || m_cryptLexLicense.isLicenseActivated())
					return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	public boolean isLicenseValidated() {
		switch (currentFormat) {
		case LICENSE4J:
			License l4jLicense = licenceInfo.getL4jLicense();
			if (l4jLicense == null)
				return false;
			// Only LICENSE_VALID counts; any other validation status falls through to false.
			if (l4jLicense.getValidationStatus() == ValidationStatus.LICENSE_VALID)
				return true;
			break;
		case CRYPTLEX:
			if (m_cryptLexLicense != null)
				return m_cryptLexLicense.isLicenseValidated();
			break;
		default:
			break;
		}
		return false;
	}

	public boolean isLicenseActivated() {
		switch (currentFormat) {
		case LICENSE4J:
			License l4jLicense = licenceInfo.getL4jLicense();
			if (l4jLicense == null)
				return false;
			ActivationStatus status = l4jLicense.getActivationStatus();
			// ACTIVATION_NOT_REQUIRED is treated as activated, so licenses that need no activation
			// pass this check.
			if (status == ActivationStatus.ACTIVATION_COMPLETED || status == ActivationStatus.ACTIVATION_NOT_REQUIRED)
				return true;
			break;
		case CRYPTLEX:
			if (m_cryptLexLicense != null)
				return m_cryptLexLicense.isLicenseActivated();
			break;
		default:
			break;
		}
		return false;
	}

	public ProductLicense.Product getCurrentProduct() {
		return licenceInfo.getCurrentProduct();
	}

	public LicenceInformation getLicenceInfos() {
		return licenceInfo;
	}

	/**
	 * For License4J this is the version chosen in LicenceInformation, unlike
	 * currentLicenceVersion, which asks for the licensed version.
	 */
	public LicenceVersion getLicenseVersion() {
		switch (currentFormat) {
		case LICENSE4J:
			return licenceInfo.getVersionTypeSelected();
		case CRYPTLEX:
			if (this.m_cryptLexLicense != null)
				return this.m_cryptLexLicense.getLicenseVersion();
			break;
		default:
			break;
		}
		return LicenceVersion.UNDEFINED;
	}

	@NotNull
	public String getLicenseVersionName() {
		// Any non-License4J format, UNDEFINED included, uses the CryptLex object when it exists;
		// with no object the result is "", which keeps the NotNull contract on this branch.
		if (currentFormat == LicenseFormat.LICENSE4J)
			return getLicenseVersion().getName();
		else if (this.m_cryptLexLicense != null)
			return this.m_cryptLexLicense.getLicenseVersionName();
		return "";
	}

	public String getLicenseDescription() {
		if (currentFormat == LicenseFormat.LICENSE4J)
			return licenceInfo.getLicenseDescription();
		else if (this.m_cryptLexLicense != null)
			return this.m_cryptLexLicense.getLicenseDescription();
		return "";
	}

	public String getLicenceFileName() {
		if (currentFormat == LicenseFormat.LICENSE4J)
			return licenceInfo.getLicenceFileName();
		return "";
	}

	public boolean licenseNeedUpdate() {
		if (this.licenceInfo != null)
			return licenceInfo.licenseNeedsUpdate();
		return false;
	}

	/**
	 * Returns the enum name of the License4J validation status, or the CryptLex status text; ""
	 * when no license or status exists.
	 */
	public String getLicenseValidationStatus() {
		switch (currentFormat) {
		case LICENSE4J:
			License l4jLicense = licenceInfo.getL4jLicense();
			if (l4jLicense == null)
				return "";
			ValidationStatus validationStatus = l4jLicense.getValidationStatus();
			if (validationStatus == null)
				return  "";
			return validationStatus.toString();
		case CRYPTLEX:
			if (this.m_cryptLexLicense != null)
				return this.m_cryptLexLicense.getLicenseValidationStatus();
			break;
		default:
			break;
		}
		return "";
	}
	
	public String getLicenseActivationStatus() {
		switch (currentFormat) {
		case LICENSE4J:
			License l4jLicense = licenceInfo.getL4jLicense();
			if (l4jLicense == null)
				return "";
			ActivationStatus activationStatus = l4jLicense.getActivationStatus();
			if (activationStatus == null)
				return  "";
			return activationStatus.toString();
		case CRYPTLEX:
			if (this.m_cryptLexLicense != null)
				return this.m_cryptLexLicense.getLicenseActivationStatus();
			break;
		default:
			break;
		}
		return "";
	}


	/**
	 * A null result means no expiry date is known; licenseExpired reads that as never expiring.
	 */
	public Date getExpireDate() {
		switch (currentFormat) {
		case LICENSE4J:
			LicenseText licenseText = getLicenseTexFromtL4j();
			if (licenseText == null)
				return null;
			return licenseText.getLicenseExpireDate();
		case CRYPTLEX:
			if (this.m_cryptLexLicense != null)
				return this.m_cryptLexLicense.getExpireDate();
			break;
		default:
			break;
		}
		return null;
	}

	private LicenseText getLicenseTexFromtL4j() {
		if (licenceInfo.getL4jLicense() == null)
			return null;
		return licenceInfo.getL4jLicense().getLicenseText();
	}

	public String getFormattedExpireDate() {
		Date date = getExpireDate();
		if (date == null)
			return "";
		// The pattern gives the full weekday name, a two-digit day, the full month name and a
		// four-digit year, then 24-hour time after "à". Day and month names follow the JVM default
		// locale.
		return new SimpleDateFormat("EEEE dd MMMM yyyy \u00e0 HH:mm").format(date);
	}

	public boolean licenseExpired() {
		Date date = getExpireDate();
		if (date == null)
			return false;// if no policy definied => form never expire
		// Compares against the current time at the moment of the call.
		return date.before(new Date());
	}

	/**
	 * All four checks run without short-circuiting, so each failing one is logged even when an
	 * earlier one already failed; the result is true only when all pass.
	 */
	public boolean isLicenseAllowed() {
		boolean isvalid = isLicenseValidated();
		if (!isvalid) {
			Rvlog.logger.warn("License is not valid.");
		}
		boolean isactive = isLicenseActivated() || isLicenseActivationNotRequired();
		if (!isactive) {
			Rvlog.logger.warn("License is not activated.");
		}
		boolean isAlive = !licenseExpired();
		if (!isAlive) {
			Rvlog.logger.warn("License is expired.");
		}
		// Uses the static domain rule below with the host DNS domain from the configuration.
		boolean domainAllowed = domainIsAllowed(mySurveyConfig.get_HOSTCOMPUTER_DNSDOMAIN());
		if (!domainAllowed) {
			Rvlog.logger.warn("Domain is not allowed.");
		}
		if (isvalid && isactive && isAlive && domainAllowed)
			return true;
		return false;
	}

	public String getLicenseID() {
		switch (currentFormat) {
		case LICENSE4J:
			LicenseText licenceTxt = getLicenseTexFromtL4j();
			if (licenceTxt == null)
				return "";
			// The numeric License4J ID is returned as a decimal string.
			long licId = licenceTxt.getLicenseID();
			return Long.toString(licId);
		case CRYPTLEX:
			if (m_cryptLexLicense != null)
				return this.m_cryptLexLicense.getLicenseID();
			break;
		default:
			break;
		}
		return "";
	}

	public String getLicenseKeyString() {
		switch (currentFormat) {
		case LICENSE4J:
			// Takes the key string stored in LicenceInformation, whereas getLicenseKey reads it
			// from the License object's LicenseKey.
			return licenceInfo.getLicenceKeyString();
		case CRYPTLEX:
			if (m_cryptLexLicense != null) {
				return this.m_cryptLexLicense.getKey();
			}
			break;
		default:
			break;
		}
		return "";
	}

	public String getUserField(LicenceInformation.LicenseUserField field) {
		switch (currentFormat) {
		case LICENSE4J:
			return licenceInfo.getUserInfoField(field);
		case CRYPTLEX:
			if (m_cryptLexLicense != null) {
				return this.m_cryptLexLicense.getUserField(field);
			}
			break;
		default:
			break;
		}
		return "";
	}

	/**
	 * Called from loadExistingLicense only after a CryptLex activation succeeds; the License4J
	 * branch passes the listAvailableFeaturesOnCheck flag set through setAvailableFeaturesOnCheck.
	 */
	private void checkCustomFeatures() {
		if (currentFormat == LicenseFormat.LICENSE4J) {
			License l4jLicense = licenceInfo.getL4jLicense();
			if (l4jLicense != null)
				ProductLicense.checkCustomFeatures(l4jLicense, licenceInfo.listAvailableFeaturesOnCheck);
		} else if (currentFormat == LicenseFormat.CRYPTLEX) {
			if (m_cryptLexLicense != null) {
				m_cryptLexLicense.checkCustomFeatures();
			}
		}
	}

	/**
	 * Only License4J can report this state; CryptLex formats always return false.
	 */
	public boolean isLicenseActivationNotRequired() {
		if (currentFormat == LicenseFormat.LICENSE4J) {
			License l4jLicense = licenceInfo.getL4jLicense();
			if (l4jLicense == null)
				return false;
			if (l4jLicense.getActivationStatus() == ActivationStatus.ACTIVATION_NOT_REQUIRED)
				return true;
		}
		return false;
	}
	
	public boolean isCurrentLicenseIsEdf() {
		if (currentFormat != LicenseFormat.LICENSE4J)
			return false;
		// Requires both a stored License4J license and an EDF version read from the program path.
		if (licenceInfo.getL4jLicense() != null
				&& LicenceVersion.isEDFLicenceVersion(licenceInfo.getVersionFromProgramPath())) {
			return true;
		}
		return false;
	}

	/**
	 * For License4J, the text file comes from LicenceInformation. Any other format resolves the
	 * same P_Key.MSlic path as getKeyFileOnDisk, so for CryptLex both calls return one file.
	 */
	public File getTextFileOnDisk(boolean isTrustedLic) {
		if (currentFormat == LicenseFormat.LICENSE4J)
			return licenceInfo.getLicenceTextFileOnDisk();
		else {
			String licenseDependencyName = mySurveyConfig.getLicensePrefix();
			Path licensePath = mySurveyConfig.get_LICENSE_PATH();
			String trustedLicSuffix = "";
			if (isTrustedLic)
				trustedLicSuffix = "_Trust";
			return licensePath.resolve(licenseDependencyName + "_Key.MSlic").toFile();
		}
	}

	public File getKeyFileOnDisk() {
		if (currentFormat == LicenseFormat.LICENSE4J)
			return licenceInfo.getLicenceKeyFileOnDisk();
		else {
			String licenseDependencyName = mySurveyConfig.getLicensePrefix();
			Path licensePath = mySurveyConfig.get_LICENSE_PATH();
			return licensePath.resolve(licenseDependencyName + "_Key.MSlic").toFile();
		}
	}

	/**
	 * The key's format is detected first, and currentFormat is switched to it even if the key
	 * later turns out invalid. For License4J, a valid key is stored, its key file is written with
	 * the version name, and the text file is deleted. For CryptLex, an on-premise license is
	 * deactivated and replaced by the hosted one before the key is applied; on validation the
	 * license file is deleted. The result is false for invalid keys and other formats.
	 */
	public boolean submitNewLicenseKey(String key) {
		LicenseFormat format = LicenseFormat.dertermineFormatKey(key);
		if (format == LicenseFormat.LICENSE4J) {
			currentFormat = format;
			// When LicenceInformation has no key file, checkLicense_FromDisk is run with a null
			// argument before the new key is processed.
			if (getKeyFileOnDisk() == null)
				licenceInfo.checkLicense_FromDisk(null, mySurveyConfig);

			License temporaryLicenseObject = licenceInfo.manageNewKey(key);
			if (temporaryLicenseObject.getValidationStatus() == ValidationStatus.LICENSE_VALID) {
				licenceInfo.setL4jLicense(temporaryLicenseObject);
				LicenceVersion checklicenceFromFeature = ProductLicense.CheckLicenceFromCustomFeature(temporaryLicenseObject);
				Rvlog.logger.info(checklicenceFromFeature);
				licenceInfo.writeLicencefile(getKeyFileOnDisk(), getLicenseVersionName(), key);
				RvUtilFile.deleteFile(getTextFileOnDisk(false));
				return true;
			}
		} else if (format == LicenseFormat.CRYPTLEX) {
			currentFormat = format;
			// Moving from on-premise to a key always deactivates the server license first, then
			// drops the object so the hosted one is created below.
			if (this.m_cryptLexLicense == CryptLexLicense.ON_PREMISE && m_cryptLexLicense != null) {
				m_cryptLexLicense.deactivateLicense();
				m_cryptLexLicense = null;
			}
			if (this.m_cryptLexLicense == null) {
				this.m_cryptLexLicense = CryptLexLicense.HOSTED;
				ProductData productData = ProductData.getProductData(getCurrentProduct());
				m_cryptLexLicense.initialize("", productData, false);
			}
			m_cryptLexLicense.manageNewKey(key);
			if (m_cryptLexLicense.isLicenseValidated()) {
				// With the format now CRYPTLEX, both calls resolve the same P_Key.MSlic file, so
				// the first delete removes it and the second finds nothing left.
				RvUtilFile.deleteFile(getTextFileOnDisk(false));
				RvUtilFile.deleteFile(getKeyFileOnDisk());
				return true;
			}
		}
		return false;
	}

	/**
	 * Dispatches on currentFormat; with UNDEFINED it only logs an error, and with CRYPTLEX but no
	 * object it does nothing.
	 */
	public void activateLicense(boolean displayErrorMsg) {
		if (currentFormat == LicenseFormat.CRYPTLEX) {
			if (m_cryptLexLicense != null) {
				m_cryptLexLicense.activateLicense(displayErrorMsg);
			}
		} else if (currentFormat == LicenseFormat.LICENSE4J) {
			licenceInfo.activateLicence();
		} else {
			Rvlog.logger.error("can't activate following license format " + currentFormat);
		}
	}

	public void deactivateLicense() {
		if (currentFormat == LicenseFormat.CRYPTLEX) {
			if (m_cryptLexLicense != null) {
				m_cryptLexLicense.deactivateLicense();
			}
		} else if (currentFormat == LicenseFormat.LICENSE4J) {
			License l4jLicense = licenceInfo.getL4jLicense();
			if (l4jLicense != null) {
				// autoDeactivate returns a new License object; the stored one is replaced only
				// when deactivation completed or the stored license was not activated anyway.
				License temporaryLicenseObject = LicenseValidator.autoDeactivate(l4jLicense);
				ActivationStatus activationStatus = temporaryLicenseObject.getActivationStatus();
				Rvlog.logger.info("deactivateLicense - Get the following status : " + activationStatus.toString());
				// isLicenseActivated still reads the old stored license here, because the
				// replacement happens on the next line.
				if (activationStatus == ActivationStatus.DEACTIVATION_COMPLETED || !isLicenseActivated()) {
					licenceInfo.setL4jLicense(temporaryLicenseObject);
					File licenceTextFileOnDisk = licenceInfo.getLicenceTextFileOnDisk();
					if (!RvUtilFile.deleteFile(licenceTextFileOnDisk)) {
						Rvlog.logger.error("Can't delete the following licence text file : " + licenceTextFileOnDisk.toString());
					}
					// After the text file is removed, the license is checked again with a null
					// argument.
					licenceInfo.checkLicense(null);
				}
			}
		}
	}

	public String getLicenseActivationDaysRemaining(Date currentDate) {
		if (this.licenceInfo != null) {
			License l4jLicense = licenceInfo.getL4jLicense();
			if (l4jLicense != null)
				l4jLicense.getLicenseActivationDaysRemaining(currentDate);
		}
		return null;
	}

	/**
	 * UNDEFINED reaches the log line below; CRYPTLEX without an object returns "" without logging.
	 */
	public String getManualActivationRequestString() {
		switch (currentFormat) {
		case LICENSE4J:
			License l4jLicense = licenceInfo.getL4jLicense();
			if (l4jLicense != null)
				return l4jLicense.getManualActivationRequestString();
			return "";
		case CRYPTLEX:
			if (m_cryptLexLicense != null) {
				return m_cryptLexLicense.getManualActivationRequestString();
			}
			return "";
		default:
			break;
		}
		Rvlog.logger.error("Manual activation request not activated for these format " + currentFormat);
		return "";
	}

	public boolean isLicenseActivationServerConnectionError() {
		// Reads only the License4J object, whatever currentFormat is.
		License l4jLicense = licenceInfo.getL4jLicense();
		if (l4jLicense == null)
			return false;
		if (l4jLicense.getActivationStatus() == ActivationStatus.ACTIVATION_SERVER_CONNECTION_ERROR)
			return true;
		return false;
	}

	public boolean isDeactivationCompleted() {
		if (currentFormat == LicenseFormat.LICENSE4J) {
			License l4jLicense = licenceInfo.getL4jLicense();
			if (l4jLicense != null) {
				Rvlog.logger.debug("isDeactivationCompleted - status is : " + l4jLicense.getActivationStatus().toString());
				// ACTIVATION_NOT_FOUND_ON_SERVER also counts as completed, since the server no
				// longer holds the activation.
				if (l4jLicense.getActivationStatus() == ActivationStatus.DEACTIVATION_COMPLETED
						|| l4jLicense.getActivationStatus() == ActivationStatus.ACTIVATION_NOT_FOUND_ON_SERVER)
					return true;
			}
		}
		return false;
	}

	/**
	 * true selects the activation request text, false the deactivation request text.
	 */
	public String getManualRequestString(boolean askActivationRequest) {
		if (askActivationRequest)
			return getManualActivationRequestString();
		else
			return getManualDeactivationRequestString();
	}

	private String getManualDeactivationRequestString() {
		switch (currentFormat) {
		case LICENSE4J:
			License l4jLicense = licenceInfo.getL4jLicense();
			if (l4jLicense != null)
				return l4jLicense.getManualDeactivationRequestString();
			return "";
		case CRYPTLEX:
			if (m_cryptLexLicense != null) {
				return m_cryptLexLicense.getManualDeactivationRequestString();
			}
			return "";
		default:
			break;
		}
		Rvlog.logger.error("Manual deactivation request not activated for these format " + currentFormat);
		return "";
	}

	public String getLicenseKey() {
		switch (currentFormat) {
		case LICENSE4J:
			License l4jLicense = licenceInfo.getL4jLicense();
			if (l4jLicense == null)
				return "";
			LicenseKey licenseKey = l4jLicense.getLicenseKey();
			if (licenseKey == null)
				return "";
			return licenseKey.getTheKey();
		case CRYPTLEX:
			if (this.m_cryptLexLicense != null)
				return this.m_cryptLexLicense.getKey();
			break;
		default:
			break;
		}
		return "";
	}
	
	public String getProductName() {
		if (licenceInfo.getCurrentProduct() == null) 
			return "";
		return licenceInfo.getCurrentProduct().toString();
	}

	/**
	 * CryptLex activates from the file only if the file exists. License4J validates the file text
	 * against the current product and stores the license whatever its status. Only
	 * ACTIVATION_COMPLETED also sets the version from the custom feature, writes the text file and
	 * checks features. Read errors are logged, not thrown.
	 */
	public void loadFile(File fileForManualActivation) {
		if (currentFormat == LicenseFormat.CRYPTLEX && this.m_cryptLexLicense != null) {
			if (fileForManualActivation != null && fileForManualActivation.exists()) {
				this.m_cryptLexLicense.manualActivate(fileForManualActivation.toPath());
			}
		} else if (currentFormat == LicenseFormat.LICENSE4J) {
			try {
				String licenseTextInFile = RvUtilFile.readFileAsString(fileForManualActivation.toPath());
				License l4jLicense = new ProductLicense(licenseTextInFile, getCurrentProduct()).validateLicense();
				ActivationStatus activationStatus = l4jLicense.getActivationStatus();
				licenceInfo.setL4jLicense(l4jLicense);
				if (activationStatus == ActivationStatus.ACTIVATION_COMPLETED) {
					LicenceVersion checklicenceFromFeature = ProductLicense.CheckLicenceFromCustomFeature(l4jLicense);
					licenceInfo.setVersionTypeSelected(checklicenceFromFeature);
					licenceInfo.writeLicencefile(licenceInfo.getLicenceTextFileOnDisk(), getLicenseVersionName(), l4jLicense.getLicenseString());
					ProductLicense.checkCustomFeatures(l4jLicense, licenceInfo.listAvailableFeaturesOnCheck);
				}
			} catch (IOException e) {
				Rvlog.logger.error(Rvlog.toString(e));
			}
		}
	}

	/**
	 * Formats other than License4J always report the folder as writable.
	 */
	public boolean isLicenceFolderIswritable() {
		if (currentFormat == LicenseFormat.LICENSE4J)
			return licenceInfo.isLicenceFolderIswritable();
		return true;
	}

	public void setAvailableFeaturesOnCheck(boolean b) {
		licenceInfo.listAvailableFeaturesOnCheck = b;
	}

	/**
	 * For License4J this asks LicenceInformation for the licensed version rather than the selected
	 * one used by getLicenseVersion.
	 */
	public LicenceVersion currentLicenceVersion() {
		switch (currentFormat) {
		case LICENSE4J:
			return licenceInfo.get_LicencedVersion();
		case CRYPTLEX:
			if (m_cryptLexLicense != null)
				return m_cryptLexLicense.getLicenseVersion();
			break;
		default:
			break;
		}
		return LicenceVersion.UNDEFINED;
	}

	/**
	 * The format is set to LICENSE4J first so that getTextFileOnDisk takes the LicenceInformation
	 * branch. The file is then written with the version name and an empty key. Non-EDF versions
	 * are ignored.
	 */
	public void setEdfLicenseSelected(LicenceVersion licenceVersionSelected) {
		if (LicenceVersion.isEDFLicenceVersion(licenceVersionSelected)) {
			this.currentFormat = LicenseFormat.LICENSE4J;
			licenceInfo.setVersionTypeSelected(licenceVersionSelected);
			licenceInfo.writeLicencefile(getTextFileOnDisk(true), licenceVersionSelected.getName(), "");
		}
	}

	public void forceLicense(License lic, LicenceVersion version) {
		this.currentFormat = LicenseFormat.LICENSE4J;
		licenceInfo.forceLicense(lic, version);
	}

	/**
	 * CryptLex floating licenses cannot be activated manually; UNDEFINED never can.
	 */
	public boolean enableManualActivation() {
		switch (currentFormat) {
		case LICENSE4J:
			return true;
		case CRYPTLEX:
			return !isFloatLicense();
		default:
			return false;
		}
	}

	public boolean enableManualDeactivation() {
		return enableManualActivation();
	}

	/**
	 * Only CryptLex deactivates manually without a file.
	 */
	public boolean needFileForManualDeactivation() {
		if (this.currentFormat != LicenseFormat.CRYPTLEX)
			return true;
		return false;
	}

	public LicenseFormat getCurrentFormat() {
		return this.currentFormat;
	}

	/**
	 * CryptLex always reports its activation status. License4J reports the activation status when
	 * activated, else a validated message with the validation status, else a translated text.
	 */
	public String getStatus() {
		if (this.currentFormat == LicenseFormat.CRYPTLEX) {
			return getLicenseActivationStatus();
		}
		if (isLicenseActivated())	{
			return getLicenseActivationStatus();
		}
			
		if (isLicenseValidated())
			return "License validated - " + getLicenseValidationStatus();

		return Translation.getString("LicenseKeyGUI.ttc.13");
	}

	public boolean isFloatLicense() {
		if (this.currentFormat == LicenseFormat.CRYPTLEX && this.m_cryptLexLicense != null) {
			return this.m_cryptLexLicense.isFloatLicense();
		}
		return false;
	}

	/**
	 * A locked token (on-premise, or floating with KEEP_TOKEN) is kept unless forceRelease is
	 * true.
	 */
	public void releaseToken(boolean forceRelease) {
		if (forceRelease || !licenseTokenIsLocked()) {
			if (this.m_cryptLexLicense != null)
				this.m_cryptLexLicense.releaseToken();
		}
	}

	public String getCustomFields(String key, IMySurveyLicense.IMetadataOrigin origin) {
		if (currentFormat == LicenseFormat.CRYPTLEX && this.m_cryptLexLicense != null)
			return this.m_cryptLexLicense.getCustomLicenseField(key, origin);
		return "";
	}

	/**
	 * CryptLex takes the URL from the license object and returns null without one. Every other
	 * format, UNDEFINED included, gets the fixed License4J online page for manual activation or
	 * deactivation.
	 */
	public URL getUrlForManualRequest(boolean isForActivation) {
		try {
			switch (currentFormat) {
			case CRYPTLEX:
				if (this.m_cryptLexLicense != null) {
					return m_cryptLexLicense.getUrlManualAction(isForActivation);
				}
				Rvlog.logger.error("license object is not initialized, cant be able to get the url for manual action");
				return null;
			default:
				if (isForActivation) {
					return new URL("https://online.license4j.com/e/manualactivation");
				} else {
					return new URL("https://online.license4j.com/e/manualdeactivation");
				}
			}
		} catch (MalformedURLException e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return null;
	}

	/**
	 * Checked only when the TieToDomain feature is available: a null domain is rejected, and
	 * others must match the licensed domain name, ignoring case. Without the feature, every domain
	 * is allowed.
	 */
	public static boolean domainIsAllowed(@NotNull String computerDomainName) {
		if (Feature.TieToDomain.isAvailable()) {
			if (computerDomainName == null)
				return false;
			if (!computerDomainName.equalsIgnoreCase(RvFunctionManager.get_LicencedDomainName())) {
				Rvlog.logger.info("License not allowed on this domain.");
				return false;
			}
		}
		return true;
	}

	public boolean incrementPropertiesValue(String attributeName, int count) {
		if (this.currentFormat == LicenseFormat.CRYPTLEX && this.m_cryptLexLicense != null) {
			return this.m_cryptLexLicense.incrementAttributeValue(attributeName, count);
		}
		return false;
	}

	public boolean decrementPropertiesValue(String attributeName, int count) {
		if (this.currentFormat == LicenseFormat.CRYPTLEX && this.m_cryptLexLicense != null) {
			return this.m_cryptLexLicense.decrementAttributeValue(attributeName, count);
		}
		return false;
	}

	/**
	 * -1 signals that no CryptLex license is loaded, not an attribute value.
	 */
	public int getPropertyValue(String name) {
		if (this.currentFormat == LicenseFormat.CRYPTLEX && this.m_cryptLexLicense != null) {
			return this.m_cryptLexLicense.getAttributeValue(name);
		}
		return -1;
	}

	public CryptLexLicenseMetric getLicenseMetric(String conversionAttributName) {
		if (this.currentFormat == LicenseFormat.CRYPTLEX && this.m_cryptLexLicense != null) {
			return this.m_cryptLexLicense.getMetricProperty(conversionAttributName);
		}
		return null;
	}

	/**
	 * An activated on-premise license is always locked. A floating license is locked only when its
	 * license metadata has a KEEP_TOKEN custom field.
	 */
	public boolean licenseTokenIsLocked() {
		if (isOnPremiseLicense())
			return true;
		if (isFloatLicense()) {
			return hasCustomField("KEEP_TOKEN", MetadataOrigin.LICENSE);
		}
		return false;
	}

	private boolean hasCustomField(String key, MetadataOrigin origin) {
		if (this.currentFormat == LicenseFormat.CRYPTLEX && this.m_cryptLexLicense != null)
			return this.m_cryptLexLicense.hasCustomField(key, origin);
		return false;
	}

	public boolean isOnPremiseLicense() {
		if (this.currentFormat != LicenseFormat.CRYPTLEX)
			return false;
		// Compares by reference with the ON_PREMISE constant; only an activated one counts.
		if (CryptLexLicense.ON_PREMISE == this.m_cryptLexLicense && m_cryptLexLicense.isLicenseActivated())
				return true;
		return false;
	}
}
