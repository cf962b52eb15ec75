package unnamed;

import javax.swing.JPopupMenu;

/** A popup menu of menu entries; in debug mode it also shows the entries meant for debugging. */
public class MenuPopup extends JPopupMenu {

	private static final long serialVersionUID = 1L;

	private static volatile boolean debug;

	public static boolean isDebug() {
		return debug;
	}

	public static void toggleDebug() {
		debug = !debug;
	}
}
