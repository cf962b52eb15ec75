/*
 * Gives one facade over two licensing back ends: LICENSE4J licenses, held through the
 * LicenseManager in config, and CRYPTLEX activation, held through the ActivationMode in backend.
 * The type field picks the back end, and almost every public method switches on it, falling back
 * to empty strings, false, null or Edition.UNDEFINED when the needed object is absent. The type is
 * set by initialize, by the key-taking constructors, or later by activateLicense, setPlan and
 * setLicense. Log texts, file suffixes, URLs and the date pattern all come by index from the
 * static affs table, which is filled once when the class loads.
 */
package unnamed;

import com.license4j.ActivationStatus;
import com.license4j.License;
import com.license4j.LicenseKey;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import rv3D.NotNull;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LicenseManager2 {
	/**
	 * Table of 25 strings built by the static initializer; instance code only reads it by index.
	 */
	private static final String[] affs;
	private AppDirectories app;
	private LicenseManager config;
	private ActivationMode backend;
	/**
	 * Starts as UNDEFINED; once initialize has run it is always LICENSE4J, CRYPTLEX or whatever
	 * KeyType.parse returned from the stored file.
	 */
	private KeyType type=KeyType.UNDEFINED;
	/**
	 * Static, so one value is shared by every instance; it is set only through setKey.
	 */
	private static String key;

	/**
	 * Passes init=true, so the stored license type is detected at construction.
	 */
	public LicenseManager2(AppDirectories app, ProductType product) {
		this(app, product, true);
	}
	
	public LicenseManager2(AppDirectories app, ProductType product, String licenseKey) {
		this(app, product, licenseKey, false);
	}
	
	/**
	 * Skips initialize and forces CRYPTLEX with the HOSTED back end. Activation happens before
	 * clearLicense, which for CRYPTLEX calls backend.clear with the ergonomic flag.
	 */
	public LicenseManager2(AppDirectories app, ProductType product, String licenseKey, boolean ergonomic) {
		this(app,product,false);
		type=KeyType.CRYPTLEX;
		backend=ActivationMode.HOSTED;
		ActivationOptions options=ActivationOptions.forProduct(product);
		backend.activate(licenseKey, options, true);
		clearLicense(ergonomic);
	}
	
	/**
	 * Like the hosted constructor, but uses the ON_PREMISE back end for the fixed
	 * MYSURVEYAPPLICATION product, and clears without showing a window.
	 */
	public LicenseManager2(AppDirectories app, String platformKey) {
		this(app,ProductType.MYSURVEYAPPLICATION,false);
		type=KeyType.CRYPTLEX;
		backend=ActivationMode.ON_PREMISE;
		backend.activate(platformKey, false);
		clearLicense(false);
	}
	
	/**
	 * Base constructor; every other constructor chains here. config must exist before initialize,
	 * because initialize queries it.
	 */
	public LicenseManager2(AppDirectories app, ProductType product, boolean init) {
			this.app=app;
			config=new LicenseManager(product);
			if(init)
				initialize(product);
	}
	
	public boolean validate(boolean ergonomic) {

		Log.Logger2.info(affs[7], type);
		// For CRYPTLEX a missing back end is created lazily as HOSTED. isActivated is asked twice:
		// before the refresh, to decide whether to refresh, and after it, for the result.
		if (type == KeyType.CRYPTLEX) {
			if (backend == null) {
				backend = ActivationMode.HOSTED;
				backend.activate("", ActivationOptions.forProduct(getProduct()), false);
			}
			if (ergonomic) SurveyLauncher.showMainWindow(null, app);
			if (backend.isActivated()) refreshLicense();
			return backend.isActivated();
		}
		// Any type other than CRYPTLEX, UNDEFINED included, is turned into LICENSE4J here before
		// config checks the license.
		type = KeyType.LICENSE4J;
		if (config.checkLicense(app,ergonomic)) return true; 	
		
		return false;
	}
	
	/**
	 * Decides the type in priority order: the type recorded in the stored license file, then an
	 * existing LICENSE4J file, then a hosted activation if the product supports CRYPTLEX.
	 * LICENSE4J is the fallback, so type never stays UNDEFINED past this method.
	 */
	private void initialize(ProductType product) {
		type = KeyType.UNDEFINED;
		String label = app.getLabel();
		Log.Logger2.debug(affs[1] + label);
		Path storageDir = app.getStorePath();
		File licenseFile = storageDir.resolve(label + affs[2]).toFile();
		type = loadLicenseType(licenseFile);
		if (type == KeyType.UNDEFINED) {
			if(config.hasLicenseFile(app)) {
				type = KeyType.LICENSE4J;
				return;
			}
			if (product.supports(KeyType.CRYPTLEX) && activateHosted()) {
				type = KeyType.CRYPTLEX;
				return;
			}
			type = KeyType.LICENSE4J;
		}
	}
	
	/**
	 * Uses the shared HOSTED constant, so the state activate sets on it is also seen by any
	 * instance that later assigns backend = ActivationMode.HOSTED.
	 */
	private boolean activateHosted() {
		ActivationMode activator=ActivationMode.HOSTED;
		ActivationOptions options=ActivationOptions.forProduct(this.getProduct());
		activator.activate(null, options, false);		
		return activator.activateHosted();
	}

	/**
	 * A missing file or a read failure yields UNDEFINED; a read failure is also logged.
	 */
	private KeyType loadLicenseType(File licenseFile) {
		try {
			if (licenseFile.exists()) {
				String text = FileUtil.readString(licenseFile.toPath());
				String normalized = stripPrefix(text);
				return KeyType.parse(normalized);
			}
		} catch (IOException e) {
			Log.Logger2.error(Log.describe(e));
		}
		return KeyType.UNDEFINED;
	}

	/**
	 * Text without the affs[22] prefix is returned as is. With the prefix, everything after the
	 * last affs[20] plus four characters is kept. For example, a marker found at index 10 keeps
	 * text from index 14, or "" if the length is 14 or less; a marker that is absent gives index
	 * -1, so text from index 3 is kept.
	 */
	private String stripPrefix(String licenseText) {
		if (licenseText == null) {
			return "";
		}

		if (!licenseText.startsWith(affs[22])) {
			return licenseText;
		}

		int index = licenseText.lastIndexOf(affs[20]);
		if (licenseText.length() <= index + 4) {
			return "";
		}

		return licenseText.substring(index + 4);
	}

	public boolean hasLicense() {
		// For CRYPTLEX this is looser than isLicenseValid, since being activated alone is enough.
		return switch (type) {
			case LICENSE4J -> config.getLicense() != null;
			case CRYPTLEX -> (backend != null && (backend.isValid() || backend.isActivated()));
			default -> false;
		};
	}

	public boolean isLicenseValid() {
		switch (type) {
		case LICENSE4J:
			License license = config.getLicense();
			if (license == null) {
				return false;
			}
			return (license.getValidationStatus() == ValidationStatus.LICENSE_VALID);

		case CRYPTLEX:
			if (backend != null) {
				return backend.isValid();
			}
			return false;
		default:
			return false;
		}
		
	}

	public boolean isActivated() {
		switch (type) {
		case LICENSE4J:
			License license = config.getLicense();
			if (license == null) {
				return false;
			}
			ActivationStatus activationStatus = license.getActivationStatus();
			// ACTIVATION_NOT_REQUIRED counts as activated, so licenses that need no activation
			// pass.
			if(activationStatus == ActivationStatus.ACTIVATION_COMPLETED ||activationStatus == ActivationStatus.ACTIVATION_NOT_REQUIRED) {
				return true; 
			}
			return false;
		case CRYPTLEX:
			if (backend != null) {
				return backend.isActivated();
			}
			return false;

		default:
			return false;
		}
		
	}

	public ProductType getProduct() {
		return config.getProduct();
	}

	public LicenseManager getConfig() {
		return config;
	}

	public Edition getPlan() {
		switch (type) {
		case LICENSE4J:	
			return config.getEdition();
		case CRYPTLEX:
			if (backend != null) {
				return backend.getEdition();
			}
			return Edition.UNDEFINED;

		default:
			return Edition.UNDEFINED;
		}
	}

	/**
	 * For any type other than LICENSE4J, UNDEFINED included, the answer comes from the back end
	 * when one exists.
	 */
	public @NotNull String getPlanName() {
		if (type == KeyType.LICENSE4J) {
			return getPlan().getCode();
		}
		if (backend != null) {
			return backend.getPlanName();
		}
		return "";
	}

	public String getLicenseeInfo() {
		if (type == KeyType.LICENSE4J) {
			return config.getLicenseDate();
		}
		if (backend != null) {
			return backend.getOwnerName();
		}
		return "";
	}

	public String getRegisteredTo() {
		if (type == KeyType.LICENSE4J) {
			return config.getSourcePath();
		}
		return "";
	}

	public boolean isReady() {
		if (config != null) {
			return config.isDateChecked();
		}
		return false;
	}

	public String getValidationStatusText() {
		switch (type) {
		case LICENSE4J:
			License license = config.getLicense();
			if (license == null) {
				return "";
			}
			ValidationStatus status = license.getValidationStatus();
			if (status == null) {
				return "";
			}
			return status.toString();
		case CRYPTLEX:
			if (backend != null) {
				return backend.getValidationStatusText();
			}
			return "";

		default:
			return "";
		}
	}

	public String getActivationStatusText() {
		switch (type) {
		case LICENSE4J:
			License license = config.getLicense();
			if (license == null) {
				return "";
			}
			ActivationStatus status = license.getActivationStatus();
			if (status == null) {
				return "";
			}
			return status.toString();
		case CRYPTLEX:
			if (backend != null) {
				return backend.getActivationStatusText();
			}
			return "";

		default:
			return "";
		}
	}

	public Date getExpiryDate() {
		switch (type) {
		case LICENSE4J:
			LicenseText licenseText = getLicenseText2();
			if (licenseText == null) {
				return null;
			}
			return licenseText.getLicenseExpireDate();

		case CRYPTLEX:
			if (backend != null) {
				return backend.getExpiryDate();
			}
			return null;
		default:
			return null;
		}

	}

	/**
	 * Returns null when config holds no license, which getExpiryDate and getLicenseId turn into
	 * null or "".
	 */
	private LicenseText getLicenseText2() {
		if (config.getLicense() == null) {
			return null;
		}
		LicenseText licenseText = config.getLicense().getLicenseText();
		return licenseText;
	}

	public String getExpiryDateString() {
		Date expiryDate = getExpiryDate();
		if (expiryDate == null) {
			return "";
		}
		SimpleDateFormat sdf = new SimpleDateFormat(affs[12]);
		return sdf.format(expiryDate);
	}

	public boolean isExpired() {
		Date expiryDate = getExpiryDate();
		// A license without an expiry date never counts as expired.
		if (expiryDate == null) {
			return false;
		}
		Date now = new Date();
		return expiryDate.before(now);
	}

	/**
	 * All four checks run even after one fails, so every failing condition gets its own warning;
	 * true only when the license is valid, activated or needs no activation, not expired, and the
	 * app domain is allowed.
	 */
	public boolean verifyLicense() {
		boolean hasLicense = isLicenseValid();
		if (!hasLicense) {
			Log.Logger2.warn(affs[13]);
		}

		boolean isActivated = isActivated() || isActivationNotRequired();
		if (!isActivated) {
			Log.Logger2.warn(affs[11]);
		}

		boolean isNotExpired = !isExpired();
		if (!isNotExpired) {
			Log.Logger2.warn(affs[3]);
		}
		
		boolean allowed=isDomainAllowed(app.getDomain());
		if(!allowed) {
			Log.Logger2.warn(affs[5]);
		}
		
		if(hasLicense&&isActivated&&isNotExpired&&allowed)
			return true;
		return false;
	}

	public String getLicenseId() {
		switch (type) {
		case LICENSE4J:
			LicenseText licenseText = getLicenseText2();
			if (licenseText == null) {
				return "";
			}
			return Long.toString(licenseText.getLicenseID());
		case CRYPTLEX:
			if (backend != null) {
				return backend.getLicenseId();
			}
			return "";

		default:
			return "";
		}
		
	}

	public String getLicenseData() {
		switch (type) {
		case LICENSE4J:
			return config.getCachedLicenseText();

		case CRYPTLEX:
			if (backend != null) {
				return backend.getLicenseKey();
			}
			return "";
		default:
			return "";
		}

	}

	public String getProperty(PropertyKey2 key) {

		switch (type) {
		case LICENSE4J:
			return config.getUserInfo(key);

		case CRYPTLEX:
			if (backend != null) {
				return backend.getProperty(key);
			}
			break;
		default:
			break;
		}
		return "";
	}

	/**
	 * Only validate calls this, and only for CRYPTLEX once activated, so the LICENSE4J branch is
	 * not reached from there.
	 */
	private void refreshLicense() {
		if (type == KeyType.LICENSE4J) {
			License license = config.getLicense();
			if (license == null) {
				return;
			}
			LicenseReader.applyCheckOnline(license, config.checkOnline);
			return;
		}
		if ((type == KeyType.CRYPTLEX) && backend != null) {
			backend.refreshLicense();
		}
	}

	public boolean isActivationNotRequired() {
		if (type == KeyType.LICENSE4J) {
			License license = config.getLicense();
			if (license == null) {
				return false;
			}
			if (license.getActivationStatus() == ActivationStatus.ACTIVATION_NOT_REQUIRED) return true;
			return false;
		
		}
		return  false;
	}


	/**
	 * Needs both a loaded license and a saved edition that Edition.isKnown accepts.
	 */
	public boolean isPaidPlan() {
		if (type != KeyType.LICENSE4J) {
			return false;
		}
		if (config.getLicense() != null) {
			Edition edit=config.getSavedEdition();
			if(Edition.isKnown(edit)) return true; 
		}
		return false;
	}

	public File getLicenseFile(boolean deserialized) {
		if (type == KeyType.LICENSE4J) {
			return config.getLegacyFile();
		}
		String label = app.getLabel();
		Path storagePath = app.getStorePath();
		String extension = "";
		if (deserialized) {
			extension = affs[6];
		}
		return storagePath.resolve(label + affs[21]).toFile();
	}

	public File getDefaultLicenseFile() {
		if (type == KeyType.LICENSE4J) {
			return config.getCacheFile();
		}
		String label = app.getLabel();
		Path storagePath = app.getStorePath();
		return storagePath.resolve(label + affs[21]).toFile();
	}

	/**
	 * The key text itself picks the back end. For LICENSE4J, nothing is stored unless validation
	 * reports LICENSE_VALID. For CRYPTLEX, an on-premise back end is deactivated and swapped for
	 * HOSTED before the key is applied. Unknown types, and CRYPTLEX keys that don't validate,
	 * return false.
	 */
	public boolean activateLicense(String licenseString) {
		KeyType newType = KeyType.parse(licenseString);

		if (newType == KeyType.LICENSE4J) {
			// The type must be set first, so getDefaultLicenseFile and getPlanName below take the
			// LICENSE4J branch.
			type = newType;
			File licenseFile = getDefaultLicenseFile();
			if (licenseFile == null) {
				config.prepareStorage(null, app);
			}
			
			License license = config.parseLicense(licenseString);
			if(license.getValidationStatus() != ValidationStatus.LICENSE_VALID)
				return false;
			// The license is stored before writing, because getPlanName reads the edition through
			// config.
			config.setLicense(license);
			Edition version=LicenseReader.editionOf(license);
			Log.Logger2.info(version);
			config.writeLicenseFile(getDefaultLicenseFile(), getPlanName(), licenseString);

			// remove from deserialized format
			FileUtil.delete(getLicenseFile(false));
			return true;
		}

		if (newType == KeyType.CRYPTLEX) {
			type = newType;
			if ((backend == ActivationMode.ON_PREMISE) && (backend != null)) {
				backend.deactivate();
				backend = null;
			}
			if (backend == null) {
				backend = ActivationMode.HOSTED;
				backend.activate("", ActivationOptions.forProduct(getProduct()), false);
			}
			backend.activate(licenseString);
			if (backend.isValid()) {
				// After a hosted activation succeeds, both locally stored license files are
				// removed.
				FileUtil.delete(getLicenseFile(false));
				FileUtil.delete(getDefaultLicenseFile());
				return true;
			}
		}
		return false;
	}

	/**
	 * For UNDEFINED this only logs an error; nothing is cleared.
	 */
	public void clearLicense(boolean showWindow) {
		if (type == KeyType.CRYPTLEX) {
			if (backend == null) {
				return;
			}
			backend.clear(showWindow);
			return;
		}
		if (type == KeyType.LICENSE4J) {
			config.activateLicense();
			return;
		}
		Log.Logger2.error(affs[10] + type);
	}

	public void autoDeactivate() {
		if (type == KeyType.CRYPTLEX) {
			if (backend == null) {
				return;
			}
			backend.deactivate();
			return;
		}
		if (type == KeyType.LICENSE4J) {
			License license = config.getLicense();
			if (license != null) {
				// !isActivated() is evaluated before setLicense, so it checks the license held
				// before deactivation. After the legacy file is deleted, config reloads its
				// license without a parent component.
				License deactivatedLicense4j = LicenseValidator.autoDeactivate(license);
				ActivationStatus activationStatus = deactivatedLicense4j.getActivationStatus();
				Log.Logger2.info(affs[0] + activationStatus.toString());
				if (activationStatus == ActivationStatus.DEACTIVATION_COMPLETED
						|| !isActivated()) {
					config.setLicense(deactivatedLicense4j);
					File cacheFile = config.getLegacyFile();
					boolean deleted = FileUtil.delete(cacheFile);
					if (!deleted) {
						Log.Logger2.error(affs[17] + cacheFile.toString());
					}
					config.loadLicense((Component) null);
				}
			}
		}
	}

	public String getActivationDaysRemaining(Date lastActivated) {
		if (config == null) {
			return null;
		}
		License license = config.getLicense();
		if (license == null) {
			return null;
		}
		license.getLicenseActivationDaysRemaining(lastActivated);
		return null;
	}

	public String getActivationRequest() {
		switch (type) {
		case LICENSE4J:
			License license = config.getLicense();
			if (license != null) {
				return license.getManualActivationRequestString();
			}
			return "";
		case CRYPTLEX:
			if (backend != null) {
				return backend.getManualActivationRequest();
			}
			return "";

		default:
			Log.Logger2.error(affs[9] + type);
			break;
		}
		return "";
	}

	public boolean isServerConnectionError() {
		License license = config.getLicense();
		if (license == null) {
			return false;
		}
		ActivationStatus activationStatus = license.getActivationStatus();
		if (activationStatus == ActivationStatus.ACTIVATION_SERVER_CONNECTION_ERROR) {
			return true;
		}
		return false;
	}

	public boolean isDeactivated() {
		if (type == KeyType.LICENSE4J) {
			License license = config.getLicense();
			if (license != null) {
				ActivationStatus activationStatus = license.getActivationStatus();
				Log.Logger2.debug(affs[19] + activationStatus.toString());
				// Besides a completed deactivation, a license the server no longer knows also
				// counts as deactivated.
				if (license.getActivationStatus() == ActivationStatus.DEACTIVATION_COMPLETED
						|| license.getActivationStatus() == ActivationStatus.ACTIVATION_NOT_FOUND_ON_SERVER) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * activate=true gives the manual activation request; false gives the deactivation request.
	 */
	public String getRequestString(boolean activate) {
		if (activate) {
			return getActivationRequest();
		}
		return getDeactivationRequest();
	}

	private String getDeactivationRequest() {
		switch (type) {
		case LICENSE4J:
			License license = config.getLicense();
			if (license != null) {
				return license.getManualDeactivationRequestString();
			}
			return "";
		case CRYPTLEX:
			if (backend != null) {
				return backend.getManualDeactivationRequest();
			}
			return "";

		default:
			Log.Logger2.error(affs[23] + type);
			break;
		}
		return "";
	}

	public String getLicenseKeyString() {
		switch (type) {
		case CRYPTLEX:
			if (backend != null) {
				return backend.getLicenseKey();
			}
			break;
		case LICENSE4J:
			License license = config.getLicense();
			if (license == null) {
				return "";
			}
			LicenseKey licenseKey = license.getLicenseKey();
			if (licenseKey == null) {
				return "";
			}
			return licenseKey.getTheKey();
		default:
			break;
		}
		return "";
	}

	public String getProductLabel() {
		if (config.getProduct() == null) {
			return "";
		}
		return config.getProduct().toString();
	}

	/**
	 * For CRYPTLEX with a back end, a null or missing file is ignored silently. For CRYPTLEX
	 * without one, neither branch runs. For LICENSE4J the license is always stored, but the
	 * edition, the cache file and the online check are updated only when the status is
	 * ACTIVATION_COMPLETED.
	 */
	public void loadLicenseFile(File licenseFile) {
		try {
			if (type == KeyType.CRYPTLEX) {
				if (backend != null) {
					if (licenseFile != null && licenseFile.exists()) {
						backend.loadFile(licenseFile.toPath());
					}
					return;
				}
			}
			if (type == KeyType.LICENSE4J) {
				String licenseString = FileUtil.readString(licenseFile.toPath());
				LicenseReader licenseReader = new LicenseReader(licenseString, getProduct());
				License license = licenseReader.read();
				ActivationStatus status = license.getActivationStatus();
				config.setLicense(license);
				if (status == ActivationStatus.ACTIVATION_COMPLETED) {
					Edition currentEdition=LicenseReader.editionOf(license);
					config.setEdition(currentEdition);
					File cacheFile = config.getLegacyFile();
					config.writeLicenseFile(cacheFile, getPlanName(), license.getLicenseString());
					LicenseReader.applyCheckOnline(license, config.checkOnline);
				}
				return;
			}
		} catch (IOException e) {
			Log.Logger2.error(Log.describe(e));
		}
	}

	/**
	 * Offline use is allowed for every non-LICENSE4J type; for LICENSE4J it depends on
	 * config.isDirReady.
	 */
	public boolean isOfflineAllowed() {
		if (type != KeyType.LICENSE4J) {
			return true;
		}
		return config.isDirReady();
	}

	/**
	 * The flag is read by the LicenseReader.applyCheckOnline calls in refreshLicense and
	 * loadLicenseFile.
	 */
	public void setAutoValidate(boolean auto) {
		this.config.checkOnline = auto;
	}

	public Edition getDefaultPlan() {
		switch (type) {
		case LICENSE4J:
			return config.getActiveEdition();
		case CRYPTLEX:
			if (backend != null) {
				return backend.getEdition();
			}
			return Edition.UNDEFINED;

		default:
			return Edition.UNDEFINED;
		}
	}

	/**
	 * Unknown editions are ignored. Otherwise the type is switched to LICENSE4J first, so
	 * getLicenseFile(true) returns config's legacy file, which gets the edition code and empty
	 * license text.
	 */
	public void setPlan(Edition edition) {
		if (Edition.isKnown(edition)) {
			this.type = KeyType.LICENSE4J;
			config.setEdition(edition);
			File licenseFile = getLicenseFile(true);
			config.writeLicenseFile(licenseFile, edition.getCode(), "");
		}
	}

	public void setLicense(License result, Edition edition) {
		this.type = KeyType.LICENSE4J;
		config.acceptLicense(result, edition);
	}

	/**
	 * A CRYPTLEX license is usable only outside on-premise mode; UNDEFINED is never usable.
	 */
	public boolean isLicenseUsable() {
		switch (type) {
		case LICENSE4J:
			return true;
		case CRYPTLEX:
			return !isOnPremiseMode();
		default:
			return false;
		}
		
	}

	public boolean isUsable() {
		return(isLicenseUsable());
	}
	/**
	 * True for UNDEFINED as well as LICENSE4J.
	 */
	public boolean isLicense4j() {
		return(type!=KeyType.CRYPTLEX);					
	}

	public KeyType getLicenseProvider() {
		return(type);
	}
	
	/**
	 * CRYPTLEX always gets the activation text. Otherwise it tries, in order, the activation text
	 * if activated, then the affs[15] prefix plus the validation text, then a message looked up by
	 * key.
	 */
	public String getStatusMessage() {
		if(type == KeyType.CRYPTLEX)
			return(getActivationStatusText());
		if(isActivated())
			return(getActivationStatusText());
		if(isLicenseValid())
			return(affs[15].concat(this.getValidationStatusText()));
		return(SwingMessages.lookupOrDefault(affs[18]));
	}
	public boolean isOnPremiseMode() {
		if (type == KeyType.CRYPTLEX) {
			if (backend != null) {
				return backend.isOnPremiseMode();
			}
		}
		return false;
	}

	/**
	 * Unless ignorePremise is set, no renewal happens while on-premise is active. The back end is
	 * renewed whatever the type.
	 */
	public void renew(boolean ignorePremise) {
		if (!ignorePremise) {
			if (isOnPremiseActive()) {
				return;
			}
		}
		if (backend != null) {
			backend.renew();
		}
	}

	public String getFeature(String featureName, license.format.cryptlex.MetadataOrigin options) {
		if (type == KeyType.CRYPTLEX) {
			if (backend != null) {
				return backend.getFeature(featureName, options);
			}
		}
		return "";
	}

	public URL getLicenseUrl(boolean forLogin) {
		try {
			switch (type) {
			case CRYPTLEX:
				if (backend != null) {
					return backend.getLicenseUrl(forLogin);
				}
				Log.Logger2.error(affs[24]);
				return null;
			default:
				if (forLogin) {
					return new URL(affs[8]);

				}
				return new URL(affs[16]);
			}
		} catch (MalformedURLException e) {

			Log.Logger2.error(Log.describe(e));
		}
		return null;
	}
	
	/**
	 * The domain is checked only when Feature2.TieToDomain is enabled; then a null domain fails,
	 * and any other must match FeatureLicence.getOwner() ignoring case.
	 */
	public static boolean isDomainAllowed(@NotNull String domain) {
		if(Feature2.TieToDomain.isEnabled()) {
			if(domain==null) {
				return(false);
			}
	    if(!domain.equalsIgnoreCase(FeatureLicence.getOwner())){
	      Log.Logger2.info(affs[14]);
	      return(false);
	    }
	  }
		return(true);	
	}
	
	public boolean checkFeature(String featureName, int delta) {
		if (type == KeyType.CRYPTLEX) {
			if (backend != null) {
				return backend.checkFeature(featureName, delta);
			}
		}
		return false;
	}

	public boolean setFeatureCount(String featureName, int subtotal) {
		if (type == KeyType.CRYPTLEX) {
			if (backend != null) {
				return backend.setFeatureCount(featureName, subtotal);
			}
		}
		return false;
	}


	/**
	 * Returns -1 for non-CRYPTLEX types or a missing back end, so callers can tell that case apart
	 * from a real count.
	 */
	public int getFeatureCount(String featureName) {
		if (type == KeyType.CRYPTLEX) {
			if (backend != null) {
				return backend.getFeatureCount(featureName);
			}
		}
		return -1;
	}

	
	public GrossUsageMeter getFeatureDetails(String featureName) {
		if (type == KeyType.CRYPTLEX) {
			if (backend != null) {
				return backend.getUsageMeter(featureName);
			}
		}
		return null;
	}

	/**
	 * An activated on-premise back end is enough. Otherwise, in on-premise mode the answer depends
	 * on the back end granting the affs[4] permission.
	 */
	public boolean isOnPremiseActive() {
		if (this.isOnPremiseActiveOrFalse()) {
			return true;
		}
		if (isOnPremiseMode()) {
			return checkPermission(affs[4], LicenseCategory.LICENSE);
		}
		return false;
	}

	private boolean checkPermission(String permissionName, LicenseCategory category) {
		if (type == KeyType.CRYPTLEX) {
			if (backend != null) {
				return backend.checkPermission(permissionName, category);
			}
		}
		return false;
	}

	public boolean isOnPremiseActiveOrFalse() {
		if (type != KeyType.CRYPTLEX) {
			return false;
		}
		// Compares identity against the ON_PREMISE constant, so a HOSTED back end is never treated
		// as on-premise here.
		if (ActivationMode.ON_PREMISE == backend && backend.isActivated()) {
			return true;
		}
		return false;
	}

	public static void setKey(String newKey) {
		key=newKey;
	}
	public static String getKey() {
		return(key);
	}
	static {
		// Runs once at class load, before any constructor or static method can read affs; every
		// one of the 25 entries is interned.
		String[] sab = new String[25];
		int count = 0;
		String raw = "";
		int length = raw.length();
		char chunkLength = '/';
		int keyPosition = -1;
		setKey("");
		int keyIndex = 113;
		boolean secondBlock = false;

		// decodes the packed string table; each chunk is preceded by its length
		while (true) {
			keyPosition++;
			char[] chars = raw.substring(keyPosition, keyPosition + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				// The mask cycles with period seven over character positions and is combined with
				// keyIndex, so position 7 reuses the mask of position 0.
				switch (index % 7) {
				case 0:
					mask = 57;
					break;
				case 1:
					mask = 75;
					break;
				case 2:
					mask = 34;
					break;
				case 3:
					mask = 123;
					break;
				case 4:
					mask = 88;
					break;
				case 5:
					mask = 7;
					break;
				default:
					mask = 100;
					break;
				}
				chars[index] = (char) (chars[index] ^ (keyIndex ^ mask));
				index++;
			} while (index < chars.length);
			sab[count++] = new String(chars).intern();
			keyPosition += chunkLength;
			// While input remains, the character at the current position gives the length of the
			// next chunk.
			if (keyPosition < length) {
				chunkLength = raw.charAt(keyPosition);
				continue;
			}
			// After the first block, one more pass runs with its own key and starting length; the
			// loop ends only after that second block is used up.
			if (secondBlock) {
				break;
			}
			raw = "";
			length = raw.length();
			chunkLength = ';';
			keyPosition = -1;
			keyIndex = 39;
			secondBlock = true;
		}

		affs = sab;
	}
}
