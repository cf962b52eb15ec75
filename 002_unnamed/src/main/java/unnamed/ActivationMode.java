package unnamed;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Date;

import license.LicenceInformation;
import license.format.cryptlex.CryptLexLicense;
import license.format.cryptlex.CryptLexLicenseMetric;
import license.format.cryptlex.MetadataOrigin;

/**
 * Where a licence is activated: by the hosted service or on the premises.
 * Each mode hands every request to the Cryptlex licence of the same name ({@link CryptLexLicense}).
 */
public enum ActivationMode {
	HOSTED, ON_PREMISE;

	private CryptLexLicense licence() {
		return CryptLexLicense.valueOf(name());
	}

	/** Sets the licence up with the key for the product; {@code inMemory}: the key is not kept on disk. */
	public void activate(String key, ActivationOptions options, boolean inMemory) {
		licence().initialize(key, options.product, inMemory);
	}

	/** Sets the on-premise licence up with the address of its server. */
	public void activate(String serverUrl, boolean unused) {
		licence().initialize(serverUrl, unused);
	}

	/** Hands a new key to the licence. */
	public void activate(String key) {
		licence().manageNewKey(key);
	}

	/** Activates the licence, showing the errors or not. */
	public void clear(boolean showErrors) {
		licence().activateLicense(showErrors);
	}

	/** Whether a licence is already activated on this computer, as the licence service tells. */
	public boolean activateHosted() {
		return licence().firstCheckExistingLicense();
	}

	public boolean isActivated() {
		return licence().isLicenseActivated();
	}

	public boolean isValid() {
		return licence().isLicenseValidated();
	}

	public Edition getEdition() {
		return Edition.valueOf(licence().getLicenseVersion().name());
	}

	public String getPlanName() {
		return licence().getLicenseVersionName();
	}

	public String getOwnerName() {
		return licence().getLicenseDescription();
	}

	public String getValidationStatusText() {
		return licence().getLicenseValidationStatus();
	}

	public String getActivationStatusText() {
		return licence().getLicenseActivationStatus();
	}

	public Date getExpiryDate() {
		return licence().getExpireDate();
	}

	public String getLicenseId() {
		return licence().getLicenseID();
	}

	public String getLicenseKey() {
		return licence().getKey();
	}

	public String getProperty(PropertyKey2 key) {
		return licence().getUserField(LicenceInformation.LicenseUserField.valueOf(key.name()));
	}

	/** Reads the custom features of the licence again. */
	public void refreshLicense() {
		licence().checkCustomFeatures();
	}

	public void deactivate() {
		licence().deactivateLicense();
	}

	public String getManualActivationRequest() {
		return licence().getManualActivationRequestString();
	}

	public String getManualDeactivationRequest() {
		return licence().getManualDeactivationRequestString();
	}

	/** Activates the licence from the answer file of a manual activation. */
	public void loadFile(Path activationFile) {
		licence().manualActivate(activationFile);
	}

	/** Whether the licence is a floating one, leased as a token. */
	public boolean isOnPremiseMode() {
		return licence().isFloatLicense();
	}

	/** Gives the leased token back. */
	public void renew() {
		licence().releaseToken();
	}

	/** The page of the manual activation (or deactivation) requests. */
	public URL getLicenseUrl(boolean activation) throws MalformedURLException {
		return licence().getUrlManualAction(activation);
	}

	public String getFeature(String key, MetadataOrigin origin) {
		return licence().getCustomLicenseField(key, origin);
	}

	/** Whether the licence (or another origin) carries the custom field. */
	public boolean checkPermission(String key, LicenseCategory category) {
		return licence().hasCustomField(key, MetadataOrigin.valueOf(category.name()));
	}

	/** Adds uses to the meter attribute of the activation. */
	public boolean checkFeature(String key, int uses) {
		return licence().incrementAttributeValue(key, uses);
	}

	/** Takes uses off the meter attribute of the activation. */
	public boolean setFeatureCount(String key, int uses) {
		return licence().decrementAttributeValue(key, uses);
	}

	/** The uses of the meter attribute; -1 when there is none. */
	public int getFeatureCount(String key) {
		return licence().getAttributeValue(key);
	}

	public GrossUsageMeter getUsageMeter(String key) {
		CryptLexLicenseMetric m = licence().getMetricProperty(key);
		return m == null ? null : new GrossUsageMeter(m.getName(), m.getNbAlreadyUses(), m.getMaxUsesAllowed(), m.getGrossUses());
	}
}
