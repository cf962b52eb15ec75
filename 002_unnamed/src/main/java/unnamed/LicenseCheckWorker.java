/*
 * Validates the stored or overriding license in the background according to a numeric license
 * type, and returns the resulting License or null when no branch yields one. The types match what
 * the other workers write into LicenseReader: 1 or 3 after activation, 1 after modification and 0
 * after deactivation. done only logs a fixed message.
 */
package unnamed;

import com.license4j.DefaultFloatingLicenseInvalidHandlerImpl;
import com.license4j.DefaultFloatingLicenseServerConnectionErrorHandlerImpl;
import com.license4j.DefaultOnlineLicenseKeyCheckTimerHandlerImpl;
import com.license4j.License;
import com.license4j.LicenseValidator;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.SwingWorker;

class LicenseCheckWorker extends SwingWorker<License, Integer> {

    final LicenseReader settings;
    /**
     * When true, the override license is ignored and the stored type decides the branch.
     */
    private final boolean skipLookup;

    LicenseCheckWorker(LicenseReader settings, boolean skipLookup) {
        this.settings = settings;
        this.skipLookup = skipLookup;
    }

    @Override
    protected void done() {
        // Logs strings[0] at info level whatever the validation outcome was.
        Log.logger.info(strings[0]);
    }

    // type 4 also reaches the default branch
    @SuppressWarnings("fallthrough")
    @Override
    protected License doInBackground() {

        // Worked example: after a deactivation the stored type is 0 and no override applies. The
        // switch then takes the default branch, logs the level and returns null.
        String key = LicenseManager2.getKey();
        License license = null;
        String licenseData;
        int level;
        // the override license is only used when a key is present and lookup is not skipped
        if (settings.overrideLicense != null && !skipLookup && key != null) {
            licenseData = settings.overrideLicense;
            // An override is always checked as type 1, the text-license validation, regardless of
            // the stored type.
            level = 1;

        } else {
            licenseData = settings.licenseString;
            level = settings.licenseType;
        }
        switch (level) {

            case 1:
                // Type 1 validates license text offline against the public key, internal string,
                // name, company, validation date and release date.
                license = LicenseValidator.validate(
                        licenseData,
                        settings.validationData.publicKey,
                        settings.validationData.internalString,
                        settings.validationData.nameForValidation,
                        settings.validationData.companyForValidation,
                        LicenseReader.validationDate,
                        settings.validationData.releaseDate
                );
                break;

            case 2:
                try {
                    // Type 2 asks a floating license server. The host name is resolved first, and
                    // if that fails the error is logged and license stays null. licenseData is not
                    // used in this branch.
                    InetAddress addr = InetAddress.getByName(settings.floatingServerHost);
                    license = LicenseValidator.validate(
                            settings.validationData.publicKey,
                            settings.validationData.internalString,
                            settings.validationData.nameForValidation,
                            settings.validationData.companyForValidation,
                            LicenseReader.validationDate,
                            settings.validationData.releaseDate,
                            addr,
                            settings.floatingServerPort,
                            null,
                            new DefaultFloatingLicenseInvalidHandlerImpl(strings[1], true),
                            new DefaultFloatingLicenseServerConnectionErrorHandlerImpl(strings[3], true)
                    );
                } catch (UnknownHostException ex) {
                    Log.logger.error(Log.format(ex));
                }
                break;

            case 3:
                // Type 3 validates a license key against product id, edition and version, using
                // the separate key validation date.
                license = LicenseValidator.validate(
                        licenseData,
                        settings.validationData.publicKey,
                        settings.validationData.productId,
                        settings.validationData.productEdition,
                        settings.validationData.productVersion,
                        LicenseReader.keyValidationDate
                );
                break;

            case 4:
                // Type 4 validates license text like type 1 and also passes onlineCheckPeriod and
                // a timer handler for repeated online checks. The license it returns is kept even
                // though the error log below also runs.
                license = LicenseValidator.validate(
                        licenseData,
                        settings.validationData.publicKey,
                        settings.validationData.internalString,
                        settings.validationData.nameForValidation,
                        settings.validationData.companyForValidation,
                        LicenseReader.validationDate,
                        settings.validationData.releaseDate,
                        settings.onlineCheckPeriod,
                        new DefaultOnlineLicenseKeyCheckTimerHandlerImpl(strings[4], false)
                );
            default:
                // Any other level, including 0 after deactivation, leaves license null; the level
                // is passed as a log argument.
                Log.logger.error(strings[2], level);
        }

        return license;
    }

    /**
     * Five entries, filled once by the static initializer; indices 1, 3 and 4 are passed to the
     * license4j handler constructors.
     */
    private static final String[] strings;
    // decodes the string table
    static {
        String[] ss = new String[5];
        int next_ss = 0;
        String working = "";
        int length = working.length();
        char ch = 21;
        int start = -1;
        outer:
        while (true) {
            int key = 66;
            start++;
            String substr = working.substring(start, start + ch);
            int switchVal = -1;
            while (true) {
                char[] arr = substr.toCharArray();
                int k_s = 0;
                do {
                    int mask;
                    switch (k_s % 7) {
                        case 0:
                            mask = 12;
                            break;
                        case 1:
                            mask = 90;
                            break;
                        case 2:
                            mask = 17;
                            break;
                        case 3:
                            mask = 79;
                            break;
                        case 4:
                            mask = 2;
                            break;
                        case 5:
                            mask = 115;
                            break;
                        default:
                            mask = 12;
                            break;
                    }
                    // Same scheme as the FileLoadWorker table: each character is XORed with the
                    // pass key combined with a position-based mask that repeats every seven
                    // characters.
                    arr[k_s] = (char) (arr[k_s] ^ (key ^ mask));
                    k_s++;
                } while (k_s < arr.length);

                String s = new String(arr).intern();
                switch (switchVal) {

                    case 0:
                        ss[next_ss++] = s;
                        // The character right after a segment holds the length of the next
                        // segment. When the offset reaches the end of the data, either the outer
                        // loop exits or the second pass begins.
                        if ((start += ch) < length) {
                            ch = working.charAt(start);
                            break;
                        }
                        break outer;
                    default:
                        ss[next_ss++] = s;
                        if ((start += ch) < length) {
                            ch = working.charAt(start);
                            continue outer;
                        }
                        working = "";
                        length = working.length();
                        ch = '4';
                        start = -1;
                        break;
                }
                key = 111;
                start++;
                substr = working.substring(start, start + ch);
                switchVal = 0;
            }
        }
        strings = ss;
    }
}
