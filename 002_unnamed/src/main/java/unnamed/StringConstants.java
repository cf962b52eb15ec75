/*
 * Builds two static constants once, when the class is initialized: a private string made by
 * XOR-ing each character of a literal with a position-based key, and a package-visible fallback
 * that is always null.
 */
package unnamed;

public class StringConstants {
    private static final String decoded;
    static final String fallback;

    static {
        // Decodes the XOR-encrypted constant
        char[] chars = "".toCharArray();
        int position = 0;
        do {
            int mask;
            // The mask repeats every seven positions and each character is XOR-ed with 87 ^ mask;
            // for example, position 8 gives 8 % 7 = 1, mask 77, key 87 ^ 77 = 26.
            switch (position % 7) {
                case 0:
                    mask = 89;
                    break;
                case 1:
                    mask = 77;
                    break;
                case 2:
                    mask = 47;
                    break;
                case 3:
                    mask = 50;
                    break;
                case 4:
                    mask = 43;
                    break;
                case 5:
                    mask = 46;
                    break;
                default:
                    mask = 127;
                    break;
            }
            chars[position] = (char) (chars[position] ^ (87 ^ mask));
            position++;
        } while (position < chars.length);
        decoded = new String(chars).intern();
        fallback = null;
    }

    /**
     * The private constructor stops instances from being created, so the class is used only
     * through its static fields.
     */
    private StringConstants() {
    }
}
