/*
 * Two licensing back ends sit behind one enum that implements IMySurveyLicense. HOSTED drives
 * LexActivator, covering keys, offline activation files, metadata and meter attributes, while
 * ON_PREMISE drives LexFloatClient against a floating-license host. Callers must call initialize
 * first, because it sets the product and registers the constant itself as the library's callback
 * listener. The activate and deactivate methods of both constants, and HOSTED's releaseToken, end
 * with updateVersionFeaturesActivated, which pushes the current license version to
 * RvFunctionManager and then enables features granted through metadata. HOSTED keeps one flag,
 * firstServerSynchDone, which the library callback sets and which activation and the startup check
 * read.
 */
package license.format.cryptlex;

import com.cryptlex.lexactivator.LexActivator;
import com.cryptlex.lexactivator.LexActivatorException;
import com.cryptlex.lexactivator.LicenseCallbackEvent;
import com.cryptlex.lexactivator.ProductVersionFeatureFlag;
import com.cryptlex.lexfloatclient.HostProductVersionFeatureFlag;
import com.cryptlex.lexfloatclient.LexFloatClient;
import com.cryptlex.lexfloatclient.LexFloatClientException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Set;

import javax.swing.JOptionPane;

import license.LicenceInformation;
import license.format.IMySurveyLicense;

import rv3D.NotNull;

import util.RvTranslation;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;

/**
 * Each constant gives its own body for the abstract and interface methods. Because the enum
 * implements both libraries' callback interfaces, each constant's single LicenseCallback receives
 * the events of whichever library it registered with.
 */
public enum CryptLexLicense implements IMySurveyLicense, LicenseCallbackEvent, com.cryptlex.lexfloatclient.LicenseCallbackEvent {

