/*
 * When run, shows the progress dialog only if it is hidden, giving it a fixed title and making it
 * modal; a dialog that is already visible is left unchanged.
 */
package unnamed;

/**
 * Shows the progress dialog if it is not visible yet.
 */
class ShowPanelTask implements Runnable {

    /**
     * Built once when the class loads: each character is XORed with 113 ^ a mask that cycles over
     * seven values by index.
     */
    private static final String DIALOG_TEXT;

    static {
        // Decodes the obfuscated dialog text
        char[] chars = "".toCharArray();
        int length = chars.length;
        int i = 0;
        do {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 25;
                    break;
                case 1:
                    mask = 24;
                    break;
                case 2:
                    mask = 46;
                    break;
                case 3:
                    mask = 14;
                    break;
                case 4:
                    mask = 59;
                    break;
                case 5:
                    mask = 77;
                    break;
                default:
                    mask = 46;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (113 ^ mask));
            i++;
        } while (i < length);
        DIALOG_TEXT = new String(chars).intern();
    }
    final Context frame;

    ShowPanelTask(Context frame) {
        this.frame = frame;
    }

    @Override
    public void run() {
        if (!frame.progressDialog.isVisible()) {
            frame.progressDialog.setVisible(true);
            frame.progressDialog.setTitle(DIALOG_TEXT);
            frame.progressDialog.setModal(true);
        }
    }
}
