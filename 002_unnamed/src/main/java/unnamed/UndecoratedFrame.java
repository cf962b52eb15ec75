/*
 * Borderless frame tied to an application context, shown at once and centered on screen with the
 * given icon.
 */
package unnamed;

import java.awt.Image;

import javax.swing.JFrame;

class UndecoratedFrame extends JFrame {
	final AppContext owner;

	UndecoratedFrame(AppContext app, String title, Image icon) {
		super( title );
		this.owner = app; this.setUndecorated(true);

		this.setVisible( true );
		this.setLocationRelativeTo(null);
		this.setIconImage(icon);
	}
}
