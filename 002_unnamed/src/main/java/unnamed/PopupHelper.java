package unnamed;

import java.awt.Component;

import javax.swing.JPopupMenu;

public class PopupHelper {

	/**
	 * Attaches the supplied popup menu to a component.
	 *
	 * @param component the component.
	 * @param popup     the popup menu.
	 */
	public static void attachPopup(final Component component, final JPopupMenu popup) {
		component.addMouseListener(new PopupMenuMouseListener(popup));
	}

}
