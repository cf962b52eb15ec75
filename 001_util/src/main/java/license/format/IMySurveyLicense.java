/*
 * Declares what a licensing back end must offer: activating, deactivating and validating a key,
 * status texts, version, user fields, expiry, custom metadata and meters, plus manual activation
 * through request strings, a request URL and a file path. Only isFloatLicense has a body, and it
 * answers false unless an implementation overrides it.
 */
package license.format;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Date;

import license.LicenceInformation;
import license.LicenseMetric;

import util.orga.LicenceVersion;

public interface IMySurveyLicense {
    void activateLicense();

    void deactivateLicense();

    void manageNewKey(String key);

    boolean isGenuine();

    boolean isLicenseActivated();

    boolean isLicenseValidated();

    String getLicenseActivationStatus();

    String getLicenseValidationStatus();

    LicenceVersion getLicenseVersion();

    String getLicenseVersionName();

    String getUserField(LicenceInformation.LicenseUserField field);

    Date getExpireDate();

    String getKey();

    String getLicenseID();

    default boolean isFloatLicense() {
        return false;
    }

    public void takeToken();

    public void releaseToken();

    String getLicenseDescription();

    String getManualActivationRequestString();

    String getManualDeactivationRequestString();

    void manualActivate(Path filePath);

    /**
     * Marker with no members; implementations such as an enum pass their constants to choose where
     * a custom field is looked up.
     */
    interface IMetadataOrigin {

    }

    String getCustomLicenseField(String prefix, IMetadataOrigin origin);

    boolean hasCustomField(String prefix, IMetadataOrigin origin);

    URL getUrlManualAction(boolean activate) throws MalformedURLException;

    LicenseMetric getMetricProperty(String prefMetric);
}
