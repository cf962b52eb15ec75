/*
 * Holds view settings, a detail level, four boolean switches and a label, plus a static token
 * array that CheckTreeUtil and setLevel read. The static block installs a two-element token array
 * when none is set and decodes the default label used by the no-argument constructor.
 */
package unnamed;

public class DisplayOptions {

    public DetailLevel level;

    public boolean compact;

    public boolean active;

    public boolean expanded;

    public boolean sorted;

    public String label;

    private static String[] tokens;

    private static final String defaultLabel;
    DisplayOptions() {
        this.level = DetailLevel.FULL;
        this.compact = true;
        this.active = true;
        this.expanded = true;
        this.sorted = true;
        this.label = defaultLabel;
    }

    /**
     * Copies the level and the four switches but not the label, so the copy's label is null.
     */
    DisplayOptions(DisplayOptions instance) {
        this.level = instance.level;
        this.compact = instance.compact;
        this.active = instance.active;
        this.expanded = instance.expanded;
        this.sorted = instance.sorted;
    }

    /**
     * Compares the level and the four switches only; the label takes no part in the match.
     */
    public boolean matches(DisplayOptions item) {
        if (item == this) return true;
        return (item.level == this.level && item.compact == this.compact && item.active == this.active && item.expanded == this.expanded && item.sorted == this.sorted);
    }

    /**
     * When inactive the level is always NONE. With tokens set, the first true argument in the
     * order full, medium, low wins; with tokens null each true argument overwrites the previous
     * one and the method still ends on NONE. Example: tokens set with medium and low true gives
     * MEDIUM.
     */
    public void setLevel(boolean full, boolean medium, boolean low) {
        String[] identifiers = getTokens();
        if (!active) {
            level = DetailLevel.NONE;
            return;
        }

        if (full) {
            this.level = DetailLevel.FULL;
            if (identifiers != null) return;
        }

        if (medium) {
            this.level = DetailLevel.MEDIUM;
            if (identifiers != null) return;
        }

        if (low) {
            this.level = DetailLevel.LOW;
            if (identifiers != null) return;
        }

        this.level = DetailLevel.NONE;
    }

    public static void setTokens(String[] tokens) {
        DisplayOptions.tokens = tokens;
    }

    public static String[] getTokens() {
        return tokens;
    }

    static {
        // Tokens are replaced only while still null, so an array already passed to setTokens is
        // kept.
        if (DisplayOptions.getTokens() == null) {
            DisplayOptions.setTokens(new String[2]);
        }

        // the default label is stored XOR-masked
        char[] chars = "".toCharArray();
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 68;
                    break;
                case 1:
                    mask = 64;
                    break;
                case 2:
                    mask = 20;
                    break;
                case 3:
                    mask = 9;
                    break;
                case 4:
                    mask = 35;
                    break;
                case 5:
                    mask = 114;
                    break;
                default:
                    mask = 42;
                    break;
            }
            // Each character is XORed with 6 combined with a key that cycles over the seven case
            // values by index.
            chars[index] = (char) (chars[index] ^ (6 ^ mask));
            index++;
        } while (index < chars.length);
        defaultLabel = new String(chars).intern();
    }

}
