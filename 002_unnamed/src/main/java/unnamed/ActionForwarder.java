/*
 * Sets one fixed message on a MessageFrame each time an action event arrives. The static
 * initializer builds the message once, so every event passes the same interned string.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionForwarder implements ActionListener {
    private static final String text;

    /**
     * The frame that receives the message, fixed at construction.
     */
    final MessageFrame frame;

    ActionForwarder(MessageFrame frame) {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The event's source and details are ignored, so every control wired to this listener
        // produces the same message.
        this.frame.setMessage(text);
    }

    static {
        // Decodes the obfuscated message text.
        char[] chars = "".toCharArray();
        int index = 0;
        do {
            chars[index] ^= 13 ^ (index % 7 == 0 ? 0x7A : (index % 7 == 1 ? 0x11 : (index % 7 == 2 ? 0x5A : (index % 7 == 3 ? 99 : (index % 7 == 4 ? 120 : (index % 7 == 5 ? 16 : 103))))));
        } while(++index < chars.length);

        text = new String(chars).intern();
    }
}
