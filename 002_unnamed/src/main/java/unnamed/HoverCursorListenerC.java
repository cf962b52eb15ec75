package unnamed;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Listener for viewer's cursor shape changing mechanism.
 *
 */
class HoverCursorListenerC extends MouseAdapter {
    final BaseViewPanel owner;

    /**
     * Basic constructor.
     *
     * @param owner BaseViewPanel instance
     */
    HoverCursorListenerC(BaseViewPanel owner) {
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
                final int KEY = 0X4C;
                obfuscateChar = KEY;
                break;

                case 1:
                final int KEY2 = 0X29;
                obfuscateChar = KEY2;
                break;

                case 2:
                final int KEY3 = 0X48;
                obfuscateChar = KEY3;
                break;

                case 3:
                final int KEY4 = 0X7d;
                obfuscateChar = KEY4;
                break;

                case 4:
                final int KEY5 = 0X60;
                obfuscateChar = KEY5;
                break;

                case 5:
                final int KEY6 = 0X1b;
                obfuscateChar = KEY6;
                break;

                default:
                final int KEY7 = 0X18;
                obfuscateChar = KEY7;
                break;
            };
            obfuscateChars[j] = (char) (obfuscateChars[j] ^ (0X22 ^ obfuscateChar));
            j++;
        } while (j < obfuscateChars.length);
        String x = new String(obfuscateChars).intern();
        cursorName = x;
    }
}
