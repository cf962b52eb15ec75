package util.components.popup;

import util.components.RvComponentPopupMenu;

/**
 * Menu contextuel (clic droit), rempli par un {@link util.components.RvPopupContent}.
 */
public class RvContextMenu extends RvComponentPopupMenu {

	private static final long serialVersionUID = 1L;
}
