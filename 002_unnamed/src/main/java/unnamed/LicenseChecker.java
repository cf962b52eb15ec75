/*
 * Decides whether an installed app may run by checking a license file from the app's data
 * directory. The first constructor runs the checks in a fixed order: license key, expiry data,
 * validation status, expiry window, volume serial, domain, and a password prompt for forced
 * licenses. At the first failure it shows a Swing dialog and returns, so activated stays false.
 * loadLicense parses the file through LicenseReader and copies selected fields into a
 * LicenseManager, which the constructor then inspects. All dialog text comes from a shared string
 * table built once in the static initializer.
 */
package unnamed;

import com.license4j.ActivationStatus;
import com.license4j.License;
import com.license4j.ValidationStatus;

import rv3D.Nullable;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;

public class LicenseChecker {

/**
 * Assigned in the static initializer and passed to LicenseReader, so every parse in loadLicense
 * uses the same product type.
 */
private static final ProductType productType;
/**
 * Built in the static initializer from a table entry; findLicenseFile uses it to pick license
 * files by name.
 */
public static final FileExtension licenseFileFilter;
/**
 * A license with this many days or fewer left, down to zero, triggers the expiry warning in the
 * constructor.
 */
private final long graceDays = 10;
public static final boolean DEBUG = false;
/**
 * Set to true only at the end of the first constructor, after every check has passed or been
 * skipped.
 */
private boolean activated = false;

public boolean isActivated() {
return activated;
}

private void setActivated(boolean v) {
activated = v;
}

private LicenseManager license;

public LicenseManager getLicense() {
return license;
}

public void setLicense(LicenseManager v) {
license = v;
}

/**
 * Dialog text is assembled by concatenating string-table entries with runtime values such as the
 * directory, license ID or day count.
 */
public LicenseChecker(Window window, AppPaths appPaths, InstallableApp app) {
    String licenseCode = LicenseManager2.getKey();

    // Every dialog needs an owner component, so a missing window is replaced by a fresh JFrame.
    if (window == null) {
        window = new JFrame();
    }

    setActivated(false);
    // When the app is not available, all checks are skipped and the checker ends up activated.
    if (app.isAvailable()) {
        File source_file_name;
        Path dirPath = app.getPathData();
        // Null when the data directory holds no file that matches licenseFileFilter.
        source_file_name = findLicenseFile(dirPath.toFile());
        if (source_file_name == null) {
            String message = strings[11] + strings[2] +
                dirPath + strings[46];
            JOptionPane.showMessageDialog(window, message
                + strings[6], strings[30],
                JOptionPane.ERROR_MESSAGE,
                ResourceLoader.getFallbackIcon());
            return;
        }
        // loadLicense shows its own dialog before returning null, so the constructor just stops
        // here without a second message.
        license = loadLicense(window, source_file_name);
        if (license == null) {
            return;
        }
        // The key stored in the license must equal the app's tempPath value exactly; a null key
        // takes the inner branch.
        if (license.getLicenseKey() == null
            || !license.getLicenseKey().equals(
                app.tempPath())) {
            String message = strings[0] +
                strings[19];
            // Either sub-branch shows an error dialog and returns, so a null key always ends the
            // check.
            if (license.getLicenseKey() == null) {
                message += strings[33];
                if (licenseCode != null) {
                    JOptionPane.showMessageDialog(window, message,
                        strings[21],
                        JOptionPane.ERROR_MESSAGE,
                        ResourceLoader.getFallbackIcon());
                } else {
                    message += license.getLicenseKey() + strings[31];
                    JOptionPane.showMessageDialog(window, message,
                        strings[21],
                        JOptionPane.ERROR_MESSAGE,
                        ResourceLoader.getFallbackIcon());
                }
                return;
            }
            // For a non-null key that does not match, the message includes the stored key.
            message += license.getLicenseKey() + strings[31];
            JOptionPane.showMessageDialog(window, message, strings[21],
                JOptionPane.ERROR_MESSAGE, ResourceLoader
                .getFallbackIcon());
            return;
        }

        // The expiry window check below needs an expiry date, so a license with no text or no
        // expiry date is rejected first.
        License licenseInfo = license.getLicense();
        if (licenseInfo.getLicenseText() == null
            || licenseInfo.getLicenseText().getLicenseExpireDate() == null) {
            String message = strings[34] +
                strings[17];
            JOptionPane.showMessageDialog(window, message,
                strings[37], JOptionPane.ERROR_MESSAGE,
                ResourceLoader.getFallbackIcon());
            return;
        }
        long curID = licenseInfo.getLicenseText().getLicenseID();
        // Any validation status other than LICENSE_VALID rejects the license, and the message
        // includes the license ID.
        if (!licenseInfo.getValidationStatus().equals(
            ValidationStatus.LICENSE_VALID)) {
            String message = strings[32] +
                curID + strings[8];
            JOptionPane.showMessageDialog(window, message
                + strings[41], strings[16],
                JOptionPane.ERROR_MESSAGE, ResourceLoader
                .getFallbackIcon());
            return;
        }
        Date expire_date = licenseInfo.getLicenseText()
            .getLicenseExpireDate();
        // Days are rounded up. For example, an expiry 36 hours ahead gives 1.5, which rounds to 2.
        // An expiry 12 hours past gives -0.5, which rounds to 0.
        int diff = daysBetween(new Date(), expire_date);
        // When 0 to 10 days remain, a warning is shown. The license is then rejected if it has
        // already expired, or if LicenseManager2 has no key at all within the window. For example,
        // 3 days left with a key gives a warning only, while -1 day gives an error without the
        // warning.
        if (diff <= graceDays) {
            if (diff >= 0) {
                String message = strings[13] +
                    curID + strings[36];
                // With exactly one day left, the day count is added only when there is no key.
                if (diff == 1) {
                    message += strings[38];
                    if (licenseCode == null) {
                        message += strings[28] + diff
                            + strings[29];
                    }
                } else {
                    message += strings[28] + diff
                        + strings[29];
                }
                JOptionPane.showMessageDialog(window, message,
                    strings[4],
                    JOptionPane.WARNING_MESSAGE,
                    ResourceLoader.getFallbackIcon());
            }
            if (diff < 0 || licenseCode == null) {
                JOptionPane.showMessageDialog(window,
                    strings[3] +
                        curID + strings[26]
                        + strings[7], strings[1],
                    JOptionPane.ERROR_MESSAGE,
                    ResourceLoader.getFallbackIcon());
                return;
            }
        }
        String uc;
        // userCompany holds the hardware field from the license. When it is set and differs from a
        // reserved table value, it must equal the serial of the volume the app path lives on.
        if (license.getUserCompany() != null
            && !license.getUserCompany().equals("")
            && !license.getUserCompany().equals(strings[39])) {
            app.getPathAsString().substring(0, 2);
            uc = getVolumeSerial(app.getPath());
            if (uc == null
                || !license.getUserCompany().equals(uc)) {
                String message = strings[43] +
                    strings[23];
                JOptionPane.showMessageDialog(window, message,
                    strings[25],
                    JOptionPane.ERROR_MESSAGE,
                    ResourceLoader.getFallbackIcon());
                return;
            }
        }
        // userEmail holds the DNS field from the license. It is compared case-insensitively with
        // the app's domain, and a null domain counts as empty, which fails the comparison.
        if (license.getUserEmail() != null
            && !license.getUserEmail().equals("")
            && !license.getUserEmail().equals(strings[20])) {
            uc = appPaths.getDomain();
            if (uc == null) {
                uc = "";
            }

            if (!license.getUserEmail().equalsIgnoreCase(
                uc)) {
                String message = strings[22] +
                    strings[44];
                JOptionPane.showMessageDialog(window, message,
                    strings[27],
                    JOptionPane.ERROR_MESSAGE,
                    ResourceLoader.getFallbackIcon());
                return;
            }
        }

        // For a forced license the user must enter a password. If it is cancelled or empty, the
        // method returns with activated still false. Otherwise the password is stored as the
        // activation code.
        if (license.isForced()) {
            String message = "";
            PasswordDialog pwdDlg = new PasswordDialog(window);
            String fpsw = pwdDlg.askPassword();

            if (fpsw != null && !fpsw.equals("")) {
                license.setActivationCode(fpsw);
            } else {
                return;
            }
        }
    }
    // Reached only when the app is unavailable or every check above passed.
    setActivated(true);
}

/**
 * Loads a license without any of the checks. activated stays false, dialogs have no owner, and
 * license is null if loading failed.
 */
public LicenseChecker(File licenseFile) {
    setActivated(false);
    LicenseManager lm = loadLicense(null, licenseFile);
    license = lm;
}

/**
 * Divides the millisecond difference by the milliseconds in one day and rounds up. The result is
 * negative when d2 is more than a full day before d1.
 */
public int daysBetween(Date d1, Date d2) {
    return ((int) Math.ceil((d2.getTime() - d1.getTime()) / (1000.0 * 60 * 60 * 24)));
}

/**
 * Returns the first entry FileUtil.listFiles gives, or null if the list is empty.
 */
private static File findLicenseFile(File dir) {
    List<File> ls = FileUtil.listFiles(dir, licenseFileFilter, false);
    return ls.isEmpty() ? null : ls.get(0);
}

/**
 * Reads the whole file as a string and parses it for productType. Only the activation statuses
 * ACTIVATION_COMPLETED and ACTIVATION_NOT_REQUIRED are accepted. On a read error, a parse error or
 * any other status, it shows a dialog and returns null.
 */
public static LicenseManager loadLicense(Component parent, File f) {
    String line;
    License licenseInfo = null;

    if (f != null) {
        try {
            // This default table entry stays in place when the reader returns null, so a null
            // parse result fails the status comparison below.
            line = strings[12];
            String tmp = FileUtils
                .readFileToString(f);
            licenseInfo = new LicenseReader(tmp, productType)
                .read();
            if (licenseInfo != null) {
                line = licenseInfo.getActivationStatus()
                    .toString();
            }
            if (!line.equals(
                ActivationStatus.ACTIVATION_COMPLETED
                    .toString())
                && !line
                .equals(ActivationStatus.ACTIVATION_NOT_REQUIRED
                    .toString())) {
                String message = strings[45] +
                    line + strings[42];
                JOptionPane.showMessageDialog(parent, message,
                    strings[18], JOptionPane.ERROR_MESSAGE);
                return null;
            }
        } catch (IOException ex) {
            String message = strings[15];
            JOptionPane.showMessageDialog(parent, message,
                strings[24], JOptionPane.ERROR_MESSAGE);
            return null;
        } catch (Exception ex) {
            String describe = Log.describe(ex);
            String message = strings[5] + describe;
            JOptionPane.showMessageDialog(parent, message,
                strings[9], JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }

    LicenseManager licenseManager2 = null;

    // Custom license fields are looked up by the names of the LicenseField constants.
    String pid = LicenseReader.getField(licenseInfo,
        LicenseField.PROJECTID.name());
    String lc = LicenseReader.getField(licenseInfo,
        LicenseField.LICCODE.name());
    String le = LicenseReader.getField(licenseInfo,
        LicenseField.LICDNS.name());
    String lh = LicenseReader.getField(licenseInfo,
        LicenseField.LICHWID.name());
    String pk = LicenseReader.getField(licenseInfo,
        LicenseField.KEYSTRING.name());
    String val = licenseInfo.getValidationStatus().toString();
    // A manager is built only when the license has text. Otherwise null is returned without a
    // dialog, and the constructor stops silently.
    if (licenseInfo.getLicenseText() != null) {
        licenseManager2 = new LicenseManager(
            ProductType.MYSURVEYPROJECT, licenseInfo, f);
        licenseManager2.setLicenseKey(pid);
        // The license counts as forced when its code field matches either of two table entries,
        // ignoring case.
        if (lc.equalsIgnoreCase(strings[35])) {
            licenseManager2.setForced(true);
        } else if (lc.equalsIgnoreCase(strings[40])) {
            licenseManager2.setForced(true);
        } else {
            licenseManager2.setForced(false);
        }

        // Absent fields leave the manager's own values for company and email in place.
        if (lh != null) {
            licenseManager2.setUserCompany(lh);
        }

        if (le != null) {

            licenseManager2.setUserEmail(le);
        }

        // The padded key string is stored in the user full-name slot.
        licenseManager2.setUserFullName(padKey(pk));
    }
    // The parsed license's validated flag is cleared before the manager is handed back.
    LicenseReader.setValidated(licenseInfo, false);
    return licenseManager2;
}

public static String padKey(String la_key) {
    // A null key passes through unchanged.
    if (la_key == null) {
        return null;
    }
    while (la_key.length() < 44) {
        la_key = la_key + "";
    }
    return la_key;
}

/**
 * Reads a file-store attribute of the path's root volume, parses it as a decimal int and returns
 * it as upper-case hex. For example, 305419896 becomes 12345678, and -1 becomes FFFFFFFF. It
 * returns null for an empty path, a missing store or a logged I/O error.
 */
@Nullable
public static String getVolumeSerial(Path corePath) {
    String licenseCode = LicenseManager2.getKey();
    FileStore store = null;
    try {
        if (CollectionUtil.isEmptyPath(corePath)) {
            return null;
        }
        store = Files.getFileStore(corePath.getRoot());
        if (store == null) {
            return null;
        }
        String volmumeSerialNumber = store
            .getAttribute(strings[10]).toString();
        if (volmumeSerialNumber == null) {
            return null;
        }
        volmumeSerialNumber = Integer
            .toHexString(Integer.parseInt(volmumeSerialNumber.trim()));
        volmumeSerialNumber = volmumeSerialNumber.toUpperCase();
        if (licenseCode == null) {
            volmumeSerialNumber = "" + volmumeSerialNumber;
        }
        while (volmumeSerialNumber.length() < 8) {
            volmumeSerialNumber = "" + volmumeSerialNumber;
        }
        return volmumeSerialNumber;
    } catch (IOException ex) {
        Log.Logger2.error(ex);
        return null;
    }
}

/**
 * Holds 47 entries, and the constructor and loadLicense index into it. An entry's position depends
 * on the order in which the blocks are read.
 */
private static final String[] strings;

static {
    // Each block holds length-prefixed chunks; every character is XORed with the block key and a rotating mask
    int[] mask = { 52, 61, 92, 92, 73, 81, 43 };
    String[] blocks = { "", "" };
    char[] firstLengths = { '>', ',' };
    int[] keys = { 16, 45 };
    String[] newStrings = new String[47];
    int count = 0;
    // The shared counter continues across blocks, so entries from the second block follow straight
    // after those of the first.
    for (int block = 0; block < blocks.length; block++) {
        String str = blocks[block];
        final int l = str.length();
        char chunkLength = firstLengths[block];
        int i = -1;
        while (true) {
            i++;
            char[] chars = str.substring(i, i + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                // The mask index restarts at zero for each chunk, because k counts from the start
                // of the chunk, not the block.
                chars[k] = (char) (chars[k] ^ (keys[block] ^ mask[k % 7]));
            }
            newStrings[count++] = new String(chars).intern();
            i += chunkLength;
            if (i >= l) {
                break;
            }
            // The character after each chunk gives the next chunk's length, and the i++ at the top
            // of the loop skips past it.
            chunkLength = str.charAt(i);
        }
    }
    strings = newStrings;
    productType = ProductType.MYSURVEYPROJECT;
    // This assignment must come after strings is set, because the filter is built from one of its
    // entries.
    licenseFileFilter = new NameFilter(strings[14]);
}

}