	HOSTED {
		// Becomes true on the first LicenseCallback, whatever its status, and is never reset.
		// firstCheckExistingLicense polls it, and activateLicense reads it to decide whether the
		// grace-period check applies.
		private boolean firstServerSynchDone;

		@Override
		public void activateLicense() {
			activateLicense(false);
		}
		@Override
		public void activateLicense(boolean displayErrorMsg) { 
			String licenseKey = getKey();
			String errorMsg = "";
			if (RvUtil.isNullOrEmpty(licenseKey))
				licenseKey = "Undefined key";
			try {
				boolean doActivate = true;
				// isFloatLicense returns false while nothing is activated, so an unactivated
				// license always goes through this grace check before the first server sync.
				if (!isFloatLicense() &&  !firstServerSynchDone) {
					// The library returns seconds as an int. Reading it unsigned keeps large
					// values large, e.g. an int of -1 becomes 4294967295 and is not treated as
					// already past.
					int graceTime = LexActivator.GetServerSyncGracePeriodExpiryDate();
					// Milliseconds are divided by 1000 to match the library's seconds. With
					// graceTime 1000 and currTime 999, doActivate is false and ActivateLicense is
					// skipped.
					long currTime = RvUtilDate.getTimeInMillis() / 1000;
					doActivate = Integer.toUnsignedLong(graceTime) <= currTime;
				}
				if (doActivate) {
					int result = LexActivator.ActivateLicense();
					if (result != 0) {
						errorMsg = getCryptLexMessage(result);
						Rvlog.logger.error("ActivateLicense returned error with license key [{}] : {}", licenseKey, errorMsg);
					}
				}
			} catch (LexActivatorException e) {
				errorMsg = e.getMessage();
				Rvlog.logger.error("ActivateLicense throw following exception when we try activate license key [{}] : {}", licenseKey, errorMsg);
			} finally {
				// This runs in finally so the version and features are refreshed even after a
				// failed or thrown activation. The dialog appears only when the caller asked for
				// it and an error text was captured.
				updateVersionFeaturesActivated();
				if (displayErrorMsg && !RvUtil.isNullOrEmpty(errorMsg))
					JOptionPane.showMessageDialog(null, RvTranslation.getString("Licensing.ttc.error.tryActivation.body", licenseKey, errorMsg), RvTranslation.getString("Licensing.ttc.error.tryActivation.title"), JOptionPane.ERROR_MESSAGE);
			}
		}

		@Override
		public void deactivateLicense() {
			try {
				// A non-zero result is only logged, and the features are still refreshed in
				// finally.
				int result = LexActivator.DeactivateLicense();
				if (result != 0) 
					Rvlog.logger.error("DeactivateLicense returned error : {}", () -> getCryptLexMessage(result));
			} catch (LexActivatorException e) {
				Rvlog.logger.error(e.getMessage());
			} finally {
				updateVersionFeaturesActivated();
			}
		}

		@Override
		public void manageNewKey(String key) {
			try {
				// An activated license is deactivated before the key changes, then activation is
				// retried without a dialog. key must not be null, because trim() is called on it
				// and only LexActivatorException is caught.
				if (isLicenseActivated()) 
					deactivateLicense();

				LexActivator.SetLicenseKey(key.trim());
				activateLicense(false);
			} catch (LexActivatorException e) {
				Rvlog.logger.error(e.getMessage());
			}
		}

		@Override
		protected String getStatus() {
			try {
				// The codes below get fixed texts. Any other code is routed through
				// getCryptLexMessage, e.g. 25 yields text containing "(25) Trial has expired".
				int status = LexActivator.IsLicenseGenuine();
				switch (status) {
				case 0:
					return  "License is activated";
				case 1:
					return  "License is not activated";
				case 21:
					return  "License has been suspended";
				case 22:
					return "Grace period is over! You need network connect";
				case 20:
					return "License has expired";
				default:
					return RvUtil.fmt("License status : {0}", getCryptLexMessage(status) );
				}
			} catch (LexActivatorException e) {
				Rvlog.logger.error(e.getMessage());
				return "no license activated";
			}
		}

		@Override
		public boolean isGenuine() {
			try {
				final int isGenuine = LexActivator.IsLicenseGenuine();
				// This check is more lenient than isLicenseActivated. Expired, suspended and
				// grace-over still count as genuine, code 1 counts when a key is stored, and any
				// other code or an exception gives false.
				switch (isGenuine) {
				case 0:
					return true;
				case 20:
				case 22:
				case 21: 
					Rvlog.logger.info("isGenuine but get following msg : {}", () -> getCryptLexMessage(isGenuine));
					//activeKey but can't go over license : return true to open mysurvey
					return true;
				case 1: 
					//return true if key is define : maybe some modification to do but key present
					return !getKey().isEmpty();
				default:
					Rvlog.logger.info("isGenuine error message returned : {}", () -> getCryptLexMessage(isGenuine));
					return false;
				}
			} catch (LexActivatorException e) {
				Rvlog.logger.error(e.getMessage());
				return false;
			}
		}

		@Override
		public boolean isLicenseActivated() {
			try {
				// Only code 0 counts here, so expired, suspended or grace-over licenses report not
				// activated even though isGenuine accepts them.
				if (LexActivator.IsLicenseGenuine() == 0)
					return true;
			} catch (LexActivatorException e) {
				Rvlog.logger.error(e.getMessage());
			}
			return false;
		}

		@Override
		public String getLicenseVersionName() {
			if (isLicenseActivated())
				try {
					return LexActivator.GetProductVersionDisplayName();
				} catch (UnsupportedEncodingException e) {
					Rvlog.logger.error(Rvlog.toString(e));
				} catch (LexActivatorException e) {
					Rvlog.logger.error(e.getMessage());
				}
			return LicenceVersion.UNDEFINED.getName();
		}

		@Override
		public String getUserField(LicenceInformation.LicenseUserField field) {
			if (isLicenseActivated())
				try {
					// Returns "" when nothing is activated, for any field other than the three
					// listed, or when the library call fails.
					switch (field) {
					case USER_NAME: 
						return LexActivator.GetLicenseUserName();
					case USER_MAIL: 
						return LexActivator.GetLicenseUserEmail();
					case USER_COMPANY:
						return LexActivator.GetLicenseUserCompany();
					default:
						break;
					}
				} catch (UnsupportedEncodingException e) {
					Rvlog.logger.error(Rvlog.toString(e));
				} catch (LexActivatorException e) {
					Rvlog.logger.error(e.getMessage());
				}
			return "";
		}

		@Override
		public Date getExpireDate() {
			try {
				if (!isLicenseActivated())
					return null;
				// The expiry is epoch seconds read as a signed int, e.g. 86400 becomes midnight
				// UTC one day after the epoch. The UTC ZonedDateTime step yields the same instant.
				int expireDate = LexActivator.GetLicenseExpiryDate();
				Instant instant = Instant.ofEpochSecond(expireDate);
				ZonedDateTime zdt = ZonedDateTime.ofInstant(instant, ZoneOffset.UTC);
				return Date.from(zdt.toInstant());
			} catch (LexActivatorException e) {
				Rvlog.logger.error(e.getMessage());
			}
			return null;
		}

		@Override
		public LicenceVersion getLicenseVersion() {
			if (isLicenseActivated())
				try {
					// The data of the "LIC" feature flag is parsed into a LicenceVersion. Any
					// failure falls back to UNDEFINED.
					ProductVersionFeatureFlag name = LexActivator.GetProductVersionFeatureFlag("LIC"); 
					return LicenceVersion.fromString(name.data, true); 
				} catch (UnsupportedEncodingException e) {
					Rvlog.logger.error(Rvlog.toString(e));
				} catch (LexActivatorException e) {
					Rvlog.logger.error(e.getMessage());
				}
			return LicenceVersion.UNDEFINED;
		}

		@NotNull
		@Override
		public String getKey() {
			try {
				// Failures return "", so callers such as isGenuine can call isEmpty() on the
				// result without a null check.
				return LexActivator.GetLicenseKey();
			} catch (UnsupportedEncodingException e) {
				Rvlog.logger.error(Rvlog.toString(e));
			} catch (LexActivatorException e) {
				Rvlog.logger.error(e.getMessage());
			}
			return "";
		}

		@Override
		public boolean isFloatLicense() {
			try {
				if (!isLicenseActivated())
					return false;
				// Only the license type string "hosted-floating" counts as floating, and only
				// while the license is activated.
				return "hosted-floating".equals(LexActivator.GetLicenseType());
			} catch (UnsupportedEncodingException e) {
				Rvlog.logger.error(Rvlog.toString(e));
			} catch (LexActivatorException e) {
				Rvlog.logger.error(e.getMessage());
			}
			return false;
		}

		@Override
		public void takeToken() {
			// Taking a token is the same as a silent activation, which includes the grace-period
			// check.
			activateLicense();
		}

		@Override
		public void releaseToken() {
			// Releasing deactivates only a currently activated license. It then refreshes the
			// version and features, as deactivateLicense does.
			if (isLicenseActivated()) {
				try {
					int status = LexActivator.DeactivateLicense();
					if (status != 0) 
						Rvlog.logger.error("Try release token returned following message : {}", () -> getCryptLexMessage(status));
				} catch (LexActivatorException e) {
					Rvlog.logger.error(e.getMessage());
				} finally {
					updateVersionFeaturesActivated();
				}
			}
		}

		@Override
		public String getLicenseDescription() {
			if (isLicenseActivated()) {
				try {
					// MessageFormat applies locale number formatting, e.g. "hosted-floating |
					// total act 3 | allowed 1,000" under an English locale.
					return MessageFormat.format("{0} | total act {1} | allowed {2}", LexActivator.GetLicenseType(), getLicenseTotalActivations(), getNbAllowedActivations());
				} catch (UnsupportedEncodingException e) {
					Rvlog.logger.error(Rvlog.toString(e));
				} catch (LexActivatorException e) {
					Rvlog.logger.error(e.getMessage());
				}
			}
			return "";
		}

		private long getNbAllowedActivations() throws LexActivatorException {
			return LexActivator.GetLicenseAllowedActivations();
		}

		private int getLicenseTotalActivations() throws LexActivatorException {
			return LexActivator.GetLicenseTotalActivations();
		}

		@Override
		public String getManualActivationRequestString() {
			try {
				// This resolves the location the class was loaded from. A jar file is replaced by
				// its directory, and a class directory is used as it is.
				File jarFile = new File(CryptLexLicense.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
				Path manualAactivationPath = Paths.get(jarFile.isFile() ? jarFile.getParent() : jarFile.toString(), "manualActivation.txt");
				// The library writes the request file first, and its text is read back and
				// returned. Any failure returns "".
				LexActivator.GenerateOfflineActivationRequest(manualAactivationPath.toAbsolutePath().toString());
				return RvUtilFile.readFileAsString(manualAactivationPath);
			} catch (URISyntaxException | IOException e) {
				Rvlog.logger.error(Rvlog.toString(e));
			} catch (LexActivatorException e) {
				Rvlog.logger.error(e.getMessage());
			}
			return "";
		}

		@Override
		public String getManualDeactivationRequestString() {
			try {
				File jarFile = new File(CryptLexLicense.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
				// Same approach as the activation request: the library writes manualDeact.txt next
				// to the code source, and its content is returned.
				Path manualDeactivationPath = Paths.get(jarFile.isFile() ? jarFile.getParent() : jarFile.toString(), "manualDeact.txt");
				LexActivator.GenerateOfflineDeactivationRequest(manualDeactivationPath.toAbsolutePath().toString());
				return RvUtilFile.readFileAsString(manualDeactivationPath);
			} catch (URISyntaxException | IOException e) {
				Rvlog.logger.error(Rvlog.toString(e));
			} catch (LexActivatorException e) {
				Rvlog.logger.error(e.getMessage());
			}
			return "";
		}

		@Override
		public void manualActivate(Path activationFilePath) {
			// A null path is ignored without logging. This method does not call
			// updateVersionFeaturesActivated after a successful offline activation.
			if (activationFilePath != null) {
				try {
					int status = LexActivator.ActivateLicenseOffline(activationFilePath.toAbsolutePath().toString());
					if (status != 0) 
						Rvlog.logger.error("Manual ActivateLicense return error msg {}", () -> getCryptLexMessage(status));
				} catch (LexActivatorException e) {
					Rvlog.logger.error(Rvlog.toString(e));
				}
			}
		}

		@Override
		public String getCustomLicenseField(String key, IMetadataOrigin origin) {
			if (RvUtil.isNullOrEmpty(key)) {
				Rvlog.logger.error("getCustomLicenseField must have a metadata key define to work!");
				return "";
			}
			// A null origin fails the instanceof test, so it is rejected here before the cast.
			if (!(origin instanceof MetadataOrigin)) {
				Rvlog.logger.error("origin parameter was null or not an instance of MetadataOrigin!");
				return "";
			}
			try {
				MetadataOrigin metadataOrigin = (MetadataOrigin) origin;
				// Each origin reads the key from a different LexActivator metadata scope: user,
				// license, product or activation.
				switch (metadataOrigin) {
				case USER:
					return LexActivator.GetLicenseUserMetadata(key);
				case LICENSE:
					return LexActivator.GetLicenseMetadata(key);
				case PRODUCT:
					return LexActivator.GetProductMetadata(key);
				case ACTIVATION:
					return LexActivator.GetActivationMetadata(key);
				default:
					Rvlog.logger.error("Don't manage the following origin {}", metadataOrigin);
				}
			} catch (LexActivatorException e) {
				// Code 68 is logged only as a warning. Every other library error is logged as an
				// error, and the key is appended in both cases.
				if (e.getCode() == 68)
					Rvlog.logger.warn(() -> e.getMessage() + " | " + key);
				else 
					Rvlog.logger.error(() -> e.getMessage() + " | " + key);
			} catch (UnsupportedEncodingException e) {
				Rvlog.logger.error(Rvlog.toString(e));
			}
			return "";
		}

		@Override
		public URL getUrlManualAction(boolean activateLicense) throws MalformedURLException {
			// The same fixed portal URL is returned whether activateLicense is true or false.
			return new URL("https://licenses.activation-portal.example/");
		}

		@Override
		public boolean hasCustomField(String key, IMetadataOrigin origin) {
			// A null origin returns false here, so ON_PREMISE-style calls with null origin never
			// match on HOSTED.
			if (RvUtil.isNullOrEmpty(key) || !(origin instanceof MetadataOrigin)) {
				Rvlog.logger.error("getCustomLicenseField must have a metadata key define to work!");
				return false;
			}

			try {
				MetadataOrigin metadataOrigin = (MetadataOrigin) origin;
				// Whether the key exists is decided only by whether the read throws. The value
				// read is discarded.
				switch (metadataOrigin) {
				case USER:
					LexActivator.GetLicenseUserMetadata(key);
					return true;
				case LICENSE:
					LexActivator.GetLicenseMetadata(key);
					return true;
				case PRODUCT:
					LexActivator.GetProductMetadata(key);
					return true;
				case ACTIVATION:
					LexActivator.GetActivationMetadata(key);
					return true;
				default:
					Rvlog.logger.error("Don't manage the following origin {}", metadataOrigin);
				}
			} catch (LexActivatorException e) {
				// Code 68 is not logged at all. Other library errors are logged at debug level,
				// because a missing field is an expected outcome here.
				if (e.getCode() != 68)
					Rvlog.logger.debug(RvUtil.fmt("key {0} | origin {1} | exception msg : {2}", key, origin, e.getMessage()));
			} catch (UnsupportedEncodingException e) {
				Rvlog.logger.error(Rvlog.toString(e));
			}
			return false;
		}

		@Override
		public boolean firstCheckExistingLicense() {
			// Queries the license state once before the wait begins.
			isGenuine();
			long begin = System.currentTimeMillis();
			long current = begin;
			long end = begin + 4000; 
			// wait up to 4 s for the first server sync callback
			while (!firstServerSynchDone && current < end)
				current = System.currentTimeMillis();
			if (!firstServerSynchDone) 
				Rvlog.logger.debug("first synch not done after {} ms", end - begin);
			else 
				Rvlog.logger.debug("time past before first synch : {} ms", current - begin);

			String key = getKey();
			if (!RvUtil.isNullOrEmpty(key)) {
				Rvlog.logger.debug("LexActivator key found : {}" , key);
				// Activation is attempted only when the library already holds a stored key. The
				// returned result is the lenient isGenuine verdict, not isLicenseActivated.
				activateLicense();
			} else 
				Rvlog.logger.debug("LexActivator no key found");

			return isGenuine();
		}

		@Override
		public void LicenseCallback(int status) {
			// The flag is set before the status is checked, so even a failing callback ends the
			// startup wait.
			firstServerSynchDone = true;
			if (status == 0) return;

			switch (status) {
			case 59:
				Rvlog.logger.info("LicenseCallback The license activation was deleted on the server.");
				try {
					// After the server deletes the activation, Reset clears the library's local
					// license state. A failure during Reset is only logged.
					LexActivator.Reset();
				} catch (LexActivatorException e) {
					Rvlog.logger.error("LicenseCallback try reset LexActivator throw exception {}", getCryptLexMessage(e.getCode()));
				}
				break;
			default:
				Rvlog.logger.info("LicenseCallback {}", () -> getCryptLexMessage(status));
			}
		}

		private String getCryptLexMessage(int e) {
			// The numeric code is always kept as a prefix, e.g. 1 gives "(1) Operation failed".
			// Codes not listed take the library's own message.
			String msg = "(" + e + ") ";
			switch (e) {
			case 0:
				return msg.concat("Operation success");
			case 1:
				return msg.concat("Operation failed");	
			case 22:
				return msg.concat("Grace period for server sync is over");
			case 20:
				return msg.concat("License has expired");	
			case 21:
				return msg.concat("License has been suspended");	
			case 25:
				return msg.concat("Trial has expired");	
			case 26:
				return msg.concat("Local trial has expired");	
			case 30:
				return msg.concat("A new update is available for the product");	
			case 31:
				return msg.concat("No new update is available for the product");	
			case 32:
				return msg.concat("The update available is not allowed for this license");	
			}
			return msg.concat(LexActivatorException.getErrorMessage(e));
		}

		@Override
		public void initialize(String cryptLexLicenseKey, boolean isInMemory) {
			// Uses ProductData.MY_SURVEY as the default product.
			initialize(cryptLexLicenseKey, ProductData.MY_SURVEY, isInMemory); 
		}
		@Override
		public void initialize(String cryptLexLicenseKey, ProductData product, boolean isInMemory) {
			try {
				// Product data is set before the product id, then this constant is registered as
				// the callback listener. A key is set only when one is supplied, and it is trimmed
				// first.
				LexActivator.SetProductData(product.data());
				// isInMemory only chooses which of the two flag values is passed to SetProductId.
				LexActivator.SetProductId(product.productId(), isInMemory ? 4 : 1);
				LexActivator.SetLicenseCallbackListener(this);
				if (!RvUtil.isNullOrEmpty(cryptLexLicenseKey))
					LexActivator.SetLicenseKey(cryptLexLicenseKey.trim());
			} catch (LexActivatorException e) {
				Rvlog.logger.error(e.getMessage());
			}
		}

		@Override
		public int getAttributeValue(String key) {
			if (RvUtil.isNullOrEmpty(key)) {
				Rvlog.logger.error("key must be defined to get a meter attribute!");
				return -1;
			}
			try {
				// -1 is returned both for an empty key and for any failure.
				return LexActivator.GetActivationMeterAttributeUses(key);
			} catch (UnsupportedEncodingException | LexActivatorException e) {
				Rvlog.logger.error(e.getMessage());
			}
			return -1;
		}

		@Override
		public boolean incrementAttributeValue(String key, int value) {
			if (RvUtil.isNullOrEmpty(key)) {
				Rvlog.logger.error("Can't increment meter attribute : key is undefined!");
				return false;
			}
			try {
				// true means only that the library call did not throw. The new count is not
				// returned.
				LexActivator.IncrementActivationMeterAttributeUses(key, value);
				return true;
			} catch (UnsupportedEncodingException | LexActivatorException e) {
				Rvlog.logger.error(e.getMessage());
			}
			return false;
		}

		@Override
		public boolean decrementAttributeValue(String key, int value) {
			if (RvUtil.isNullOrEmpty(key)) {
				Rvlog.logger.error("Can't decrement meter attribute : key is undefined!");
				return false;
			}
			try {
				LexActivator.DecrementActivationMeterAttributeUses(key, value);
				return true;
			} catch (UnsupportedEncodingException | LexActivatorException e) {
				Rvlog.logger.error(e.getMessage());
			}
			return false;
		}
		
		@Override
		public CryptLexLicenseMetric getMetricProperty(String propertyName) {
			// Returns null for an empty name or a failed read, so callers must check for null.
			if (RvUtil.isNullOrEmpty(propertyName)) {
				return null;
			}
			try {
				return new CryptLexLicenseMetric(LexActivator.GetLicenseMeterAttribute(propertyName));				
			} catch (UnsupportedEncodingException | LexActivatorException e) {
				Rvlog.logger.error(String.format("%s (property: %s)", e.getMessage(), propertyName ));
			}
			return null;
		}
	},
	ON_PREMISE {

		@Override
		public void initialize(String serverUrl, boolean toIgnore) {
			initialize(serverUrl, ProductData.MY_SURVEY, toIgnore);
		}
		@Override
		public void initialize(String serverUrl, ProductData product,  boolean toIgnore) {	
			try {
				// The product id is set before the host URL, then this constant is added as the
				// float-client callback listener.
				LexFloatClient.SetHostProductId(product.productId());
				LexFloatClient.SetHostUrl(serverUrl);
				LexFloatClient.AddLicenseCallbackListener(this);
			} catch (LexFloatClientException e) {
				Rvlog.logger.error(e.getMessage());
			}
		}

		@Override
		public void activateLicense() {
			activateLicense(false);  
		}

		@Override
		public void deactivateLicense() {
			try {
				// Drops the floating license without first checking that one is held. The finally
				// block refreshes the version and features either way.
				LexFloatClient.DropFloatingLicense();
			} catch (LexFloatClientException e) {
				Rvlog.logger.error(e.getMessage());
			} finally {
				updateVersionFeaturesActivated();
			}
		}

		@Override
		public void manageNewKey(String key) {
			// On-premise has no license key, so a new key is only logged and nothing changes.
			Rvlog.logger.error("We don't use any key when we are On-Premise license!");
		}

		@Override
		protected String getStatus() {
			try {
				if (!LexFloatClient.HasFloatingLicense())
					return "no license activated";

				return "license activated";
			} catch (LexFloatClientException e) {
				// A library failure returns the library's message for the code instead of a fixed
				// text.
				return LexFloatClientException.getErrorMessage(e.getCode());
			}
		}

		@Override
		public boolean isGenuine() {
			// Unlike HOSTED there are no lenient codes: genuine means only that a floating license
			// is currently held.
			return isLicenseActivated();
		}

		@Override
		public boolean isLicenseActivated() {
			try {
				return LexFloatClient.HasFloatingLicense();
			} catch (LexFloatClientException e) {
				Rvlog.logger.error(e.getMessage());
			}
			return false;
		}

		@Override
		public String getLicenseVersionName() {
			if (isLicenseActivated())
				try {
					return LexFloatClient.GetHostProductVersionDisplayName();
				} catch (LexFloatClientException e) {
					Rvlog.logger.error(e.getMessage());
				} catch (UnsupportedEncodingException e) {
					Rvlog.logger.error(Rvlog.toString(e));
				}
			return LicenceVersion.UNDEFINED.getName();
		}

		@Override
		public String getUserField(LicenceInformation.LicenseUserField field) {
			Rvlog.logger.info("On-Premise licenses doesn't support user fields !");
			return "";
		}

		@Override
		public Date getExpireDate() {
			try {
				if (!isLicenseActivated())
					return null;
				int expireDate = LexFloatClient.GetHostLicenseExpiryDate();
				Instant instant = Instant.ofEpochSecond(expireDate);
				ZonedDateTime zdt = ZonedDateTime.ofInstant(instant, ZoneOffset.UTC);
				return Date.from(zdt.toInstant());
			} catch (LexFloatClientException e) {
				Rvlog.logger.error(e.getMessage());
			}
			return null;
		}

		@Override
		public LicenceVersion getLicenseVersion() {
			if (isLicenseActivated())
				try {
					HostProductVersionFeatureFlag name = LexFloatClient.GetHostProductVersionFeatureFlag("LIC"); 
					return LicenceVersion.fromString(name.data, true); 
				} catch (UnsupportedEncodingException e) {
					Rvlog.logger.error(Rvlog.toString(e));
				} catch (LexFloatClientException e) {
					Rvlog.logger.error(e.getMessage());
				}
			return LicenceVersion.UNDEFINED;
		}

		@NotNull
		@Override
		public String getKey() {
			// There is no key on-premise, so getLicenseID is always "" for this constant.
			return "";
		}

		@Override
		public boolean isFloatLicense() {
			return true;
		}

		@Override
		public void takeToken() {
			activateLicense();
		}

		@Override
		public void releaseToken() {
			// Unlike deactivateLicense, this drops the license without refreshing the version and
			// features afterwards.
			if (isLicenseActivated()) {
				try {
					LexFloatClient.DropFloatingLicense();
				} catch (LexFloatClientException e) {
					Rvlog.logger.error(e.getMessage());
				}
			}
		}

		@Override
		public String getLicenseDescription() {
			if (isLicenseActivated())
				return "License on-premise";
			else
				return "";
		}

		@Override
		public String getManualActivationRequestString() {
			Rvlog.logger.error("On-Premise doesn't enable manual activation request!");
			return "";
		}
		@Override
		public String getManualDeactivationRequestString() {
			Rvlog.logger.error("On-Premise doesn't enable manual deactivation request!");
			return "";
		}
		@Override
		public void manualActivate(Path activationFilePath) {
			Rvlog.logger.error("On-Premise doesn't enable manual activations!");
		}
		@Override
		public String getCustomLicenseField(String key, IMetadataOrigin origin) {
			//origin is just here to please the interface
			if (RvUtil.isNullOrEmpty(key)) {
				Rvlog.logger.error("getCustomLicenseField must have a metadata key define to work!");
				return "";
			}
			try {
				// Reads host license metadata, and origin plays no part. Code 51 is logged as a
				// warning, other codes as errors.
				return LexFloatClient.GetHostLicenseMetadata(key);
			} catch (LexFloatClientException e) {
				if (e.getCode() == 51)
					Rvlog.logger.warn(() -> e.getMessage() + " | " + key);
				else
					Rvlog.logger.error(String.format("LexFloatClient following exception %d - %s", e.getCode(), e.getMessage()));
			} catch (UnsupportedEncodingException e) {
				Rvlog.logger.error(Rvlog.toString(e));
			}
			return "";
		}
		@Override
		public URL getUrlManualAction(boolean activateLicense) throws MalformedURLException {
			// Returns null because there is no portal for on-premise licenses. Callers must handle
			// the null.
			return null;
		}

		@Override
		public boolean hasCustomField(String key, IMetadataOrigin origin) {
			if (RvUtil.isNullOrEmpty(key)) {
				Rvlog.logger.error("getCustomLicenseField must have a metadata key define to work!");
				return false;
			}
			try {
				// Existence is decided by whether the read throws. Code 51 stays silent and other
				// errors go to debug, with origin printed as given.
				LexFloatClient.GetHostLicenseMetadata(key);
				return true;
			} catch (LexFloatClientException e) {
				if (e.getCode() != 51)
					Rvlog.logger.debug(RvUtil.fmt("key {0} | origin {1} | exception msg : {2}", key, origin, e.getMessage()));
			} catch (UnsupportedEncodingException e) {
				Rvlog.logger.error(Rvlog.toString(e));
			}
			return false;
		}

		@Override
		public void LicenseCallback(int status) {
			// Unlike HOSTED, no flag is kept. A status of 0 is ignored and everything else is only
			// logged, with 47 and 48 given fixed texts.
			if (status == 0)
				return;

			switch (status) {
			case 47:
				Rvlog.logger.error("The license expired before it could be renewed.");
				break;
			case 48:
				Rvlog.logger.error("The license expired due to network connection failure.");
				break;
			default:
				Rvlog.logger.error("The license renew failed due to other reason. Error code: {}", () -> LexFloatClientException.getErrorMessage(status));
				break;
			}		
		}

		@Override
		public boolean firstCheckExistingLicense() {
			// Requests a floating license from the host, then reports whether one is actually
			// held.
			activateLicense();
			return isLicenseActivated();
		}

		@Override
		public int getAttributeValue(String key) {
			if (RvUtil.isNullOrEmpty(key)) {
				Rvlog.logger.error("key must be defined to get a meter attribute!");
				return -1;
			}
			try {
				return LexFloatClient.GetFloatingClientMeterAttributeUses(key);
			} catch (UnsupportedEncodingException | LexFloatClientException e) {
				Rvlog.logger.error(e.getMessage());
			}
			return -1;
		}

		@Override
		public boolean incrementAttributeValue(String key, int value) {
			if (RvUtil.isNullOrEmpty(key)) {
				Rvlog.logger.error("Can't increment meter attribute : key is undefined!");
				return false;
			}
			try {
				LexFloatClient.IncrementFloatingClientMeterAttributeUses(key, value);
				return true;
			} catch (UnsupportedEncodingException | LexFloatClientException e) {
				Rvlog.logger.error(e.getMessage());
			}
			return false;
		}

		@Override
		public boolean decrementAttributeValue(String key, int value) {
			if (RvUtil.isNullOrEmpty(key)) {
				Rvlog.logger.error("Can't decrement meter attribute : key is undefined!");
				return false;
			}
			try {
				LexFloatClient.DecrementFloatingClientMeterAttributeUses(key, value);
				return true;
			} catch (UnsupportedEncodingException | LexFloatClientException e) {
				Rvlog.logger.error(e.getMessage());
			}
			return false;
		}
		@Override
		public CryptLexLicenseMetric getMetricProperty(String propertyName) {
			try {
				// There is no empty-name check here, unlike HOSTED. Any failure returns null.
				return new CryptLexLicenseMetric(LexFloatClient.GetHostLicenseMeterAttribute(propertyName));
			} catch (UnsupportedEncodingException | LexFloatClientException e) {
				Rvlog.logger.error(e.getMessage());
				return null;
			}
		}

		@Override
		public void activateLicense(boolean displayErrorMsg) {
			try {
				// displayErrorMsg is not used, so a failure is only logged. The features are
				// refreshed in finally.
				LexFloatClient.RequestFloatingLicense(); 
			} catch (LexFloatClientException e) {
				Rvlog.logger.error(e.getMessage());
			} finally {
				updateVersionFeaturesActivated();
			}
		} 
	};

	protected abstract String getStatus();
	public abstract boolean firstCheckExistingLicense();
	/**
	 * The meaning of the string depends on the constant: a license key for HOSTED, a host URL for
	 * ON_PREMISE.
	 */
	public abstract void initialize(String cryptLexLicenseKey, boolean isInMemory);
	public abstract void initialize(String cryptLexLicenseKey, ProductData product, boolean isInMemory);

	public abstract int getAttributeValue(String key);
	public abstract boolean decrementAttributeValue(String key, int value);
	public abstract boolean incrementAttributeValue(String key, int value);
	@Override
	public abstract CryptLexLicenseMetric getMetricProperty(String propertyName);

	@Override 
	public boolean isLicenseValidated() {
		// Validation reuses isGenuine, so for HOSTED it inherits that method's lenient codes.
		return isGenuine();
	}
	@Override
	public String getLicenseID() {
		return getKey();
	}
	@Override
	public String getLicenseActivationStatus() {
		// Both the activation status and the validation status return the same getStatus text.
		return getStatus();
	}
	@Override					
	public String getLicenseValidationStatus() {
		return getStatus();
	}

	protected void updateVersionFeaturesActivated() {
		// The version is set before the features are checked, so metadata-granted features are
		// applied on top of the newly set version.
		RvFunctionManager.set_versiontype(getLicenseVersion());
		checkCustomFeatures();
	}

	public abstract void activateLicense(boolean displayErrorMsg); 


	public void checkCustomFeatures() {
		// Nothing happens when no license is activated. Each feature in the set from
		// listFeatures(false) whose name exists as a custom field is enabled through
		// setAllowedExt(true).
		if (isLicenseActivated()) {
			Set<Feature> unallowedFeatures = RvFunctionManager.listFeatures(false);
			for (Feature feature : unallowedFeatures) {
				boolean knowCustomFeature = cryptLexKnowCustomFeature(feature.getName());
				if (knowCustomFeature) {
					Rvlog.logger.info("Following feature will be enable from metadata : {}", feature::getName);
					feature.setAllowedExt(knowCustomFeature);
					if (feature == Feature.TieToDomain)
						RvFunctionManager.set_LicencedDomainName(getCustomLicenseField(Feature.TieToDomain.getName(), MetadataOrigin.LICENSE));
				}
			}
		}
	}
	
	public boolean cryptLexKnowCustomFeature(String key) {
		// ON_PREMISE looks only at host metadata and accepts a null origin. HOSTED checks PRODUCT
		// first and queries LICENSE only when PRODUCT lacks the key.
		return this == ON_PREMISE ? 
				hasCustomField(key, null)
				: (hasCustomField(key, MetadataOrigin.PRODUCT) || hasCustomField(key, MetadataOrigin.LICENSE))
				;
	}

	
}
