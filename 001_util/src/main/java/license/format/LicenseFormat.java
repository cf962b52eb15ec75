/*
 * Recognises license key layouts by shape alone: after trimming, a key must split on hyphens into
 * exactly the format's group count, with each group exactly the format's group length. Detection
 * tries the constants in declaration order and falls back to UNDEFINED, which rejects every key.
 */
package license.format;

public enum LicenseFormat {
    UNDEFINED(0, 0) {
        @Override
        public boolean isKeyWellFormatted(String keyCandidate) {
            return false;
        }
    },
    LICENSE4J(5, 5), CRYPTLEX(6, 6);
    private int sizeCharactersGroup;
    private int nbCharactersGroups;
    private static final String DEFAULT_SEPARATOR = "-";

    LicenseFormat(int nbGroups, int sizeGroup) {
        this.nbCharactersGroups = nbGroups;
        this.sizeCharactersGroup = sizeGroup;
    }

    public boolean isKeyWellFormatted(String keyCandidate) {
        if (keyCandidate == null) {
            return false;
        }
        keyCandidate = keyCandidate.trim();
        // split drops trailing empty groups, so a key ending in a hyphen keeps the same count:
        // five groups of five characters followed by '-' still matches LICENSE4J.
        String[] split = keyCandidate.split(LicenseFormat.DEFAULT_SEPARATOR);
        if (split.length != this.nbCharactersGroups) {
            return false;
        }
        for (String group : split) {
            if (group.length() != this.sizeCharactersGroup) {
                return false;
            }
        }
        return true;
    }

    public static LicenseFormat dertermineFormatKey(String key) {
        if (key != null && key.length() > 0) {
            for (LicenseFormat type : values()) {
                if (type.isKeyWellFormatted(key)) {
                    return type;
                }
            }
        }
        return UNDEFINED;
    }
}
