package unnamed;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Listener for viewer's cursor shape changing mechanism.
 *
 */
class HoverCursorListenerB extends MouseAdapter {
    final BaseViewPanel owner;

    /**
     * Basic constructor.
     *
     * @param owner BaseViewPanel instance
     */
    HoverCursorListenerB(BaseViewPanel owner) {
        this.owner = owner;
    }

    /**
     * Changes flag of hovering the viewer area
     * and sets the hand cursor.
     *
     * @param event {@link MouseEvent}
     */
    @Override
    public void mouseEntered(MouseEvent event) {
        owner.hovered = true;
        owner.canvas().setCursor(new Cursor(Cursor.HAND_CURSOR));
    }

    /**
     * Restores the named cursor
     * for the viewer area.
     *
     * @param event {@link MouseEvent}
     */
    @Override
    public void mouseExited(MouseEvent event) {
        owner.hovered = false;
        owner.canvas().setCursor(owner.cursorMap.lookup(cursorName).get());
    }

    private static final String cursorName;

    /* Decodes the cursor name */
    static {
        char[] obfuscateChars = "".toCharArray();
        int j = 0;
        do {
            char obfuscateChar;
            switch (j % 7) {
                case 0:
                final int FIRST_KEY = 0X6;
                obfuscateChar = FIRST_KEY;
                break;

                case 1:
                final int SECOND_KEY = 0X73;
                obfuscateChar = SECOND_KEY;
                break;

                case 2:
                final int THIRD_KEY = 0X21;
                obfuscateChar = THIRD_KEY;
                break;

                case 3:
                final int FOURTH_KEY = 0X15;
                obfuscateChar = FOURTH_KEY;
                break;

                case 4:
                final int FIFTH_KEY = 0X7F;
                obfuscateChar = FIFTH_KEY;
                break;

                case 5:
                final int SIXTH_KEY = 0X5B;
                obfuscateChar = SIXTH_KEY;
                break;

                default:
                final int SEVENTH_KEY = 0X4F;
                obfuscateChar = SEVENTH_KEY;
                break;
            };
            obfuscateChars[j] = (char) (obfuscateChars[j] ^ (0X55 ^ obfuscateChar));
            j++;
        } while (j < obfuscateChars.length);
        String x = new String(obfuscateChars).intern();
        cursorName = x;
    }
}
