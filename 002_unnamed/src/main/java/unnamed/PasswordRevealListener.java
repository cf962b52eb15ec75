/*
 * Shows the password as plain text while a mouse button is held over the control, and masks it
 * with a bullet on release.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PasswordRevealListener extends MouseAdapter {

    final PasswordDialog owner;

    PasswordRevealListener(PasswordDialog owner) {
        this.owner = owner;
    }

    @Override
    public void mousePressed(MouseEvent src) {
        // An echo char of 0 makes JPasswordField display the typed characters.
        owner.passwordField.setEchoChar((char) 0);
    }

    @Override
    public void mouseReleased(MouseEvent src) {
        owner.passwordField.setEchoChar('\u2022');
    }
}
